/*
 * Runs the front end of a three-game MIDlet. It chains a splash screen, a logo screen and a
 * sliding game-selection carousel, then builds the chosen game scene. It also shows a scrolling
 * text list from properties and keeps one best score per game in the record store "save_game".
 * changeScreen is the single switch that tears down the old screen and builds the next one.
 * Carousel state lives in gameState (game or option buttons) and transitionState, which blocks new
 * slides and selections until onBoundaryEvent or handleSelection reports the last one done. Each
 * button carries its own index as a tag; the index comes back through onTimer into
 * handleSelection.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own listener for button timers, boundary animators and sprite commands, so every
 * sprite built here sets listener to this.
 */
public class WordGameCanvas extends Assets implements BoardListener, Drawable {
	
	static{
		// Runs once when the class is initialised, before any constructor, so the shared assets
		// exist when the first screen is built.
		Assets.initAssets();
	}
	private Sprite rootLayer;

	/**
	 * Set after every key press and cleared on release; while set, further presses on the game
	 * selection screen are ignored, so holding a key slides the carousel once.
	 */
	public boolean keyHandled = false;
	private Image iconImage;
	
	/**
	 * Option and game buttons are parallel arrays indexed by slot; each group's tag holds that
	 * same index as an Integer.
	 */
	private Group optionButtons[];
	private Group gameButtons[];
	private Sprite gameButtonLayers[];
	private Sprite optionLayers[];
	private int gameCount = 3;
	/**
	 * Becomes 5 in buildOptionButtons, which also sizes the option arrays from it; releaseButtons
	 * and the option loops read it.
	 */
	private int optionCount = 4;
	private Sprite gameButtonLabels[];
	private Image[] gameButtonImages;
	

	private Group tickerRow;
	
//	Game board 
	public int lives;
	public int score;
	public int level;
	
//	Game settings
	private int savedScores[];
	private int userState = 0;
	private int selectedGame = 0; //0..2 solitaire, word, hangman
	private Group gameSelectRoot;
	private Group currentScreen;
	private int gameState = 0; //0=game selection state, 1=options state
	/**
	 * slideButtons refuses to start while this is 0; onBoundaryEvent, handleSelection and
	 * createGameSelectScreen set it back to 1.
	 */
	private int transitionState = 1; //1=completed, 0=pending
	// common
	private int screenId;
	private Group mainMenu;
	final int titleHeight = 10;
	final int menuHeight = 10;
	private int itemSpacing = 5;
	private int scrollOffset = 0;
	private Font tickerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int [] cSelection = {0x84, 0x98, 0xff};
	public static final int [] cText = {0x00, 0x00, 0x43};
	/**
	 * Shares the inherited palette array rather than copying it.
	 */
	public int[] cBackground = defaultPalette;
	private int scrollStep = 5;
	private Group scrollContainer;
	private Animation transitionEffect;
	/**
	 * Reads the properties resource only as a probe and drops the table, so a missing file is
	 * ignored. Opening "save_game" with create=false throws when no save exists; that result is
	 * ignored too.
	 */
	public WordGameCanvas(MIDlet mainMidlet, int screenWidth, int screenHeight) {
		super(mainMidlet, screenWidth, screenHeight);
		setFullScreen(false);
		setFrameRate(24);
		setScreenMode(1);
        try{
        	loadProperties("/properties.txt");
        }catch(Exception me){
        	
        }
		
		try{
			RecordStore r = RecordStore.openRecordStore("save_game", false);
			r.closeRecordStore();
		}catch(Exception me){
			
		}		
	}
	
