/*
 * Drives peg solitaire through the running MIDlet with key and game-action presses, then reads the
 * game's fields and its save record to check the outcome. Tests either start a fresh game from the
 * selection screen or build a board with load(), which writes bytes in the layout of the
 * saved-game record. Helpers move the cursor, count pegs and quit. Every test ends back on the
 * selection screen, where startAtSelection leaves the class before its first test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Peg solitaire, played through the running MIDlet. */
public class SolitaireTest {
	/**
	 * A row with off-board corners on both sides and holes in the middle three columns; the loaded
	 * boards use it for their top and bottom two rows.
	 */
	static final String CROSS = "##...##";

	@BeforeClass
	public static void start() {
		Emu.startAtSelection();
	}

	/** A saved game as Solitaire writes it: rows of '#' off board, 'o' peg, '.' hole. */
	static Solitaire load(int score, String... rows) throws IOException {
		// Bytes go row by row with x inside each row, so cell (x,y) sits at offset y*7+x; the jump
		// test skips 3*7+3 = 24 bytes to read (3,3) this way.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int pegs = 0;
		for (String row : rows) {
			for (char c : row.toCharArray()) {
				out.writeByte(c == '#' ? 2 : c == 'o' ? 1 : 0);
				if (c == 'o') pegs++;
			}
		}
		out.writeInt(score);
		// The two ints after the score hold the first move's start, which the jump test reads back
		// as 3 and 1 once (3,1) has moved; -1 for both is a position off the 7x7 board.
		out.writeInt(-1);
		out.writeInt(-1);
		out.writeInt(pegs);
		return (Solitaire) Emu.load("solitaire", Emu.SOLITAIRE, bytes);
	}

	static int[] cursor(Solitaire game) {
		return (int[]) Emu.field(game, "cursorPos");
	}

	/**
	 * Moves along the row first, then the column, one press at a time, reading the cursor again
	 * after every press so it stops on the target.
	 */
	static void cursorTo(Solitaire game, int x, int y) {
		while (cursor(game)[0] != x) Emu.action(cursor(game)[0] < x ? Canvas.RIGHT : Canvas.LEFT);
		while (cursor(game)[1] != y) Emu.action(cursor(game)[1] < y ? Canvas.DOWN : Canvas.UP);
	}

	static int pegs(Solitaire game) {
		int n = 0;
		for (int x = 0; x < 7; x++) for (int y = 0; y < 7; y++) if (game.board[x][y] == 1) n++;
		return n;
	}

	static void quit() {
		Emu.key(Emu.RIGHT_SOFT);
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitSelection();
	}

	@Test
	public void newGameChoosesAmongSevenBoardsAndStartsOnTheCentre() {
		// The first board has 32 pegs, and state 4 holds while a board is chosen; LEFT goes from
		// index 0 to 6, a 7-peg board, '6' steps from 6 back to 0, and RIGHT reaches the 24-peg
		// board before '5' starts play.
		Solitaire game = (Solitaire) Emu.play(Emu.SOLITAIRE, Emu.PLAY);
		assertEquals(4, game.state);
		Group ticker = (Group) Emu.field(game, "ticker");
		assertEquals(game.height, ticker.getScreenBottom());
		assertEquals(32, pegs(game));
		Emu.action(Canvas.LEFT); // wraps to the last board
		assertEquals(6, Emu.field(game, "levelIndex"));
		assertEquals(7, pegs(game));
		assertEquals(1, game.board[3][1]);
		Emu.key('6');
		assertEquals(0, Emu.field(game, "levelIndex"));
		Emu.action(Canvas.RIGHT);
		assertEquals(24, pegs(game));
		Emu.key('5');
		assertEquals(1, game.state);
		assertArrayEquals(new int[] { 3, 3 }, cursor(game));
		assertEquals(0, ticker.flags & 0x40); // released
		quit();
	}

