import javax.microedition.lcdui.Graphics;

/**
 * Interface common to all objects that can draw themselves and provide their bounds.
 */

public interface Drawable {
    /**
     * To be implemented by objects that can draw themselves on a Graphics context.
     *
     * @param g Graphics object used for drawing. Cannot be null.
     * @param tx horizontal translation to be applied to current position.
     * @param ty vertical translation to be applied to current position.
     * @return true if it has been drawn.
     */
    public boolean draw(Graphics g, int tx, int ty);

    /**
     * To be implemented by objects that can provide their bounding 
     * box in an encapsulated form for collision detection
     */
    public int[] getBounds();
}
