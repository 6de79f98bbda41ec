/*
 * Abstract base for a game screen that sits below an 8-pixel status bar showing lives and score,
 * keeps score and lives, saves progress in a record store named by the subclass, and runs the
 * life-lost, game-over and quit-dialog flows. Those flows rely on timed labels: createLabel makes
 * the scene the label's listener, and when a label's timer runs out Sprite deactivates it and
 * calls back onCommand, which dispatches on the label's aux value. Subclasses supply level
 * loading, key handling, the store name and game reset.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class GameScene extends Group implements BoardListener {
	public Hashtable properties;
	public int width;
	public int height;
	public int centerX; 
	public int centerY; 
	public DigitCounter scoreDisplay;
	public DigitCounter livesDisplay;
	public static Animation statusAnim;
	public Sprite scoreLabel;

	public static int[] textColor;
	public static int[] textBackground;
	public static int[] borderColor;
	public static int[] buttonPadding = { 2,
										  10,
										  2,
									      10 };
	public WordGameCanvas host;
	private int score = 0;
	public int lives = 3;
	public int level = 0;
	public Group statusBar;

	public int state;
	public static Image overlayImage;
	public static Image infoImage;
	private boolean paused = false;
	public Sprite quitDialog;
	public Sprite yesButton;
	public Sprite noButton;
	public Sprite livesLabel;
	private Animation infoAnim;
	static{
		// Ten 5-by-6 cells laid side by side from the top-left of info.png, shared by the score
		// and lives counters.
		statusAnim = new Animation(loadInfoImage(), 0, 0, 5, 6, 10);
	}
	public static Image loadInfoImage(){
		// Loaded once and cached; a load failure is swallowed, so null is returned and loading is
		// retried on the next call.
		if (infoImage == null){
			try{
				infoImage = Assets.loadImage("info.png");
			}catch(Exception e){
			}
		}
		return infoImage;
	}
	public void initHelp(){
		infoAnim = new Animation(loadInfoImage(), 75, 0, 8, 6, 1);
	}
	/**
	 * Listeners are dropped so neither the cleared children nor the scene, once released, call
	 * back into the scene.
	 */
	public void reset(){
		resetGame();
		overlayImage = null;
		Sprite child = getFirstChild();
		while (child != null){
			child.getAnimation().clearFrames();
			child.listener = null;
			child = child.next;
		}
		listener = null;
		infoAnim.clearFrames();
	}
	public Sprite addLabel(String text, short aux, int timer){
		return createLabel(this, text, aux, timer);
	}
	/**
	 * Sets the label's x position to half the parent's width, wraps its text to that width when
	 * its left edge would fall left of 0, and centres it vertically. A positive timer makes it
	 * expire and call the parent's onCommand with aux; zero or less leaves it until released.
	 */
	public static Sprite createLabel(Group parent, String text, short aux, int timer){
		TextLabel label = new TextLabel(text);
		label.setMargins(buttonPadding);
		label.setColor(textColor);
		label.setBackground(textBackground);
		label.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL));
		Sprite sprite = new Sprite(new Animation(label));
		sprite.position[0] = parent.getScreenBox()[2] / 2;
		if (sprite.getScreenX() < 0) label.wrap(parent.getScreenBox()[2]);// wrap text wider than the parent
		sprite.position[1] = (parent.getScreenBox()[3] - sprite.getScreenBox()[3]) / 2;
		if (timer > 0) sprite.setTimer((short) timer);
		sprite.setAux(aux);
		if (parent instanceof BoardListener) sprite.listener = (BoardListener) parent;
		parent.add(sprite);
		return sprite;
	}

	public GameScene(WordGameCanvas host){
		super(0, 0, Assets.screenWidth, Assets.screenHeight - 8);
		width = Assets.screenWidth;
		height = Assets.screenHeight - 8;
		centerX = Assets.screenWidth / 2;
		centerY = (Assets.screenHeight - 8) / 2;
		initHelp();
		Hashtable props = new Hashtable();
		// A missing or unreadable file leaves the empty table; only keys beginning with M_ are
		// copied, such as M_LOST_LIFE used by onLifeLost.
		try{props = host.loadProperties("/properties.txt");}catch(Exception e){}
		properties = new Hashtable();
		Enumeration enumer = props.keys();
		while (enumer.hasMoreElements()){
			String keyText = enumer.nextElement().toString();
			if (keyText.startsWith("M_")){
				properties.put(keyText, props.get(keyText));
			}
		}
		props = null;
		this.host = host;
		setColor(Assets.defaultPalette);
		statusBar = new Group(0, 0, host.getScreenWidth(), 8);
		statusBar.setColor(Assets.defaultPalette);
		int margin = 3;
		scoreDisplay = new DigitCounter(0, 0, 6, statusAnim);
		livesDisplay = new DigitCounter(0, 0, 2, statusAnim);
		// Laid out right to left: score digits, score label, lives digits, then livesLabel, each
		// aligned against the one before.
		scoreDisplay.alignRight(host.getScreenWidth() - margin);
		scoreDisplay.alignTop(1);
		statusBar.add(scoreDisplay);
		scoreLabel = new Sprite(new Animation(loadInfoImage(), 50, 0, 25, 6, 1));
		scoreLabel.alignTop(scoreDisplay.getScreenY());
		scoreLabel.alignRight(scoreDisplay.getScreenX());
		statusBar.add(scoreLabel);
		livesDisplay.alignRight(scoreLabel.getScreenX() - margin);
		livesDisplay.alignTop(1);
		statusBar.add(livesDisplay);
		livesLabel = new Sprite(new Animation(loadInfoImage(), 76, 0, 19, 6, 1));
		livesLabel.alignTop(livesDisplay.getScreenY());
		livesLabel.alignRight(livesDisplay.getScreenX());
		statusBar.add(livesLabel);
		host.addLayer(statusBar);
		statusBar.alignTop(0);
		statusBar.alignLeft(0);
		setLives(lives);
		statusBar.mask = 804003;
		// Pushes the scene down so its top sits just below the status bar.
		alignTop(statusBar.getScreenBottom());
	}
	public void setLives(int lives){
		this.lives = lives;
		statusBar.mask = 804003;
		livesDisplay.setValue(lives);
	}
	public void setScore(int score){
		this.score = score;
		statusBar.mask = 804003;
		scoreDisplay.setValue(score);
	}
	private void clearRecords(){
		try{
			RecordStore store = RecordStore.openRecordStore(getStoreName(), true);
			RecordEnumeration recs = store.enumerateRecords(null, null, false);
			while (recs.hasNextElement()){
				store.deleteRecord(recs.nextRecordId());
			}
			store.closeRecordStore();
		}catch(Exception e){
		}
	}
	/**
	 * Deletes every existing record before adding, so after this call the store holds just this
	 * one record.
	 */
	public void saveRecord(byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(getStoreName(), true);
		RecordEnumeration recs = store.enumerateRecords(null, null, false);
		while (recs.hasNextElement()){
			store.deleteRecord(recs.nextRecordId());
		}
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}
	public DataInputStream loadRecord() throws Exception {
		RecordStore store = null;
		byte[] data = null;
		// Opened without creating, so a missing store throws to the caller; only the first record
		// the enumeration yields is read, and the store is closed even if reading fails.
		store = RecordStore.openRecordStore(getStoreName(), false);
		RecordEnumeration recs = store.enumerateRecords(null, null, false);
		try{
			data = store.getRecord(recs.nextRecordId());
		}finally{
			store.closeRecordStore();
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}
	public abstract void onStart();
    public abstract void loadLevel() throws Exception;
	public abstract String getStoreName();
	public abstract void resetGame();
	public abstract void handleKey(int keyCode);
	/**
	 * The host hands each translated key press to the current screen here.
	 */
	public void onKeyPressed(int key){
		handleKey(key);
	}
	public void onContinue(){
	}
	public void onRetry(){
	}
	public void onLifeLost(){
		this.lives--;
		// Lives can reach 0 and play continues; only the next loss, taking lives to -1, ends the
		// game. The label's aux -3 routes its expiry after 24 ticks to onRetry.
		if (this.lives < 0){
			onGameOver();
			return;
		}
		setLives(this.lives);
		addLabel(properties.get("M_LOST_LIFE") + "", (short) -3, 24);
		state = -3;
	}
	public void onGameOver(){
		// Saved progress is deleted; the label's aux -4 leads onCommand to the high-score check
		// when it expires after 48 ticks.
		clearRecords();
		addLabel("Game Over", (short) -4, 48);
		state = -4;
	}
	private static int savedState;
	private void restartLevel(){
		reset();
		System.gc();
		host.changeScreen(8);
	}
	public void toggleQuitDialog(int key){
		if (host.quitShown){
			// Closing: key 14 or the character '3' restarts via restartLevel; any other key just
			// removes the dialog and restores the state saved when it opened.
			if (key == 14 || key == '3') restartLevel();
			quitDialog.release();
			yesButton.release();
			noButton.release();
			host.quitShown = false;
			state = savedState;
		}else{
			host.quitShown = true;
			quitDialog = addLabel("quit game?", (short) 0, 0);
			// The dialog labels get no listener, so releasing them calls no onCommand; their aux 0
			// would otherwise reach onLifeLost.
			quitDialog.listener = null;
			yesButton = addLabel("yes", (short) 0, 0);
			yesButton.alignBottom(getScreenBox()[3]);
			yesButton.alignRight(getScreenBox()[2]);
			yesButton.listener = null;
			noButton = addLabel("no", (short) 0, 0);
			noButton.alignBottom(getScreenBox()[3]);
			noButton.alignLeft(0);
			noButton.listener = null;
			// savedState is static, so it holds only the state of the most recent scene to open
			// the dialog.
			savedState = state;
			state = -2;
		}
	}
	public void onCommand(Sprite s) {
		switch(s.getAux()){
			case -1:
				restartLevel();
				break;
			case -3:
				onRetry();
				break;
			case -4:
				// When the score is not a new best the level restarts at once; otherwise a
				// high-score label with aux -1 shows for 48 ticks and its expiry restarts the
				// level.
				if (!host.updateBestScore(score)){
					restartLevel();
				}else{
					addLabel("New High Score", (short) -1, 48);
				}
				break;
			case -5:
				onContinue();
				break;
			case 0:
				onLifeLost();
				break;
		}
	}
	public void release(){
		super.release();
		statusBar.release();
	}
	public void addScore(int i) {
		score += i;
		// Also refreshes the lives display along with the score.
		setLives(lives);
		setScore(score);
	}
	public int getScore(){
		return score;
	}
	public int getLives() {
		return lives;
	}
	public boolean canHandle(Sprite s) {
		return true;
	}
	public boolean isActive(Sprite s){
		return true;
	}
	public void onTimer(Sprite s, int param) {
	}
	public boolean onBoundaryEvent(Sprite s, int axis, int event) {
		return true;
	}
	public void onAttach(Sprite sprite, Animation anim) {
	}
}