	/**
	 * Starts the chain splash (9), then logo (10), then game selection (8); each timed screen
	 * moves on through onCommand.
	 */
	public void startIntro(){
		setBackground(null);
		changeScreen(9);
	}
	/**
	 * Scrolls only while the score list exists; mainMenu is set only when that list is built.
	 */
	public void tickMenu(){
		if(mainMenu != null)
			scrollMenu();
	}
	/**
	 * Tears down the previous screen, its transition and its scroll list before building the next
	 * one. Ids: 2 new game, 6 saved level, 5 score list, 8 game selection, 9 splash, 10 logo.
	 * Splash and logo return early without becoming currentScreen; one that fails to load hands
	 * on to the next screen and returns too.
	 */
	public void changeScreen(int screen)
	{
		// Recorded first because onKeyPressed compares it with 8 to route keys to the carousel.
		screenId = screen;
		if (currentScreen != null)
		{
			currentScreen.release();
			removeLayer(currentScreen);
			currentScreen = null;
			mainMenu = null;
			// Button graphics are freed on every departure; buildGameButtons reloads icons.png
			// when it next runs.
			releaseButtons();
		}
		if (transitionEffect != null)
		{
			transitionEffect.clearFrames();
			transitionEffect = null;
		}
		if(scrollContainer != null)
		{
			scrollContainer.clear();
			scrollContainer=null;
		}
		if (rootLayer != null)
		{
			rootLayer.release();
		}
		// Requests collection after the old screen's images are dropped and before the new screen
		// allocates its own.
		System.gc();
		sessionKey = 612022;
		switch (screen) {
		
		// New game and load share construction; 6 differs only by trying loadLevel first and
		// starting fresh if it throws.
		case 2:
		case 6:
			clearState();
			boolean loadLevel = (screen==6);
			GameScene scr=null;
			// selectedGame is 0, 1 or 2 as chosen in handleSelection.
			switch(selectedGame){
			case 0:
				scr = new Solitaire(this);
				break;
			case 1:
				scr = new WordSearchCanvas(this);
				break;
			case 2:
				scr = new HangmanScreen(this);
				break;
			}
			if(loadLevel){
				try{
					scr.loadLevel();	
				}catch(Exception me){
					scr.onStart();
				}
			}else{
				scr.onStart();
			}
			currentScreen = scr;
			break;
		case 5: //main menu
			mainMenu = createMainMenu();
			currentScreen = mainMenu;
			break;
		case 8: //game selection screen
			currentScreen=createGameSelectScreen();
			break;
		case 9: //splash screen
			setBackground(panelColor);
			Animation anim=null;
			try{
				anim = new Animation(loadImage("splash.png"));
			}catch(Exception mne){
				changeScreen(10);
				return;
			}
			Sprite layer=new Sprite(anim);
			// Puts the image a quarter of the free height from the top; e.g. height 320 and image
			// 120 give a top of 50.
			layer.alignTop((getHeight()-anim.getComputedBox()[3])/4);
			layer.position[0] = getWidth()/2;
			layer.priority=0;
			addLayer(layer);
			// Aux 9 is the id onCommand matches to leave the splash for the logo; 48 is the timer
			// length handed to the sprite.
			layer.setAux((short)9);
			layer.listener=this;
			layer.setTimer((short)48);
			// Returns before the common tail, so currentScreen stays null while the splash shows.
			return;
		case 10: //logo screen
			try{
				setBackground(defaultPalette);
				anim = new Animation(loadImage("logo.png"));
			}catch(Exception mne){
					// A missing logo skips straight to game selection.
					changeScreen(8);
				return;
			}
			layer=new Sprite(anim);
			layer.alignTop((getHeight()-anim.getComputedBox()[3])/4);
			layer.position[0] = getWidth()/2;
			layer.priority=0;
			addLayer(layer);
			layer.setAux((short)10);
			layer.listener=this;
			layer.setTimer((short)48);
			return;
		}
		// Common tail for the screens kept in currentScreen.
		currentScreen.priority=0;
		addLayer(currentScreen);
	}

	public void onHide() {
	}

	

	/**
	 * Keys go first to the score list (fire only), then to the carousel, then to the current
	 * scene. LEFT calls slideRight (+8) and RIGHT calls slideLeft (-8).
	 */
	public void onKeyPressed(int keyCode) {
		
		if(mainMenu!=null && keyCode==Canvas.FIRE){
			onMenuAction(mainMenu, Canvas.FIRE);
		}else if(screenId == 8 && !keyHandled){
			switch(keyCode){
			case Canvas.FIRE:
				animateGameButtons();
				break;
			case Canvas.LEFT:
				slideRight();
				break;
			case Canvas.RIGHT:
				slideLeft();
				break;
		}
		}else if(currentScreen!=null){
			// In a game scene, 13 or KEY_NUM1 while fire is held, or 14 or KEY_NUM3, toggle the
			// quit dialog instead of reaching the scene.
			if(currentScreen instanceof GameScene)
				if(((keyCode==13 || keyCode==Canvas.KEY_NUM1 ) && fireHeld)||
						keyCode==14 || keyCode==Canvas.KEY_NUM3){
					((GameScene)currentScreen).toggleQuitDialog(keyCode);
				}else
					currentScreen.onKeyPressed(keyCode);
			else
				currentScreen.onKeyPressed(keyCode);
		}
		// Set after every branch, including ignored keys.
		keyHandled= true;
	}
	public void onKeyReleased(int keyCode){
		keyHandled = false;
		if(currentScreen!=null){
			currentScreen.onKeyReleased(keyCode);
		}
	}
	/**
	 * Fire on the score list frees the list, its scroll container and the ticker, then rebuilds
	 * game selection through changeScreen.
	 */
	public void onMenuAction(Sprite window, int action) {
		switch(action){
		case Canvas.FIRE:
			mainMenu.clear();
			scrollContainer.clear();
			mainMenu.release();
			scrollContainer.release();
			mainMenu = null;
			if(tickerRow != null)
				tickerRow.clear();
			changeScreen(8);
			break;
		}
	}

