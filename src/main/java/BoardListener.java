public interface BoardListener {
    void onCommand(Sprite source);
    void onAttach(Sprite source, Animation animation);
    boolean canHandle(Sprite source);
    boolean isActive(Sprite source);
    boolean onPointer(Sprite source, int x, int y);
    /**
     * payload is the id passed to setTimerWithParam when the timer was armed.
     */
    void onTimer(Sprite source, int payload);
}
