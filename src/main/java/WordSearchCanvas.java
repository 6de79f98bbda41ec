import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameScene — word search game.
 *
 * The player picks a direction and length, then selects a starting cell.
 * If the resulting sequence matches a hidden word, it is highlighted.
 * Otherwise the board shakes.
 */
public class WordSearchCanvas extends GameScene implements Drawable {

    /**
     * Current subject label, shown when a round starts.
     */
    private String topic;
    private String          resourcePath;
    private String[]        words;
    private int             wordsLeft;
    private int[]           wordLengthCounts;
    private int             savedMode;
    private Font            labelFont;

    /**
     * Indexed grid[column][row], 10 by 10. A cell holds a capital letter; bit 0x80 marks a cell of
     * a found word. ' ' marks a free cell only while the grid is being built.
     */
    public  char[][]        grid;

    /**
     * Bit set of usable directions, using the same flags as direction.
     */
    private int directionMask;

    /**
     * Number of hidden words. saveGame writes it and loadLevel overwrites it from the record.
     */
    public static int wordCount = 10;
    private Animation letterSprites;

    /**
     * Shared 100 by 100 board image: ten 10-pixel cells a side. It is kept across rounds until
     * resetGame clears it.
     */
    public static Image backBuffer;

    private Animation cellSprite;
    private Animation markIcon;
    private Animation highlightIcon;
    private Animation arrowIcon;

    private Animation boardAnim;
    private Group     boardGroup;
    private Sprite    cursor;

    private Sprite           pauseMenu;
    private Animation        toggleOnIcon;
    private Animation        toggleOffIcon;
    private Sprite           pauseButton;

    /**
     * Column and row of the first cell of the selection.
     */
    private int[]  cursorCell = new int[2];
    /**
     * Selection length in cells, kept between 3 and 9 while choosing a direction.
     */
    private int    selectionLength;
    /**
     * One bit per direction: 1 east, 2 north-east, 4 north, 8 north-west, 16 west, 32 south-west,
     * 64 south, 128 south-east; row 0 is the top. During grid generation placeWordAt reuses it as
     * an index 1..8.
     */
    private int    direction;
    private Sprite pathMarker;
    /**
     * Cell where the found-word marker currently sits.
     */
    private int[]  pathCell   = new int[2];
    private int    pathStep;
    /**
     * Completed passes of the marker along the found word.
     */
    private int    pathPasses;
    private String currentWord;

    /**
     * Release the sprite images held by this canvas and reset static image state.
     */
    public void resetGame() {
        letterSprites.clearFrames();
        boardAnim.clearFrames();
        arrowIcon.clearFrames();
        highlightIcon.clearFrames();
        boardAnim.clearFrames();
        letterSprites.clearFrames();
        markIcon.clearFrames();
        cellSprite.clearFrames();
        toggleOnIcon.clearFrames();
        toggleOffIcon.clearFrames();
        // Nulling the static image makes the next initGame allocate a fresh one.
        backBuffer = null;
    }

    // ---------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------

    /**
     * Create the canvas, wiring it to the game state machine
     * and selecting a random topic.
     */
    public WordSearchCanvas(WordGameCanvas host) {
        super(host);
        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        listener = this;


        // All eight direction bits are enabled. The rotation loops in handleKey only end while at
        // least one of these bits is set.
        directionMask = 0xFF;



        textColor = (new int[] {
            223, 255, 0
        });
        textBackground = (new int[] {
            149, 0, 6
        });
        borderColor = (new int[] {
            3, 0, 44
        });
        chooseSubject();
    }

    /**
     * Pick a random topic and its corresponding word list resource.
     * Used by the constructor and when a new grid is started.
     */
    private void chooseSubject() {
        // topics and paths are parallel: the same index picks the label and its word list.
        String[] topics = new String[] {
            "science", "geography", "animals", "plants", "music"
        };
        String[] paths = new String[] {
            "/sci.utf8", "/geo.utf8", "/ani.utf8", "/pla.utf8", "/mus.utf8"
        };

        int idx = Assets.randomInt(topics.length);
        resourcePath = paths[idx];
        topic        = topics[idx];
    }

    /**
     * Read every word from the current subject list and count how many
     * words there are of each length.
     */
    private void countWordLengths() throws IOException{
        // Indexed by word length, 0 to 10. A longer word in the list throws out of this method,
        // since only IOException is caught.
        wordLengthCounts = new int[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };

        DataInputStream wordListStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        String word;
        try {
            // The list is a sequence of writeUTF strings, ended by an empty string or by the end
            // of the stream; the EOFException from readUTF lands in the catch below.
            while ((word = wordListStream.readUTF()) != null && !word.equals("")) {
                wordLengthCounts[word.length()]++;
            }
        }
        catch (IOException e) {
            ;
        }
        wordListStream.close();
    }