	/**
	 * Builds an empty full-screen list. Items go into scrollContainer, which scrollMenu moves,
	 * while the ticker is added to mainMenu itself and stays fixed. scrollOffset restarts at 0 so
	 * addMenuItem stacks from the top.
	 */
	public Group createMainMenu() {
		scrollOffset = 0;
		mainMenu = new Group(0,0,getScreenWidth(),getScreenHeight());
		mainMenu.setColor(cSelection);
		scrollContainer = new Group();
		mainMenu.add(scrollContainer);
		tickerRow = createTicker(mainMenu, "press fire to return to the main menu...", cText, cSelection, "ticker3.png");
		
		return mainMenu;
	}
	/**
	 * Moves the list scrollStep pixels per tick while UP or DOWN is held. UP stops at offset 0.
	 * DOWN realigns the bottom to 20 px above the screen bottom once it rises past it; e.g. screen
	 * 320 and bottom 298 after a step gives a bottom of 300. Always returns true.
	 */
	public boolean scrollMenu(){
		
		if(scrollContainer != null){
			if(isKeyDown(Canvas.UP)){
				scrollContainer.position[1]+=scrollStep;
				if(scrollContainer.position[1]>0){
					scrollContainer.position[1]=0;
				}
			}else if(isKeyDown(Canvas.DOWN)){
				scrollContainer.position[1] -= scrollStep;
				if(scrollContainer.getScreenBottom() < getScreenHeight()-20)
					scrollContainer.alignBottom(getScreenHeight()-20);
			}
		}
		return true;
	}
	/**
	 * Wraps the text to screen width minus 20, renders it once and snapshots it, so each line is
	 * kept as a bitmap.
	 */
	public void addMenuLine(String text){
		TextLabel label = new TextLabel(text);
		label.setColor(cText);
		label.setFont(tickerFont);
		label.wrap(getScreenWidth()-20);
		label.setBackground(cSelection);
		Animation textLayer = new Animation(label);
		
		textLayer.refresh();
		addMenuItem(new Sprite(new Animation(new ImageSprite(new Sprite(textLayer).snapshot()))));
	}
	/**
	 * Each item goes itemSpacing below the previous bottom and is centred horizontally. E.g. a
	 * first item 12 tall gets top 5 and offset 17, and the next gets top 22.
	 */
	public void addMenuItem(Sprite menuItem) {
		menuItem.alignTop(scrollOffset + itemSpacing);
		scrollOffset = menuItem.getScreenBottom();
		menuItem.alignLeft((getScreenWidth() - menuItem.getScreenBox()[2])/2);
		scrollContainer.add(menuItem);
	}

	/**
	 * Option buttons carry BASE_BUTTON as aux for onBoundaryEvent; gameState compares against
	 * GAME_BUTTON (0) for the game carousel and uses 1 for options.
	 */
	final static int BASE_BUTTON = 1;
	final static int GAME_BUTTON = 0;
	
