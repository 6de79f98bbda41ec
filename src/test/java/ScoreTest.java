import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Best scores: a strictly higher one is kept in save_game and shown, also after a restart. */
public class ScoreTest {
	static boolean newHighScore;

	/** Ends a loaded board of two pegs: one jump, 100 points, then the game's end. */
	static void scoreHundred() throws IOException {
		Solitaire game = SolitaireTest.load(0, SolitaireTest.CROSS, SolitaireTest.CROSS, ".......", "...o...", "...o...", SolitaireTest.CROSS, SolitaireTest.CROSS);
		Emu.action(Canvas.FIRE);
		Emu.waitLabel(game, "Game Over");
		newHighScore = false;
		Emu.waitFor("the selection screen", () -> {
			newHighScore |= Emu.labels(game).contains("New High Score");
			return Emu.front() == Emu.field(Emu.canvas, "gameSelectRoot");
		});
	}

	@Test
	public void aHigherScoreIsKeptAndShownAfterARestart() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
		Emu.start("file");
		Emu.waitSelection();
		scoreHundred();
		assertTrue(newHighScore);
		assertEquals(100, ((int[]) Emu.field(Emu.canvas, "savedScores"))[Emu.SOLITAIRE]);
		DataInputStream saved = Emu.loadRecord("save_game");
		assertEquals(100, saved.readInt());
		assertEquals(0, saved.readInt());
		scoreHundred(); // a tie is not a new best
		assertFalse(newHighScore);
		MIDletBridge.getMIDletAccess(Emu.midlet).destroyApp(true);
		Emu.start("file");
		Emu.waitSelection();
		assertEquals(100, ((int[]) Emu.field(Emu.canvas, "savedScores"))[Emu.SOLITAIRE]);
	}
}