    /**
     * Pick distinct random words of each length from the current subject list
     * and store them as the hidden words.
     */
    private void loadWords() {
        words = new String[10];


        int[][] secrets = null;


        // secrets[n] holds one slot per word of length n to pick. The default table asks for 3
        // words of 4 letters, 2 of 5, 2 of 6 and one each of 7, 8 and 9: 10 in all, the size of
        // words.
        switch(1)
        {
            case 3:
                secrets = (new int[][] {
                    new int[0], new int[0], new int[0], new int[0], new int[] {
                        0, 0
                    }, new int[] {
                        0, 0
                    }, new int[] {
                        0, 0
                    }, new int[] {
                        0
                    }, new int[] {
                        0
                    }, new int[] {
                        0
                    }, new int[0]
                });
                break;

            default:
                secrets = (new int[][] {
                    new int[0], new int[0], new int[0], new int[0], new int[] {
                        0, 0, 0
                    }, new int[] {
                        0, 0
                    }, new int[] {
                        0, 0
                    }, new int[] {
                        0
                    }, new int[] {
                        0
                    }, new int[] {
                        0
                    }, new int[0]
                });
                break;
        }


        // Draws distinct ordinals among the words of each length. The retry only ends once a slot
        // differs from all earlier ones, so the list needs at least as many words of length i as
        // secrets[i] has slots.
        for (int i = 1; i < secrets.length; i++) {
            int k = 0;
            while (k < secrets[i].length) {
                boolean dup;
                do {
                    secrets[i][k] = Assets.randomInt(wordLengthCounts[i]);
                    dup = false;
                    for (int h = 0; h < k; h++) {
                        if (secrets[i][k] != secrets[i][h])
                            continue;
                        dup = true;
                        break;
                    }
                } while (dup);
                k++;
            }
        }

        // Second pass over the same list. lengthHistory counts the words of each length seen so
        // far, so a word is kept when its ordinal within its length equals a drawn secret. Words
        // land in words in list order, not draw order.
        int visited = 0;
        int[] lengthHistory = new int[11];
        DataInputStream wordListStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        String word;
        try {
            while ((word = wordListStream.readUTF()) != null && !word.equals(""))
            {
                for (int i = 0; i < secrets[word.length()].length; i++)
                    if (secrets[word.length()][i] == lengthHistory[word.length()])
                        words[visited++] = word;

                lengthHistory[word.length()]++;
            }
        }
        catch (IOException e) {
            ;
        }
        try {
            wordListStream.close();
        }
        catch (IOException e) {
            ;
        }
    }

    // ---------------------------------------------------------------
    // Rendering — redraw the board image
    // ---------------------------------------------------------------

    /**
     * Redraw the entire board into the cache image: cells, selection,
     * the tracing marker and the letters.
     * Called after any field change that affects the board.
     */

    private void redraw() {
        // Paints into the shared board image that boardGroup shows through boardAnim, so board
        // changes appear only after redraw.
        Graphics bufferGraphics = backBuffer.getGraphics();
        int drawX = 0;
        int drawY = 0;


        Sprite letter = new Sprite(letterSprites);


        for (int y = 0; y < 10; y++) {
            drawX = 0;
            for (int x = 0; x < 10; x++) {

                // Frame 1 of cellSprite marks a found cell, frame 0 a plain one.
                if ((grid[x][y] & 0x80) == 0)
                    cellSprite.setIndex(0);
                else
                    cellSprite.setIndex(1);

                cellSprite.draw(bufferGraphics, drawX + 5, drawY + 5);
                drawX += 10;
            }
            drawY += 10;
        }


        // The selection highlight goes over the cells and under the letters; draw() paints it only
        // in states 2 and 6.
        draw(bufferGraphics, 0, 0);


        // In state 6 the marker sits on pathCell. Subtracting the board origin turns screen pixels
        // back into image pixels.
        if (state == 6)
        {
            pathMarker.show();
            int[] pixelPos = cellToPixel(pathCell[0], pathCell[1]);
            pathMarker.paintFrame(5 + pixelPos[0] - boardAnim.getComputedBox()[0],
                          5 + pixelPos[1] - boardAnim.getComputedBox()[1], bufferGraphics);
            pathMarker.hide();
        }

        // Letters
        drawX = 0;
        drawY = 0;
        // Letters are painted last so that cell frames, highlight and marker never cover them.
        for (int y = 0; y < 10; y++) {
            drawX = 0;
            for (int x = 0; x < 10; x++) {
                letter.alignLeft(drawX);
                letter.alignTop(drawY);


                if (grid[x][y] != ' ') {
                    // Masking with 0xFF7F clears the found bit before choosing the frame: 'C' |
                    // 0x80 = 0xC3 becomes 0x43, frame 2.
                    letterSprites.setIndex((grid[x][y] & 0xFF7F) - 'A');
                    letter.paintFrame(0, 0, bufferGraphics);
                }


                drawX += 10;
            }
            drawY += 10;
        }
    }