	/**
	 * Every button of the current set blinks. Those whose x lies strictly between 0 and the root
	 * width start a 24-tick timer carrying their tag index, which reaches handleSelection through
	 * onTimer. transitionState 0 blocks slides meanwhile.
	 */
	private void animateGameButtons(){	
		transitionState = 0;
		if(gameState==GAME_BUTTON){
			for(int i=0; i<gameCount; i++){
				gameButtons[i].setBlinkPeriod((byte)1);
				if(gameButtons[i].position[0]>0 && gameButtons[i].position[0] < gameSelectRoot.getScreenBox()[2]){
					gameButtons[i].setTimerWithParam((short)24, (byte)((Integer)gameButtons[i].tag).intValue());
				}
			}
		}else{
			for(int i=0; i<optionCount; i++){
				optionButtons[i].setBlinkPeriod((byte)1);
				if(optionButtons[i].position[0]>0 && optionButtons[i].position[0] < gameSelectRoot.getScreenBox()[2]){
					optionButtons[i].setTimerWithParam((short)24, (byte)((Integer)optionButtons[i].tag).intValue());
				}
			}
		}
	}
	public void onTimer(Sprite layer, int param) {
		
		handleSelection(param);
	}
	/**
	 * In game mode the index becomes selectedGame and the option buttons slide in. In option mode
	 * the index means 0 return, 1 exit, 2 play, 3 load, 4 scores.
	 */
	private void handleSelection(int selection){
		if(gameState==GAME_BUTTON){
			selectedGame = selection;
			for(int i=0; i<gameCount; i++){
				gameButtons[i].setBlinkPeriod((byte)0);
			}
			// Reset before slideLeft, which would otherwise return at once on the pending state
			// set by animateGameButtons.
			transitionState = 1;
			buildOptionButtons();
			gameState = 1;
			slideLeft();
		}else{ 
			for(int i=0; i<optionCount; i++){
				optionButtons[i].setBlinkPeriod((byte)0);
			}
			switch(selection){
			case 0: //return
				for(int i=0; i<optionCount; i++){
					//remove this button
					optionButtons[i].release();
				}
				// Nulling the array makes the next buildOptionButtons allocate and lay out new
				// groups.
				optionButtons = null;
				gameState = 0;
				transitionState = 1;
				break;
			case 1: //exit
				try{
					getMidlet().notifyDestroyed();
				}catch(Exception me){
					
				}
				break;
			case 2: //play
				changeScreen(2);
				break;
			case 3: //load
				changeScreen(6);
				break;
			case 4: //scores
				String category = null;
				// The carousel is hidden, not replaced, so currentScreen stays gameSelectRoot
				// while the list is added as an extra layer.
				gameSelectRoot.hide();
				releaseButtons();
				mainMenu= createMainMenu();
				switch(selectedGame){
				case 0:
					category = "Soli";
					break;
				case 2:
					category = "Hang";
					break;
				default:
					category = "Word";
					break;
				}
				Hashtable props =null;
				try{
					props = loadProperties("/properties.txt");
				}catch(IOException io){
					
				}
				String key = null;
				// Lines come from keys such as Soli_i1, Soli_i2 and so on, stopping at the first
				// missing index; if _i2 is absent, _i3 is never read.
				for(int i=1; (key = (String)props.get(category+"_i"+i) )!=null; i++){
					addMenuLine(key);
				}
				addLayer(mainMenu);
				break;
			}
		}
	}
	/**
	 * Lays five buttons one root width w apart starting at -w/2; e.g. w=240 gives x = -120, 120,
	 * 360, 600, 840, and the limits run from -120 to 240*4+120 = 1080. On later calls, existing
	 * buttons only get a new graphic.
	 */
	private void buildOptionButtons(){
		optionCount = 5;
		if(optionButtons == null){
			optionButtons= new Group[optionCount];
			optionLayers = new Sprite[optionCount];
		}
		
		int xPos = 0 - gameSelectRoot.getScreenBox()[2]/2;
		Image gfxImage=null;
		try{
			gfxImage = loadImage("options.png");
		}catch(Exception me){
			
		}
		for(int i=0; i<optionCount; i++){
//		create button
			Animation gfxAnim = new Animation(gfxImage, 0, i*menuHeight, 64, menuHeight, 1);
			if(optionButtons[i]==null){
				optionButtons[i] = new Group();
				// Three quarters down the root; e.g. height 320 gives y 240.
				optionButtons[i].position[1]=gameSelectRoot.getScreenBox()[3] - gameSelectRoot.getScreenBox()[3]/4;
				optionButtons[i].position[0]=xPos;
				optionButtons[i].listener = this;
				optionButtons[i].setAux((short)BASE_BUTTON);
				optionButtons[i].setLimits((0 - gameSelectRoot.getScreenBox()[2]/2), Integer.MIN_VALUE, (gameSelectRoot.getScreenBox()[2] * (optionCount-1)) + gameSelectRoot.getScreenBox()[2]/2, Integer.MAX_VALUE);
				optionButtons[i].tag = new Integer(i);
				optionButtons[i].setEdgeModeX((byte)7);
				Sprite optionButtonGfx = new Sprite(gfxAnim);
				optionButtons[i].add(optionButtonGfx);
				optionLayers[i] = optionButtonGfx;
				// Shadow offset 5 px right and down and inserted at index 0, ahead of the graphic
				// in the group's order.
				RectShape shape = new RectShape(gfxAnim.getComputedBox()[0] + 5, gfxAnim.getComputedBox()[1] + 5, gfxAnim.getComputedBox()[2], gfxAnim.getComputedBox()[3]);
				shape.setColor(makeColor(0, 0, 50));
				Sprite shadow = new Sprite(new Animation(shape));
				optionButtons[i].insert(shadow, 0);
				gameSelectRoot.add(optionButtons[i]);
				xPos +=gameSelectRoot.getScreenBox()[2];
			}else
				optionLayers[i].setAnimation(gfxAnim);
		}
	}
	
