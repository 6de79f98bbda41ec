import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text labels are used to display textual information on screen, either
 * as single line or as word-wrapped multi-line strings.
 */
public class TextLabel implements Drawable {

    /**
     * The text for this label. Set at creation time.
     */
    private String text;

    /**
     * The font used to display the text.
     */
    private Font font;

    /**
     * The colour used to display the text as RGB components.
     */
    private int[] color;

    /**
     * The padding for this label as top, left, bottom, right.
     */
    private int[] margins;

    /**
     * The width at which the text is wrapped. Integer.MAX_VALUE means no wrapping.
     */
    private int wrapWidth;

    /**
     * The extra vertical spacing between 2 adjacent lines of wrapped text.
     */
    private int lineSpacing;

    /**
     * Horizontal offset of the text from the label's position, based on the alignment.
     */
    private int textX;

    /**
     * Vertical offset of the baseline from the label's position.
     */
    private int baseline = 0;

    /**
     * The width of the text of this label.
     */
    private int textWidth;

    /**
     * Not used.
     */
    private int reserved = 0;

    /**
     * The background colour as RGB components, or null for none.
     */
    private int[] background;

    /**
     * The alignment of this label: 1 is right, 2 is centred, anything else is left.
     */
    private int align;

    /**
     * The drawing offset as x, y.
     */
    private int[] offset = new int[2];

    /**
     * The ascent of the font.
     */
    private int ascent = 0;

    /**
     * The descent of the font.
     */
    private int descent = 0;

    /**
     * The bounds of this label as x, y, width, height.
     */
    private int[] bounds = new int[4];

    /**
     * The wrapped lines of this label, or null if it is not wrapped.
     */
    private Vector lines;

    /**
     * Not used.
     */
    private int reservedLimit = Integer.MAX_VALUE;

    private static Graphics currentGraphics;

  /**
   * The default font for new labels.
   */
    public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  /**
   * The default colour for new labels.
   */
    public static int[] defaultColor = Assets.defaultColor;

  /**
   * The default padding for new labels.
   */
    public static int[] defaultPadding = {0, 0, 0, 0};

  /**
   * The default alignment for new labels (centred).
   */
    public static int defaultAlign = 2;

  /**
   * The default line spacing for new labels.
   */
    public static int defaultLineSpacing = 0;

  /**
   * Creates a label with a single line of text and no word wrap.
   */
    public TextLabel(String s) {
        // The wrap width starts at Integer.MAX_VALUE, so layout() does not wrap and lines stays
        // null.
        text = s;
    font = defaultFont;
    color = defaultColor;
    align = defaultAlign;
    lineSpacing = defaultLineSpacing;
    // The padding array is shared with defaultPadding, not copied.
    margins = defaultPadding;
    wrapWidth = Integer.MAX_VALUE;
    background = null;
    // compute the various offsets and so on
    layout();
    }


    /**
     * Set the alignment to use for both bounds computation and drawing the text.
     */
    public void setAlign(int alignment) {
    align = alignment;
    layout();
    }

    /**
     * Set the font to use to display the text and lay the label out again.
     */
    public void setFont(Font f) {
      font = f;
    layout();
  }

    /**
     * Set the colour to be used for displaying this text label and all of its lines.
     *
     * @param c int array representing RGB component of the colour to be used for the text label
     */
    public void setColor(int[] c) {
      color = c;
    // An unwrapped label has only its own colour to set.
    if (lines == null) return ;

    // set the colour of all its lines
      for (Enumeration e = lines.elements(); e.hasMoreElements();) {
      ((TextLabel) e.nextElement()).setColor(c);
    }
  }

    /**
     * Set the background colour for this text label, or null for none.
     */
    public void setBackground(int[] col) { background = col;}

    /**
     * Draws the background if any, then the text or each of the wrapped lines.
     */
  public final boolean draw(Graphics g, int tx, int ty) {
    currentGraphics = g;
    if (background != null) {
      g.setColor(background[0], background[1], background[2]);
      g.fillRect(tx + bounds[0] + offset[0], ty + bounds[1] + offset[1], bounds[2], bounds[3]);
    }
    if (lines == null) {
      g.setFont(font);
      g.setColor(color[0], color[1], color[2]);
      // The text is anchored at its left baseline, so the alignment comes entirely from textX.
      g.drawString(text, tx + textX + offset[0], ty + baseline + offset[1], Graphics.LEFT|Graphics.BASELINE);
    } else {
      for (Enumeration e = lines.elements(); e.hasMoreElements();) {
        // we make each line draw itself
        ((TextLabel) e.nextElement()).draw(g, tx, ty);
      }
    }
    return true;
  }

  public int[] getBounds() {
    return bounds;
  }