    // ---------------------------------------------------------------
    // Initialization — create sprites, layers, align board
    // ---------------------------------------------------------------

    /**
     * Initialize or reinitialize the game board sprites and layers.
     * The cache image is only created once.
     */
    public void initGame() {


        // Arms the countdown; each expiry reaches onTimer with payload 16.
        setTimerWithParam((short)48, (byte)16);


        // Only the first call, or the first after resetGame, allocates the board image.
        if (backBuffer == null){
            backBuffer = Assets.createImage(100, 100, 0);
        }


        boardAnim = new Animation(backBuffer);
        boardGroup    = new Group(boardAnim.getComputedBox()[0], boardAnim.getComputedBox()[1], boardAnim.getComputedBox()[2], boardAnim.getComputedBox()[3]);
        boardGroup.setAnimation(boardAnim);
        centerBoard();


        // Sprites must be loaded before redraw, which paints with cellSprite, letterSprites and
        // highlightIcon.
        loadSprites();


        redraw();


        add(boardGroup);


        // The cursor starts near the middle of the board.
        cursorCell[0] = 5;
        cursorCell[1] = 5;
        pauseButton = new Sprite(toggleOnIcon);
        pauseButton.alignBottom(height - 1);
        pauseButton.alignLeft(1);
        add(pauseButton);
    }


    /**
     * Set up the scene — count word lengths, pick words, generate the grid,
     * build the board and show the subject label.
     */
    public void onStart()
    {

        try
        {
            // Order matters here. loadWords draws ordinals from these counts, generateGrid places
            // those words, and initGame's redraw paints the grid.
            countWordLengths();
        }
        catch(IOException e){;}

        prepareGame();


        generateGrid();


        initGame();



        // Aux 18: dismissing the label calls enterSelectMode through onCommand.
        addLabel("Your subject is " + topic, (short) 18, 36);

    }


    /**
     * Reset game data and parameters for a fresh round.
     */
    private void prepareGame() {



        loadWords();



        wordsLeft = WordSearchCanvas.wordCount;
        // Lives act as the clock. There are 99 ticks, one is taken per countdown expiry while the
        // player is selecting, and the rest are multiplied into each word's score.
        setLives(99);


    }


    /**
     * Enter word-selection mode — show cursor and listen for arrow input.
     * Called after the subject intro or when returning from word pick.
     */
    private void enterSelectMode() {


        setTimerWithParam((short)48, (byte)16);


        // State 1: moving the cursor over the board.
        state = 1;
        cursor      = new Sprite(arrowIcon);
        cursor.priority    = 100;
        updateCursor();
        boardGroup.add(cursor);


        redraw();
    }


    // ---------------------------------------------------------------
    // Aim-mode helpers
    // ---------------------------------------------------------------

    /**
     * Enter direction-selection mode — reset direction and length
     * and replace the cursor with one drawn by this canvas.
     */
    private void enterDirectionMode() {

        setTimerWithParam((short)48, (byte)16);

        state     = 2;
        // Every selection starts 3 cells long, pointing north (bit 4). This also replaces the
        // index 1..8 left by grid generation.
        selectionLength = 3;
        direction = 4;

        cursor.release();
        // This animation is drawn by this canvas, so draw() renders the highlighted path as the
        // cursor.
        cursor = new Sprite(new Animation(this));
        redraw();
    }

    /**
     * Read the letters along the selected path and compare them, forwards
     * and backwards, with the hidden words.  A match is recorded as found;
     * otherwise the board shakes.
     */
    private boolean checkSelection()
    {
        int testX = cursorCell[0];
        int testY = cursorCell[1];


        int testPos = 0;
        StringBuffer foundWord = new StringBuffer();



        // Reads selectionLength letters from the start cell. The step after the last letter is
        // skipped, so testX and testY end on the last cell read, which is the first letter of a
        // word that runs backwards.
        while (testPos < selectionLength)
        {
            // Dropping bit 0x80 lets letters of found words be read again as part of another word.
            foundWord.append((char)(grid[testX][testY] & 0xFF7F));
            int lastX = testX;
            int lastY = testY;


            if (testPos < selectionLength - 1)
            {
                switch (direction) {
                    case 1:
                    case 2:
                    case 128:
                        testX++;
                        break;
                    case 8:
                    case 16:
                    case 32:
                        testX--;
                        break;
                }

                switch (direction) {
                    case 2:
                    case 4:
                    case 8:
                        testY--;
                        break;
                    case 32:
                    case 64:
                    case 128:
                        testY++;
                        break;
                }


            }

            // A step off the board is undone and ends the loop, and the shorter string is
            // compared as it is.
            if (testX < 0 || testX == 10 || testY < 0 || testY == 10) {
                testX   = lastX;
                testY   = lastY;
                testPos = selectionLength;
            }


            testPos++;
        }
        // From here the path is as long as the letters read, so placeWord and the marker run
        // over the word alone.
        selectionLength = foundWord.length();

        // Forward match
        String forward = foundWord.toString();
        for (int i = 0; i < words.length; i++) {
            if (words[i] == null || !words[i].equals(forward))
                continue;
            placeWord(i, cursorCell[0], cursorCell[1], direction);
            return true;
        }

        // Backward match
        foundWord.reverse();
        String backward = foundWord.toString();
        for (int i = 0; i < words.length; i++) {
            if (words[i] == null || !words[i].equals(backward))
                continue;
            // Map opposite direction
            int wordDir = direction << 4;
            if (wordDir > 128) {
                wordDir >>= 8;
            }
            // A backward match is stored from its far end, so the word reads in its own direction
            // from its first letter.
            placeWord(i, testX, testY, wordDir);
            return true;
        }

        // No match
        cursor.release();
        transitionTo((byte)11);
        return false;
    }