	/**
	 * Icons are cut from icons.png in equal widths of image width / gameCount; e.g. 192 px gives
	 * slices at 0, 64 and 128. Buttons sit at y = h/3, w apart from -w/2, with limits -w/2 to 2w +
	 * w/2. New buttons also get a seven-digit score label over a title bar and a shadow; existing
	 * ones get their icon and labels refreshed.
	 */
	private void buildGameButtons(){
		if (iconImage ==null){
			try {
				iconImage = loadImage("icons.png");
			}catch(Exception me){
				
			}
		}
		if(gameButtons == null){
			gameButtons= new Group[gameCount];
			gameButtonLayers =new Sprite[gameCount];
			gameButtonLabels = new Sprite[gameCount];
			gameButtonImages = new Image[gameCount];
		}
		
		int xPos = 0 - gameSelectRoot.getScreenBox()[2]/2;
		for(int i=0; i<gameCount; i++){
//		create button
			Animation gfxAnim = new Animation(iconImage, i*(iconImage.getWidth()/gameCount), 0, (iconImage.getWidth()/gameCount), iconImage.getHeight(), 1);
			if(gameButtons[i]==null){
			gameButtons[i] = new Group();
			gameButtons[i].position[1]=gameSelectRoot.getScreenBox()[3]/3;
			gameButtons[i].position[0]=xPos;
			gameButtons[i].listener = this;
			gameButtons[i].setLimits((0 - gameSelectRoot.getScreenBox()[2]/2), Integer.MIN_VALUE, (gameSelectRoot.getScreenBox()[2] * 2) + gameSelectRoot.getScreenBox()[2]/2, Integer.MAX_VALUE);
			gameButtons[i].setEdgeModeX((byte)7);
			gameButtons[i].tag = new Integer(i);
			gameSelectRoot.add(gameButtons[i]);
			// With that spacing, the button at w/2 (index 1) is the one inside the screen, so it
			// becomes the initial selection.
			if(xPos > 0 && xPos < gameSelectRoot.getScreenBox()[2])
				selectedGame = i;
			xPos +=gameSelectRoot.getScreenBox()[2];
			Sprite gameButtonGfx = new Sprite(gfxAnim);
			gameButtons[i].add(gameButtonGfx);
			gameButtonLayers[i]=gameButtonGfx;
//			build game score
			Group scoreGroup = new Group();
			DigitCounter counter = new DigitCounter(0,0, 7, GameScene.statusAnim);
			// The counter is drawn into an off-screen image. Assets.clipRect is swapped for a clip
			// reaching Short.MAX_VALUE during the draw and restored after.
			Image scoreText = Assets.createImage(counter.getScreenBox()[2], counter.getScreenBox()[3], 0);
		     Graphics g = scoreText.getGraphics();
		     g.setColor(0, 0, 0);
		     g.fillRect(0, 0, counter.getScreenBox()[2]+2, counter.getScreenBox()[3]);
		     int[] clip=new int[]{0, 0, Short.MAX_VALUE, Short.MAX_VALUE}, tmp=Assets.clipRect;
		     Assets.clipRect=clip;
		     counter.alignLeft(0);
		     counter.draw(counter.position[0], counter.getScreenBox()[3]/2, g);
		     Assets.clipRect=tmp;
		     
			gameButtonLabels[i]=new Sprite(new Animation(new ImageSprite( scoreText )));
			gameButtonImages[i]=scoreText;
			gameButtonLabels[i].alignLeft(gfxAnim.getComputedBox()[0] + (gfxAnim.getComputedBox()[2]-gameButtonLabels[i].getScreenBox()[2])/2);
			gameButtonLabels[i].alignTop((titleHeight-gameButtonLabels[i].getScreenBox()[3])/2 - gameButtonLabels[i].getScreenBox()[3]/2);
			RectShape titleShadow = new RectShape(gfxAnim.getComputedBox()[0], 0, gfxAnim.getComputedBox()[2], titleHeight);
			titleShadow.setColor(panelColor);
			Sprite titleLayer= new Sprite(new Animation(titleShadow));
			titleLayer.alignTop(counter.getScreenY());
			titleLayer.alignLeft(gfxAnim.getComputedBox()[0]);
			scoreGroup.insert(titleLayer, 65535);
			counter.position[1]= titleLayer.getScreenY() + titleLayer.getScreenBox()[3]/2;
			scoreGroup.add(gameButtonLabels[i]);
			scoreGroup.alignLeft(gfxAnim.getComputedBox()[0] + (gfxAnim.getComputedBox()[2] - scoreGroup.getScreenBox()[2])/2);
			scoreGroup.alignTop(gfxAnim.getComputedBox()[1] + gfxAnim.getComputedBox()[3]);
			
			RectShape shape = new RectShape(gfxAnim.getComputedBox()[0] + 5, gfxAnim.getComputedBox()[1] + 5, gfxAnim.getComputedBox()[2], gfxAnim.getComputedBox()[3] + titleLayer.getScreenBox()[3]);
			shape.setColor(makeColor(0, 0, 50));
			Sprite shadow = new Sprite(new Animation(shape));
			gameButtons[i].insert(shadow, 0);
			gameButtons[i].add(scoreGroup);
			}else{
				gameButtonLayers[i].setAnimation(gfxAnim);
				refreshButtonImages();
			}
		}
	}
	/**
	 * Re-renders each saved score into its label image, reusing the image while still held, since
	 * releaseButtons nulls it. Needs savedScores loaded and the labels built.
	 */
	private void refreshButtonImages(){
		for(int i=0; i<this.gameCount; i++){
			DigitCounter counter = new DigitCounter(0,0, 7, GameScene.statusAnim);
			
			counter.setValue(savedScores[i]);
			Image img;
			if(gameButtonImages[i] == null){
				img = Assets.createImage(counter.getScreenBox()[2], counter.getScreenBox()[3], 0);
				gameButtonImages[i] = img;
			}else{
				img = gameButtonImages[i];
			}
		     Graphics g = img.getGraphics();
		     g.setColor(0, 0, 0);
		     g.fillRect(0, 0, counter.getScreenBox()[2]+2, counter.getScreenBox()[3]);
		     int[] clip=new int[]{0, 0, Short.MAX_VALUE, Short.MAX_VALUE}, tmp=Assets.clipRect;
		     Assets.clipRect=clip;
		     counter.alignLeft(0);
		     counter.draw(counter.position[0], counter.getScreenBox()[3]/2, g);
		     Assets.clipRect=tmp;
		     
			Animation label = new Animation(new ImageSprite( img ) );
			gameButtonLabels[i].setAnimation(label);
		}
	}
	/**
	 * Reads the first enumerated record as gameCount ints into a fresh array. Any failure (no
	 * store, no record, short data) leaves the unread entries at 0.
	 */
	private void loadSavedScores(){
		byte[] currentRecord=null;
		RecordStore scores = null;
		savedScores = new int[gameCount];
		try{
			scores = RecordStore.openRecordStore("save_game", false);
			currentRecord = scores.getRecord(scores.enumerateRecords(null, null, false).nextRecordId()); 
			DataInputStream s = new DataInputStream(new ByteArrayInputStream(currentRecord));
			for(int i=0; i<gameCount; i++){
				savedScores[i] = s.readInt();
			}
			scores.closeRecordStore();
			currentRecord = null;
			scores=null;
			System.gc();
		}catch(Exception e){
			
		}
		// Reached only when an exception came after the store opened, so it is still closed.
		if(scores != null)
			try {
				scores.closeRecordStore();
			} catch (Exception e1) {
			}
	}
	/**
	 * The first call loads scores and builds the root with its background. Later calls reshow the
	 * kept root and refresh option graphics. Both paths then build game buttons, a new ticker and
	 * the score labels.
	 */
	public Group createGameSelectScreen(){
		GameScene.borderColor=makeColor(0, 0, 51);
		GameScene.textColor=makeColor(0x6a, 0x56, 0xff);
		if(gameSelectRoot == null){
		loadSavedScores();
		gameSelectRoot = new Group(0,0,getScreenWidth(),getScreenHeight());
		// background gradient made of five horizontal bands
		int colors[]={0xc, 0x20, 0x8d}, newColors[]={0x1e, 0x1e, 0x3c};
		// Five bands, each height/5 tall; the colour is passed through blendColors with the target
		// triple after each band.
		for(int i=0; i<5; i++){
			RectShape bg = new RectShape(0, i*(getHeight()/5),getWidth(),getHeight()/5);
			bg.setColor(colors);
			gameSelectRoot.add(new Sprite(new Animation(bg)));
			colors = blendColors(colors, newColors);
		}
		}else{
			gameSelectRoot.show();
			gameSelectRoot.setFlag(64, true);
			buildOptionButtons();
		}
		buildGameButtons();
		transitionState = 1;

		tickerRow = createTicker(gameSelectRoot, " use left, right and fire to select game... ", cText, cSelection, "ticker1.png");
		refreshButtonImages();
		
		return gameSelectRoot;
	}

