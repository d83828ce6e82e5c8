/**
 * Percent multipliers, 8 rows by 9 columns; the column is an armorType and 100 means unchanged.
 */
public final class UnitStats {
    public static int[][] damageTable = null;

    public static final void init() {
        // Built only once; later calls keep the existing table.
        if (damageTable != null) {
            return;
        }
        // Unset cells stay 0. Column 7 is never set in any row, and neither is row 7 column 8, so
        // a multiplier taken from those gives zero.
        damageTable = new int[8][];
        for (int i = 0; i < 8; i++) {
            damageTable[i] = new int[9];
        }

        int[] statTable_0 = damageTable[0];
        statTable_0[0] = 100;
        statTable_0[1] = 100;
        statTable_0[2] = 100;
        statTable_0[3] = 80;
        statTable_0[4] = 70;
        statTable_0[5] = 70;
        statTable_0[6] = 30;
        statTable_0[8] = 100;

        int[] statTable_1 = damageTable[1];
        statTable_1[0] = 80;
        statTable_1[1] = 100;
        statTable_1[2] = 100;
        statTable_1[3] = 130;
        statTable_1[4] = 60;
        statTable_1[5] = 70;
        statTable_1[6] = 150;
        statTable_1[8] = 80;

        int[] statTable_2 = damageTable[2];
        statTable_2[0] = 100;
        statTable_2[1] = 100;
        statTable_2[2] = 100;
        statTable_2[3] = 100;
        statTable_2[4] = 130;
        statTable_2[5] = 80;
        statTable_2[6] = 60;
        statTable_2[8] = 70;

        int[] statTable_3 = damageTable[3];
        statTable_3[0] = 100;
        statTable_3[1] = 100;
        statTable_3[2] = 100;
        statTable_3[3] = 100;
        statTable_3[4] = 80;
        statTable_3[5] = 80;
        statTable_3[6] = 50;
        statTable_3[8] = 90;

        int[] statTable_4 = damageTable[4];
        statTable_4[0] = 120;
        statTable_4[1] = 130;
        statTable_4[2] = 80;
        statTable_4[3] = 100;
        statTable_4[4] = 100;
        statTable_4[5] = 70;
        statTable_4[6] = 60;
        statTable_4[8] = 130;

        int[] statTable_5 = damageTable[5];
        statTable_5[0] = 120;
        statTable_5[1] = 100;
        statTable_5[2] = 80;
        statTable_5[3] = 100;
        statTable_5[4] = 120;
        statTable_5[5] = 100;
        statTable_5[6] = 60;
        statTable_5[8] = 100;

        int[] statTable_6 = damageTable[6];
        statTable_6[0] = 100;
        statTable_6[1] = 80;
        statTable_6[2] = 100;
        statTable_6[3] = 80;
        statTable_6[4] = 120;
        statTable_6[5] = 70;
        statTable_6[6] = 100;
        statTable_6[8] = 80;

        // AttackState takes impact damage from this row.
        int[] statTable_7 = damageTable[7];
        statTable_7[0] = 100;
        statTable_7[1] = 100;
        statTable_7[2] = 100;
        statTable_7[3] = 130;
        statTable_7[4] = 100;
        statTable_7[5] = 80;
        statTable_7[6] = 80;
    }
}
