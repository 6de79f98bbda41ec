import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator, in this JVM, and drives its canvas. */
class Emu {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static MIDlet midlet;
	static WordGameCanvas canvas;

	/** Starts FunMIDlet headless with a fresh in-memory record store. */
	static WordGameCanvas start() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "FunMIDlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof WordGameCanvas);
		canvas = (WordGameCanvas) Display.getDisplay(midlet).getCurrent();
		return canvas;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases a key code, as the phone does. */
	static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	/** Presses and releases the key of a game action (Canvas.FIRE, Canvas.LEFT...). */
	static void action(int gameAction) {
		key(canvas.getKeyCode(gameAction));
	}

	/** Waits until the frame loop has run n more frames. */
	static void frames(int n) {
		final byte start = canvas.frameCounter;
		waitFor(n + " frames", () -> ((canvas.frameCounter - start) & 0xff) >= n);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The screen in front: the selection screen, the help list or the game scene. */
	static Sprite front() {
		return canvas.getRootLayer().getFirstChild();
	}

	/** Reads a private field of the program's own classes. */
	static Object field(Object owner, String name) {
		try {
			Class c = owner.getClass();
			while (true) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(owner);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
					if (c == null) throw e;
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
