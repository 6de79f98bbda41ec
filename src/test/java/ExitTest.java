import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit option ends the MIDlet: the emulator's launcher takes its place. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() {
		Emu.startAtSelection();
		Emu.choose(Emu.HANGMAN, Emu.EXIT);
		Emu.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != Emu.midlet);
	}
}
