public final class AttackInfo {
    public int side;
    public int hp;
    public int maxHp;
    public int hpLeft;
    public int delay;
    public int targetX;

    public AttackInfo(GameSession session) {}

    /**
     * targetX is 400 for side 0, else 3190. For an ally both hp values become half the upgrade
     * time and delay is 0. hpLeft starts full. Always returns true.
     */
    public final boolean setup(int side, boolean isAlly, int cityIndex) {
        this.side = side;
        targetX = this.side == 0 ? 400 : 3190;

        hp = City.cities[cityIndex].getMaxWallHp();
        maxHp = City.cities[cityIndex].wallHp;
        if (isAlly) {
            hp /= 2;
            maxHp = hp;
            delay = 0;
        }

        hpLeft = maxHp;

        return true;
    }
}
