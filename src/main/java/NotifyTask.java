/*
 * Wakes one thread waiting on the Assets monitor each time the timer fires.
 */
import java.util.TimerTask;

public class NotifyTask extends TimerTask {
	private Assets host;
	public NotifyTask(Assets host){
		this.host = host;
	}
	public void run(){
		synchronized(host){
			host.notify();
		}
	}
}
