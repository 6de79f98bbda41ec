/*
 * Holds a sequence of Drawable frames and steps through them once per distinct key value, either
 * looping or swinging back and forth, with an optional cap on passes after which it reports itself
 * dead. addFrame and clearFrames rebuild the frame array and recompute box, the union of all frame
 * bounds; bounds copies box only while its width and height are both zero, so explicitly set
 * bounds survive. Sprite reads these boxes for layout, calls advance each update unless finished
 * is set, and calls draw for the current frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
	private static final int[] emptyBox = { 0,
	                                        0,
	                                        0,
	                                        0 };
	/**
	 * Shared default built in the static block from FULL_FRAME; Sprite constructors without an
	 * animation all use this one instance.
	 */
	public static Animation EMPTY;
	public int[] bounds = new int[4];
	public boolean looping = true;
	public static Drawable FULL_FRAME = new RectShape(Integer.MIN_VALUE, 1,
											  		  Integer.MIN_VALUE, 1);
	private int currentIndex = 0;
	public boolean finished = false;
	private transient int playCount = 0;
	private int frameDelay = 1;
	// 0 loops, 1 swings back and forth
	private int playMode = 0;
	/**
	 * Number of completed passes after which advance stops the animation; 65535 means no limit.
	 */
	private transient int maxLoops = 65535;
	// 3 is forward, 4 is backward
	private transient int direction = 3;
	private transient int tick = 0;
	private transient boolean atEnd = false;
	private transient boolean visible = true;
	public Animation next = null;
	private Drawable[] frames = new Drawable[0];
	private transient int lastKey;
	private boolean alive = true;
	private int[] box;
	static{
		EMPTY = new Animation();
	}
	public Animation(){
		this(FULL_FRAME);
	}
	public Animation(Image image){
		this(new ImageSprite(image));
	}
	/**
	 * Cuts count cells of frameWidth by frameHeight from one image row, left to right: with x 0,
	 * width 5 and count 10 the cells start at x 0, 5, ... 45.
	 */
	public Animation(Image image, int x, int y, int frameWidth, int frameHeight, int count) {
		int[] rect;
		for (int i = 0; i < count; i++){
			rect = Assets.makeRect(x, y, frameWidth, frameHeight);
			addFrame(new ImageSprite(0, 0, image, rect, null));
			x += frameWidth;
		}
	}
	public Animation(Drawable frame){
		addFrame(frame);
		recalcBox();
		syncBounds();
	}
	public Animation(boolean isRect){
		if (isRect) addFrame(new RectShape());
		recalcBox();
	}
	/**
	 * Returns false only once advance has parked currentIndex at 65535 after the last allowed
	 * pass; a hidden animation or an out-of-range index draws nothing but still returns true.
	 */
	public boolean draw(Graphics g, int x, int y){
		if (currentIndex == 65535){
			return false;
		}
		if (visible && currentIndex < frames.length){
			frames[currentIndex].draw(g, x, y);
			return true;
		}
		return true;
	}
	public void finish(){
		this.finished = true;	
	}
	public void setIndex(int idx){
		if (idx >= 0 && idx <= frames.length - 1){
			currentIndex = idx;
		}
	}
	public void addFrame(Drawable frame) {
		Drawable[] grown = new Drawable[frames.length + 1];
		System.arraycopy(frames, 0, grown, 0, frames.length);
		grown[frames.length] = frame;
		frames = grown;
		updateAfterChange();
	}
	private final void updateAfterChange(){
		recalcBox();
		syncBounds();
		// A single frame needs no stepping, so it is marked finished and Sprite.update skips
		// advance for it.
		if  (frames.length == 1) finished = true;
		else finished = false;
	}
	public final boolean advance(int key){
		// Runs at most once per key value, so repeated calls with the same key do not skip frames;
		// while Assets.animState is nonzero the animation is frozen and just reports alive.
		if (Assets.animState != 0 || lastKey == key) return alive;
		lastKey = key;
		// update counter and change to the next image if needed
		tick++;
		if (tick >= frameDelay){
			tick = 0;
			// since linear and ping-pong modes add to frame, check whether still within range (if not, reached the end)
			if (playMode == 0 || (playMode == 1 && direction == 3 )){
				currentIndex++;
				if (currentIndex> frames.length-1){
					playCount++;
					if (playCount >= maxLoops && maxLoops != 65535){
						currentIndex = 65535;
						alive = false;
						return false;
					}
					// change animation direction to backward if anm is set to ping-pong mode
					if (playMode == 0) currentIndex = 0;
					else if (playMode == 1){
						direction = 4;
						if(currentIndex >= 2)
							currentIndex -= 2;
						else
							currentIndex = 0;
					}
				}
			}else if (playMode == 1 && direction == 4){
				currentIndex--;
				if (currentIndex <= -1){
					playCount++;
					if (playCount >= maxLoops  && maxLoops != 65535){
						currentIndex = 65535;
						alive = false;
						return false;
					}
					// change animation direction to forward.
					direction = 3;
					if (currentIndex <= frames.length - 2)
						currentIndex += 2;
					else
						currentIndex = 0;
				}
			}
		}
		return true;
	}
	public void setBounds(int[] r){
		// making a copy so user bounds won't alias
		System.arraycopy(r, 0, bounds, 0, 4);
	}
	public final void syncBounds() {
		// Zero width and height mark bounds as unset; once a caller gives it a nonzero size,
		// recalculation no longer overwrites it.
		if (bounds[2] == 0 && bounds[3] == 0)
			System.arraycopy(getComputedBox(), 0, bounds, 0, 4);
	}
	public final int[] getComputedBox() {
		if (box == null) return null;
		return box;
	}
	public void setComputedBox(int[] r){
		// copied
		box[0] = r[0];
		box[1] = r[1];
		box[2] = r[2];
		box[3] = r[3];
	}
	public void refresh(){
		recalcBox();
		// don't sync bounds
	}
	private final void recalcBox(){
		if (box == null) box = new int[4];
		if (frames.length == 0){
			// no frames
			box[0] = 0;
			box[1] = 0;
			box[2] = 0;
			box[3] = 0;									
			return;
		}
		int[] check = frames[0].getBounds();
		if (check == null){
			return;
		}
		box[0] = check[0];
		box[1] = check[1];
		box[2] = check[2];
		box[3] = check[3];
		// Grows box to the union of all frames; for example {0,0,10,10} plus {-5,2,8,20} moves the
		// left edge to -5 and widens to 15, then bottom 2+20 exceeds 10 so height becomes 22,
		// giving {-5,0,15,22}.
		for (int i = 1; i < frames.length; i++){
			check = frames[i].getBounds();
			if (check[0] < box[0]){
				box[2] += (box[0] - check[0]);
				box[0] = check[0];
			}
			if (check[1] < box[1]){
				box[3] += (box[1]- check[1]);
				box[1] = check[1];
			}
			if (check[0] + check[2] - box[0] > box[2]){
				box[2] = check[0] + check[2] - box[0];
			}
			if (check[1]+ check[3] - box[1] > box[3]) {
				box[3] = check[1] + check[3] - box[1];
			}
		}			
	}
	public void clearFrames(){
		frames = new Drawable[0];
		recalcBox();
		updateAfterChange();
	}
}
