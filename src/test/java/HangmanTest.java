/*
 * Plays Hangman in the running MIDlet, mostly from games written to the "hangman" store and
 * started by Load, so each test starts from a known word, grid and score. load writes the save
 * layout, guess walks the cursor over the 7-wide letter grid, and quit answers the quit dialog.
 * Every test that opens a game ends on the selection screen, where the next one starts.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Hangman, played through the running MIDlet. */
public class HangmanTest {

	@BeforeClass
	public static void start() {
		Emu.startAtSelection();
	}

	/** A saved game as HangmanScreen writes it; the letters of used are marked on the grid. */
	static HangmanScreen load(int score, String word, String found, String used, int misses) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// 28 cells, 7 to a row: A to Z, then two empty cells written as 0; a used letter carries
		// bit 0x80, so with used "B" the second cell is 'B' | 0x80.
		for (int cell = 0; cell < 28; cell++) {
			char letter = cell < 26 ? (char) ('A' + cell) : 0;
			out.writeChar(used.indexOf(letter) >= 0 ? letter | 0x80 : letter);
		}
		out.writeInt(score);
		out.writeUTF(word);
		// One char per letter of the word: the letter if it is in found, else 0, so LLAMA with A
		// found is 0, 0, A, 0, A.
		for (int i = 0; i < word.length(); i++) out.writeChar(found.indexOf(word.charAt(i)) >= 0 ? word.charAt(i) : 0);
		out.writeInt(misses);
		HangmanScreen game = (HangmanScreen) Emu.load("hangman", Emu.HANGMAN, bytes);
		assertEquals(1, game.state);
		return game;
	}

	static int[] cursor(HangmanScreen game) {
		return (int[]) Emu.field(game, "cursorPos");
	}

	static String found(HangmanScreen game) {
		return new String((char[]) Emu.field(game, "guessed"));
	}

	/** Moves to the letter along its row, then guesses it. */
	static void guess(HangmanScreen game, char letter) {
		while (cursor(game)[1] != (letter - 'A') / 7) Emu.action(Canvas.DOWN);
		while (cursor(game)[0] != (letter - 'A') % 7) Emu.action(Canvas.RIGHT);
		// Both loops only step forward and rely on the cursor wrapping; L, index 11, is row 1,
		// column 4.
		Emu.action(Canvas.FIRE);
	}

	static void quit() {
		// The first right soft key opens "quit game?", the second answers yes.
		Emu.key(Emu.RIGHT_SOFT);
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitSelection();
	}

	@Test
	public void newGameDrawsAFiveLetterWordOfTheSubject() throws IOException {
		HangmanScreen game = (HangmanScreen) Emu.play(Emu.HANGMAN, Emu.PLAY);
		Emu.waitLabel(game, "Your subject is " + Emu.field(game, "subject"));
		String word = (String) Emu.field(game, "targetWord");
		assertEquals(5, word.length());
		DataInputStream list = new DataInputStream(getClass().getResourceAsStream((String) Emu.field(game, "wordListPath")));
		String listed;
		// Reads UTF entries until the drawn word or an empty entry, so the assertion fails if the
		// word is not in the subject's list.
		do listed = list.readUTF(); while (!listed.equals(word) && !listed.equals(""));
		assertEquals(word, listed);
		Emu.waitFor("play", () -> game.state == 1);
		assertArrayEquals(new int[] { 0, 0 }, cursor(game));
		quit();
	}

	@Test
	public void cursorWrapsAndSkipsTheEmptyCells() throws IOException {
		HangmanScreen game = load(0, "CAMEL", "", "", 0);
		Emu.action(Canvas.LEFT);
		assertArrayEquals(new int[] { 6, 0 }, cursor(game)); // G
		Emu.key('2'); // (6,3) is empty: on to U
		assertArrayEquals(new int[] { 6, 2 }, cursor(game));
		Emu.key('6');
		Emu.key('8');
		assertArrayEquals(new int[] { 0, 3 }, cursor(game)); // V
		Emu.actions(Canvas.LEFT, 1); // past the two empty cells to Z
		assertArrayEquals(new int[] { 4, 3 }, cursor(game));
		quit();
	}

	@Test
	public void hitsRevealMissesDrawAndUsedLettersShakeAndEachGuessIsSaved() throws IOException {
		HangmanScreen game = load(5, "LLAMA", "", "", 0);
		guess(game, 'A');
		assertEquals("\0\0A\0A", found(game));
		// Each revealed letter pays 10, so the two A's take the score from 5 to 25.
		assertEquals(5 + 2 * 10, game.getScore());
		Emu.action(Canvas.FIRE); // A again
		// A used letter scores nothing and holds the game in state 8 for a while.
		assertEquals(8, game.state);
		assertEquals(5 + 2 * 10, game.getScore());
		Emu.waitFor("play", () -> game.state == 1);
		guess(game, 'B');
		assertEquals(1, Emu.field(game, "wrongGuesses"));
		assertEquals(2, game.state); // the screen shakes
		Emu.waitFor("play", () -> game.state == 1);
		DataInputStream saved = Emu.loadRecord("hangman");
		saved.readChar();
		// The record is rewritten on each guess: the A cell, then B marked used, then 26 more
		// cells of two bytes each before the score.
		assertEquals('B' | 0x80, saved.readChar());
		saved.skipBytes(2 * 26);
		assertEquals(25, saved.readInt());
		assertEquals("LLAMA", saved.readUTF());
		quit();
		HangmanScreen loaded = (HangmanScreen) Emu.play(Emu.HANGMAN, Emu.LOAD);
		assertEquals("LLAMA", Emu.field(loaded, "targetWord"));
		assertEquals("\0\0A\0A", found(loaded));
		assertEquals(1, Emu.field(loaded, "wrongGuesses"));
		assertEquals(25, loaded.getScore());
		quit();
	}

	@Test
	public void wholeWordPaysAgainAndTheNextWordIsLonger() throws IOException {
		HangmanScreen game = load(0, "CAMEL", "CAME", "CAME", 0);
		guess(game, 'L');
		// L pays 10 as one revealed letter, then the whole word pays again at 3, 1, 3, 1, 1 per
		// letter times 10: 10 + 90 = 100.
		assertEquals(10 + (3 + 1 + 3 + 1 + 1) * 10, game.getScore());
		Emu.waitLabel(game, "You did it!");
		Emu.waitLabel(game, "Now try again...");
		Emu.waitFor("the next word", () -> ((String) Emu.field(game, "targetWord")).length() == 6);
		Emu.waitLabel(game, "Your subject is " + Emu.field(game, "subject"));
		assertEquals(100, game.getScore());
		assertEquals("\0\0\0\0\0\0", found(game));
		Emu.waitFor("play", () -> game.state == 1);
		quit();
	}

	@Test
	public void theNinthMissShowsTheWordAndEndsTheGame() throws IOException {
		HangmanScreen game = load(0, "CAMEL", "C", "CBDFGHI", 8);
		guess(game, 'J');
		// On a loss the letters not found are filled in with bit 0x80, like the A at index 1,
		// while the found C stays plain.
		Emu.waitFor("the word shown", () -> found(game).charAt(1) == ('A' | 0x80));
		assertEquals('C', found(game).charAt(0));
		Emu.waitLabel(game, "Game Over");
		// A lost game deletes its record.
		assertNull(Emu.loadRecord("hangman"));
		Emu.waitSelection();
	}

	@Test
	public void figurePartsComeFromTheArchive() throws IOException {
		// gb9.png in ginger.dat reads as a 34 by 40 image; a name with no entry, gb10.png, makes
		// readEntry throw.
		byte[] part = WordGameCanvas.readEntry(getClass().getResourceAsStream("/ginger.dat"), "gb9.png");
		Image image = Image.createImage(part, 0, part.length);
		assertEquals(34, image.getWidth());
		assertEquals(40, image.getHeight());
		try {
			WordGameCanvas.readEntry(getClass().getResourceAsStream("/ginger.dat"), "gb10.png");
			fail();
		} catch (Exception e) {
		}
	}
}
