import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine's canvas: shared colours and helpers, the layer list, the frame loop and the key
 * translation. A java.util.Timer wakes the loop thread frameRate times a second through
 * NotifyTask; each frame updates the root group with a byte counter, unless the quit dialog
 * shows, and repaints. Key handling, the frame and painting take turns on one lock, so scene code
 * never runs twice at once.
 */
public abstract class Assets extends Canvas implements Runnable {

	// platform settings, set by the MIDlet
	public static String pathSeparator;
	public static boolean fullScreen;
	public static int lcdWidth, lcdHeight;
	/** Key codes of the left and right soft keys, handed on as 13 and 14. */
	public static int leftSoftKey, rightSoftKey;

	public static int screenWidth, screenHeight;
	/** Animations step only while this is 0. */
	public static int animState;
	public static int[] defaultColor, defaultPalette, panelColor;
	/** The screen clip as x, y, w, h, set before each paint. */
	public static int[] clipRect;

	public int sessionKey;
	public boolean quitShown;
	public boolean paused;
	/** True while the FIRE game action is held. */
	public boolean fireHeld;

	private static Random random = new Random();
	private MIDlet midlet;
	private int width, height;
	private int frameRate = 1;
	private int[] background;
	private Group rootLayer;
	private Timer timer;
	private boolean running;
	/** Changes every frame, so an animation shared by several sprites steps once a frame. */
	byte frameCounter;
	/** One bit per held game action. */
	private int keyStates;
	private final Object lock = new Object();

	public static void initAssets() {
		defaultColor = makeColor(0xff, 0xff, 0xff);
		defaultPalette = makeColor(0, 0, 0);
		panelColor = makeColor(0x1e, 0x1e, 0x3c);
		clipRect = makeRect(0, 0, 0, 0);
	}

	public static Image loadImage(String name) throws IOException {
		return Image.createImage(pathSeparator + name);
	}

	/** A mutable image filled with the colour rgb (0xRRGGBB). */
	public static Image createImage(int w, int h, int rgb) {
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, w, h);
		return image;
	}

	public static int[] makeRect(int x, int y, int w, int h) {
		return new int[] { x, y, w, h };
	}

	public static int[] makeColor(int r, int g, int b) {
		return new int[] { r, g, b };
	}

	/** The colour halfway between a and b. */
	public static int[] blendColors(int[] a, int[] b) {
		return makeColor((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2);
	}

	public static int power(int base, int exp) {
		int result = 1;
		for (int i = 0; i < exp; i++) {
			result *= base;
		}
		return result;
	}

	/** A random int from 0 to n - 1. */
	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	/** A negative width or height means the canvas's own. */
	public Assets(MIDlet midlet, int width, int height) {
		this.midlet = midlet;
		this.width = width;
		this.height = height;
		screenWidth = getScreenWidth();
		screenHeight = getScreenHeight();
		rootLayer = new Group();
	}

	public MIDlet getMidlet() {
		return midlet;
	}

	public int getScreenWidth() {
		return width < 0 ? getWidth() : width;
	}

	public int getScreenHeight() {
		return height < 0 ? getHeight() : height;
	}

	public void setFullScreen(boolean full) {
		setFullScreenMode(full);
		screenWidth = getScreenWidth();
		screenHeight = getScreenHeight();
	}

	public void setFrameRate(int framesPerSecond) {
		frameRate = framesPerSecond;
	}

	/** The canvas has one screen mode, so nothing reads the mode. */
	public void setScreenMode(int mode) {
	}

	/** The colour painted behind the layers, or null for none. */
	public void setBackground(int[] rgb) {
		background = rgb;
	}

	public Group getRootLayer() {
		return rootLayer;
	}

	public void addLayer(Sprite layer) {
		rootLayer.add(layer);
	}

	public void removeLayer(Sprite layer) {
		rootLayer.remove(layer);
	}

	/** Starts the frame loop and its timer, then the intro. */
	public void startGame() {
		running = true;
		new Thread(this).start();
		timer = new Timer();
		timer.schedule(new NotifyTask(this), 0, 1000 / frameRate);
		synchronized (lock) {
			startIntro();
		}
	}

	public void run() {
		while (running) {
			synchronized (this) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			synchronized (lock) {
				if (running && !paused) {
					// While "quit game?" shows, the scene stands still: it is painted, not updated.
					if (!quitShown) {
						tickMenu();
						rootLayer.update(frameCounter);
					}
					frameCounter++;
					repaint();
				}
			}
		}
	}

	public void refresh() {
		repaint();
	}

	/** Stops the frame loop and its timer. */
	public void releaseResources() {
		running = false;
		if (timer != null) timer.cancel();
		synchronized (this) {
			notify();
		}
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			clipRect = makeRect(0, 0, getWidth(), getHeight());
			g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			if (background != null) {
				g.setColor(background[0], background[1], background[2]);
				g.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			}
			rootLayer.paintFrame(0, 0, g);
		}
	}

	/** Digits as they are, the soft keys as 13 and 14, any other key as its game action. */
	private int translate(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return keyCode;
		if (keyCode == leftSoftKey) return 13;
		if (keyCode == rightSoftKey) return 14;
		return gameAction(keyCode);
	}

	private int gameAction(int keyCode) {
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	protected void keyPressed(int keyCode) {
		synchronized (lock) {
			keyStates |= 1 << gameAction(keyCode);
			fireHeld = isKeyDown(FIRE);
			onKeyPressed(translate(keyCode));
		}
	}

	protected void keyReleased(int keyCode) {
		synchronized (lock) {
			keyStates &= ~(1 << gameAction(keyCode));
			fireHeld = isKeyDown(FIRE);
			onKeyReleased(translate(keyCode));
		}
	}

	/** Whether the game action is held. */
	public boolean isKeyDown(int gameAction) {
		return (keyStates & (1 << gameAction)) != 0;
	}

	/** Forgets the held keys. */
	public void clearState() {
		keyStates = 0;
		fireHeld = false;
	}

	protected void hideNotify() {
		onHide();
	}

	public abstract void startIntro();

	public abstract void tickMenu();

	public abstract void onKeyPressed(int keyCode);

	public abstract void onKeyReleased(int keyCode);

	public abstract void onHide();
}