	@Test
	public void cursorWrapsAndNeverStopsOffTheBoard() {
		// FIRE starts play at (3,3), three UPs reach (3,0), and keypad '2' moves up, '4' left and
		// '8' down; row 2 spans all seven columns, so from (2,2) LEFT runs to (1,2), (0,2), then
		// wraps to (6,2).
		Solitaire game = (Solitaire) Emu.play(Emu.SOLITAIRE, Emu.PLAY);
		Emu.action(Canvas.FIRE);
		Emu.actions(Canvas.UP, 3);
		assertArrayEquals(new int[] { 3, 0 }, cursor(game));
		Emu.key('2'); // wraps to the bottom row
		assertArrayEquals(new int[] { 3, 6 }, cursor(game));
		Emu.key('4');
		Emu.key('4'); // (1,6) is off the board
		assertArrayEquals(new int[] { 2, 6 }, cursor(game));
		Emu.key('8'); // wraps to (2,0)
		Emu.action(Canvas.DOWN);
		Emu.action(Canvas.DOWN);
		Emu.actions(Canvas.LEFT, 3); // along row 2, then wraps to (6,2)
		assertArrayEquals(new int[] { 6, 2 }, cursor(game));
		Emu.action(Canvas.RIGHT);
		assertArrayEquals(new int[] { 0, 2 }, cursor(game));
		quit();
	}

	@Test
	public void fireJumpsTheOnlyWayOrWarnsAndTheJumpIsSaved() throws IOException {
		Solitaire game = (Solitaire) Emu.play(Emu.SOLITAIRE, Emu.PLAY);
		Emu.action(Canvas.FIRE);
		Emu.action(Canvas.FIRE); // the centre is a hole
		// FIRE on a hole enters state 7 and shows a warning; the test waits for state 1 before it
		// moves the cursor again.
		assertEquals(7, game.state);
		Emu.waitLabel(game, "No peg to move!");
		Emu.action(Canvas.UP); // waits for the label
		assertArrayEquals(new int[] { 3, 3 }, cursor(game));
		Emu.waitFor("the cursor", () -> game.state == 1);
		Emu.action(Canvas.UP);
		Emu.key('5'); // (3,2) is surrounded by pegs
		Emu.waitLabel(game, "This peg can't move!");
		Emu.waitFor("the cursor", () -> game.state == 1);
		Emu.action(Canvas.UP);
		Emu.action(Canvas.FIRE); // (3,1) can only jump down
		// With a single way open the jump runs at once, with no direction to pick; the cursor
		// follows the peg to (3,3), and one jump is worth 100.
		assertEquals(1, game.board[3][3]);
		assertEquals(0, game.board[3][2]);
		assertEquals(0, game.board[3][1]);
		assertArrayEquals(new int[] { 3, 3 }, cursor(game));
		assertEquals(100, game.getScore());
		DataInputStream saved = Emu.loadRecord("solitaire");
		saved.skipBytes(3 * 7 + 3);
		assertEquals(1, saved.readByte()); // (3,3)
		// After reading offset 24 the stream stands at 25, so skipping 49-25 bytes lands just past
		// the board, on the score and then the start (3,1).
		saved.skipBytes(49 - 25);
		assertEquals(100, saved.readInt());
		assertEquals(3, saved.readInt());
		assertEquals(1, saved.readInt());
		quit();
		// Load brings the board, the score and the first move's start back
		Solitaire loaded = (Solitaire) Emu.play(Emu.SOLITAIRE, Emu.LOAD);
		assertEquals(100, loaded.getScore());
		assertEquals(1, loaded.board[3][3]);
		assertEquals(0, loaded.board[3][1]);
		assertArrayEquals(new int[] { 3, 1 }, (int[]) Emu.field(loaded, "startPos"));
		assertEquals(1, loaded.state);
		Emu.action(Canvas.DOWN);
		Emu.action(Canvas.FIRE); // (3,4) jumps up
		assertEquals(200, loaded.getScore());
		quit();
	}

