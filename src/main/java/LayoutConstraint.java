/**
 * Axis-aligned layout animation that modifies a sprite's screen position over time.
 * Subclass and override apply to define the animation behavior.
 */
public abstract class LayoutConstraint {

	public Sprite owner;
	public int spacing;
	public int endValue;
	public int startValue;
	public int margin = 18;
	public int extra;
	/** Output axis: 15 = horizontal, 16 = vertical. */
	public int axis = 17;

	/** Creates a layout animator for the target animation and axis. */
	public LayoutConstraint(Sprite target, int axis) {
		owner = target;
		// Replaces the field default of 17.
		this.axis = axis;
		switch (axis) {
			case 15:
				// Start and end both equal the current position, so nothing moves until they
				// change.
				setProperty(1, owner.position[0]);
				setProperty(0, owner.position[0]);
				break;
			case 16:
				setProperty(1, owner.position[1]);
				setProperty(0, owner.position[1]);
				break;
			default:
				setProperty(1, Integer.MIN_VALUE / 2);
				setProperty(0, Integer.MAX_VALUE);
		}
	}

	/** Sets an animator parameter. Returns {@code true} on success. */
	public boolean setProperty(int key, int value) {
		// Keys 0 and 1 rerun owner.layout(); 2 to 4 only store; unknown keys return false. Called
		// from the constructor, so a subclass override runs before that subclass's fields are set.
		switch (key) {
			case 1:
				endValue = value;
				owner.layout();
				return true;
			case 0:
				startValue = value;
				owner.layout();
				return true;
			case 2:
				margin = value;
				return true;
			case 3:
				spacing = value;
				return true;
			case 4:
				extra = value;
				return true;
		}
		return false;
	}

	/** Reads an animator parameter. */
	public int getProperty(int key) {
		switch (key) {
			case 0:
				return startValue;
			case 1:
				return endValue;
			case 2:
				return margin;
			case 3:
				return spacing;
			case 4:
				return extra;
			// Axis reads as key 5, but setProperty cannot change it.
			case 5:
				return axis;
			default:
				return -1;
		}
	}

	/** Override this method to implement your layout animation. */
	public abstract void apply();

	/** Notifies the owner's listener with the owner, the axis and the given value. */
	public final void notifyOwner(int data) {
		// Does nothing when the owner has no listener.
		if (owner.listener != null) {
			owner.listener.onBoundaryEvent(owner, axis, data);
		}
	}
}
