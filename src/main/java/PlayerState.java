/** Plain data holder with four counters and two lists. */
public final class PlayerState {
    /**
     * Each instance gets its own two lists; counters start at zero.
     */
    public int hitMode;
    public int reach;
    public int speed;
    public int flightTicks;

    public Sprite flightSprite = new Sprite();

    public Sprite endSprite = new Sprite();

    PlayerState() {
    }
}