    /**
     * Record a confirmed word match: score it, remove it from the list,
     * mark its cells and start the marker that traces it on the board.
     */
    private void placeWord(int idx, int x, int y, int dir) {


        wordsLeft--;
        // Score is remaining lives times word length: 80 lives on a 6-letter word gives 480.
        addScore(getLives() * words[idx].length());


        cursorCell[0] = x;
        cursorCell[1] = y;
        pathCell[0] = x;
        pathCell[1] = y;


        direction = dir;
        currentWord   = words[idx];
        // Nulling the entry stops the word from matching again. It is also left out of the pause
        // list and saved as an empty string.
        words[idx] = null;


        // State 6 traces the word. pathMarker's timer fires onTimer payload 12, which moves the
        // marker one cell.
        state     = 6;
        pathStep = 0;
        pathPasses = 0;


        cellToPixel(x, y);
        pathMarker = new Sprite(0, 0, markIcon);
        pathMarker.listener = this;
        pathMarker.setAux((short)13);
        pathMarker.setTimerWithParam((short)3, (byte)12);
        pathMarker.hide();
        boardGroup.add(pathMarker);


        cursor.release();


        // Sets the found bit on each cell of the word, stopping early at the board edge.
        grid[x][y] |= 0x80;
        for (int i = 0; ; ) {
            grid[x][y] |= 0x80;


            switch (direction) {
                case 1:
                case 2:
                case 128:
                    x++;
                    break;
                case 8:
                case 16:
                case 32:
                    x--;
                    break;
            }

            switch (direction) {
                case 2:
                case 4:
                case 8:
                    y--;
                    break;
                case 32:
                case 64:
                case 128:
                    y++;
                    break;
            }


            i++;


            // Stops after selectionLength cells, the length of the word just matched.
            if (i >= selectionLength || x < 0 || y < 0 || x >= 10 || y >= 10)
                break;
        }

        redraw();

    }

    /**
     * Load the button and board images and cut the letter frames from alpha.png.
     */
    private void loadSprites()
    {
        Image alphaImg = null;
        try {

            switch (1)
            {
                case 8:
                    alphaImg = Assets.loadImage("wbt610.png");
                    break;

                default:
                    alphaImg = Assets.loadImage("wb.png");
                    break;
            }

        }
        catch (Exception e)
        {
            ;
        }


        switch(1)
        {
            case 3:
            {
                toggleOnIcon = new Animation(alphaImg, 0, 0, 6, 5, 1);
                toggleOffIcon = new Animation(alphaImg, 0, 0, 6, 5, 1);
                break;
            }

            case 8:
            {
                toggleOnIcon = new Animation(alphaImg, 0, 0, 34, 5, 1);
                toggleOffIcon = new Animation(alphaImg, 35, 0, 35, 5, 1);
                break;
            }

            default:
            {
                toggleOnIcon = new Animation(alphaImg, 0, 0, 31, 5, 1);
                toggleOffIcon = new Animation(alphaImg, 31, 0, 29, 5, 1);
                break;
            }


        }



        try {
            alphaImg = Assets.loadImage("alpha.png");
        }
        catch(Exception e){;}


        arrowIcon = new Animation(alphaImg, 50, 40, 10, 30, 1);
        highlightIcon = new Animation(alphaImg, 40, 40, 10, 10, 1);
        markIcon = new Animation(alphaImg, 30, 40, 10, 10, 1);
        cellSprite   = new Animation(alphaImg, 20, 40, 10, 10, 2);



        letterSprites = new Animation(false);


        int alphaRow = 0;
        int alphaCol = 0;

        int imgWidth = alphaImg.getWidth();
        alphaImg.getHeight();


        // Cuts the 26 letter frames A to Z, 10 by 10 pixels each, from alpha.png left to right. It
        // moves down a row once the next column's x would reach the image width: an image 100
        // pixels wide gives A to J, K to T and U to Z.
        for (int i = 0; i < 26; i++) {
            ImageSprite letterFrame = new ImageSprite(0,
                                                      0,
                                                      alphaImg,
                                                      (new int[] {
                                                          alphaCol, alphaRow, 10, 10
                                                      }),
                                                      null);
            letterSprites.addFrame(letterFrame);


            if (alphaCol + 10 < imgWidth) {
                alphaCol = alphaCol + 10;
                continue;
            }


            alphaCol = 0;
            alphaRow += 10;
        }
    }







