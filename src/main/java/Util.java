/**
 * Fixed-point helpers for the animators. Values carry 16 fraction bits, so toFixed(1) is 65536.
 * Angles are fixed-point degrees; the sine table holds one entry per whole degree.
 */
public class Util {

	private static final int SHIFT = 16;
	/** The extreme fixed-point values, used as "no limit". */
	public static int fixedMin = Integer.MIN_VALUE;
	public static int fixedMax = Integer.MAX_VALUE;
	private static int[] sines;

	public static int toFixed(int value) {
		return value << SHIFT;
	}

	/** Drops the fraction bits: 2.75 gives 2, -2.75 gives -3. */
	public static int fixedToInt(int fp) {
		return fp >> SHIFT;
	}

	/** Rounds to the nearest pixel: 2.5 gives 3. */
	public static int fixedToPixel(int fp) {
		return (fp + (1 << (SHIFT - 1))) >> SHIFT;
	}

	/** Builds the sine table on the first call only. */
	public static void initLookup() {
		if (sines != null) return;
		sines = new int[360];
		for (int i = 0; i < 360; i++) {
			sines[i] = (int) (Math.sin(Math.toRadians(i)) * (1 << SHIFT));
		}
	}

	/** Whole degrees 0..359 of a running angle total: -90 gives 270, 450 gives 90. */
	public static int angleIndex(int angleFp) {
		int degrees = fixedToInt(angleFp) % 360;
		if (degrees < 0) degrees += 360;
		return degrees;
	}

	/** The sine of a whole degree, in fixed point. */
	public static int lookup(int index) {
		return sines[index];
	}

	/** Fixed-point product; the long keeps a screen-wide radius times a sine from overflowing. */
	public static int scale(int a, int b) {
		return (int) (((long) a * b) >> SHIFT);
	}
}
