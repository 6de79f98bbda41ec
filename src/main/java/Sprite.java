/*
 * A positioned, drawable game object that wraps an Animation, keeps per-frame timers, blink and
 * edge-limit settings, and reports its end to a BoardListener. update runs each frame: it counts
 * down timers, applies boundaries, advances or chains the animation, then wraps, clamps or ends
 * the sprite at its limits; paintFrame then draws it offset by the parent's origin. The end paths
 * go through deactivate or release, which clear the active bit 0x40, drop the listener and call
 * its onCommand. Screen boxes come from the animation's computed box shifted by position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public Sprite parent;
	public Sprite next;
	public int[] palette = Assets.defaultPalette;
	public Animation anim;
	private LayoutConstraint boundaryX;
	private LayoutConstraint boundaryY;
	private int[] offsets = { 0,
							  0,
							  0,
							  0 };
	private int[] limits;
	public final int[] position = { 0,
									0 };
	public int[] lastPosition = { 0,
								  0 };
	public int priority = Integer.MAX_VALUE;
	// 0x1000 | 0x400 | 0x40 | 0x1
	public short flags = 5185;
	public Object tag;
	public BoardListener listener;
	private int[] cache = new int[2];
	public int[] screenBox = { 0,
							   0,
							   0,
							   0 };
	public int[] viewBox = new int[4];
	/**
	 * Indexes used here: 0 and 1 edge modes for x and y, 2 blink counter, 3 blink period, 5 last
	 * key, 6 value passed to onTimer.
	 */
	private byte[] params = new byte[7];
	/**
	 * 0 counts down the lifetime, 1 counts down to onTimer, 2 stores the aux value read by
	 * onCommand handlers.
	 */
	private short[] timers = new short[3];
	
	public Sprite(){
		this(0, 0, Animation.EMPTY);
	}
	public Sprite(Animation anim){
		this(0, 0, anim);
	}
	public Sprite(int x, int y){
		this(x, y, Animation.EMPTY);
	}
	public Sprite(int x, int y, Animation anim){
		position[0] = x;
		position[1] = y;
		lastPosition[0] = x;
		lastPosition[1] = y;
		this.anim = anim;	
		boundaryX = null;
		boundaryY = null;
		this.anim.syncBounds();
		layout();
	}
	public void setAnimation(Animation anim){
		this.anim = anim;
		if (listener != null)
			listener.onAttach(this, anim);
		layout();
	}
	public void setFlag(int flag, boolean on){
		if (on)
			flags |= flag;
		else
			flags &= ~ flag;
	}
	public boolean paintFrame(int x, int y, Graphics g){
		boolean ok = true;
		if ((flags & 0x40) == 0) return false;
		// blinking: toggle the draw bit every params[3] frames
		if (params[3] > 0){
			// With period 4 the draw bit flips on every fourth paint, giving four shown and four
			// hidden frames.
			params[2]++;
			if (params[2] % params[3] == 0){
				if ((flags & 1) > 0) flags &= ~ 1;
				else flags |= 1;
			}
		}
		if ((flags & 1) > 0)
			ok &= draw(position[0] + x, position[1] + y, g);
		return ok;
	}
    public boolean draw(int x, int y, Graphics g){
    	return anim.draw(g, x, y);
    }
	public boolean update(byte key){

		params[5] = key;
		if ((flags & 0x40) == 0) return deactivate();
		getDefaultBox();
		lastPosition[0] = position[0];
		lastPosition[1] = position[1];
		if (timers[0] > 0){
			timers[0]--;
			// An expiring lifetime ends the sprite on this same update.
			if (timers[0] <= 0) return deactivate();
		}
		if (listener != null && timers[1] > 0){
			timers[1]--;
			// Fires once: the countdown stays at 0 afterwards and is skipped until
			// setTimerWithParam sets it again.
			if (timers[1] <= 0) listener.onTimer(this, params[6]);
		}
		if (boundaryX != null) boundaryX.apply();
		if (boundaryY != null) boundaryY.apply();
		if (listener != null && !listener.canHandle(this)) return deactivate();
		if (!canUpdate()) return deactivate();
		if (!anim.finished && !anim.advance(key)){
			// switch to next animation if any or quit
			Animation nextAnim = anim.next;
			// When advance reports the end, the chained animation takes over; without one the
			// sprite ends.
			if (nextAnim == null) return deactivate();
			// setAnimation tells the listener.
			setAnimation(nextAnim);
		}

		// limit modes: 7 wraps around, 9 clamps, 19 deactivates when outside
		switch(params[0]){
			// These modes read limits, which setLimits or setEdgeModeX must have allocated first.
			case 7:
				// Wrap example with x limits 0 and 100: position -3 becomes 97; lastPosition
				// shifts by the same span so the step between them is unchanged.
				if (position[0] < limits[0]){
					position[0] = position[0] + ( limits[2] - limits[0]);
					lastPosition[0] += limits[2] - limits[0];
				}else if (position[0] > limits[2]){
					position[0] = position[0] - ( limits[2] - limits[0]);
					lastPosition[0] -= limits[2] - limits[0];
				}
				break;
			case 9:
				if (position[0] < limits[0]){
					position[0] = limits[0];
				}else if (position[0] > limits[2]){
					position[0] = limits[2];
				}
				break;
			case 19:
				if (position[0] < limits[0]) return deactivate();
				if (position[0] > limits[2]) return deactivate();
				break;
		}
		switch(params[1]){
			case 7:
				if (position[1] < limits[1]){
					position[1] = position[1] + ( limits[3] - limits[1]);
					lastPosition[1] += limits[3] - limits[1];
				}else if (position[1] > limits[3]){
					position[1] = position[1] - ( limits[3] - limits[1]);
					lastPosition[1] -= limits[3] - limits[1];
				}
				break;
			case 9:
				if (position[1] < limits[1]){
					position[1] = limits[1];
				}else if (position[1] > limits[3]){
					position[1] = limits[3];
				}
				break;
			case 19:
				if (position[1] < limits[1]) return deactivate();
				if (position[1] > limits[3]) return deactivate();
				break;
		}
		// Set only after a full successful update and cleared by deactivate.
		flags |= 0x800;
		return true;
	}
	private final boolean deactivate(){
		flags &= ~ 0x40;
		flags &= ~ 0x800;
		// detach calls the listener's onCommand, so ending a timed label runs the scene's handling
		// for its aux value.
		detach(listener);
		return false;
	}
	public boolean canUpdate(){
		return true;
	}
	public final LayoutConstraint getBoundary(){
		return boundaryX;
	}
	public void setBoundary(LayoutConstraint boundary){
		this.boundaryX = boundary;
		if (this.boundaryX != null) this.boundaryX.apply();
		layout();
	}
	public void alignLeft(int x){
		int offset = getScreenBox()[0] - position[0];
		position[0] = x - offset;
	}
	public void alignRight(int x){
		// Each align moves position by the gap between box edge and position; with box x offset
		// -2, width 10 and position 50, alignRight(100) gives offset 8 and position 92, so the
		// right edge lands at 100.
		int offset = (getScreenBox()[0] + getScreenBox()[2]) - position[0];
		position[0] = x - offset;
	}
	public void alignTop(int y){
		int offset = getScreenBox()[1] - position[1];
		position[1] = y - offset;
	}
	public void alignBottom(int y){
		int offset = (getScreenBox()[1] + getScreenBox()[3]) - position[1];
		position[1] = y - offset;
	}
	public void setLimits(int x1, int y1, int x2, int y2){
		if (limits == null) limits = new int[4];
		limits[0] = x1;
		limits[1] = y1;
		limits[2] = x2;
		limits[3] = y2;
	}
	public final void layout(){
		int lx = position[0]; 
		int rx = position[0]; 
		if (boundaryX != null) { 
			lx = boundaryX.getProperty(1);
			rx = boundaryX.getProperty(0);
		}
		int ty = position[1]; 
		int by = position[1]; 
		if (boundaryY != null) { 
			ty = boundaryY.getProperty(1);
			by = boundaryY.getProperty(0);
		}
		// Padding between position and the box edges is added to the boundary extremes so offsets
		// covers the whole box across the boundary range; an axis without a boundary uses the
		// current screen box.
		int offX = position[0] - getScreenX();
		int offY = position[1] - getScreenY();
		int padR = getScreenRight() - position[0];
		int padB = getScreenBottom() - position[1];
		offsets[0] = lx - offX;
		offsets[1] = ty - offY;
		offsets[2] = (rx + padR) - offsets[0];
		offsets[3] = (by + padB) - offsets[1];
		if (boundaryX == null){
			offsets[0] = getScreenX();
			offsets[2] = getScreenBox()[2];
		}
		if (boundaryY == null){
			offsets[1] = getScreenY();
			offsets[3] = getScreenBox()[3];
		}
		cache[0] = position[0];
		cache[1] = position[1];
	}
	public Animation getAnimation(){
		return anim;
	}
	public boolean checkActive(byte key){
		if ((flags & 0x40) == 0) return false;
		boolean visible = isVisible();
		if (visible && listener != null) visible = listener.isActive(this);
		if (visible == true) return true;
		flags &= ~ 0x40;
		if (listener != null) detach(listener);
		return false;
	}
    public boolean isVisible(){
    	return true;
    }
    private final void detach(BoardListener lp){
		listener = null;
		flags &= ~ 0x40;
		if (lp != null){
			lp.onCommand(this);
		}
	}
	public int[] getScreenBox(){
		// Returns the shared screenBox array, overwritten on each call, so callers must copy
		// values they keep; with no computed box it falls back to the animation's bounds.
		int[] is = anim.getComputedBox();
		if (is == null) return getDefaultBox();
		screenBox[0] = is[0] + position[0];
		screenBox[1] = is[1] + position[1];
		screenBox[2] = is[2];
		screenBox[3] = is[3];
		return screenBox;
	}
	public final int getScreenX(){
		return getScreenBox()[0];
	}
	public final int getScreenRight(){
		return getScreenBox()[0] + getScreenBox()[2];
	}
	public final int getScreenY(){
		return getScreenBox()[1];
	}
	public final int getScreenBottom(){
		return getScreenBox()[1] + getScreenBox()[3];
	}
	public final void setEdgeModeX(byte mode){
		if (limits == null) limits = new int[4];
		params[0] = mode;
	}
	public int[] getDefaultBox(){
		int[] base = anim.bounds;
		viewBox[0] = base[0] + position[0];
		viewBox[1] = base[1] + position[1];
		viewBox[2] = base[2];
		viewBox[3] = base[3];
		return viewBox;
	}
	public final void show(){
		flags |= 1;
		params[3] = 0;
		flags |= 0x1000;
	}
	public final void setBlinkPeriod(byte period){
		params[3] = period;
		flags |= 1;
	}
	public final void hide(){
		flags &= ~ 1;
		params[3] = 0;
		flags &= ~ 0x1000;
	}
	public void release(){
		detach(listener);
		flags &= ~ 0x40;		
		flags |= 0x400;
	}
	public short getAux(){
		return timers[2];
	}
	public void setAux(short aux){
		timers[2] = aux;
	}
	public void onKeyPressed(int key){
	}
	public void onKeyReleased(int key){
	}
	public void setTimer(short time){
		// Zero becomes 1 so the sprite still ends, on the next update.
		if (time == 0) timers[0] = 1;
		else timers[0] = time;
	}
    /**
     * The image is sized to the computed box, or to the animation bounds when there is none, and
     * filled with palette entries 0..2 as red, green and blue. Drawing is shifted by the box
     * origin so the box's top-left lands at 0,0.
     */
    public Image snapshot(){
		int[] box = getAnimation().getComputedBox();
		if (box == null) box = getAnimation().bounds;
		Image image = Assets.createImage(box[2], box[3], 0);
		Graphics tempGraphics = image.getGraphics();
		tempGraphics.setColor(palette[0],
							  palette[1],
							  palette[2]);
		tempGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		getAnimation().draw(image.getGraphics(), 0 - box[0], 0 - box[1]);
		return image;
    }
    public void setTimerWithParam(short time, byte param){
    	timers[1] = time;
    	params[6] = param;
    }
	public int[] getLayout() {
		// With flag 0x2000 set the current screen box is returned; otherwise offsets is recomputed
		// only when position has moved since the last layout.
		if ((flags & 0x2000) > 0) return getScreenBox();
		if (cache[0] != position[0] || cache[1] != position[1]) layout();
		return offsets;
	}
}