  /**
   * Computes the text offsets and bounds for a single line from the font,
   * the alignment and the margins, then wraps the text at the wrap width.
   */
  private void layout() {
    textWidth = font.stringWidth(text);
    int textHeight = font.getHeight();
    ascent = font.getBaselinePosition();
    descent = textHeight - ascent;
    switch (align) {
      case 2: {
        // For centring, the width is rounded down to an even number: 15 gives textX -7 and
        // textWidth 14.
        textX = 0 - textWidth/2;
        textWidth = 0 - textX*2;
        break;
      }
      case 1: {
        textX = 0 - textWidth;
        break;
      }
      default: {
        textX = 0;
      }
    }
    // Margins are ordered top, left, bottom, right: ascent 12, descent 3, margins {2,4,2,4} and
    // width 40 with left alignment give bounds {-4,-14,48,19}.
    bounds[0] = textX - margins[1];
    bounds[1] = 0 - ascent - margins[0];
    bounds[2] = textWidth + margins[1] + margins[3];
    bounds[3] = ascent + descent + margins[0] + margins[2];
    // Re-wraps at the stored width, so changing the font or alignment also rebuilds the lines.
    wrap(wrapWidth);
  }

  /**
   * Set the padding for this label and lay it out again.
   */
  public void setMargins(int[] p) {
    margins = p; layout();
  }

  /**
   * Set the width at which the text is split into several lines. Nothing is
   * done for a non-positive width, Integer.MAX_VALUE or an empty text.
   *
   * @param w wrap width in pixels for this paragraph.
   */
  public void wrap(int w) {
    // On an early return the lines built by an earlier call are kept.
    if ((w <= 0) || (w == Integer.MAX_VALUE) || text.equals("")) return;
    wrapWidth = w;
    lines = new Vector();
    StringBuffer line = new StringBuffer();
    Vector words = new Vector();
    // get all the words in a vector, split at single spaces
    for (int i = 0; i < text.length(); i++) {
      StringBuffer temp = new StringBuffer();
      for (; i < text.length();) {
        char c = text.charAt(i);
        if (c == ' ') break;
        temp.append(text.charAt(i++));
      }
      words.addElement(temp.toString());
    }
    Enumeration e = words.elements();
    // The text is not empty here, so there is at least one word.
    String s = e.nextElement().toString();
    // add words to the line while it stays narrower than the wrap width,
    // then start the next one
    for (;;) {
      // The first word of a line is always taken even when it is too wide, so a long word still
      // makes progress.
      if ((font.stringWidth(line + " " + s) < wrapWidth) || (line.length() == 0)) {
        // Each word, the first one included, is preceded by a space.
        line.append(' ');
        line.append(s);
        if (e.hasMoreElements()) {
          // a "\n" word ends the current line
          for (s = e.nextElement().toString(); s.equals("\n"); s = e.nextElement().toString()) {
            lines.addElement(new TextLabel(line.toString()));
            line = new StringBuffer(" ");
            if (!e.hasMoreElements()) break;
                    }
          if (s != null) continue;
        } else s = null;
      }
      lines.addElement(new TextLabel(line.toString()));
      // s is null only after the last word has been placed.
      if (s == null) break;
      line = new StringBuffer();
    }
    // position the lines vertically around the label and give them our style
    int verticalLineSpacing = ascent + descent + lineSpacing;
    // The lines are centred around the baseline: 3 lines of 15 pixels start at -22.
    int posY = 0 - lines.size() * verticalLineSpacing/2;
    for (e = lines.elements(); e.hasMoreElements();) {
      TextLabel tl = (TextLabel) e.nextElement();
      tl.setBaseline(posY);
      // setFont and setAlign lay each line out again; a line has no wrap width, so it never wraps
      // further.
      tl.setFont(font);
      tl.setAlign(align);
      tl.setColor(color);
      posY += verticalLineSpacing;
        }
        // this is our size based on all the lines contained in this label
        switch (align) {
           case 1: {
            // The wrapped bounds use the wrap width, not the widest line.
            bounds[0] = 0 - wrapWidth;
            break;
           }

      case 2: {
            bounds[0] = 0 - wrapWidth/2;
            break;
           }

           default: {
            bounds[0] = 0;
            break;
           }
        }
        bounds[0] = bounds[0] - margins[1];
        // The top is the first baseline, minus the ascent and the top margin.
        bounds[1] = 0 - verticalLineSpacing * lines.size()/2 - ascent - margins[0];
        bounds[2] = wrapWidth + margins[1] + margins[3];
        bounds[3] = verticalLineSpacing * lines.size() + margins[0] + margins[2];
    propagateOffset();
  }

  /**
   * @param x the horizontal offset for this text label.
   * @param y the vertical offset for this text label.
   */
  private void setOffset(int x, int y) { offset[0] = x; offset[1] = y; }

  /**
   * Sets the vertical offset of the baseline this label is drawn at.
   *
   * @param y int the value for the y attribute of the baseline
   */
  public void setBaseline(int y) { baseline = y; }

  /**
   * Propagate the internal offset we have to all the contained lines object also.
   */
    private void propagateOffset() {
    if (lines == null) return ;
    for (Enumeration e = lines.elements(); e.hasMoreElements();) {
      ((TextLabel) e.nextElement()).setOffset(offset[0], offset[1]);
    }
  }
}
