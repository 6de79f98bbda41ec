import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hangman gameplay with animated figure drawing.
 * Features word selection by subject, score-based letter values,
 * graduated word length progression, and a key-driven letter selection grid.
 */
public class HangmanScreen extends GameScene implements Drawable {

	// Word bank and subject
	private String wordListPath, subject;

	/**
	 * Points per letter, indexed by letter minus 65, so words must hold only A to Z; each hit
	 * scores ten times the entry.
	 */
	private int[] letterScores = { 1, 3, 3, 2, 1, 5, 2, 3, 1, 8, 5, 1, 3, 2, 1, 3, 10, 1, 1, 1, 1, 4, 5, 8, 1, 10 };

	// Cached word counts per length
	private int[] wordLengthCounts;

	// Animations and sprites
	private Animation letterTiles, figureAnim, cellTiles, gridAnim, cursorAnim;
	private Sprite figure, wordLabel, cursor;
	private Group playPanel, rootPanel;

	private Image gridImage, hangmanImage;

	private int wrongGuesses;

	// Current word state
	private String targetWord;
	private int wordLength;
	private int maxWrong = 9;
	private char[][] grid;
	private int[] cursorPos = new int[2];
	private int gridRows = 4;
	private int gridColumns = 7;
	private Font labelFont;
	private int letterWidth, letterHeight, letterSpacing, wordWidth, rowHeight;
	private char[] guessed;
	private int wordOffsetX, wordY;

	/**
	 * RGB triples: fillColor for found letters and underlines, wrongColor for letters shown after
	 * a loss.
	 */
	private int[] fillColor = { 191, 244, 122 }, wrongColor = { 0x95, 0, 0x06 };

	/**
	 * buildScene creates the tiles and grid image again through loadImages and createImage.
	 */
	public void resetGame() {
		letterTiles.clearFrames();
		gridAnim.clearFrames();
		gridImage = null;
	}

	public HangmanScreen(WordGameCanvas host) {
		super(host);
		listener = this;
		GameScene.textColor = new int[] { 223, 255, 0 };
		GameScene.textBackground = new int[] { 0x95, 0, 0x06 };
		GameScene.borderColor = new int[] { 0, 0, 0 };
		// The switch value is the constant 1, so the default always runs: 4 rows by 7 columns, 28
		// cells for 26 letters.
		switch (1) {
		case 3:
			gridRows = 3;
			gridColumns = 9;
			break;
		default:
			gridRows = 4;
			gridColumns = 7;
			break;
		}
		setColor(GameScene.borderColor);

		// Pick a random subject and tally its word lengths
		loadWordList();
	}

	/** Recomputes the font and the word line metrics for the current word length. */
	private void computeMetrics() {
		// Recalculate all metrics for new word length
		switch (1) {
		case 2:
		case 5:
			// With a monospace face the width of "M" serves for every letter.
			labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			break;
		case 3:
			labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			break;
		default:
			labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			break;
		}
		letterWidth = labelFont.stringWidth("M");
		letterHeight = labelFont.getHeight();
		letterSpacing = Math.max(letterWidth / 3, 1);
		// For example, letterWidth 9 gives spacing 3, and five letters take 5*9 + 4*3 = 57 pixels.
		wordWidth = letterWidth * wordLength + letterSpacing * (wordLength - 1);
		rowHeight = letterHeight + letterSpacing;
		wordOffsetX = 0;
		wordY = 0;
	}

