/**
 * Holds one unit type's numbers and sprites; EnemyAi reads speed to lead a walking target and
 * radius to judge whether a throw can still hit.
 */
public final class UnitType {
    public int id;
    public int speed;
    public int cost;
    public int labelOffset;
    public int headOffset;
    public int category;
    public int radius;
    public int buildTime;
    public int maxHp;
    public boolean canCapture;
    public int requiredFlags;
    public int population;
    public UnitSkill[] skills;
    public Sprite mainSprite;
    public Sprite deathSprite;
    public Sprite[] skillSprites;

    /**
     * Fills all three skill and skill-sprite slots and both sprites, so code indexing skills 0..2
     * finds an object, not null.
     */
    public UnitType(int id) {
        this.id = id;
        skills = new UnitSkill[3];
        skillSprites = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            skills[i] = new UnitSkill();
            skillSprites[i] = new Sprite();
        }
        mainSprite = new Sprite();
        deathSprite = new Sprite();
    }
}