	@Test
	public void moveRulesThenAChoiceOfJumps() throws IOException {
		Solitaire game = load(0, CROSS, "##o..##", "oo..ooo", "o..o.oo", "o.oo..o", "##o..##", CROSS);
		assertEquals(-1, game.getMoveMask(2, 2)); // a hole
		assertEquals(8, game.getMoveMask(0, 2)); // left edge: only right
		assertEquals(0, game.getMoveMask(6, 2)); // right edge, blocked
		assertEquals(0, game.getMoveMask(2, 1)); // top edge, nothing to jump
		assertEquals(1, game.getMoveMask(2, 5)); // bottom edge: only up
		// (2,4) can jump down over (2,5) into the bottom row's hole at (2,6) and right over (3,4)
		// into (4,4), but not up or left, where the next cell is a hole.
		assertEquals(2 | 8, game.getMoveMask(2, 4));
		cursorTo(game, 2, 4);
		Emu.action(Canvas.FIRE);
		assertEquals(2, game.state);
		// Marker i is set for mask bit 1<<i, so down 2 and right 8 show markers 1 and 3.
		Sprite[] markers = (Sprite[]) Emu.field(game, "moveMarkers");
		assertNull(markers[0]);
		assertNotNull(markers[1]);
		assertNull(markers[2]);
		assertNotNull(markers[3]);
		Emu.action(Canvas.UP); // no jump that way: waits
		assertEquals(2, game.state);
		assertEquals(1, game.board[2][4]);
		Emu.key('6');
		assertEquals(0, game.board[2][4]);
		assertEquals(0, game.board[3][4]);
		assertEquals(1, game.board[4][4]);
		assertArrayEquals(new int[] { 4, 4 }, cursor(game));
		assertEquals(1, game.state);
		quit();
	}

	@Test
	public void lastPegOnTheFirstStartGetsTheBonusThenTheGameEnds() throws IOException {
		// the peg at (2,2) jumps round a square and comes home
		Solitaire game = load(0, CROSS, CROSS, "..oo...", "..o.o..", "...o...", CROSS, CROSS);
		// The first jump needs a choice of direction; after it, each landing cell has one open
		// jump, so FIRE alone moves it, 100 points each.
		cursorTo(game, 2, 2);
		Emu.action(Canvas.FIRE); // right or down
		Emu.action(Canvas.RIGHT);
		Emu.action(Canvas.FIRE); // (4,2) down
		Emu.action(Canvas.FIRE); // (4,4) left
		Emu.action(Canvas.FIRE); // (2,4) up, home
		assertEquals(400, game.getScore());
		Emu.waitLabel(game, "Board cleared!");
		Emu.waitLabel(game, "Starting position bonus!");
		// Ending on (2,2), where the first move began, adds 5*50 = 250 to the 400.
		assertEquals(400 + 5 * 50, game.getScore());
		Emu.waitLabel(game, "Game Over");
		assertNull(Emu.loadRecord("solitaire"));
		Emu.waitSelection();
	}

	@Test
	public void boardEndsWithoutBonusOrWithPegsRemaining() throws IOException {
		Solitaire game = load(0, CROSS, CROSS, ".......", "...o...", "...o...", CROSS, CROSS);
		Emu.action(Canvas.FIRE); // (3,3) jumps down to (3,5)
		Emu.waitLabel(game, "Board cleared!");
		Emu.waitLabel(game, "Game Over");
		assertEquals(100, game.getScore());
		Emu.waitSelection();
		// The first board's peg ends on (3,5), not its start (3,3), so the score stays 100 with no
		// bonus; here a lone peg at (0,2) can't be jumped, leaving two.
		Solitaire second = load(0, CROSS, CROSS, "o......", "...o...", "...o...", CROSS, CROSS);
		Emu.action(Canvas.FIRE);
		Emu.waitLabel(second, "2 pegs remaining");
		Emu.waitLabel(second, "Game Over");
		Emu.waitSelection();
	}
}
