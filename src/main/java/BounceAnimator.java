/**
 * A LayoutConstraint that moves its owner along one axis at a constant
 * velocity and bounces it between a minimum and a maximum value.
 */
public class BounceAnimator extends LayoutConstraint {
  /**
   * The velocity for this animator in FP format.
   */
  public int velocity;

  /**
   * Number of bounces after which the extra behaviour is applied.
   * The value 13 disables the limit.
   */

  public int bounceLimit = 13;

  /**
   * The internal variable used to keep track of the number of bounces
   */
  public int bounceCount = 0;

  /**
   * The last applied value in pixels.
   */
  public int lastValue;

  /**
   * The minimum allowed value for this bouncing animation in FP format.
   */
  public int minValue;


  /**
   * The current value in FP format.
   */
  public int value;

  /**
   * The maximum allowed value for this bouncing animation in FP format.
   */
  public int maxValue;

  /**
   * Constructor for this animator. It initialises all the property values to suit
   * a velocity based animation. The owner is the object represented by this constraint,
   * while the axis is the coordinate being serviced by this class. The velocity is 0 (zero)
   * at the start.
   */
  public BounceAnimator(Sprite owner, int axis) {
    super(owner, axis);
    spacing = 0; velocity = 0;
    endValue = Integer.MIN_VALUE; startValue = Integer.MAX_VALUE;
    minValue = Util.fixedMin; maxValue = Util.fixedMax;
    extra = 10;
    // 0x0D equals the field default, and apply() skips the extra branch while bounceLimit is 0xD,
    // so every edge crossing bounces until the limit is set through property 10220222.
    bounceLimit = 0x0D;
    // axis 15 is the horizontal one
    if (axis == 15) {
      value = Util.toFixed(owner.position[0]);
    } else {
      value = Util.toFixed(owner.position[1]);
    }

  }

  public void apply() {
    // A zero velocity skips everything, including re-reading the owner's position and counting
    // bounces, so after case 9 the owner stays put until a velocity is set again.
    if (velocity == 0) return ;
      // pick up the position if something else moved the owner
      if (axis == 15) {
        // lastValue is in pixels, and value is re-read only when the owner was moved elsewhere, so
        // the sub-pixel fraction kept in value survives between frames.
        if (lastValue != owner.position[0]) value = Util.toFixed(owner.position[0]);
      } else {
        if (lastValue != owner.position[1]) value = Util.toFixed(owner.position[1]);
      }
      value += velocity;
      if (value < minValue) {
        // Counts every crossing of either edge, plain bounces included; nothing in this class
        // resets it.
        bounceCount++;
        if (bounceCount > bounceLimit && bounceLimit != 0xD) {
          switch (extra) {
          case 7:
            // wrap around to the opposite edge
            if (velocity < 0) value = maxValue;
            notifyOwner(7);
            break;

          case 9:
            // stop at the edge
            value = minValue; notifyOwner(9);
            velocity = 0;
            break;

          default :
            // The limit is widened to Util.fixedMin and value is left past the old minimum, so the
            // owner keeps moving in the same direction.
            minValue = Util.fixedMin;
            notifyOwner(10);
          }
        } else {
          // bounce back from the minimum
          value = minValue;
          // Math.abs makes the velocity point away from the minimum whatever its sign was.
          velocity = Math.abs(velocity);
          notifyOwner(1);
        }
      } else if (value > maxValue) {
        bounceCount++;
        if (bounceCount > bounceLimit && bounceLimit != 0xD) {
          switch (extra) {
          case 7:
            // wrap around to the opposite edge
            if (velocity > 0) value = minValue;
            notifyOwner(7);
            break;

          case 9:
            // stop at the edge
            value = maxValue; notifyOwner(9);
            velocity = 0;
            break;

          default :
            maxValue = Util.fixedMax;
            notifyOwner(10);
          }
        } else {
          // bounce back from the maximum
          value = maxValue;
          // Negation reverses the direction, which turns the motion back only if it was heading
          // towards the maximum.
          velocity = 0 - velocity;
          notifyOwner(0);
        }
      }
      // The pixel value is kept so the next call can tell whether another piece of code moved the
      // owner.
      lastValue = Util.fixedToPixel(value);
      if (getProperty(5) == 15) {
        owner.position[0] = lastValue;
      } else {
        owner.position[1] = lastValue;
      }
  }

  /**
   * Retrieve the value for the specified property for this animator.
   * Only the velocity (as integer or raw FP) and the bounce limit are handled here.
   * For any other property the super class's equivalent method is called.
   */
  public int getProperty(int property) {
    switch (property) {
      case 3 :
        // Property 3 converts between whole units and FP, while 10220220 passes the raw FP
        // velocity unchanged.
        return Util.fixedToInt(velocity);

      case 10220220 :
        return velocity;

      case 10220222 :
        return bounceLimit;

    }
    return super.getProperty(property);
  }

  /**
   * Set the value for the specified property for this animator.
   * The velocity (as integer or raw FP), the bounce limit and the start and end
   * limits are handled here. For any other property the super class's equivalent
   * method is called. Always returns true.
   */
  public boolean setProperty(int property, int value) {
    switch (property) {
      case 3 :
        velocity = Util.toFixed(value);
        return true;

      case 10220220 :
        velocity = value;
        return true;

      case 10220222 :
        bounceLimit = value;
        return true;

      case 0 :
        // Property 0 sets the upper limit and 1 the lower one; startValue and endValue keep the
        // pixel value, maxValue and minValue the FP copy.
        startValue = value; maxValue = Util.toFixed(value);
        return true;

      case 1 :
        endValue = value; minValue = Util.toFixed(value);
        return true;
    }
    super.setProperty(property, value);
    // The result of the super class is ignored, so this always reports success.
    return true;
  }

}
