/** Plain data holder with four counters and two lists. */
public final class PlayerState {
    /**
     * Each instance gets its own two lists; counters start at zero.
     */
    public int capacity;
    public int gold;
    public int buildings;
    public int researched;

    public Sprite cityList = new Sprite();

    public Sprite resourceList = new Sprite();

    PlayerState() {
    }
}
