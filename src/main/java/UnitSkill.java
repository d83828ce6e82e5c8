/**
 * A plain holder of fields; each UnitType creates three of these.
 */
public final class UnitSkill {
    public int power;
    public int range;
    public int cooldown;
    public int retryDelay;
    public int action;
    public int spawnId;
    public int soundId;
}