	/**
	 * Tallies the number of words per length in the selected word list.
	 */
	private void countWordLengths() throws IOException {
		// Tally word lengths from the selected word list
		wordLengthCounts = new int[11];
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(wordListPath));
		String word;
		try {
			do {
				// An empty string ends the list; the end of the stream throws EOFException, which
				// the empty catch turns into a normal stop.
				word = in.readUTF();
				if (word == null || word.equals("")) {
					break;
				}
				wordLengthCounts[word.length()] += 1;
			} while (!word.equals(""));
		} catch (IOException dio) {
		}
		in.close();
	}

	private String pickWord(int length) {
		// Pick a uniformly random word of the given length
		int pick = Assets.randomInt(wordLengthCounts[length]);

		String word;
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(wordListPath));
		try {
			do {
				word = in.readUTF();
				if (word.length() == length) {
					if (pick == 0) {
						return word;
					}
					pick -= 1;
				}
			} while (word != null && !word.equals(""));
		} catch (IOException dio) {
		} finally {
			try {
				in.close();
			} catch (IOException dio) {
			}
		}
		// Reached when the list ends before the chosen word.
		return null;
	}

	/** Fills the grid cells with the alphabet in order. */
	private void fillGrid() {
		// Fill grid cells row by row with A to Z, leaving the rest empty
		char letter = 65;
		// Indexed [column][row]; cells past Z stay 0, the last two of the bottom row, and count as
		// empty.
		grid = new char[gridColumns][gridRows];
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridColumns; col++) {
				if (letter <= 90) {
					grid[col][row] = letter;
				}
				letter++;
			}
		}
	}

	/** Paints background cells and letter tiles onto the grid image. */
	private void drawGrid() {
		// Paint letter cells onto the grid image
		Graphics graphics = gridImage.getGraphics();
		graphics.setColor(0xFF, 0xFF, 0xFF);
		// Clears more than the grid image covers so no earlier tile stays visible.
		graphics.fillRect(0, 0, 0xFF, 0xFF);
		int gridX = 0;
		int gridY = 0;
		Sprite tile = new Sprite(letterTiles);
		for (int row = 0; row < gridRows; row++) {
			gridX = 0;
			for (int col = 0; col < gridColumns; col++) {
				// Bit 0x80 marks a letter already guessed; cell frame 1 shows a used cell, frame 0
				// an unused one.
				if ((grid[col][row] & 0x80) == 0) {
					cellTiles.setIndex(0);
				} else {
					cellTiles.setIndex(1);
				}
				cellTiles.draw(graphics, gridX + 5, gridY + 5);
				tile.alignLeft(gridX);
				tile.alignTop(gridY);
				if (grid[col][row] != 0) {
					// Masking with 0xFF7F drops the used bit; subtracting 65 gives the frame, 0
					// for A.
					letterTiles.setIndex((grid[col][row] & 0xFF7F) - 65);
					tile.paintFrame(0, 0, graphics);
				}
				// Cells are 10 pixels, matching the tiles cut in loadImages and the grid image of
				// gridColumns * 10.
				gridX += 10;
			}
			gridY += 10;
		}
	}

	/** Constructs the on-screen scene hierarchy. */
	public void buildScene() {
		// Build the on-screen scene graph
		rootPanel = new Group();

		livesDisplay.release();
		livesLabel.release();

		try {
			loadImages();
		} catch (Exception ex) {
		}

		// The grid image must exist before gridAnim wraps it and drawGrid paints it; drawGrid
		// also needs letterTiles from loadImages.
		gridImage = Assets.createImage(gridColumns * 10, gridRows * 10, 0);

		// Parts are painted over each other without clearing, so replaying 0 to wrongGuesses
		// rebuilds the figure after a restore.
		for (int i = 0; i <= wrongGuesses; i++) {
			loadFigurePart(i);
		}

		figure = new Sprite(0, 0, figureAnim);
		figure.alignRight(width - 10);
		figure.alignTop(10);
		rootPanel.add(figure);

		gridAnim = new Animation(gridImage);
		playPanel = new Group(gridAnim.getComputedBox()[0], gridAnim.getComputedBox()[1],
				gridAnim.getComputedBox()[2], gridAnim.getComputedBox()[3]);
		playPanel.setAnimation(gridAnim);
		playPanel.alignLeft((width - gridAnim.getComputedBox()[2]) / 2);
		playPanel.alignBottom(height);
		rootPanel.add(playPanel);

		drawGrid();
		// Must come before layoutElements, which places the word using wordWidth and rowHeight.
		computeMetrics();

		// This animation wraps the screen itself, so draw() below paints the word line.
		wordLabel = new Sprite(new Animation(this));
		rootPanel.add(wordLabel);

		add(rootPanel);
		layoutElements();
		// The top-left cell holds A, so the cursor starts on a letter.
		cursorPos[0] = 0;
		cursorPos[1] = 0;
		cursor = new Sprite(cursorAnim);
		playPanel.add(cursor);
		updateCursor();
	}

	/** Picks a word of the starting length and begins the game. */
	public void onStart() {
		// Pick a word, and begin the puzzle
		wordLength = 5;
		targetWord = pickWord(wordLength);
		wrongGuesses = 0;
		// A zero entry marks a position not yet revealed.
		guessed = new char[wordLength];
		fillGrid();
		buildScene();
		addLabel("Your subject is " + subject, (short) 9, 36);
	}

	/** Draws one segment of the hangman gallows figure. */
	private void loadFigurePart(int part) {
		// Draw one segment of the hangman gallows onto the hangman image
		Graphics graphics = hangmanImage.getGraphics();
		Image img = null;
		try {
			byte[] rawData = host.readEntry(getClass().getResourceAsStream("/ginger.dat"), "gb" + part + ".png");
			img = Image.createImage(rawData, 0, rawData.length);
		} catch (Exception ex) {
		}
		graphics.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Loads the alphabet sprites, cursor, and hangman figure bitmap. */
	private void loadImages() throws Exception {
		// Load alphabet images, cursor animations, and board sprites
		Image alphaImg = Assets.loadImage("alpha.png");
		// Grid cursor sprite
		cursorAnim = new Animation(alphaImg, 50, 40, 10, 10, 1);

		try {
			hangmanImage = Assets.createImage(34, 40, 0);
		} catch (Exception ex) {
		}
		figureAnim = new Animation(new ImageSprite(hangmanImage));
		// Alphabet letter tiles
		letterTiles = new Animation(false);
		int width = alphaImg.getWidth(), height = alphaImg.getHeight();
		int ox = 0, oy = 0;
		// Cuts 26 tiles of 10 pixels left to right, wrapping when the next would not fit; a
		// 50-pixel-wide image gives 5 per row.
		for (int i = 0; i < 26; i++) {
			ImageSprite sprite = new ImageSprite(0, 0, alphaImg, new int[] { ox, oy, 10, 10 }, null);
			letterTiles.addFrame(sprite);
			if ((ox + 10) < width) {
				ox += 10;
			} else {
				ox = 0;
				oy += 10;
			}
		}

		cellTiles = new Animation(alphaImg, 20, 40, 10, 10, 2);
	}

	// Shakes the target sprite sideways, shows message 12 and switches to the given state.
	private void showFeedback(Sprite target, byte returnState) {
		// Axis 15 shakes horizontally between one pixel left and right of the current x.
		LayoutConstraint constraint = new BounceAnimator(target, 15);
		constraint.setProperty(3, 2);
		constraint.setProperty(1, target.position[0] - 1);
		constraint.setProperty(0, target.position[0] + 1);
		constraint.setProperty(10220222, 13);
		target.setBoundary(constraint);
		setTimerWithParam((short) 12, returnState);
		// Any state but 1 makes handleKey ignore input until it is set back to 1.
		state = returnState;
	}

	/** Arranges panels and labels to match the configured layout mode. */
	private void layoutElements() {
		switch (1) {
		case 3: {
			int outer = (width - (wordWidth + figure.getScreenBox()[2])) / 3;
			if (outer < 0) {
				outer = 0;
			}
			wordOffsetX = outer;
			figure.alignRight(width);
			figure.alignTop(0);
			wordY = figure.getScreenBox()[3] / 2;
			break;
		}
		default: {
			// Splits spare width into three equal gaps, e.g. width 176, word 57 and figure 34 give
			// (176 - 91) / 3 = 28.
			int outer = (width - (wordWidth + figure.getScreenBox()[2])) / 3;
			wordOffsetX = outer;
			figure.alignLeft(outer + wordWidth + outer);
			// Same split vertically: gap, figure, gap, grid panel, gap.
			int spare = (height - (figure.getScreenBox()[3] + playPanel.getScreenBox()[3])) / 3;
			figure.alignTop(spare);
			playPanel.alignTop(spare + figure.getScreenBox()[3] + spare);
			// Puts the underline, drawn at wordY + rowHeight, on the figure's bottom edge.
			wordY = figure.getScreenBottom() - rowHeight;
			break;
		}
		}
		rootPanel.position[0] = 0;
		rootPanel.position[1] = 0;
	}

	public void onCommand(Sprite sender) {
		// Codes 6, 7 and 9 are the ones this class passes to addLabel.
		switch (sender.getAux()) {
		case 6:
			addLabel("Now try again...", (short) 7, 36);
			break;
		case 7:
			if (wordLength < 9) {
				wordLength += 1;
			}
			restartGame();
			break;
		case 9:
			enterPlayState();
			break;
		default:
			super.onCommand(sender);
		}
	}

	/** Resets the puzzle with a new subject and word for the current word length. */
	private void restartGame() {
		// Reset everything for a new puzzle with the updated word length
		loadWordList();
		// Must follow loadWordList so the tally and the file match.
		targetWord = pickWord(wordLength);
		wrongGuesses = 0;
		guessed = new char[wordLength];
		// Metrics before layoutElements, and fillGrid before drawGrid, which reads the grid.
		computeMetrics();
		loadFigurePart(0);
		fillGrid();
		drawGrid();
		layoutElements();
		try {
			saveState();
		} catch (Exception ex) {
		}
		addLabel("Your subject is " + subject, (short) 9, 36);
	}

	public void onTimer(Sprite target, int timerId) {
		switch (timerId) {
		case 2:
			loadFigurePart(wrongGuesses);
			showFeedback(this.figure, (byte) 3);
			rootPanel.setBoundary(null);
			layoutElements();
			break;
		case 3:
			// On the last wrong guess, hidden letters get bit 0x80 so draw() shows them in
			// wrongColor.
			if (wrongGuesses == maxWrong) {
				for (int i = 0; i < targetWord.length(); i++) {
					if (guessed[i] == 0) {
						guessed[i] = (char) (targetWord.charAt(i) | 0x80);
					}
				}
				setTimerWithParam((short) 72, (byte) 4);
			} else {
				enterPlayState();
			}
			figure.setBoundary(null);
			layoutElements();
			break;
		case 4:
			onGameOver();
			break;
		case 5:
			wordLabel.setBlinkPeriod((byte) 0);
			addLabel("You did it!", (short) 6, 36);
			break;
		case 8:
			playPanel.setBoundary(null);
			layoutElements();
			state = 1;
			break;
		default:
			break;
		}
	}

	public void handleKey(int keyCode) {
		switch (state) {
		case 1: {
			switch (keyCode) {
			case Canvas.KEY_NUM4:
			case Canvas.LEFT: {
				// Wraps and skips empty cells; every row and column of the 4 x 7 grid holds a
				// letter, so the loop ends.
				do {
					cursorPos[0]--;
					if (cursorPos[0] < 0) {
						cursorPos[0] += gridColumns;
					}
				} while (grid[cursorPos[0]][cursorPos[1]] == 0);
				break;
			}
			case Canvas.KEY_NUM6:
			case Canvas.RIGHT: {
				do {
					cursorPos[0]++;
					if (cursorPos[0] > gridColumns - 1) {
						cursorPos[0] -= gridColumns;
					}
				} while (grid[cursorPos[0]][cursorPos[1]] == 0);
				break;
			}
			case Canvas.UP:
			case Canvas.KEY_NUM2: {
				do {
					cursorPos[1]--;
					if (cursorPos[1] < 0) {
						cursorPos[1] += gridRows;
					}
				} while (grid[cursorPos[0]][cursorPos[1]] == 0);
				break;
			}
			case Canvas.DOWN:
			case Canvas.KEY_NUM8: {
				do {
					cursorPos[1]++;
					if (cursorPos[1] > gridRows - 1) {
						cursorPos[1] -= gridRows;
					}
				} while (grid[cursorPos[0]][cursorPos[1]] == 0);
				break;
			}
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
				guessCell();
				break;
			default:
				break;
			}
			updateCursor();
			break;
		}
		default:
			break;
		}
	}

	// Resumes play after feedback displays complete.
	private void enterPlayState() {
		state = 1;
	}

	// Checks guessed letter against word and updates display.
	private void guessCell() {
		// Evaluate the currently highlighted grid letter
		char letter = grid[cursorPos[0]][cursorPos[1]];
		if ((letter & 0x80) > 0) {
			showFeedback(this.playPanel, (byte) 8);
			return;
		} else {
			if (targetWord.indexOf(letter) != -1) {
				for (int i = 0; i < targetWord.length(); i++) {
					if (targetWord.charAt(i) == letter) {
						guessed[i] = letter;
						addScore(letterScores[letter - 65] * 10);
					}
				}
				if (new String(guessed).equals(targetWord)) {
					// Completing the word pays every letter again, e.g. CAT adds (3 + 1 + 1) * 10
					// = 50.
					for (int i = 0; i < targetWord.length(); i++) {
						addScore(letterScores[targetWord.charAt(i) - 65] * 10);
					}
					state = 5;
					setTimerWithParam((short) 72, (byte) 5);
					wordLabel.setBlinkPeriod((byte) 0xC);
					// The winning guess returns before the cell is marked and before saveState.
					return;
				}
			} else {
				wrongGuesses += 1;
				showFeedback(this.rootPanel, (byte) 2);
			}
			// Marks the cell used on a hit or a miss.
			grid[cursorPos[0]][cursorPos[1]] |= 0x80;
		}
		drawGrid();
		updateCursor();
		try {
			saveState();
		} catch (Exception ex) {
		}
	}

	/** Moves the cursor sprite to match the current grid cursor cell. */
	private void updateCursor() {
		int[] pos = cellToPixel(cursorPos[0], cursorPos[1]);
		cursor.position[0] = pos[0] - cursorAnim.getComputedBox()[0];
		cursor.position[1] = pos[1] - cursorAnim.getComputedBox()[1];
	}

	/** Converts grid cell indices to pixel coordinates. */
	private int[] cellToPixel(int col, int row) {
		int[] pos = new int[2];
		pos[0] = col * 10 + gridAnim.getComputedBox()[0];
		pos[1] = row * 10 + gridAnim.getComputedBox()[1];
		return pos;
	}

	private void loadWordList() {
		String[] subjects = { "science", "geography", "animals", "plants", "music" };
		String[] sources = { "/sci.utf8", "/geo.utf8", "/ani.utf8", "/pla.utf8", "/mus.utf8" };
		int idx = Assets.randomInt(subjects.length);
		wordListPath = sources[idx];
		subject = subjects[idx];
		try {
			countWordLengths();
		} catch (IOException dio) {
		}
	}

	/** Draws the revealed letters of the word with a line under each position. */
	public boolean draw(Graphics graphics, int offsetX, int offsetY) {
		// Render the revealed letters and the blank placeholders
		int x = wordOffsetX + offsetX;
		int base = wordY;
		graphics.setFont(labelFont);
		for (int i = 0; i < wordLength; i++) {
			// 0 is hidden, a plain letter was found, bit 0x80 was shown after a loss.
			if (guessed[i] > 0) {
				if ((guessed[i] & 0x80) == 0) {
					graphics.setColor(fillColor[0], fillColor[1], fillColor[2]);
					graphics.drawChar((char) (guessed[i] & 0xFF7F), x, base, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.setColor(wrongColor[0], wrongColor[1], wrongColor[2]);
					graphics.drawChar((char) (guessed[i] & 0xFF7F), x, base, Graphics.TOP | Graphics.LEFT);
				}
			}
			graphics.setColor(fillColor[0], fillColor[1], fillColor[2]);
			graphics.drawLine(x, base + rowHeight, x + letterWidth, base + rowHeight);
			x += letterWidth + letterSpacing;
		}
		return true;
	}

	/** @return the record-store key for this mini-game's persistence file */
	public String getStoreName() {
		// Per-game save file
		return "hangman";
	}

	/** Serializes the full game state to the record store. */
	public void saveState() throws Exception {
		// Persist full game state to the record store
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);

		// Layout: grid chars row by row, score, word, one char per position, wrong count;
		// loadLevel reads in this order.
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridColumns; col++) {
				out.writeChar(grid[col][row]);
			}
		}
		out.writeInt(getScore());
		out.writeUTF(targetWord);
		for (int i = 0; i < wordLength; i++) {
			out.writeChar(guessed[i]);
		}
		out.writeInt(wrongGuesses);

		saveRecord(buf.toByteArray());
	}

	/** Restores the full game state from the record store. */
	public void loadLevel() throws Exception {
		// Restore game state from the record store
		DataInputStream in = loadRecord();
		// Grid size must match the saving side, since no dimensions are stored.
		grid = new char[gridColumns][gridRows];

		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridColumns; col++) {
				grid[col][row] = in.readChar();
			}
		}
		setScore(in.readInt());
		targetWord = in.readUTF();
		// Length comes from the stored word.
		wordLength = targetWord.length();
		guessed = new char[wordLength];
		for (int i = 0; i < wordLength; i++) {
			guessed[i] = in.readChar();
		}
		wrongGuesses = in.readInt();

		// Rebuild UI with restored state
		buildScene();
		enterPlayState();
	}
}
