import java.util.TimerTask;

public class NotifyTask extends TimerTask {
	private Assets scene;
	public NotifyTask(Assets host){
		this.scene = host;
	}
	/**
	 * Wakes one thread waiting on the host; notify requires holding its monitor.
	 */
	public void run(){
		synchronized(scene){
			scene.notify();
		}
	}
}
