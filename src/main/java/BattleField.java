/**
 * Two troops that units move between during a deal. sides[0] is left and sides[1] is right; each
 * holds up to 60 entries.
 */
final class BattleField {

    public Troop[] sides = new Troop[2];  // 0 = left, 1 = right
    private int maxLeft;
    public int rightGold;
    public int balance;
    private int leftRate;
    private int rightRate;
    private int specialtyId;
    public boolean leftFirst;

    BattleField() {
        sides[0] = new Troop();
        sides[0].setCapacity(60);
        sides[1] = new Troop();
        sides[1].setCapacity(60);
    }

    public final void setupLeft(Troop left, Troop right, int reserve, int gold, int prestige, int specialty) {
        if (left == null || right == null) return;
        leftFirst = true;
        sides[0].clear();
        sides[1].clear();
        sides[0].addAll(left);
        sides[1].addAll(right);
        maxLeft = 999999;
        rightGold = gold;
        balance = 0;
        // The two rates always add up to 200. For example, prestige 2 gives left 130 and right 70.
        leftRate = 140 - prestige * 5;
        rightRate = 60 + prestige * 5;
        specialtyId = specialty;
        applyRates();
    }

    public final void setupRight(Troop left, Troop right, int reserve, int gold, int prestige, int specialty) {
        if (left == null || right == null) return;
        leftFirst = false;
        sides[0].clear();
        sides[1].clear();
        sides[0].addAll(left);
        sides[1].addAll(right);
        maxLeft = 999999;
        rightGold = gold;
        balance = 0;
        leftRate = 140 - prestige * 5;
        rightRate = 60 + prestige * 5;
        specialtyId = specialty;
        applyRates();
    }

    /**
     * Writes each unit's value into column 5: stats column 5 times 10, scaled by the side's rate
     * percent. With stats 12 and left rate 130, 120 becomes 156; the specialty on the left uses
     * rate minus 90, giving 48.
     */
    private void applyRates() {
        if (sides[0].count > 0) {
            for (int i = 0; i < sides[0].count; i++) {
                int itemId = sides[0].unitIdAt(i);
                int cost = Troop.itemDefs[itemId][5] * 10;
                int price = itemId == specialtyId ? cost * (leftRate - 90) / 100 : cost * leftRate / 100;
                sides[0].values[i][5] = price;
            }
        }
        if (sides[1].count > 0) {
            for (int i = 0; i < sides[1].count; i++) {
                int itemId = sides[1].unitIdAt(i);
                int cost = Troop.itemDefs[itemId][5] * 10;
                int price = itemId == specialtyId ? cost * (rightRate - 20) / 100 : cost * rightRate / 100;
                sides[1].values[i][5] = price;
            }
        }
    }

    /**
     * Returns 2 for an empty slot, 1 when the right side is full, and 0 after moving the unit.
     */
    public final int sendLeftUnit(int index) {
        int itemId = sides[0].unitIdAt(index);
        if (itemId == 0) return 2;
        if (sides[1].isFull()) return 1;
        boolean stackable = Troop.isStackable(itemId);
        // Read before the move, because removeAt shifts later entries into this index.
        int cost = sides[0].priceAt(index);
        // Stackable goods move one at a time by id; other items move their whole row.
        if (stackable) {
            sides[1].addUnit(itemId, 1);
            sides[0].removeUnit(itemId, 1);
        } else {
            int[] row = sides[0].copyRow(index);
            sides[1].addUnit(row);
            sides[0].removeAt(index);
        }
        balance -= cost;
        return 0;
    }

    public final int sendRightUnit(int index) {
        int itemId = sides[1].unitIdAt(index);
        if (itemId == 0) return 2;
        if (sides[0].isFull()) return 1;
        boolean stackable = Troop.isStackable(itemId);
        int cost = sides[1].priceAt(index);
        if (stackable) {
            sides[0].addUnit(itemId, 1);
            sides[1].removeUnit(itemId, 1);
        } else {
            int[] row = sides[1].copyRow(index);
            sides[0].addUnit(row);
            sides[1].removeAt(index);
        }
        balance += cost;
        return 0;
    }

    /**
     * Balance falls when left sends and rises when right sends. A positive balance is capped by
     * maxLeft and a negative one by rightGold, the right side's gold. Returning 1 or 2 leaves
     * everything unchanged.
     */
    public final int settle(Troop leftDest, Troop rightDest) {
        if (balance > 0 && balance > maxLeft) return 1;
        if (balance < 0 && -balance > rightGold) return 2;
        maxLeft -= balance;
        rightGold += balance;
        balance = 0;
        leftDest.addAll(sides[0]);
        rightDest.addAll(sides[1]);
        return 0;
    }
}