	/**
	 * Events 0 and 1 are handled alike for either button set. Every button's animator is removed,
	 * any button left inside the screen is snapped to x = width/2, and transitionState returns to
	 * 1. Returns false for those events and true otherwise.
	 */
	public boolean onBoundaryEvent(Sprite target, int axis, int eventType) {
		if(target.getAux() == BASE_BUTTON){
			switch (eventType) {
			case 0:
				for (int i = 0; i < optionCount; i++) {
					optionButtons[i].getBoundary();
					optionButtons[i].setBoundary(null);
					if (optionButtons[i].position[0] > 0 && optionButtons[i].position[0] < getWidth())
						optionButtons[i].position[0] = getWidth() / 2;
				}
				transitionState = 1;
				return false;
			case 1:
				for (int i = 0; i < optionCount; i++) {
					optionButtons[i].getBoundary();
					optionButtons[i].setBoundary(null);
					if (optionButtons[i].position[0] > 0 && optionButtons[i].position[0] < getWidth())
						optionButtons[i].position[0] = getWidth() / 2;
				}
				transitionState = 1;
				return false;
	
			}
		}else if(target.getAux() == GAME_BUTTON){
			switch (eventType) {
			case 0:
				for (int i = 0; i < gameCount; i++) {
					gameButtons[i].getBoundary();
					gameButtons[i].setBoundary(null);
					if (gameButtons[i].position[0] > 0 && gameButtons[i].position[0] < getWidth())
						gameButtons[i].position[0] = getWidth() / 2;
				}
				transitionState = 1;
				return false;
			case 1:
				for (int i = 0; i < gameCount; i++) {
					gameButtons[i].getBoundary();
					gameButtons[i].setBoundary(null);
					if (gameButtons[i].position[0] > 0 && gameButtons[i].position[0] < getWidth())
						gameButtons[i].position[0] = getWidth() / 2;
				}
				transitionState = 1;
				return false;
	
			}
		}
		return true;
	}
	private void slideRight(){
		slideButtons(8);
	}
	private void slideLeft(){
		slideButtons(-8);
	}
	/**
	 * Gives every button of the current set an OrbitAnimator seeded with the root width, the
	 * button's own x (both in fixed point) and the direction ±8. Ignored while a slide or
	 * selection is pending.
	 */
	private void slideButtons(int dir){
		if(transitionState!=1)
			return;
		transitionState = 0;
		int count;
		if(gameState == GAME_BUTTON){
			count = gameCount;
		}else count = optionCount;
		for(int i=0; i<count; i++){
			Sprite layer=null;
			if(gameState==GAME_BUTTON){
				layer=gameButtons[i];
			}else
				layer = optionButtons[i];
			
			OrbitAnimator orbit=new OrbitAnimator(layer, 15);
			orbit.setProperty(1022022, Util.toFixed(gameSelectRoot.getScreenBox()[2]));
			orbit.setProperty(1022023, Util.toFixed(layer.position[0]));
			orbit.setProperty(3, dir);
			layer.setBoundary(orbit);
		}
	}

