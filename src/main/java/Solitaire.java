/*
 * Runs a peg-solitaire board on a 7 by 7 grid where 0 is an empty hole, 1 a peg and 2 a cell
 * outside the board. The player first cycles through seven layouts in state 4. In state 1 the
 * player moves a blinking cursor and presses fire, and in state 2 picks a direction when a peg has
 * several jumps. Each jump goes through movePeg, which updates the grid, redraws boardImage, and
 * then either saves the position or ends the level once no peg can move. Timers and labels carry
 * messages back through onTimer and onCommand, and saveState and loadLevel share one record
 * layout.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Solitaire extends GameScene {

  /**
   * Peg count of the layout as loaded; movePeg reads pegsLeft equal to this as the first move, and
   * the start-cell bonus pays 50 points per starting peg.
   */
  private int startPegs = 0;
  /**
   * Pegs still on the grid; each jump removes one, and exactly one left at the end counts as a
   * cleared board.
   */
  private int pegsLeft = 0;

  /**
   * Indexed board[x][y] once loadLayout has transposed the row-written layouts.
   */
  public byte[][] board;
  public static Image boardImage;
  public static Image tileSheet;

  private Group boardGroup;

  private Sprite cursor;
  private Sprite highlight;
  private Sprite marker;

  private Animation cellTile;
  private Animation boardTile;
  private Animation pegTile;
  private Animation moveLeftTile;
  private Animation moveRightTile;
  private Animation moveUpTile;
  private Animation moveDownTile;

  /**
   * Cursor cell as {x, y}; after a jump it holds the landing cell.
   */
  private int[] cursorPos = new int[2];
  /**
   * Cell of the peg being moved, set before movePeg runs and read again in state 2.
   */
  private int[] lastPos = new int[2];
  /**
   * Cell of the first peg moved, -1, -1 until then; drawBoard paints it with startFill.
   */
  private int[] startPos = new int[2];
  private int[] cellFill;
  private int[] cellBorder;
  private int[] startFill;

  // 0 - up 1 - down 2 - left 3 - right
  private Sprite[] moveMarkers = new Sprite[4];

  private Group ticker;
  private int levelIndex;

  /**
   * The four move tiles are created together in createTiles, so checking one of them for null
   * covers all four.
   */
  public void resetGame() {
    cellTile.clearFrames();
    boardTile.clearFrames();
    pegTile.clearFrames();
    if (moveLeftTile != null) {
      moveLeftTile.clearFrames();
      moveRightTile.clearFrames();
      moveUpTile.clearFrames();
      moveDownTile.clearFrames();
    }
    boardImage = null;
    tileSheet = null;
  }

  /**
   * State -1 is the only state in which initGame creates a cursor; onStart moves to state 4 before
   * calling it. Colours are RGB triples.
   */
  public Solitaire(WordGameCanvas host) {
    super(host);
    listener = this;
    state = -1;
    // appearance
    textColor = new int[]{20, 75, 0x13};
    textBackground = new int[]{0x68, 0xd9, 0x1f};
    borderColor = new int[]{100, 100, 0x1b};
    cellFill = new int[]{0xff, 0xbe, 0x56};
    cellBorder = new int[]{0x41, 0x2a, 0x07};
    startFill = new int[]{0x41, 0x29, 0x07};
    setColor(borderColor);
  }

  // renders the board into boardImage
  private void drawBoard() {
    // The whole image is filled with the border colour first, so cells of value 2, which the
    // switch skips, keep that colour; cellTile must already exist from createTiles.
    Graphics g = boardImage.getGraphics();
    g.setColor(borderColor[0], borderColor[1], borderColor[2]);
    g.fillRect(0, 0, width, height);
    int x = 0, y = 0;
    // One sprite is moved to every cell in turn; x steps 10 per column and y 10 per row, so cell
    // (j, i) sits at (10j, 10i).
    Sprite cell = new Sprite(cellTile);
    for (int i = 0; i < 7; ++i) {
      x = 0;
      for (int j = 0; j < 7; ++j) {
        cell.alignLeft(x);
        cell.alignTop(y);
        cellTile.advance(1);
        // Case 0 calls advance(0) and then falls through into case 1, so holes and pegs get the
        // same fill and border painting.
        switch (board[j][i]) {
          case 0:
            cellTile.advance(0);
          case 1:
            // The cell where the first move began gets startFill instead of cellFill.
            if (j == startPos[0] && i == startPos[1]) {
              g.setColor(startFill[0], startFill[1], startFill[2]);
            } else {
              g.setColor(cellFill[0], cellFill[1], cellFill[2]);
            }
            g.fillRect(x, y, 10, 12);
            g.setColor(cellBorder[0], cellBorder[1], cellBorder[2]);
            g.fillRect(x, y + 10 + 2, 10, 10);
            cell.paintFrame(0, 0, g);
            break;
        }
        x += 10;
      }
      y += 10;
    }
  }

  /**
   * Jumps the peg at (x, y) in direction dir, using the getMoveMask bits 1 up, 2 down, 4 left, 8
   * right; the caller must have checked that bit and set lastPos. Example: dir 1 from (3, 5)
   * empties (3, 5) and (3, 4), fills (3, 3) and puts the cursor there.
   */
  private void movePeg(int x, int y, int dir) {
    if (pegsLeft == startPegs) { // remember where the first move started
      startPos[0] = lastPos[0];
      startPos[1] = lastPos[1];
      cellToScreen(startPos[0], startPos[1]);
    }
    board[x][y] = 0;
    --pegsLeft;
    addScore(100);
    switch (dir) {
      case 1:
        board[x][y - 2] = 1;
        board[x][y - 1] = 0;
        cursorPos[0] = x;
        cursorPos[1] = y - 2;
        break;
      case 2:
        board[x][y + 2] = 1;
        board[x][y + 1] = 0;
        cursorPos[0] = x;
        cursorPos[1] = y + 2;
        break;
      case 4:
        board[x - 2][y] = 1;
        board[x - 1][y] = 0;
        cursorPos[0] = x - 2;
        cursorPos[1] = y;
        break;
      case 8:
        board[x + 2][y] = 1;
        board[x + 1][y] = 0;
        cursorPos[0] = x + 2;
        cursorPos[1] = y;
        break;
    }
    // Redraws before the end check, so the board shows the last jump whether or not the level
    // ends.
    drawBoard();

    // Only an unfinished level is saved and gets a new cursor; a failing save is ignored and play
    // goes on. createCursor also returns to state 1 and clears the move markers.
    if (!checkLevelEnd()) {
      try {
        saveState();
      } catch (Exception e) {
      }
      createCursor();
    }
  }

  // returns false while some peg can still move, otherwise finishes the level
  private boolean checkLevelEnd() {
    // Returns at the first peg whose mask is above zero; finishing the scan means no jump is left
    // anywhere, however many pegs remain.
    for (int i = 0; i < 7; ++i) {
      for (int j = 0; j < 7; ++j) {
        if (board[j][i] == 1) {
          int mask = getMoveMask(j, i);
          if (mask > 0) {
            return false;
          }
        }
      }
    }
    // handle completion
    finishLevel();
    return true;
  }

  /**
   * Releases the cursor sprites, then picks state 9 for exactly one peg left or 10 otherwise, and
   * passes the same number to a timer of 36 so onTimer shows the matching label.
   */
  public void finishLevel() {
    if (highlight != null) {
      highlight.release();
    }
    if (cursor != null) {
      cursor.release();
    }
    for (int i = 0; i < 4; ++i) {
      if (moveMarkers[i] != null) {
        moveMarkers[i].release();
        moveMarkers[i] = null;
      }
    }
    if (marker != null) {
      marker.release();
    }
    if (pegsLeft == 1) {
      state = 9;
      setTimerWithParam((short) 36, (byte) 9);
    } else {
      state = 10;
      setTimerWithParam((short) 36, (byte) 10);
    }
  }


  /**
   * Returns -1 when (x, y) holds no peg, otherwise a bit set of legal jumps, each needing a peg
   * next to it and a hole of value 0 two cells away inside 0 to 6, so off-board cells are never
   * targets. Example on layout 0: the peg at (3, 1) has a peg at (3, 2) and the hole at (3, 3),
   * giving mask 2.
   */
  public int getMoveMask(int x, int y) {
    if (board[x][y] != 1) {
      return -1;
    }
    int dirmask = 0;
    // move up
    if (y - 2 >= 0 && board[x][y - 2] == 0 && board[x][y - 1] == 1) {
      dirmask |= 1;
    }
    // move down
    if (y + 2 < 7 && board[x][y + 2] == 0 && board[x][y + 1] == 1) {
      dirmask |= 2;
    }
    // move left
    if (x - 2 >= 0 && board[x - 2][y] == 0 && board[x - 1][y] == 1) {
      dirmask |= 4;
    }
    // move right
    if (x + 2 < 7 && board[x + 2][y] == 0 && board[x + 1][y] == 1) {
      dirmask |= 8;
    }
    return dirmask;
  }

  /**
   * Swaps the axes so board[x][y] equals the written layout's row y, column x; the loops assume a
   * 7 by 7 grid.
   */
  private void transposeBoard() {
    byte[][] rotated = new byte[board[0].length][board.length];
    for (int x = 0; x < 7; ++x) {
      for (int y = 0; y < 7; ++y) {
        rotated[x][y] = board[y][x];
      }
    }
    board = rotated;
  }

  /**
   * Builds the board layer around the current grid, both after loadLayout in onStart and after
   * loadLevel. tileSheet is loaded before createTiles and drawBoard because both read it; the 70
   * by 80 image fits seven 10-pixel columns.
   */
  private void initGame() {
    livesDisplay.release();
    livesLabel.release();
    boardImage = Assets.createImage(70, 80, 0);
    try {
      tileSheet = Assets.loadImage("soli.png");
    } catch (Exception e) {
    }
    boardTile = new Animation(boardImage);
    boardGroup = new Group(boardTile.getComputedBox()[0],
         boardTile.getComputedBox()[1],
         boardTile.getComputedBox()[2],
         boardTile.getComputedBox()[3]);
    boardGroup.setAnimation(boardTile);
    syncLayerPosition();
    createTiles();
    drawBoard();
    add(boardGroup);
    // The cursor starts on the centre cell, and pegsLeft is recounted so a restored grid gives the
    // right number.
    cursorPos[0] = 3;
    cursorPos[1] = 3;
    pegsLeft = 0;
    for (int i = 0; i < 7; ++i) {
      for (int j = 0; j < 7; ++j) {
        if (board[j][i] == 1) {
          ++pegsLeft;
        }
      }
    }
    // onStart sets state 4 before this, so the layout chooser has no cursor until fire is pressed.
    if (state == -1) {
      createCursor();
    }
  }

  /**
   * Replaces the grid with one of seven fixed layouts written as rows; an index outside 0 to 6
   * keeps the current grid but still recounts it. Layout 0 has 32 pegs, so its start-cell bonus is
   * 32 × 50 = 1600.
   */
  private void loadLayout(int index) {
    switch (index) {
      case 0:
        board = new byte[][]{
             {2, 2, 1, 1, 1, 2, 2},
             {2, 2, 1, 1, 1, 2, 2},
             {1, 1, 1, 1, 1, 1, 1},
             {1, 1, 1, 0, 1, 1, 1},
             {1, 1, 1, 1, 1, 1, 1},
             {2, 2, 1, 1, 1, 2, 2},
             {2, 2, 1, 1, 1, 2, 2},
        };
        break;
      case 1:
        board = new byte[][]{
             {2, 2, 0, 1, 0, 2, 2},
             {2, 2, 1, 1, 1, 2, 2},
             {0, 1, 1, 1, 1, 1, 0},
             {1, 1, 1, 0, 1, 1, 1},
             {0, 1, 1, 1, 1, 1, 0},
             {2, 2, 1, 1, 1, 2, 2},
             {2, 2, 0, 1, 0, 2, 2},
        };
        break;
      case 2:
        board = new byte[][]{
             {2, 2, 0, 0, 0, 2, 2},
             {2, 2, 0, 1, 0, 2, 2},
             {0, 0, 1, 1, 1, 0, 0},
             {0, 1, 1, 1, 1, 1, 0},
             {1, 1, 1, 1, 1, 1, 1},
             {2, 2, 0, 0, 0, 2, 2},
             {2, 2, 0, 0, 0, 2, 2},
        };
        break;
      case 3:
        board = new byte[][]{
             {2, 2, 0, 1, 0, 2, 2},
             {2, 2, 1, 1, 1, 2, 2},
             {0, 1, 1, 1, 1, 1, 0},
             {0, 0, 0, 1, 0, 0, 0},
             {0, 0, 0, 1, 0, 0, 0},
             {2, 2, 1, 1, 1, 2, 2},
             {2, 2, 1, 1, 1, 2, 2},
        };
        break;
      case 4:
        board = new byte[][]{
             {2, 2, 1, 1, 1, 2, 2},
             {2, 2, 1, 1, 1, 2, 2},
             {0, 0, 1, 1, 1, 0, 0},
             {0, 0, 1, 0, 1, 0, 0},
             {0, 0, 0, 0, 0, 0, 0},
             {2, 2, 0, 0, 0, 2, 2},
             {2, 2, 0, 0, 0, 2, 2},
        };
        break;
      case 5:
        board = new byte[][]{
             {2, 2, 0, 0, 0, 2, 2},
             {2, 2, 0, 1, 0, 2, 2},
             {0, 0, 0, 1, 0, 0, 0},
             {0, 1, 1, 1, 1, 1, 0},
             {0, 0, 0, 1, 0, 0, 0},
             {2, 2, 0, 1, 0, 2, 2},
             {2, 2, 0, 0, 0, 2, 2},
        };
        break;
      case 6:
        board = new byte[][]{
             {2, 2, 0, 0, 0, 2, 2},
             {2, 2, 0, 1, 0, 2, 2},
             {0, 0, 1, 1, 1, 0, 0},
             {0, 0, 0, 1, 0, 0, 0},
             {0, 0, 0, 1, 0, 0, 0},
             {2, 2, 0, 1, 0, 2, 2},
             {2, 2, 0, 0, 0, 2, 2},
        };
        break;
    }
    startPegs = 0;
    pegsLeft = 0;
    for (int i = 0; i < 7; ++i) {
      for (int j = 0; j < 7; ++j) {
        if (board[j][i] == 1) {
          ++pegsLeft;
        }
      }
    }
    // Both counters start equal, which movePeg reads as no move made yet; counting before the
    // transpose gives the same total.
    startPegs = pegsLeft;
    transposeBoard();
  }


  /**
   * Starts at layout 0 with no start cell and enters state 4, where left and right choose a layout
   * under the ticker before play.
   */
  public void onStart() {
    levelIndex = 0;
    startPos[0] = -1;
    startPos[1] = -1;

    state = 4;
    ticker = host.createTicker(this,
         "Use left, right and fire to select board...", textBackground, textColor, "ticker2.png");
    ticker.alignBottom(height);
    loadLayout(0);
    initGame();
  }

  /**
   * Cuts 10 by 10 regions from tileSheet at fixed offsets; runs after tileSheet loads and before
   * drawBoard, which uses cellTile.
   */
  private void createTiles() {
    cellTile = new Animation(tileSheet, 0, 0, 10, 10, 2);
    pegTile = new Animation(tileSheet, 0, 10, 10, 10, 1);
    moveLeftTile = new Animation(tileSheet, 10, 10, 10, 10, 1);
    moveRightTile = new Animation(tileSheet, 20, 10, 10, 10, 1);
    moveDownTile = new Animation(tileSheet, 0, 20, 10, 10, 1);
    moveUpTile = new Animation(tileSheet, 10, 20, 10, 10, 1);
  }

  /**
   * Used when a peg has more than one jump: saves it in lastPos, sets the cursor blink period to
   * 0, and places a blinking marker offset by 5 pixels into each landing cell two steps away.
   * State 2 then lets the arrows pick the jump.
   */
  private void showMoveTargets() {
    lastPos[0] = cursorPos[0];
    lastPos[1] = cursorPos[1];
    cursor.setBlinkPeriod((byte) 0);
    int moveMask = getMoveMask(lastPos[0], lastPos[1]);
    // up
    if ((moveMask & 1) > 0) {
      int[] t = cellToScreen(cursorPos[0], cursorPos[1] - 2);
      moveMarkers[0] = new Sprite(t[0] + 5, t[1] + 5, moveLeftTile);
      moveMarkers[0].setBlinkPeriod((byte) 4);
      boardGroup.add(moveMarkers[0]);
    }
    // down
    if ((moveMask & 2) > 0) {
      int[] t = cellToScreen(cursorPos[0], cursorPos[1] + 2);
      moveMarkers[1] = new Sprite(t[0] + 5, t[1] + 5, moveRightTile);
      moveMarkers[1].setBlinkPeriod((byte) 4);
      boardGroup.add(moveMarkers[1]);
    }
    // left
    if ((moveMask & 4) > 0) {
      int[] t = cellToScreen(cursorPos[0] - 2, cursorPos[1]);
      moveMarkers[2] = new Sprite(t[0] + 5, t[1] + 5, moveUpTile);
      moveMarkers[2].setBlinkPeriod((byte) 4);
      boardGroup.add(moveMarkers[2]);
    }
    // right
    if ((moveMask & 8) > 0) {
      int[] t = cellToScreen(cursorPos[0] + 2, cursorPos[1]);
      moveMarkers[3] = new Sprite(t[0] + 5, t[1] + 5, moveDownTile);
      moveMarkers[3].setBlinkPeriod((byte) 4);
      boardGroup.add(moveMarkers[3]);
    }
    state = 2;
    updateCursor();
  }

  /**
   * Clears the highlight, the old cursor and any move markers, then adds a blinking peg sprite
   * with priority 100 at cursorPos and returns to state 1.
   */
  private void createCursor() {
    if (highlight != null) {
      highlight.release();
    }
    if (cursor != null) {
      cursor.release();
    }
    for (int i = 0; i < 4; ++i) {
      if (moveMarkers[i] != null) {
        moveMarkers[i].release();
        moveMarkers[i] = null;
      }
    }
    state = 1;
    cursor = new Sprite(pegTile);
    cursor.priority = 100;
    cursor.setBlinkPeriod((byte) 4);
    updateCursor();
    boardGroup.add(cursor);
  }

  private void updateCursor() {
    int[] t = cellToScreen(cursorPos[0], cursorPos[1]);
    cursor.alignLeft(t[0]);
    cursor.alignTop(t[1]);
  }

  /**
   * Adds the board tile's box origin to 10 pixels per cell; with origin (a, b), cell (3, 3) maps
   * to (a + 30, b + 30). Returns a new array on every call.
   */
  private int[] cellToScreen(int x, int y) {
    int[] cpos = new int[2];
    cpos[0] = x * 10 + boardTile.getComputedBox()[0];
    cpos[1] = y * 10 + boardTile.getComputedBox()[1];
    return cpos;
  }

  private void showNoPegToMove() {
    showStatusMessage((byte) 7);
  }

  private void showPegCantMove() {
    showStatusMessage((byte) 5);
  }

  /**
   * Gives boardGroup a BounceAnimator with x values one pixel either side of its position and
   * starts a timer of 12 carrying the message type. Setting state to that type makes handleKey
   * ignore keys until onCommand handles aux 6 or 8 from the labels onTimer adds.
   */
  private void showStatusMessage(byte type) {
    LayoutConstraint shake = new BounceAnimator(boardGroup, 15);
    shake.setProperty(3, 2);
    shake.setProperty(1, boardGroup.position[0] - 1);
    shake.setProperty(0, boardGroup.position[0] + 1);
    shake.setProperty(10220222, 13);
    boardGroup.setBoundary(shake);
    setTimerWithParam((short) 12, type);
    state = type;
  }

  /**
   * Also undoes the shake offset when onTimer ends a message.
   */
  private void syncLayerPosition() {
    boardGroup.position[0] = centerX;
    boardGroup.position[1] = centerY;
  }


  /**
   * Switches on the sender's aux value: 6 and 8 resume play after the two warnings, 9 follows a
   * cleared board, and 10 and 11 end the game.
   */
  public void onCommand(Sprite sender) {
    switch (sender.getAux()) {
      case 6:
        state = 1;
        break;
      case 8:
        state = 1;
        break;
      case 9:
        // The bonus applies only when the last jump landed on the cell where the first jump began.
        // Example: 32 starting pegs add 1600 and show a label with aux 11, which then ends the
        // game.
        if (cursorPos[0] == startPos[0] && cursorPos[1] == startPos[1]) { // bonus points
          addScore(startPegs * 50);
          addLabel("Starting position bonus!", (short) 11, 36);
        } else {
          onGameOver();
        }
        break;
      case 10:
        onGameOver();
        break;
      case 11:
        onGameOver();
        break;
      default:
        super.onCommand(sender);
        break;
    }
  }

  /**
   * After adding the label for the param, every timer recentres the board and removes the shake
   * boundary.
   */
  public void onTimer(Sprite timer, int param) {
    switch (param) {
      case 5:
        addLabel("This peg can't move!", (short) 6, 24);
        break;
      case 7:
        addLabel("No peg to move!", (short) 8, 24);
        break;
      case 9:
        addLabel("Board cleared!", (short) 9, 36);
        break;
      case 10:
        addLabel(pegsLeft + " pegs remaining", (short) 10, 36);
        break;
    }
    syncLayerPosition();
    boardGroup.setBoundary(null);
  }


  /**
   * Switches on state: 1 moves the cursor or picks a peg, 2 picks one of several jumps, 4 chooses
   * the layout. Arrow keys and the keypad digits 2, 4, 6, 8 and 5 act alike.
   */
  public void handleKey(int keyCode) {
    int x = cursorPos[0];
    int y = cursorPos[1];
    switch (state) {
      case 1:
        switch (keyCode) {
          case Canvas.UP:
          case '2':
            // The cursor wraps at the edges, so up from row 0 goes to row 6 and right from column
            // 6 goes to column 0.
            y = cursorPos[1] > 0 ? cursorPos[1] - 1 : 6;
            break;
          case Canvas.DOWN:
          case '8':
            y = cursorPos[1] < 6 ? cursorPos[1] + 1 : 0;
            break;
          case Canvas.LEFT:
          case '4':
            x = cursorPos[0] > 0 ? cursorPos[0] - 1 : 6;
            break;
          case Canvas.RIGHT:
          case '6':
            x = cursorPos[0] < 6 ? cursorPos[0] + 1 : 0;
            break;
          case Canvas.FIRE:
          case '5':
            // Mask -1 means no peg and 0 a stuck peg; a single bit jumps at once, and any other
            // mask, such as 6 for down plus left, shows the targets.
            int move = getMoveMask(cursorPos[0], cursorPos[1]);
            if (move == -1) {
              showNoPegToMove();
              return;
            }
            if (move == 0) {
              showPegCantMove();
              return;
            }
            if (move == 1 || move == 2 || move == 4 || move == 8) {
              lastPos[0] = cursorPos[0];
              lastPos[1] = cursorPos[1];
              movePeg(cursorPos[0], cursorPos[1], move);
              return;
            }
            showMoveTargets();
            return;
        }
        break;
      case 2:
        // Only a direction whose bit is set in the saved peg's mask jumps; any other key keeps
        // state 2.
        int moveMask = getMoveMask(lastPos[0], lastPos[1]);
        switch (keyCode) {

          case Canvas.UP:
          case '2':
            if ((moveMask & 1) > 0) { // move up
              movePeg(lastPos[0], lastPos[1], 1);
              return;
            }
            break;
          case Canvas.DOWN:
          case '8':
            if ((moveMask & 2) > 0) { // move down
              movePeg(lastPos[0], lastPos[1], 2);
              return;
            }
            break;
          case Canvas.LEFT:
          case '4':
            if ((moveMask & 4) > 0) { // move left
              movePeg(lastPos[0], lastPos[1], 4);
              return;
            }
            break;
          case Canvas.RIGHT:
          case '6':
            if ((moveMask & 8) > 0) { // move right
              movePeg(lastPos[0], lastPos[1], 8);
              return;
            }
            break;
        }
        updateCursor();
        return;
      case 4:
        switch (keyCode) {
          case Canvas.LEFT:
          case '4':
            // Layouts wrap between 0 and 6, and each change reloads the grid and redraws the
            // preview.
            if (levelIndex > 0) {
              --levelIndex;
            } else {
              levelIndex = 6;
            }
            loadLayout(levelIndex);
            drawBoard();
            break;
          case Canvas.RIGHT:
          case '6':
            if (levelIndex < 6) {
              ++levelIndex;
            } else {
              levelIndex = 0;
            }
            loadLayout(levelIndex);
            drawBoard();
            break;
          case Canvas.FIRE:
          case '5':
            // Fire closes the ticker and starts play on the chosen layout.
            ticker.release();
            createCursor();
            break;
        }
        return;
      default:
        // Other states (messages, the end of a board, the quit dialog) ignore keys; the board
        // chooser has no cursor yet.
        return;
    }
    // Only cursor steps in state 1 reach here; a step onto a cell of value 2 is dropped and the
    // cursor stays.
    if (board[x][y] != 2) {
      cursorPos[0] = x;
      cursorPos[1] = y;
    }
    updateCursor();
  }

  public String getStoreName() {
    return "solitaire";
  }


  /**
   * Writes 49 grid bytes with y as the outer loop and x as the inner, then score, start x, start y
   * and startPegs as ints, 65 bytes in all; loadLevel reads the same order.
   */
  public void saveState() throws Exception {
    ByteArrayOutputStream boas = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(boas);
    for (int i = 0; i < 7; ++i) {
      for (int j = 0; j < 7; ++j) {
        dos.writeByte(board[j][i]);
      }
    }
    dos.writeInt(getScore());
    dos.writeInt(startPos[0]);
    dos.writeInt(startPos[1]);
    dos.writeInt(startPegs);
    dos.close();
    saveRecord(boas.toByteArray());
  }

  /**
   * The bytes go straight into board[x][y] with no transpose. pegsLeft is not stored but recounted
   * by initGame, and restoring startPegs keeps movePeg's first-move check and the bonus
   * consistent.
   */
  public void loadLevel() throws Exception {
    DataInputStream dis = loadRecord();
    board = new byte[7][7];
    for (int i = 0; i < 7; ++i) {
      for (int j = 0; j < 7; ++j) {
        board[j][i] = dis.readByte();
      }
    }
    setScore(dis.readInt());
    startPos[0] = dis.readInt();
    startPos[1] = dis.readInt();
    startPegs = dis.readInt();
    dis.close();
    initGame();
  }
}
