/**
 * Callbacks for events raised by a sprite; each receives that sprite, some also an animation,
 * axis, event code or timer payload.
 */
public interface BoardListener {
    void onCommand(Sprite source);
    void onAttach(Sprite source, Animation animation);
    boolean canHandle(Sprite source);
    boolean isActive(Sprite source);
    boolean onBoundaryEvent(Sprite source, int axis, int event);
    void onTimer(Sprite source, int payload);
}