	/**
	 * Frees graphics but keeps the groups and arrays, so the build methods take their refresh
	 * branch later; iconImage is nulled so it gets reloaded.
	 */
	public void releaseButtons(){
		//unload buttons from memory
		iconImage = null;
		for(int i=0; i<gameCount; i++){
			
			gameButtonLayers[i].getAnimation().clearFrames();
			this.gameButtonLabels[i].getAnimation().clearFrames();
			gameButtonImages[i] = null;
		}
		
		for(int i=0; i<optionCount; i++){
			this.optionLayers[i].getAnimation().clearFrames();
		}
		if(this.tickerRow !=null){
			tickerRow.getAnimation().clearFrames();
			tickerRow.release();
			tickerRow.clear();
			tickerRow=null;
		}
	}


	/**
	 * Dispatches on the sprite's aux id; 9 and 10 are the ids set on the splash and logo sprites.
	 * Play (2) resets lives, score and level before starting.
	 */
	public void onCommand(Sprite target) {
		target.getAnimation().clearFrames();
		switch(target.getAux()){
		case 2: //play
			lives = 3;
			score = 0;
			level = 0;
			changeScreen(2);
			break;
		case 6:
			onEmptyAction();
			break;
		case 5:
			changeScreen(5);
			break;
		case 8:
			changeScreen(8);
			break;
		case 7: //exit
			getMidlet().notifyDestroyed();
			break;
		case 10: //logo finished
			target.getAnimation().clearFrames();
			setBackground(null);
			changeScreen(8);
			break;
		case 9: //splash finished
			target.getAnimation().clearFrames();
			changeScreen(10);
			break;
		}
	}
	
	private void onEmptyAction(){}
	
