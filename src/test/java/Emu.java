import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, in this JVM, and drives its canvas through the
 * emulator's display. Conditions are read under the canvas's own lock, between frames.
 */
class Emu {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int SOLITAIRE = 0, WORD_SEARCH = 1, HANGMAN = 2;
	static final int RETURN = 0, EXIT = 1, PLAY = 2, LOAD = 3, HELP = 4;
	static MIDlet midlet;
	static WordGameCanvas canvas;

	/** Starts FunMIDlet headless on a record store kind ("memory" or "file") and waits for the selection screen. */
	static WordGameCanvas start(String rms) {
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "FunMIDlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof WordGameCanvas);
		canvas = (WordGameCanvas) Display.getDisplay(midlet).getCurrent();
		return canvas;
	}

	static WordGameCanvas startAtSelection() {
		start("memory");
		waitFor("the selection screen", () -> field(canvas, "gameButtons") != null && front() == field(canvas, "currentScreen"));
		return canvas;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Waits until the display has handled every event sent before. */
	static void settle() {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(done::countDown);
		try {
			if (!done.await(60, TimeUnit.SECONDS)) throw new AssertionError("display events stuck");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void press(int keyCode) {
		display().keyPressed(keyCode);
		settle();
	}

	static void release(int keyCode) {
		display().keyReleased(keyCode);
		settle();
	}

	/** Presses and releases a key code, as the phone does. */
	static void key(int keyCode) {
		press(keyCode);
		release(keyCode);
	}

	/** The key code of a game action (Canvas.FIRE, Canvas.LEFT...). */
	static int code(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	static void action(int gameAction) {
		key(code(gameAction));
	}

	static void actions(int gameAction, int times) {
		for (int i = 0; i < times; i++) action(gameAction);
	}

	/** Waits until the frame loop has run n more frames. */
	static void frames(int n) {
		final byte start = canvas.frameCounter;
		waitFor(n + " frames", () -> ((canvas.frameCounter - start) & 0xff) >= n);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			synchronized (canvas == null ? Emu.class : field(canvas, "lock")) {
				if (condition.getAsBoolean()) return;
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The screen in front: the selection screen or the game scene. */
	static Sprite front() {
		return canvas.getRootLayer().getFirstChild();
	}

	/** Slides the buttons (game or option) until the one wanted is centred. */
	static void slideTo(String buttons, int index) {
		while (((Sprite[]) field(canvas, buttons))[index].position[0] != canvas.getWidth() / 2) {
			action(Canvas.RIGHT);
			waitFor("the slide", () -> (Integer) field(canvas, "transitionState") == 1);
		}
	}

	/** Picks the game, then the option (play, load, help...); from the options of the last game, returns first. */
	static void choose(int game, int option) {
		if ((Integer) field(canvas, "gameState") == 1) {
			slideTo("optionButtons", RETURN);
			action(Canvas.FIRE);
			waitFor("the game buttons", () -> (Integer) field(canvas, "gameState") == 0);
		}
		slideTo("gameButtons", game);
		action(Canvas.FIRE);
		waitFor("the options", () -> (Integer) field(canvas, "gameState") == 1 && (Integer) field(canvas, "transitionState") == 1);
		slideTo("optionButtons", option);
		action(Canvas.FIRE);
	}

	/** Starts a game by Play or Load and waits for its scene. */
	static GameScene play(int game, int option) {
		choose(game, option);
		waitFor("the game", () -> front() instanceof GameScene);
		return (GameScene) front();
	}

	/** The texts of the labels that a group shows now. */
	static List<String> labels(Group group) {
		List<String> texts = new ArrayList<>();
		for (Object child : (Vector) field(group, "children")) {
			Sprite s = (Sprite) child;
			Drawable[] frames = (Drawable[]) field(s.getAnimation(), "frames");
			if ((s.flags & 0x40) != 0 && frames.length > 0 && frames[0] instanceof TextLabel) texts.add((String) field(frames[0], "text"));
		}
		return texts;
	}

	static void waitLabel(Group group, String text) {
		waitFor("'" + text + "'", () -> labels(group).contains(text));
	}

	/** Waits for the selection screen to come back after a game. */
	static void waitSelection() {
		waitFor("the selection screen", () -> front() == field(canvas, "gameSelectRoot"));
	}

	/** Writes the single record of a store, as the games save themselves. */
	static void saveRecord(String store, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			while (records.hasNextElement()) rs.deleteRecord(records.nextRecordId());
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Saves a game's record in its store, then starts the game by Load. */
	static GameScene load(String store, int game, ByteArrayOutputStream record) {
		saveRecord(store, record.toByteArray());
		return play(game, LOAD);
	}

	/** The single record of a store, or null when there is none. */
	static DataInputStream loadRecord(String store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			byte[] data = records.hasNextElement() ? rs.getRecord(records.nextRecordId()) : null;
			rs.closeRecordStore();
			return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Reads a private field of the program's own classes. */
	static Object field(Object owner, String name) {
		try {
			for (Class c = owner.getClass();; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(owner);
				} catch (NoSuchFieldException e) {
					if (c.getSuperclass() == null) throw e;
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
