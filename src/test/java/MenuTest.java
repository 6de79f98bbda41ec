/*
 * Exercises the selection screen and the quit dialog on one emulator started once for the class:
 * button slides, the blink before the options, Play and Load, help scrolling, and how "quit game?"
 * freezes a scene. A centred button is found by its x position, and transitionState 1 marks a
 * finished slide.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The selection screen, its options, the help list, the best scores and the quit dialog. */
public class MenuTest {
	static WordGameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Emu.startAtSelection();
	}

	static int centred(String buttons) {
		Sprite[] b = (Sprite[]) Emu.field(canvas, buttons);
		for (int i = 0; i < b.length; i++) {
			if (b[i].position[0] == canvas.getWidth() / 2) return i;
		}
		return -1;
	}

	static void slid() {
		Emu.waitFor("the slide", () -> (Integer) Emu.field(canvas, "transitionState") == 1);
	}

	@Test
	public void slidesOneButtonAtATimeAndWrapsRound() {
		// Return from the options brings back the game buttons, whatever state the last test left
		// the menu in.
		Emu.choose(Emu.SOLITAIRE, Emu.RETURN);
		Emu.waitFor("the game buttons", () -> (Integer) Emu.field(canvas, "gameState") == 0);
		int first = centred("gameButtons");
		Emu.action(Canvas.RIGHT);
		Emu.action(Canvas.RIGHT); // while the first slide runs
		slid();
		// The RIGHT sent mid-slide is dropped, so the buttons moved once; with three games, from 2
		// that wraps to 0.
		assertEquals((first + 1) % 3, centred("gameButtons"));
		Emu.action(Canvas.LEFT);
		slid();
		assertEquals(first, centred("gameButtons"));
		// Three slides go once round the three buttons.
		for (int i = 0; i < 3; i++) {
			Emu.action(Canvas.LEFT);
			slid();
		}
		assertEquals(first, centred("gameButtons"));
	}

	@Test
	public void fireBlinksThenOffersTheOptionsOfThatGame() {
		Emu.choose(Emu.HANGMAN, Emu.RETURN);
		Emu.waitFor("the game buttons", () -> (Integer) Emu.field(canvas, "gameState") == 0);
		// Returning drops the option buttons, so they are built again for each chosen game.
		assertNull(Emu.field(canvas, "optionButtons"));
		Emu.slideTo("gameButtons", Emu.WORD_SEARCH);
		Emu.action(Canvas.FIRE);
		Emu.frames(12);
		assertEquals(0, Emu.field(canvas, "gameState")); // still blinking
		Emu.waitFor("the options", () -> (Integer) Emu.field(canvas, "gameState") == 1);
		assertEquals(Emu.WORD_SEARCH, Emu.field(canvas, "selectedGame"));
		slid();
		// A game has five options, with Play centred when they appear.
		assertEquals(5, ((Sprite[]) Emu.field(canvas, "optionButtons")).length);
		assertEquals(Emu.PLAY, centred("optionButtons"));
	}

	@Test
	public void playAndLoadStartTheSelectedGame() {
		assertTrue(Emu.play(Emu.HANGMAN, Emu.PLAY) instanceof HangmanScreen);
		// Right soft key twice: open the dialog, then answer yes.
		Emu.key(Emu.RIGHT_SOFT);
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitSelection();
		// no saved word search yet: Load starts a new game
		GameScene scene = Emu.play(Emu.WORD_SEARCH, Emu.LOAD);
		assertTrue(scene instanceof WordSearchCanvas);
		Emu.waitLabel(scene, "Your subject is " + Emu.field(scene, "topic"));
		Emu.key(Emu.RIGHT_SOFT);
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitSelection();
		// quitting dropped the listeners of every child, the label among them, and of the scene
		for (Object child : (java.util.Vector) Emu.field(scene, "children")) assertNull(((Sprite) child).listener);
		assertEquals(99, scene.getLives());
	}

	@Test
	public void helpListsTheLinesOfTheGameAndScrollsWhileHeld() {
		Emu.choose(Emu.WORD_SEARCH, Emu.HELP);
		// mainMenu is set while the help list shows and cleared when it closes.
		Emu.waitFor("the help list", () -> Emu.field(canvas, "mainMenu") != null);
		Group list = (Group) Emu.field(canvas, "scrollContainer");
		java.util.Vector lines = (java.util.Vector) Emu.field(list, "children");
		assertEquals(5, lines.size());
		assertEquals(0, list.position[1]);
		Sprite last = (Sprite) lines.lastElement();
		assertTrue(last.getScreenBottom() > canvas.getHeight()); // the list is taller than the screen
		Emu.press(Emu.code(Canvas.DOWN));
		// Sixty frames with DOWN held reach the end, where the list stops with its last line's
		// bottom 20 pixels above the screen's bottom.
		Emu.frames(60);
		Emu.release(Emu.code(Canvas.DOWN));
		assertTrue(list.position[1] < 0);
		assertEquals(canvas.getHeight() - 20, list.position[1] + last.getScreenBottom());
		// The list measures as the union of its lines, so its own bottom sits there too.
		assertEquals(canvas.getHeight() - 20, list.getScreenBottom());
		Emu.press(Emu.code(Canvas.UP));
		Emu.frames(60);
		Emu.release(Emu.code(Canvas.UP));
		assertEquals(0, list.position[1]);
		Emu.action(Canvas.FIRE);
		Emu.waitSelection();
		assertNull(Emu.field(canvas, "mainMenu"));
	}

	@Test
	public void quitDialogNoGoesOnAndYesQuits() {
		GameScene scene = Emu.play(Emu.SOLITAIRE, Emu.PLAY);
		// '3' opens the dialog; the scene waits in state -2 under it.
		Emu.key('3');
		assertTrue(canvas.quitShown);
		assertEquals(-2, scene.state);
		// No sits at the bottom left corner, Yes at the bottom right.
		assertEquals(0, scene.noButton.getScreenX());
		assertEquals(canvas.getWidth(), scene.yesButton.getScreenRight());
		assertEquals(scene.height, scene.noButton.getScreenBottom());
		Emu.action(Canvas.RIGHT); // ignored while the dialog is open
		assertEquals(0, Emu.field(scene, "levelIndex"));
		// FIRE is held while '1' answers no, so neither its press nor its release may reach the
		// board chooser, which resumes in state 4 on the first board.
		Emu.press(Emu.code(Canvas.FIRE));
		Emu.key('1');
		Emu.release(Emu.code(Canvas.FIRE));
		assertFalse(canvas.quitShown);
		assertEquals(4, scene.state); // the board chooser goes on
		Emu.action(Canvas.RIGHT);
		assertEquals(1, Emu.field(scene, "levelIndex"));
		Emu.press(Emu.code(Canvas.FIRE));
		// The left soft key opens the dialog too; the right soft key then answers yes.
		Emu.key(Emu.LEFT_SOFT);
		Emu.release(Emu.code(Canvas.FIRE));
		assertTrue(canvas.quitShown);
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitSelection();
		assertFalse(canvas.quitShown);
	}

	/** Opens "quit game?", runs the frame loop long past every timer, then closes it with FIRE held and 1. */
	static void quitDialogHeldOpen(GameScene scene) {
		Emu.key('3');
		// The root layer is not updated while the dialog shows, so 120 frames change neither the
		// scene's state nor what is in front.
		Emu.frames(120);
		assertTrue(canvas.quitShown);
		assertEquals(-2, scene.state);
		assertSame(scene, Emu.front());
		Emu.press(Emu.code(Canvas.FIRE)); // ignored by the scene under the dialog
		Emu.key('1');
		Emu.release(Emu.code(Canvas.FIRE));
		assertFalse(canvas.quitShown);
	}

	@Test
	public void quitDialogHoldsTheSceneStillUntilItCloses() throws java.io.IOException {
		Solitaire game = (Solitaire) Emu.play(Emu.SOLITAIRE, Emu.PLAY);
		Emu.action(Canvas.FIRE);
		Emu.action(Canvas.FIRE); // the centre is a hole
		Emu.waitLabel(game, "No peg to move!");
		quitDialogHeldOpen(game);
		// State 7 and its label outlast the dialog, as no frame advanced them.
		assertEquals(7, game.state);
		assertTrue(Emu.labels(game).contains("No peg to move!"));
		assertEquals(0, game.getScore()); // no jump behind the dialog
		Emu.waitFor("the label's end", () -> game.state == 1);
		// The cursor was on the centre, (3, 3), so UP gives (3, 2).
		Emu.action(Canvas.UP);
		assertArrayEquals(new int[] { 3, 2 }, SolitaireTest.cursor(game));
		SolitaireTest.quit();
		// the last jump of a board, then the dialog at once
		Solitaire last = SolitaireTest.load(0, SolitaireTest.CROSS, SolitaireTest.CROSS, ".......", "...o...", "...o...",
				SolitaireTest.CROSS, SolitaireTest.CROSS);
		// FIRE makes the board's last jump; the dialog opens before its labels run.
		Emu.action(Canvas.FIRE);
		quitDialogHeldOpen(last);
		Emu.waitLabel(last, "Board cleared!");
		Emu.waitLabel(last, "Game Over");
		Emu.waitSelection();
		GameScene next = Emu.play(Emu.HANGMAN, Emu.PLAY);
		// After a finished game the next scene still opens the dialog with its label.
		Emu.key(Emu.RIGHT_SOFT);
		assertTrue(canvas.quitShown);
		assertTrue(Emu.labels(next).contains("quit game?"));
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitSelection();
	}
}