	/**
	 * Leaves the store holding one record of gameCount big-endian ints (12 bytes for three games).
	 * Old records are deleted first so loadSavedScores' first-record read finds this one. Returns
	 * false on any failure.
	 */
	public boolean saveScores()
	{
		RecordStore scores = null;
		try{
			scores = RecordStore.openRecordStore("save_game", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream das = new DataOutputStream(baos);
            for(int i=0; i<gameCount; i++){
            	das.writeInt(savedScores[i]);
            }
            byte[] bytes = baos.toByteArray();
            RecordEnumeration r = scores.enumerateRecords(null, null, false);
            while(r.hasNextElement()){
            	scores.deleteRecord(r.nextRecordId());
            }
			scores.addRecord(bytes, 0, bytes.length);
			
			baos.close();
			scores.closeRecordStore();
			scores = null;
			return true;
		}catch(Exception me){
			
		}
		if(scores != null)
			try {
				scores.closeRecordStore();
			} catch (Exception e) {
			}
		return false;
	}
	/**
	 * Walks index entries laid out as a 2-byte name length, the name bytes, a 4-byte position and
	 * a 4-byte size. On a match it skips position bytes counted from just after the size, reads
	 * size bytes and closes the stream. Otherwise it skips the 8 bytes of numbers.
	 */
	public static byte[] readEntry(InputStream is, String fileName) throws IOException{
		//read archive list
		DataInputStream dis = new DataInputStream(is);

		byte nameBuf[];
		do{
		nameBuf= new byte[dis.readShort()];
		readFully(is, nameBuf, nameBuf.length);
		if(fileName.equals(new String(nameBuf))){
			int entryPos = dis.readInt();
			int entrySize = dis.readInt();
			readFully(is, new byte[entryPos], entryPos);
			byte archiveData[]= new byte[entrySize];
			readFully(is, archiveData, archiveData.length);
			is.close();
			return archiveData;
		}
		readFully(is, new byte[8], 8);
		}while(true);
	}
	/**
	 * Reads up to length bytes. The return value is the count actually read, which is lower if
	 * the stream ends or a read throws.
	 */
	public static int readFully(InputStream is, byte[] buffer, int length){
		int amount=0;
		try {
			int n=0;
			while(amount < length){
				n= is.read(buffer, amount, length - amount);
				if(n >=0)
					amount +=n;
				else if(n<0)
					return amount;
			}
		} catch (Exception e) {
		}
		return amount;
	}
	/**
	 * A tie does not count as a new best; only a higher score is stored and saved.
	 */
	public boolean updateBestScore(int score){
		if(savedScores[selectedGame] >= score)
			return false;
		savedScores[selectedGame] = score;
		saveScores();
		return true;
	}
	public void onAttach(Sprite target, Animation anim) {
		
	}
	
	/**
	 * Accepts every layer.
	 */
	public boolean canHandle(Sprite layer) {
		
		return true;
	}
	public boolean isActive(Sprite layer) {
		
		return true;
	}
	/**
	 * currentOption is fixed at 1, so the default case builds the text box as a snapshot image of
	 * the label. Two sprites share that image; the second starts 5 px past the first's right edge.
	 * Both animators get limits from the text width w: w + w/2 + 5 and -w/2, e.g. 305 and -100 for
	 * w=200. The ticker spans the container width and sits on its bottom edge.
	 */
	public static Group createTicker(Group container, String text, int[] background, int[] foreground, String gfxPath){
		TextLabel label = new TextLabel(text);
		label.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		label.setColor(foreground);
		label.setMargins(new int[]{1,1,1,1});
		label.setAlign(0);
		label.setBackground(background);
		int currentOption= 1;
		Animation textBox = null;
		switch(currentOption){
		case 2:
			label.setAlign(2);
			textBox = new Animation(label);
			break;
		case 10:
			try{
				textBox = new Animation(loadImage(gfxPath));
			}catch(Exception me){
			}
			break;
		default:
			textBox  = new Animation(new ImageSprite(new Sprite(new Animation(label)).snapshot()));
			break;
		}
		Group ticker = new Group(0, 0, container.getScreenBox()[2] , textBox.getComputedBox()[3]);
		
		ticker.setColor(background);
		// two copies of the text scroll one after the other
		Sprite tickerSprite=new Sprite(textBox);
		tickerSprite.alignLeft(0);
		tickerSprite.alignTop(0);
		BounceAnimator left = new BounceAnimator(tickerSprite, 15);
		left.setProperty(3, -2);
		left.setProperty(4, 7);
		left.setProperty(0, tickerSprite.getScreenBox()[2] + tickerSprite.getScreenBox()[2]/2 + 5);
		left.setProperty(1, 0 - tickerSprite.getScreenBox()[2]/2);
		left.setProperty(10220222, -1);
		tickerSprite.setBoundary(left);
		ticker.add(tickerSprite);
		int gap=tickerSprite.getScreenRight()+5;
		tickerSprite = new Sprite(textBox);
		tickerSprite.alignLeft(gap);
		tickerSprite.alignTop(0);
		left = new BounceAnimator(tickerSprite, 15);
		left.setProperty(3, -2);
		left.setProperty(4, 7);
		left.setProperty(0, tickerSprite.getScreenBox()[2] + tickerSprite.getScreenBox()[2]/2 + 5);
		left.setProperty(1, 0 - tickerSprite.getScreenBox()[2]/2);
		left.setProperty(10220222, -1);
		tickerSprite.setBoundary(left);
		ticker.add(tickerSprite);
		ticker.alignLeft(0);
		ticker.alignBottom(container.getScreenBottom());
		container.add(ticker);
		return ticker;
	}
	/**
	 * Each line is a name, then any run of '=', ':', spaces or tabs, then the rest of the line as
	 * the value. Leading whitespace and blank lines are skipped, and a later duplicate replaces
	 * the earlier. Spaces stay in names, so "a b = c" gives key "a b " and value "c". Each byte
	 * becomes one char.
	 */
	public Hashtable loadProperties(String path) throws IOException
	{
	    // Create a Hashtable to hold the name-value pairs
	    Hashtable h = new Hashtable();
	 
	    // Open the file for input
	    InputStream in = getClass().getResourceAsStream(path);
	 
	    // Read until EOF
	    while(true)
	    {
	        // Both buffers grow by one char at a time, so a name fills its array exactly.
	        char name[] = new char[1], value[] = new char[1];
	        int namelen = 0, valuelen = 0;
	 
	        // Skip whitespace
	        int c = -1;
	        do { c = in.read(); } while(c == ' ' || c == '\n' || c == '\t' || c == '\r');
	        // End of input before a name ends parsing.
	        if (c == -1) break;
	 
	        // Read until one of the above delimeters
	        while (c >= 0 && c != '=' && c != ':' && c != '\t' && c != '\n' && c != '\r') {
	            // Expand the array used to hold the property name if necessary
	            if (namelen >= name.length) {
	                char newname[] = new char[namelen + 1];
	                System.arraycopy(name, 0, newname, 0, name.length);
	                name = newname;
	            }
	            name[namelen++] = (char) c;
	            c = in.read();
	        }	 
	        // Skip past delimeter
	        while (c >= 0 && c != '\n' && c != '\r' && (c == '=' || c == ':' || c == ' ' || c == '\t'))
	            c = in.read();
	 
	        // Read until newline or EOF
	        while (c >= 0 && c != '\n' && c != '\r') {
	            // Expand the array used to hold the value string, if necessary
	            if (valuelen >= value.length) {
	                char newvalue[] = new char[valuelen + 1];
	                System.arraycopy(value, 0, newvalue, 0, value.length);
	                value = newvalue;
	            }
	            value[valuelen++] = (char)c;
	            c = in.read();
	        }
	 
	        // Put the property into the Hashtable
	        h.put(new String(name), new String(value, 0, valuelen));
	    }
	    in.close();
	 
	    // Return the table
	    return h;
	}
	/**
	 * Draws one black line across the top row.
	 */
	public boolean draw(Graphics g, int screenX, int screenY){
		g.setColor(0, 0, 0);
		g.drawLine(0,0, screenWidth,0);
		return true;
	}
	/**
	 * Reports the root layer's screen box as this drawable's bounds.
	 */
	public int[]getBounds(){
		return this.getRootLayer().getScreenBox();
	}
}
