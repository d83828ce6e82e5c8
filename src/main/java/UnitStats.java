/**
 * Percent multipliers, 8 rows by 9 columns; the row is the attacker's UnitType.category (7: the
 * catapult shot in AttackState), the column the target's (8: a castle), and 100 means unchanged.
 */
public final class UnitStats {
    /**
     * Stays null until init runs; init returns at once when the table already exists, so later
     * calls keep the same table.
     */
    public static int[][] damageTable = null;

    public static final void init() {
        if (damageTable != null) {
            return;
        }
        // Unassigned cells keep Java's default 0: column 7 in every row, and column 8 in row 7.
        damageTable = new int[8][];
        for (int i = 0; i < 8; i++) {
            damageTable[i] = new int[9];
        }

        // Row 0 deals full damage to categories 0 to 2 but only 30% to category 6.
        damageTable[0][0] = 100;
        damageTable[0][1] = 100;
        damageTable[0][2] = 100;
        damageTable[0][3] = 80;
        damageTable[0][4] = 70;
        damageTable[0][5] = 70;
        damageTable[0][6] = 30;
        damageTable[0][8] = 100;

        // Row 1 is the only row above 100 against category 6, at 150.
        damageTable[1][0] = 80;
        damageTable[1][1] = 100;
        damageTable[1][2] = 100;
        damageTable[1][3] = 130;
        damageTable[1][4] = 60;
        damageTable[1][5] = 70;
        damageTable[1][6] = 150;
        damageTable[1][8] = 80;

        damageTable[2][0] = 100;
        damageTable[2][1] = 100;
        damageTable[2][2] = 100;
        damageTable[2][3] = 100;
        damageTable[2][4] = 130;
        damageTable[2][5] = 80;
        damageTable[2][6] = 60;
        damageTable[2][8] = 70;

        damageTable[3][0] = 100;
        damageTable[3][1] = 100;
        damageTable[3][2] = 100;
        damageTable[3][3] = 100;
        damageTable[3][4] = 80;
        damageTable[3][5] = 80;
        damageTable[3][6] = 50;
        damageTable[3][8] = 90;

        // Row 4 has the highest value against column 8, at 130.
        damageTable[4][0] = 120;
        damageTable[4][1] = 130;
        damageTable[4][2] = 80;
        damageTable[4][3] = 100;
        damageTable[4][4] = 100;
        damageTable[4][5] = 70;
        damageTable[4][6] = 60;
        damageTable[4][8] = 130;

        damageTable[5][0] = 120;
        damageTable[5][1] = 100;
        damageTable[5][2] = 80;
        damageTable[5][3] = 100;
        damageTable[5][4] = 120;
        damageTable[5][5] = 100;
        damageTable[5][6] = 60;
        damageTable[5][8] = 100;

        damageTable[6][0] = 100;
        damageTable[6][1] = 80;
        damageTable[6][2] = 100;
        damageTable[6][3] = 80;
        damageTable[6][4] = 120;
        damageTable[6][5] = 70;
        damageTable[6][6] = 100;
        damageTable[6][8] = 80;

        // AttackState scales a base of 18 by this row. Against category 3 that is 18 * 130 / 100 =
        // 23 after integer division, and against category 5 it is 14.
        damageTable[7][0] = 100;
        damageTable[7][1] = 100;
        damageTable[7][2] = 100;
        damageTable[7][3] = 130;
        damageTable[7][4] = 100;
        damageTable[7][5] = 80;
        damageTable[7][6] = 80;
    }
}
