public final class AttackInfo {
    public int side;
    public int maxHitPoints;
    public int hitPoints;
    public int shownHitPoints;
    public int flashTicks;
    public int x;

    public AttackInfo(GameSession session) {}

    /**
     * x is 400 for side 0, else 3190. For the attacker both hit point values become half the full
     * wall hp and flashTicks is 0. shownHitPoints starts at hitPoints. Always returns true.
     */
    public final boolean setup(int side, boolean attacker, int cityIndex) {
        this.side = side;
        x = this.side == 0 ? 400 : 3190;

        maxHitPoints = City.cities[cityIndex].getMaxWallHp();
        hitPoints = City.cities[cityIndex].wallHp;
        if (attacker) {
            maxHitPoints /= 2;
            hitPoints = maxHitPoints;
            flashTicks = 0;
        }

        shownHitPoints = hitPoints;

        return true;
    }
}
