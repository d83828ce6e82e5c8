/**
 * A shot's spec, read from /data/mis_N.dat by GameData: hit mode, reach, speed, flight ticks,
 * then its flight and end sprites.
 */
public final class PlayerState {
    /**
     * Each instance gets its own two sprites; the four ints start at zero.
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
