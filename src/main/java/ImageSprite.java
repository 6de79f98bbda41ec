import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite drawn from an Image. The image may be trimmed to a frame rectangle,
 * in which case only that frame is drawn, or drawn at fixed frame offsets.
 */
public class ImageSprite extends RectShape {

    /**
     * The image associated with this sprite. Set via the constructor.
     */
    private Image image;
    
    
    /**
     * The trim rectangle given to the constructor as x, y, width, height,
     * or null if the sprite is not trimmed.
     */
    private int trimRect[];
    
    
    
    /**
     * Offset at which the image is drawn, relative to the translation.
     * Null when not given.
     */
    public int frameOffsets[];
    
    /**
     * Whether this sprite was created with a trim rectangle.
     */
    private boolean trimmed;
    
    /**
     * Horizontal offset of the image relative to the translation,
     * computed from the sprite's position and the trim rectangle.
     */
    public int centerX;

    
    /**
     * Vertical offset of the image relative to the translation,
     * computed from the sprite's position and the trim rectangle.
     */
    public int centerY;
    
    
    /**
     * Horizontal shift applied to the clip and the image when drawing a trimmed frame.
     */
    public int shiftX;

    /**
     * Vertical shift applied to the clip and the image when drawing a trimmed frame.
     */
    public int shiftY;
    
    
    /**
     * Creates a new ImageSprite positioned at (0,0) with no trim rectangle.
     * @param image Image used for painting the sprite at runtime. Cannot be <I>null</I>.
     */
    public ImageSprite(Image image) {
    this(0,0,image);
  }

    /**
     * Creates a new ImageSprite at the given position with no trim rectangle.
     * @param x horizontal position of the sprite's centre.
     * @param y vertical position of the sprite's centre.
     * @param image Image used for painting the sprite at runtime. Cannot be <I>null</I>.
     */
    public ImageSprite(int x, int y, Image image) {
    this(x,y,image,null,null);
  }
  
    
    /**
     * Constructor for ImageSprite with a pre-loaded image and a trim rectangle.
     * The frame offsets are only used when a trim rectangle is given.
     * @param x horizontal position of the sprite's centre.
     * @param y vertical position of the sprite's centre.
     * @param image Image used for painting the sprite at runtime. Cannot be <I>null</I>.
     * @param trim trim rectangle as x, y, width, height. This is ignored if <I>null</I>.
     * @param offsets frame offsets, or <I>null</I>.
     */
    public ImageSprite(int x, int y, Image image, int[] trim, int[] offsets) {
    // The bounds start as the whole image; a trim rectangle replaces them with its own size.
    super(x,y, image.getWidth(),image.getHeight());
    this.image = image;
    if (trim != null) {
      trimmed = true;
            setBounds(trim[0], trim[1], trim[2], trim[3]);
      // compute centerX & centerY
      centerX = x - trim[0] - trim[2]/2;
      centerY = y - trim[1] - trim[3]/2;
            // Frame offsets are kept only together with a trim rectangle; untrimmed sprites ignore
            // them.
            if (offsets != null) {
        frameOffsets = offsets;
            }
        } else trimmed = false;
    trimRect = trim;

    // centre the bounds on (x, y)
    bounds[0] = x - bounds[2]/2; bounds[1] = y - bounds[3]/2;
    }

    /**
     * Draws the image, either whole, clipped to the trimmed frame, or at the
     * frame offsets. The translation is added to the sprite's position.
     */
    public final boolean draw(Graphics g, int tx, int ty) {
    if (! trimmed) {
        g.drawImage(image, bounds[0]+tx, bounds[1]+ty, Graphics.LEFT|Graphics.TOP);
        return true;
    } else if (frameOffsets == null) {
      // clip to the frame, draw the shifted image, then restore the screen clip
      g.clipRect(tx + bounds[0] + shiftX, ty + bounds[1] + shiftY, bounds[2], bounds[3]);
      // With the clip from the line above, only the trimmed frame of the image shows.
      g.drawImage(image, tx+centerX + shiftX, ty+centerY + shiftY, Graphics.LEFT|Graphics.TOP);
      // clipRect only narrows the current clip, so the clip is reset afterwards to the area held
      // in Assets.clipRect.
      g.setClip(Assets.clipRect[0], Assets.clipRect[1], Assets.clipRect[2], Assets.clipRect[3]);
    } else {
      // Here the sprite position is not added; only the translation and the frame offsets place
      // the image.
      g.drawImage(image, tx+frameOffsets[0], ty+frameOffsets[1], Graphics.LEFT|Graphics.TOP);
    }
    return true;
   }
}
