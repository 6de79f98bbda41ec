import javax.microedition.lcdui.Graphics;

/**
 * Renders a colored rectangle as a drawable shape.
 * Override draw to customize geometry or fill style.
 */
public class RectShape implements Drawable {

	public int[] bounds;
	/**
	 * Starts as the same array as Assets.defaultColor, so editing its elements in place changes
	 * the shared default.
	 */
	public int[] color = Assets.defaultColor;
	public boolean filled = true;

	/** Creates a rect shape with screen bounds. */
	public RectShape(int x, int y, int w, int h) {
		bounds = Assets.makeRect(x, y, w, h);
	}

	/** Creates a default-initialized rect shape. */
	public RectShape() {
		this(0, 0, 0, 0);
	}

	/** Fills or outlines a rectangle with the current color. */
	public boolean draw(Graphics g, int tx, int ty) {
		// Fill or outline a rectangle with the current color
		g.setColor(color[0], color[1], color[2]);
		if (isFilled()) {
			// Bounds are x, y, width, height, shifted by the translation.
			g.fillRect(bounds[0] + tx, bounds[1] + ty, bounds[2], bounds[3]);
		} else {
			// MIDP drawRect covers one more pixel in width and height than fillRect.
			g.drawRect(bounds[0] + tx, bounds[1] + ty, bounds[2], bounds[3]);
		}
		return true;
	}

	/** Updates the shape rectangle. */
	public void setBounds(int x, int y, int w, int h) {
		// Writes into the existing array, so holders of getBounds() see the change.
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = w;
		bounds[3] = h;
	}

	/** Returns the shape rectangle. */
	public int[] getBounds() {
		if (bounds != null) {
			return bounds;
		}
		return Group.EMPTY_BOUNDS;
	}

	/** Sets the RGB color for fills and outlines. */
	public void setColor(int[] c) {
		color = c;
	}

	/** Returns {@code true} if the rectangle is filled (vs. outlined only). */
	public boolean isFilled() {
		return filled;
	}
}
