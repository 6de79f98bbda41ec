/*
 * Shows an integer as a row of digit frames from one animation, with the frame index equal to the
 * digit. The constructor takes the digit width and height from the animation's box to size the
 * counter. setValue fits the value into the digit range, and draw walks it from the highest place
 * down to the lowest. getScreenBox refreshes the bounds from the current position.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Renders multi-digit counters by splitting values into
 * individual digit animation frames.
 */
public class DigitCounter extends Sprite {

	/** Number of display digits. */
	public int digitCount;
	/** Maximum representable value (10^digitCount). */
	public int maxValue;
	public int[] origin = { 0, 0 };
	/** Current display value. */
	public int value;
	public int offsetX;
	/** Pixel width of each digit. */
	public int digitWidth;

	public int[] screenBounds = new int[4];

	private int lastValue = 0;

	private int mode = 0;
	private int layoutMode = 0;
	private int blankMode = 1;

	public static int STYLE_HIDE = 0;
	public static int STYLE_BLANK = 1;
	public static int STYLE_PLAIN = 2;
	public static int STYLE_SPACED = 3;

	private int style = STYLE_HIDE;
	private int defaultStyle = STYLE_PLAIN;

	public DigitCounter(int x, int y, int digitCount, Animation display) {
		super(x, y);
		setAnimation(display);
		this.getAnimation().finish();
		this.maxValue = Assets.power(10, digitCount);
		this.digitCount = digitCount;
		this.origin[0] = x;
		this.origin[1] = y;
		this.value = 0;
		this.getAnimation().syncBounds();
		// Every digit is drawn at the same width, so the counter spans digitWidth times
		// digitCount.
		this.digitWidth = this.getAnimation().getComputedBox()[2];
		this.screenBounds[2] = this.digitWidth * digitCount;
		this.screenBounds[3] = this.getAnimation().getComputedBox()[3];
		setFlag(1024, false);
	}

	/**
	 * In plain style, values wrap. Otherwise they clamp, so with 3 digits 1234 becomes 234 or 999.
	 * Negative results become 0.
	 */
	public void setValue(int newValue) {
		lastValue = newValue;
		if (defaultStyle == STYLE_PLAIN) {
			value = newValue % maxValue;
		} else {
			value = newValue;
			if (value >= maxValue) {
				value = maxValue - 1;
			}
		}
		if (value < 0) {
			value = 0;
		}
	}

	public boolean draw(int x, int y, Graphics g) {
		// Draw individual digit frames with optional blanking for leading zeros
		int nextX = x;
		// Place values fall from maxValue/10 to 1. With 3 digits and value 42, the digits are 0, 4
		// and 2.
		int div = maxValue / 10;
		int rest = value;
		int drawX = nextX + offsetX;
		for (; div >= 1; div /= 10) {
			int currentDigit = rest / div;
			rest -= currentDigit * div;
			// A zero is skipped only when it leads. The last place always prints.
			boolean printDigit = (style == STYLE_HIDE) || (div == 1) || (value >= (div * 10)) || (currentDigit > 0);
			if (printDigit) {
				getAnimation().setIndex(currentDigit);
				getAnimation().draw(g, drawX, y);
				drawX += digitWidth;
			} else {
				if (style == STYLE_BLANK) {
					// In blank mode 1, a skipped digit still takes its width, which keeps the
					// digits right-aligned.
					if (mode == 1) {
						drawX += digitWidth;
					}
				}
			}
		}
		return true;
	}

	public int[] getScreenBox() {
		if (screenBounds == null) {
			screenBounds = new int[4];
		}
		screenBounds[0] = position[0] + getAnimation().getComputedBox()[0];
		screenBounds[1] = position[1] + getAnimation().getComputedBox()[1];
		screenBounds[2] = digitCount * digitWidth;
		screenBounds[3] = this.getAnimation().getComputedBox()[3];
		return screenBounds;
	}
}
