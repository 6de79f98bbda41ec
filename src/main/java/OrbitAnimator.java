/**
 * A LayoutConstraint that moves its owner along one axis on a sine curve,
 * with the centre as the middle of the motion and the radius as its amplitude.
 */
public class OrbitAnimator extends LayoutConstraint {
  /**
   * The angle for this animator in FP format.
   */
  private int angle = 0;

  /**
   * The rotational speed for this animator in FP format.
   */
  private int speed = 0;

  /**
   * The rotational centre for this animator in FP format.
   */
  private int centre;

  /**
   * The rotational radius for this animator.
   */
  private int radius;


  /**
   * The last computed position in FP format.
   */
  private int result;

  /**
   * The last applied position in pixels.
   * Defaulted to MAX_VALUE so that it matches no real position at the start.
   */
  private int lastResult = Integer.MAX_VALUE;

  /**
   * The last change of position in pixels.
   */
  private int delta = 0;

  /**
   * Initialises the lookup table once.
   */
  static {
    // Runs once when the class is loaded, before any constructor or apply() reads the table.
    Util.initLookup();
  }

  /**
   * The position in pixels whose passing is notified to the listener.
   */
  private int target;

  /**
   * Constructor for this animator. The owner is the object represented by this
   * constraint, while the axis is the coordinate being serviced by this class.
   * The angle is set to 0 for the horizontal axis and 90 otherwise.
   */
  public OrbitAnimator(Sprite owner, int axis) {
    super(owner, axis);
    // axis 15 is the horizontal one
    if (axis == 15) {
      angle = 0;
      centre = Util.toFixed(owner.position[0]);
      target = owner.position[0];
    } else {
      // The vertical animator starts a quarter turn ahead of the horizontal one.
      angle = Util.toFixed(90);
      centre = Util.toFixed(owner.position[1]);
      target = owner.position[1];
    }
    radius = 0;
    // With a radius of 0 the owner is placed exactly on its centre.
    recompute();
  }

  /**
   * Set the value for the specified property for this animator.
   * The speed, origin, radius, angle and centre are handled here. For any other
   * property the super class's equivalent method is called.
   */
  public final boolean setProperty(int property, int value) {
    switch (property) {
      case 3 :
        speed = Util.toFixed(value);
        return true;

      case 10220220 :
        speed = value;
        return true;

      case 703031 :
        // This property takes the centre in pixels, while 1022023 takes it in FP; target is kept
        // in pixels in both cases.
        target = value; centre = Util.toFixed(value);
        endValue = Util.fixedToInt(centre - radius);
        startValue = Util.fixedToInt(centre + radius);
        recompute();
        return true;

      case 1022022 :
        // The radius is combined with the FP centre unchanged, so it is given in FP.
        radius = value;
        endValue = Util.fixedToInt(centre - radius);
        startValue = Util.fixedToInt(centre + radius);
        recompute();
        return true;

      case 1022021 :
        // Example: 450 becomes 90; a negative value keeps its sign.
        angle = Util.toFixed(value % 360);
        recompute();
        return true;

      case 1022023 :
        centre = value; target = Util.fixedToInt(value);
        endValue = Util.fixedToInt(centre - radius);
        startValue = Util.fixedToInt(centre + radius);
        recompute();
        return true;

    }
    return super.setProperty(property, value);
  }

  /**
   * Retrieve the value for the specified property for this animator.
   * The speed, result, radius, angle and centre can be fetched. For any other
   * property the super class's equivalent method is called.
   */
  public final int getProperty(int property) {
    switch (property) {
      case 3 :
        return Util.fixedToInt(speed);

      case 1411021 :
        // The result is returned in FP, not pixels.
        return result;

      case 1022022 :
        return radius;

      case 1022021 :
        return Util.fixedToInt(angle);

      case 1022023 :
        return centre;
    }
    return super.getProperty(property);
  }

  /**
   * Moves the owner to the position for the current angle and advances the angle.
   * The listener is told when the motion turns at either end or passes the target.
   */
  public final void apply() {
    // apply() never wraps the angle; Util.angleIndex receives the running total.
    int index = Util.lookup(Util.angleIndex(angle));
    int offset = Util.scale(radius ,index);
    result = centre + offset;
    int pos = Util.fixedToPixel(result);
    // The angle advances after the position is computed, so this frame uses the angle from before
    // the step.
    angle += speed;
    // Events are raised only while the owner still sits where this animator last put it.
    if (owner.listener != null &&

      ((axis == 15 && lastResult == owner.position[0]) ||
       (axis == 16 && lastResult == owner.position[1])))
    {
      // A change of direction marks an end: a step of -2 followed by +1 is a turn at the lower
      // end.
      if (delta < 0 && pos - lastResult >= 0) {
        // turned at the lower end
        if (!owner.listener.onBoundaryEvent(owner, axis, 1)) return ;

      } else if (delta > 0 && pos - lastResult <= 0) {
        // turned at the upper end
        if (!owner.listener.onBoundaryEvent(owner, axis, 0)) return ;

      } else if ((lastResult < target && pos >= target) || (lastResult > target && pos <= target)) {
        // passed the target
        if (!owner.listener.onBoundaryEvent(owner, axis, 703031)) return ;

      }
    }
    // A listener that returns false leaves the owner, delta and lastResult unchanged, though the
    // angle has already moved on.
    delta = pos - lastResult;
    if (axis == 15) {
      owner.position[0] = pos;
    } else {
      owner.position[1] = pos;
    }
    lastResult = pos;
  }

  /**
   * Places the owner using the same maths as apply() but without advancing the angle or raising
   * events.
   */
  private final void recompute() {
    int index = Util.lookup(Util.angleIndex(angle));
    int offset = Util.scale(radius, index);
    result = centre + offset;
    int pos = Util.fixedToPixel(result);
    if (axis == 15) {
      owner.position[0] = pos;
    } else {
      owner.position[1] = pos;
    }
    lastResult = pos;
    // Resetting delta keeps the next apply() from reporting a turn.
    delta = 0;
  }
}
