/*
 * Starts the MIDlet and follows it through its first screens to the selection screen, then through
 * pause, resume and destroy. The tests run in name order, so the lifecycle test acts on the MIDlet
 * that the first test started.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The MIDlet starts in MicroEmulator, shows splash and logo, and follows its lifecycle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	/**
	 * Sleeps first so that a frame already running can finish, then expects frameCounter to stay
	 * unchanged over 300 ms.
	 */
	static void noFrameFor300ms() throws InterruptedException {
		Thread.sleep(100); // a frame that had begun ends
		byte last = Emu.canvas.frameCounter;
		Thread.sleep(300);
		assertEquals(last, Emu.canvas.frameCounter);
	}

	@Test
	public void firstSplashThenLogoThenTheSelectionScreen() {
		WordGameCanvas canvas = Emu.start("memory");
		Emu.waitFor("the splash", () -> Emu.front() != null);
		assertEquals(9, Emu.front().getAux());
		Emu.waitFor("the logo", () -> Emu.front().getAux() == 10);
		assertTrue(canvas.frameCounter >= 48);
		Emu.waitSelection();
		// frameCounter is a byte, so masking with 0xff reads it unsigned; a count past 127 would
		// otherwise compare as negative.
		assertTrue((canvas.frameCounter & 0xff) >= 96);
		assertEquals(3, ((Sprite[]) Emu.field(canvas, "gameButtons")).length);
		assertArrayEquals(new int[3], (int[]) Emu.field(canvas, "savedScores"));
		Sprite ticker = ((Group) Emu.field(canvas, "tickerRow")).getFirstChild();
		int x = ticker.position[0];
		Emu.frames(2);
		assertTrue(ticker.position[0] < x);
	}

	@Test
	public void pauseStopsTheFramesUntilStartAndDestroyEndsThem() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess(Emu.midlet);
		access.pauseApp();
		assertTrue(Emu.canvas.paused);
		noFrameFor300ms();
		access.startApp();
		Emu.frames(3);
		access.destroyApp(true);
		noFrameFor300ms();
	}
}
