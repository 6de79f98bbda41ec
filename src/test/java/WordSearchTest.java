/*
 * Plays word search through the running MIDlet, using either new games or games built by load() on
 * a fixed 10x10 grid. check() moves the cursor, starts a path, turns and grows it, and submits it;
 * the tests then read score, lives, found marks and word lists from the game's fields, and from
 * the same game loaded again after quit(). hidden() and assertTenWordsHidden() confirm that each
 * word of a fresh grid can really be read off it in some direction.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Word search, played through the running MIDlet. */
public class WordSearchTest {
	/** CELL east from (0,0), ATOM west from (3,9), GENE north-west from (9,8). */
	static final String[] ROWS = { "CELLQQQQQQ", "QQQQQQQQQQ", "QQQQQQQQQQ", "QQQQQQQQQQ", "QQQQQQQQQQ", "QQQQQQEQQQ",
			"QQQQQQQNQQ", "QQQQQQQQEQ", "QQQQQQQQQG", "MOTAQQQQQQ" };

	@BeforeClass
	public static void start() {
		Emu.startAtSelection();
	}

	/** A saved game as WordSearchCanvas writes it: ten words, an empty one is found. */
	static WordSearchCanvas load(int score, int clock, String... words) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeChars stores each row as ten two-byte chars, and ROWS[y].charAt(x) becomes
		// grid[x][y], so CELL fills grid[0..3][0].
		for (String row : ROWS) out.writeChars(row);
		out.writeInt(score);
		out.writeInt(10);
		// Missing words are padded with empty strings up to ten; the last-word test passes ""
		// first, so CELL is the only word left.
		for (int i = 0; i < 10; i++) out.writeUTF(i < words.length ? words[i] : "");
		// The clock closes the record and is what getLives() reports: a game loaded with 2 shows
		// 2.
		out.writeInt(clock);
		WordSearchCanvas game = (WordSearchCanvas) Emu.load("wordsearch", Emu.WORD_SEARCH, bytes);
		assertEquals(1, game.state);
		return game;
	}

	static int[] cursor(WordSearchCanvas game) {
		return (int[]) Emu.field(game, "cursorCell");
	}

	/** From the cell, a path of that length pointing east (north turned right twice) or on to the direction, checked. */
	static void check(WordSearchCanvas game, int x, int y, int direction, int length) {
		while (cursor(game)[0] != x) Emu.action(Canvas.LEFT);
		while (cursor(game)[1] != y) Emu.action(Canvas.UP);
		// Only LEFT and UP are pressed, so cells to the right or below are reached by wrapping
		// from 0 to 9; from (5,5), (0,9) takes five LEFTs and six UPs.
		Emu.action(Canvas.FIRE);
		assertEquals(2, game.state);
		assertEquals(4, Emu.field(game, "direction"));
		// RIGHT and keypad '6' each turn the path one step clockwise, taking it from 4 to 1.
		Emu.action(Canvas.RIGHT);
		Emu.key('6');
		assertEquals(1, Emu.field(game, "direction"));
		while ((Integer) Emu.field(game, "direction") != direction) Emu.action(Canvas.RIGHT);
		// The path starts three cells long and each UP adds one, so length 9 takes six presses.
		for (int i = 3; i < length; i++) Emu.action(Canvas.UP);
		assertEquals(length, Emu.field(game, "selectionLength"));
		Emu.action(Canvas.FIRE);
	}

	static void quit() {
		Emu.key(Emu.RIGHT_SOFT);
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitSelection();
	}

	/**
	 * Tries every cell in all eight directions and stops at the edge or at a mismatch; found
	 * letters carry the 0x80 bit, so they no longer equal plain letters.
	 */
	static boolean hidden(char[][] grid, String word) {
		for (int x = 0; x < 10; x++) for (int y = 0; y < 10; y++) for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
			int i = 0;
			while (i < word.length() && (dx != 0 || dy != 0)) {
				int cx = x + i * dx, cy = y + i * dy;
				if (cx < 0 || cy < 0 || cx > 9 || cy > 9 || grid[cx][cy] != word.charAt(i)) break;
				i++;
			}
			if (i == word.length()) return true;
		}
		return false;
	}

	/**
	 * Of three words of 4 letters, two of 5 and of 6, one of 7, 8 and 9, each is hidden or, finding
	 * no room, left out of the game, which seldom happens to more than one.
	 */
	static void assertTenWordsHidden(WordSearchCanvas game) {
		String[] words = (String[]) Emu.field(game, "words");
		int[] lengths = { 0, 0, 0, 0, 3, 2, 2, 1, 1, 1 };
		int left = 0;
		for (String word : words) {
			if (word == null) continue;
			assertTrue(word, hidden(game.grid, word));
			// Each word takes one from the slot for its length, and a slot falling below zero
			// means too many words of that length.
			assertTrue(word, --lengths[word.length()] >= 0);
			left++;
		}
		assertEquals(left, Emu.field(game, "wordsLeft"));
		// At least eight of the ten must be in play, so at most two may be left out for lack of
		// room.
		assertTrue(left >= 8);
	}

	@Test
	public void newGameHidesTenWordsOfTheSubject() {
		WordSearchCanvas game = (WordSearchCanvas) Emu.play(Emu.WORD_SEARCH, Emu.PLAY);
		Emu.waitLabel(game, "Your subject is " + Emu.field(game, "topic"));
		assertTenWordsHidden(game);
		assertEquals(99, game.getLives());
		Emu.waitFor("the cursor", () -> game.state == 1);
		assertArrayEquals(new int[] { 5, 5 }, cursor(game));
		quit();
	}

	@Test
	public void pathsTurnAndGrowWithinTheirLimits() throws IOException {
		WordSearchCanvas game = load(0, 99, "CELL", "ATOM");
		// From (5,5), '8' and '6' reach (6,6), and four RIGHTs go 7, 8, 9, then wrap to 0; DOWN
		// can't shorten the path below 3, and UP stops at 9, since 3+8 would be 11.
		Emu.key('8');
		Emu.key('6');
		assertArrayEquals(new int[] { 6, 6 }, cursor(game));
		Emu.actions(Canvas.RIGHT, 4); // wraps to column 0
		assertEquals(0, cursor(game)[0]);
		Emu.key('5');
		Emu.actions(Canvas.DOWN, 2);
		assertEquals(3, Emu.field(game, "selectionLength"));
		Emu.actions(Canvas.UP, 8);
		assertEquals(9, Emu.field(game, "selectionLength"));
		Emu.actions(Canvas.LEFT, 2); // anticlockwise: north-west, west
		assertEquals(16, Emu.field(game, "direction"));
		Emu.actions(Canvas.RIGHT, 5); // clockwise through north to south-east
		assertEquals(128, Emu.field(game, "direction"));
		quit();
	}

	@Test
	public void wordsFoundForwardsAndBackwardsScoreAndAMissShakes() throws IOException {
		WordSearchCanvas game = load(0, 50, "CELL", "ATOM", "GENE");
		check(game, 0, 0, 1, 4);
		// A found word scores clock times length, here 50 x 4 = 200; its cells get the 0x80 mark
		// and its slot in words becomes null.
		assertEquals(50 * 4, game.getScore());
		for (int x = 0; x < 4; x++) assertTrue((game.grid[x][0] & 0x80) != 0);
		assertNull(((String[]) Emu.field(game, "words"))[0]);
		Emu.waitLabel(game, "Found 'CELL'!");
		Emu.waitFor("selection", () -> game.state == 1);
		check(game, 0, 9, 1, 4); // MOTA: ATOM read backwards
		Emu.waitLabel(game, "Found 'ATOM'!");
		assertEquals(50 * 8, game.getScore());
		Emu.waitFor("selection", () -> game.state == 1);
		// ATOM counts although the path reads MOTA, bringing the score to 400; the path from (5,5)
		// east reads Q, E, Q, matches nothing and scores nothing.
		check(game, 5, 5, 1, 3);
		assertEquals(11, game.state); // the board shakes
		assertEquals(50 * 8, game.getScore());
		Emu.waitFor("selection", () -> game.state == 1);
		quit();
		// the saved game comes back with its found marks
		WordSearchCanvas loaded = (WordSearchCanvas) Emu.play(Emu.WORD_SEARCH, Emu.LOAD);
		assertEquals(50 * 8, loaded.getScore());
		assertEquals(game.getLives(), loaded.getLives());
		assertTrue((loaded.grid[3][9] & 0x80) != 0);
		assertEquals((char) 'Q', loaded.grid[4][9]);
		assertEquals("GENE", ((String[]) Emu.field(loaded, "words"))[2]);
		assertEquals(1, Emu.field(loaded, "wordsLeft"));
		quit();
	}

	@Test
	public void lastWordFoundBringsANewGrid() throws IOException {
		WordSearchCanvas game = load(10, 40, "", "CELL");
		check(game, 0, 0, 1, 4);
		Emu.waitLabel(game, "Board cleared!");
		Emu.waitLabel(game, "New grid...");
		Emu.waitFor("the new subject", () -> Emu.labels(game).contains("Your subject is " + Emu.field(game, "topic")));
		assertTenWordsHidden(game);
		// 10 + 40 x 4 = 170; the new grid keeps the score, and its loaded copy shows the clock
		// back at 99.
		assertEquals(10 + 40 * 4, game.getScore());
		Emu.waitFor("selection", () -> game.state == 1);
		quit();
		// the new grid was saved as it was set up
		WordSearchCanvas loaded = (WordSearchCanvas) Emu.play(Emu.WORD_SEARCH, Emu.LOAD);
		assertArrayEquals(game.grid, loaded.grid);
		assertArrayEquals((String[]) Emu.field(game, "words"), (String[]) Emu.field(loaded, "words"));
		assertEquals(10, ((String[]) Emu.field(loaded, "words")).length);
		assertEquals(Emu.field(game, "wordsLeft"), Emu.field(loaded, "wordsLeft"));
		assertEquals(10 + 40 * 4, loaded.getScore());
		assertEquals(99, loaded.getLives());
		quit();
	}

	@Test
	public void aWordWithNoRoomLeavesTheGameAndTheBoardClearsWithoutIt() throws Exception {
		WordSearchCanvas game = load(0, 99, "GENE", "IRON", "ATOM", "NEON", "BIRD", "PULSE", "VIRUS", "FUNGI", "HYDROGEN", "GENETICS");
		java.lang.reflect.Method scatter = WordSearchCanvas.class.getDeclaredMethod("scatterWords");
		scatter.setAccessible(true);
		// The call holds the canvas's lock object, so it can't interleave with any other code that
		// synchronizes on that object.
		synchronized (Emu.field(Emu.canvas, "lock")) {
			scatter.invoke(game); // on the saved grid, whose letters only GENE and ATOM fit
		}
		assertArrayEquals(new String[] { "GENE", null, "ATOM", null, null, null, null, null, null, null },
				(String[]) Emu.field(game, "words"));
		assertEquals(2, Emu.field(game, "wordsLeft"));
		check(game, 0, 9, 1, 4);
		Emu.waitLabel(game, "Found 'ATOM'!");
		Emu.waitFor("selection", () -> game.state == 1);
		// From (6,5) south-east the path reads ENEG, GENE reversed; with ATOM found and eight
		// words dropped, it is the last word, so the board clears.
		check(game, 6, 5, 128, 4);
		Emu.waitLabel(game, "Board cleared!");
		quit();
	}

	@Test
	public void aBackwardDiagonalPathPastTheEdgeMarksTheWordAlone() throws IOException {
		WordSearchCanvas game = load(0, 50, "CELL", "GENE");
		check(game, 6, 5, 128, 9); // ENEG, then the edge
		// Nine cells are asked for, but only (6,5) to (9,8) lie on the grid, so the score is for
		// GENE's four letters alone.
		assertEquals(50 * 4, game.getScore());
		java.util.Set<String> traced = new java.util.HashSet<>();
		// Collects every pathCell seen while the game stays in state 6, then expects exactly the
		// four on-grid cells, which are also the only ones marked.
		Emu.waitFor("the trace", () -> {
			int[] p = (int[]) Emu.field(game, "pathCell");
			traced.add(p[0] + "," + p[1]);
			return game.state != 6;
		});
		java.util.Set<String> word = new java.util.HashSet<>(java.util.Arrays.asList("9,8", "8,7", "7,6", "6,5"));
		assertEquals(word, traced);
		for (int x = 0; x < 10; x++) for (int y = 0; y < 10; y++) assertEquals(word.contains(x + "," + y), (game.grid[x][y] & 0x80) != 0);
		Emu.waitLabel(game, "Found 'GENE'!");
		quit();
	}

	@Test
	public void aTenLetterWordInTheListIsCountedAndPassedOver() throws Exception {
		WordSearchCanvas game = (WordSearchCanvas) Emu.play(Emu.WORD_SEARCH, Emu.PLAY);
		java.lang.reflect.Field path = WordSearchCanvas.class.getDeclaredField("resourcePath");
		java.lang.reflect.Method count = WordSearchCanvas.class.getDeclaredMethod("countWordLengths");
		java.lang.reflect.Method prepare = WordSearchCanvas.class.getDeclaredMethod("prepareGame");
		path.setAccessible(true);
		count.setAccessible(true);
		prepare.setAccessible(true);
		synchronized (Emu.field(Emu.canvas, "lock")) {
			path.set(game, "/ten.utf8"); // TELESCOPES among the ten words that the game draws
			count.invoke(game);
			prepare.invoke(game);
		}
		// The drawn words fill the usual slots, three of 4 letters down to one of 9, with no
		// ten-letter word among them.
		assertArrayEquals(new String[] { "ATOM", "GENE", "CELL", "LASER", "VIRUS", "PLANET", "PROTON", "NEUTRON", "ELECTRON", "MOLECULES" },
				(String[]) Emu.field(game, "words"));
		quit();
	}

	@Test
	public void pauseListsTheWordsAndStopsTheClockThatEndsTheGame() throws IOException {
		WordSearchCanvas game = load(0, 2, "CELL", "ATOM");
		// '1' pauses into state 5 and clears bit 1 of the board group's flags; sixty frames pass
		// with the clock still at 2, and after resuming it ticks to 1, then 0, which ends the
		// game.
		Emu.key('1');
		assertEquals(5, game.state);
		assertEquals(0, ((Sprite) Emu.field(game, "boardGroup")).flags & 1); // the board hides
		Emu.frames(60);
		assertEquals(2, game.getLives());
		Emu.action(Canvas.FIRE); // only the pause key resumes
		Emu.key(Emu.LEFT_SOFT);
		assertEquals(1, game.state);
		Emu.waitFor("a tick", () -> game.getLives() == 1);
		Emu.waitLabel(game, "Out of time!");
		assertEquals(0, game.getLives());
		Emu.waitLabel(game, "Game Over");
		Emu.waitSelection();
	}

	@Test
	public void everyListHoldsTheWordsTheGameDraws() throws IOException {
		// Minimum counts per length, the same limits assertTenWordsHidden allows, so every list
		// can fill a full game.
		int[] needed = { 0, 0, 0, 0, 3, 2, 2, 1, 1, 1 };
		for (String list : new String[] { "/sci.utf8", "/geo.utf8", "/ani.utf8", "/pla.utf8", "/mus.utf8" }) {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(list));
			int[] counts = new int[10];
			// Each list is a run of modified-UTF-8 strings ended by an empty one, and every word
			// must be 4 to 9 capital letters.
			for (String word = in.readUTF(); !word.equals(""); word = in.readUTF()) {
				assertTrue(list + " " + word, word.matches("[A-Z]{4,9}"));
				counts[word.length()]++;
			}
			for (int length = 4; length < 10; length++) assertTrue(list + " " + length, counts[length] >= needed[length]);
		}
	}
}