    // ---------------------------------------------------------------
    // Grid generation & word scattering
    // ---------------------------------------------------------------

    /**
     * Fill the board with blanks, place every word at a random position,
     * then fill the remaining empty cells with random letters.
     */
    private void generateGrid() {
        // Order matters here. Blanks mark the cells placeWordAt may use, and random letters fill
        // in only afterwards so they never block a word.
        grid = new char[10][10];


        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 10; j++) {
                grid[j][i] = ' ';
            }


        scatterWords();


        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 10; j++) {
                if (grid[j][i] != ' ')
                    continue;
                grid[j][i] = (char)(Assets.randomInt(26) + 'A');
            }
    }


    /**
     * Align the cursor sprite over its currently selected cell.
     * Called after any change to cursorCell.
     */
    private void updateCursor() {
        int[] pixelPos = cellToPixel(cursorCell[0], cursorCell[1]);
        cursor.position[0] = pixelPos[0] - arrowIcon.getComputedBox()[0];
        cursor.position[1] = pixelPos[1] - arrowIcon.getComputedBox()[1];
    }

    /**
     * Convert a board cell (col, row) to pixel coordinates, returning a
     * two-element array {pixelX, pixelY}.
     */
    private int[] cellToPixel(int col, int row) {
        int[] result = new int[2];
        // Screen pixels of a cell's corner, 10 per cell from the board origin: cell (3, 2) lies 30
        // right of and 20 below the origin.
        result[0] = col * 10 + boardAnim.getComputedBox()[0];
        result[1] = row * 10 + boardAnim.getComputedBox()[1];
        return result;
    }

    // ---------------------------------------------------------------
    // Utility
    // ---------------------------------------------------------------

    /**
     * Shake the board, start a delayed timer for the given state
     * and switch to that state.
     */
    private void transitionTo(byte nextState) {
        // The shake stays within one pixel either side of the board's x position. onTimer later
        // recentres the board and removes this boundary.
        LayoutConstraint shake = new BounceAnimator(boardGroup, 15);
        shake.setProperty(3, 2);
        shake.setProperty(1, boardGroup.position[0] - 1);
        shake.setProperty(0, boardGroup.position[0] + 1);
        shake.setProperty(10220222, 13);
        boardGroup.setBoundary(shake);
        // The timer payload is the state entered, so after a miss onTimer receives 11.
        setTimerWithParam((short)12, nextState);
        state = nextState;
    }

    /**
     * Reposition the board horizontally centered and one-third down the screen.
     */
    private void centerBoard() {
        boardGroup.position[0] = centerX;
        // The top edge sits one third of the spare height down: a 160-pixel screen and a 100-pixel
        // board give 20.
        boardGroup.alignTop((height - boardGroup.getScreenBox()[3]) / 3);
    }

    // ---------------------------------------------------------------
    // Event handling
    // ---------------------------------------------------------------

    /**
     * Handle a Sprite command action from user interaction,
     * such as label dismissals.
     *
     * @param source   the Sprite that triggered the command
     */
    public void onCommand(Sprite source)
    {
        // Label auxes form a chain. 14 (word found) goes back to select mode, or to 15 once no
        // words are left. 15 shows "New grid..." with 19, and 19 starts a round and shows the
        // subject with 18. 18 returns to select mode, and 17 (out of time) ends the game.
        switch (source.getAux()) {
            case 17:
                onGameOver();
                break;

            case 14:
                if (wordsLeft == 0)
                    addLabel("Board cleared!", (short)15, 36);
                else
                    enterSelectMode();
                break;

            case 18:
                enterSelectMode();
                break;

            case 19:
                // Starts the next round on the existing board image and layers, without calling
                // initGame.
                chooseSubject();
                // The new subject's list is counted before loadWords draws from it.
                try
                {
                    countWordLengths();
                }
                catch(IOException e){;}
                prepareGame();
                generateGrid();
                redraw();
                cursorCell[0] = 5;
                cursorCell[1] = 5;
                // Saved as after a check, so Load brings back the new grid.
                try {
                    saveGame();
                }
                catch (Exception e) {
                }
                addLabel("Your subject is " + topic, (short)18, 36);
                break;

            case 15:
                addLabel("New grid...", (short)19, 36);
                break;
            default:
                super.onCommand(source);
                break;
        }
    }

    /**
     * Handle a Layer timer expiration, used for the found-word marker,
     * the countdown and the end of the board shake.
     *
     * @param source  the Layer whose timer fired
     * @param payload the id of the timer
     */
    public void onTimer(Sprite source, int payload)
    {
        switch(payload)
        {
            case 12:

                // Marker step: moves pathCell one cell using the same direction table as
                // checkSelection.
                switch (direction) {
                    case 1:
                    case 2:
                    case 128:
                        pathCell[0]++;
                        break;
                    case 8:
                    case 16:
                    case 32:
                        pathCell[0]--;
                        break;
                }

                switch (direction) {
                    case 2:
                    case 4:
                    case 8:
                        pathCell[1]--;
                        break;
                    case 32:
                    case 64:
                    case 128:
                        pathCell[1]++;
                        break;
                }


                pathStep++;
                // At the end of the word or the board edge, the marker restarts from the first
                // cell and a pass is counted.
                if (pathStep == selectionLength || pathCell[0] < 0 || pathCell[0] == 10 || pathCell[1] < 0 || pathCell[1] == 10) {
                    pathStep = 0;
                    pathPasses++;
                    pathCell[0] = cursorCell[0];
                    pathCell[1] = cursorCell[1];


                    // After three passes the trace ends. Returning here skips re-arming the marker
                    // and the recentring below.
                    if (pathPasses == 3)
                    {
                        pathMarker.release();

                        // Cursor arrow
                        cursor.release();

                        addLabel("Found '" + currentWord + "'!", (short)14, 36);
                        state = 14;
                        redraw();
                        return;
                    }
                }


                pathMarker.setTimerWithParam((short)3, (byte)12);
                redraw();
                break;

            case 16:
                // The clock only runs while selecting a cell or a direction. In any other state
                // lives stay unchanged but the timer is re-armed.
                if (state == 1 || state == 2)
                {

                    setLives(getLives() - 1);


                    // At zero the timer is not re-armed, and the label's aux 17 ends the game.
                    if (getLives() == 0) {
                        addLabel("Out of time!", (short)17, 36);
                        break;
                    }
                }


                source.setTimerWithParam((short)48, (byte)16);
                break;


            // End of the shake after a miss: back to select mode with the countdown restarted.
            case 11:
                enterSelectMode();
                source.setTimerWithParam((short)48, (byte)16);
                break;
        }

        // Undoes the shake by restoring the centred position and removing the bounce boundary.
        centerBoard();
        boardGroup.setBoundary(null);
    }

    /**
     * Handle a key press according to the current state.
     *
     * @param key the key code
     */
    public void handleKey(int key)
    {
        // Digit 1 or the left soft key (13) pauses.
        switch (state) {

            case 1:
                switch(key)
                {
                    case Canvas.KEY_NUM1:
                    case 13:
                        pauseGame();
                        return;

                    case Canvas.KEY_NUM2:
                    case Canvas.UP:
                        // Cursor movement wraps around the board edges.
                        if (cursorCell[1] > 0)
                            cursorCell[1]--;
                        else
                            cursorCell[1] = 9;
                        break;

                    case Canvas.KEY_NUM8:
                    case Canvas.DOWN:
                        if (cursorCell[1] < 9)
                            cursorCell[1]++;
                        else
                            cursorCell[1] = 0;
                        break;

                    case Canvas.KEY_NUM4:
                    case Canvas.LEFT:
                        if (cursorCell[0] > 0)
                            cursorCell[0]--;
                        else
                            cursorCell[0] = 9;
                        break;

                    case Canvas.KEY_NUM6:
                    case Canvas.RIGHT:
                        if (cursorCell[0] < 9)
                            cursorCell[0]++;
                        else
                            cursorCell[0] = 0;
                        break;

                    case Canvas.KEY_NUM5:
                    case Canvas.FIRE:
                        enterDirectionMode();
                        break;
                }

                updateCursor();
                break;

            case 2:
                switch(key)
                {
                    case 13:
                    case Canvas.KEY_NUM1:
                        pauseGame();
                        return;

                    case Canvas.KEY_NUM2:
                    case Canvas.UP:
                        if (selectionLength < 9)
                            selectionLength++;
                        break;

                    case Canvas.KEY_NUM8:
                    case Canvas.DOWN:
                        if (selectionLength > 3)
                            selectionLength--;
                        break;


                    case Canvas.KEY_NUM4:
                    case Canvas.LEFT:
                        // Left turns the direction anticlockwise (east, north-east, north...),
                        // skipping bits missing from directionMask.
                        do {
                            if (direction < 128)
                            { direction <<= 1; }
                            else
                            { direction = 1; }
                        } while ((direction & directionMask) == 0);
                        break;

                    case Canvas.KEY_NUM6:
                    case Canvas.RIGHT:
                        // Right turns the direction clockwise, with the same skipping.
                        do {
                            if (direction > 1)
                            { direction >>= 1; }
                            else
                            { direction = 128; }
                        } while((direction & directionMask) == 0);
                        break;


                    case Canvas.KEY_NUM5:
                    case Canvas.FIRE:
                        // Checks the selection, then saves the board, found bits and remaining
                        // words; a failed save is ignored.
                        checkSelection();
                        try {
                            saveGame();
                        }
                        catch (Exception e) {
                        }
                        break;
                }

                redraw();
                break;

            case 5:
                // Only the pause keys act while paused.
                if (key == Canvas.KEY_NUM1 || key == 13)
                    resumeGame();
                break;
        }
    }

    // ---------------------------------------------------------------
    // Word placement algorithms
    // ---------------------------------------------------------------

    /**
     * Shuffle all words and try to place each at a random starting position,
     * then at every following position.  Words that cannot be placed leave
     * the game as found words do.
     */
    private void scatterWords() {

        Assets.randomInt(10);
        Assets.randomInt(10);


        // Shuffles a copy so that words keeps its list order; each slot swaps with a random one.
        String[] scrambled = new String[WordSearchCanvas.wordCount];
        System.arraycopy(words, 0, scrambled, 0, WordSearchCanvas.wordCount);

        for (int i = 0; i < scrambled.length; i++) {
            int j = Assets.randomInt(WordSearchCanvas.wordCount);
            String temp = scrambled[j];
            scrambled[j] = scrambled[i];
            scrambled[i] = temp;
        }

        for (int idx = 0; idx < scrambled.length; idx++) {
            String word = scrambled[idx];


            int offsetY = Assets.randomInt(10);
            int offsetX = Assets.randomInt(10);
            boolean placed = false;


            int colPos = offsetX;
            int rowPos = offsetY;
            // Visits each of the 100 cells once, row by row from the random start and wrapping in
            // both axes, until the word fits.
            while (true) {
                if (placeWordAt(word, colPos, rowPos))
                    placed = true;


                if (++colPos == 10)
                    colPos = 0;

                if (!placed && colPos != offsetX)
                    continue;

                if (++rowPos == 10)
                    rowPos = 0;

                if (placed || rowPos == offsetY)
                    break;
            }


            if (!placed) {
                scrambled[idx] = null;
                for (int i = 0; i < words.length; i++)
                    if (words[i] == word)
                        words[i] = null;
                wordsLeft--;
            }
        }
    }

    /**
     * Try to place one word starting at (offsetX, offsetY), trying the
     * directions allowed by the mask in turn, starting after the last one used.
     *
     * @return true if the word was successfully placed on the grid
     */
    private boolean placeWordAt(String word, int offsetX, int offsetY) {

        // direction is 0 only before the first placement. After that each call steps it by one, so
        // successive attempts start from different directions.
        if (direction == 0) {
            direction = Assets.randomInt(8) + 1;
        }
        else {
            if (++direction > 8)
                direction = 1;
        }


        int originDir = direction;

        int dir = originDir;
        char wordChars[] = word.toCharArray();


        do {

            // dir runs 1..8 and is tested and stepped as the bit 1 << dir; dir 3 is bit 8,
            // north-west.
            if ((directionMask & (1 << dir)) != 0) {


                int probeX = offsetX;
                int probeY = offsetY;


                int matched;
                for (matched = 0; matched < wordChars.length; matched++) {


                    // A cell fits if it is blank or already holds the same letter, so words may
                    // cross on shared letters.
                    if (probeX < 0 || probeX >= 10 || probeY < 0 || probeY >= 10 || grid[probeX][
                        probeY]
                        != ' ' && grid[probeX][probeY] != wordChars[matched]) {
                        dir++;
                        if (dir > 8)
                            dir = 1;
                        break;
                    }


                    int bit = 1 << dir;

                    if ((bit & 16) > 0 || (bit & 8) > 0 || (bit & 32) > 0)
                        probeX--;
                    else if ((bit & 1) > 0 || (bit & 2) > 0 || (bit & 128) > 0)
                        probeX++;

                    if ((bit & 4) > 0 || (bit & 8) > 0 || (bit & 2) > 0)
                        probeY--;
                    else if ((bit & 64) > 0 || (bit & 32) > 0 || (bit & 128) > 0)
                        probeY++;


                }


                // Cells are written only after the whole path has been checked, so a failed
                // direction leaves the grid untouched.
                if (matched == wordChars.length)
                {

                    int curX = offsetX;
                    int curY = offsetY;


                    for (int k = 0; k < wordChars.length; k++) {
                        grid[curX][curY] = wordChars[k];


                        int bit = 1 << dir;

                        if ((bit & 16) > 0 || (bit & 8) > 0 || (bit & 32) > 0) curX--;
                        else if ((bit & 1) > 0 || (bit & 2) > 0 || (bit & 128) > 0) curX++;

                        if ((bit & 4) > 0 || (bit & 8) > 0 || (bit & 2) > 0) curY--;
                        else if ((bit & 64) > 0 || (bit & 32) > 0 || (bit & 128) > 0) curY++;

                    }

                    return true;
                }
            }
            else
            {
                dir++;
                if (dir > 8)
                    dir = 1;
            }


        }
        while (dir != originDir);
        // Returns false once every direction from this cell has failed.
        return false;
    }

    // ---------------------------------------------------------------
    // Pause / resume
    // ---------------------------------------------------------------

    /**
     * Pause the game and show the remaining words.
     */
    private void pauseGame() {
        // savedMode keeps the state to return to. State 5 makes draw() list the remaining words
        // and limits handleKey to resuming.
        boardGroup.hide();

        // The menu is drawn by this canvas, through draw() in state 5.
        pauseMenu = new Sprite(new Animation(this));
        add(pauseMenu);

        savedMode = state;
        state = 5;

        pauseButton.setAnimation(toggleOffIcon);
    }

    /** Release the menu and restore the previous game state. */
    private void resumeGame() {
        pauseMenu.release();

        // Board
        boardGroup.show();

        state = savedMode;
        pauseButton.setAnimation(toggleOnIcon);
    }



    /**
     * Paints what this canvas owns for the current state. The position arguments are not used, and
     * newX is reused as a counter.
     */
    public boolean draw(Graphics canvasGraphics, int newX, int newY)
    {
        switch (state) {
            case 6:
            case 2:
                int curX = cursorCell[0];
                int curY = cursorCell[1];


                newX = 0;

                // Highlights selectionLength cells from cursorCell along direction and stops at the
                // edge; coordinates are relative to the board image.
                while (newX < selectionLength) {
                    int[] newPos = cellToPixel(curX, curY);
                    highlightIcon.draw(canvasGraphics,
                                  5 + newPos[0] - boardAnim.getComputedBox()[0],
                                  5 + newPos[1] - boardAnim.getComputedBox()[1]);

                    switch(direction)
                    {
                        case 1:
                        case 2:
                        case 128:
                            curX++;
                            break;
                        case 8:
                        case 16:
                        case 32:
                            curX--;
                            break;
                    }

                    switch(direction)
                    {
                        case 2:
                        case 4:
                        case 8:
                            curY--;
                            break;

                        case 32:
                        case 64:
                        case 128:
                            curY++;
                            break;
                    }

                    newX++;

                    if (curX < 0 || curX >= 10 || curY < 0 || curY >= 10)
                        break;
                }

                return true;

            case 5:

                int listY = 0;

                switch(1)
                {
                    case 3:
                    case 11:
                        listY = 10;
                        break;
                    default:
                        // The remaining words are centred as a block of 10-pixel rows: a 160-pixel
                        // height and 10 words start at 30. Each word is centred by its own width.
                        listY = (height - 10 * wordCount) / 2;
                        break;
                }


                for (int g = 0; g < words.length; g++)
                {

                    if (words[g] != null)
                    {
                        int listX = (width - 10 * words[g].length()) / 2;

                        for (int h = 0; h < words[g].length(); h++)
                        {
                            cellSprite.setIndex(0);
                            cellSprite.draw(canvasGraphics, listX + 5, listY + 5);

                            letterSprites.setIndex(words[g].charAt(h) - 'A');
                            letterSprites.draw(canvasGraphics, listX + 5, listY + 5);

                            listX += 10;
                        }

                        listY += 10;
                    }
                }
                return true;
        }


        return true;
    }


    /** Return the RMS store identifier. */
    public String getStoreName() {
        return "wordsearch";
    }


    /** Serialize the grid, score, word list, and lives to RMS. */
    public void saveGame() throws Exception {
        // Record layout, read back in the same order by loadLevel: 100 chars row by row with found
        // bits, score, word count, one UTF string per word (empty when found), then lives.
        ByteArrayOutputStream out   = new ByteArrayOutputStream();
        DataOutputStream      data  = new DataOutputStream(out);


        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 10; j++) {
                data.writeChar(grid[j][i]);
            }


        data.writeInt(getScore());
        data.writeInt(WordSearchCanvas.wordCount);

        for (int i = 0; i < WordSearchCanvas.wordCount; i++) {
            if (words[i] != null) {
                data.writeUTF(words[i]);
                continue;
            }
            data.writeUTF("");
        }

        data.writeInt(getLives());


        saveRecord(out.toByteArray());
    }

    /** Read and restore a saved game from RMS. */
    public void loadLevel() throws Exception {
        DataInputStream in = loadRecord();


        grid = new char[10][10];
        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 10; j++) {
                grid[j][i] = in.readChar();
            }


        setScore(in.readInt());

        // The stored word count replaces the static count for every later use.
        WordSearchCanvas.wordCount = in.readInt();
        words = new String[WordSearchCanvas.wordCount];

        wordsLeft = 0;
        for (int i = 0; i < WordSearchCanvas.wordCount; i++) {
            String str = in.readUTF();
            // Empty strings are found words; only the others count toward wordsLeft.
            if (str.length() > 0) {
                words[i] = str;
                wordsLeft++;
            }
        }

        setLives(in.readInt());


        // Rebuilds the board sprites and image from the restored grid before entering select mode.
        initGame();


        enterSelectMode();

    }
}
