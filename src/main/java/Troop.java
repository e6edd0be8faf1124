/**
 * A list of items: a shop stock, the hero's bag or equipment, one side of a BattleField deal.
 * Each row is a copy of the item's row of itemDefs with per-row data: [0] id (0 = empty),
 * [1] quantity, [2] kind, [3] level, [4] max level, [5] price in gold, [6] stat index,
 * [7] stat value, [8] gain per level, [9] equipment slot, [10..13] forging recipe,
 * [14]/[15] required skill and level.
 */
final class Troop {

    /** Item definitions by id, from /db/ItemDef.dat; column 5 is the price / 10. */
    public static int[][] itemDefs = DataTable.loadTable("/db/ItemDef.dat");
    private static final String[] kindTexts = {"Hàng hoá, vật liệu", "", "", "Trang bị",
            "Trang bị, có thể cường hoá", "", "Ngựa, cưỡi để đi nhanh", "Dùng để hồi phục"};

    public int[][] values = new int[0][0];
    public int count;
    public int capacity;

    /** Stackable goods (kind 0): one row per id holding a quantity, and no stat. */
    public static boolean isStackable(int id) {
        return id > 0 && id < itemDefs.length && itemDefs[id][2] == 0;
    }

    public final void setCapacity(int n) {
        capacity = n;
        values = new int[n][itemDefs[0].length];
        count = 0;
    }

    public final void clear() {
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < values[i].length; j++) values[i][j] = 0;
        }
        count = 0;
    }

    /** Replaces this list's rows with copies of src's rows (as many as fit). */
    public final void addAll(Troop src) {
        clear();
        for (int i = 0; i < src.count; i++) addUnit(src.values[i]);
    }

    public final boolean isFull() {
        return count >= capacity;
    }

    /** Item id of row i; 0 for an empty row or an index out of range. */
    public final int unitIdAt(int i) {
        return i >= 0 && i < count ? values[i][0] : 0;
    }

    public final int priceAt(int i) {
        return values[i][5];
    }

    public final int kindAt(int i) {
        return values[i][2];
    }

    public final int levelAt(int i) {
        return values[i][3];
    }

    public final int maxLevelAt(int i) {
        return values[i][4];
    }

    public final int statIndexAt(int i) {
        return values[i][6];
    }

    public final int valueAt(int i) {
        return values[i][7] + values[i][3] * values[i][8];
    }

    public final String descriptionAt(int i) {
        return kindTexts[values[i][2]];
    }

    /**
     * Adds n of item id. A stackable goes onto its one row, other items take a new row each.
     * Returns the index of the last row touched, or -1 when the list was full first.
     */
    public final int addUnit(int id, int n) {
        int row = -1;
        if (id <= 0 || id >= itemDefs.length || n <= 0) return row;
        if (isStackable(id)) {
            for (int i = 0; i < count; i++) {
                if (values[i][0] == id) {
                    values[i][1] += n;
                    return i;
                }
            }
            if ((row = addUnit(itemDefs[id])) >= 0) {
                values[row][1] = n;
                values[row][5] = itemDefs[id][5] * 10;
            }
            return row;
        }
        while (n-- > 0 && (row = addUnit(itemDefs[id])) >= 0) {
            values[row][1] = 1;
            values[row][5] = itemDefs[id][5] * 10;
        }
        return row;
    }

    /** Appends a copy of a row; -1 when full. */
    public final int addUnit(int[] row) {
        if (isFull()) return -1;
        System.arraycopy(row, 0, values[count], 0, values[count].length);
        return count++;
    }

    /** Takes n of item id away: from its stack, else its rows from the last one. */
    public final void removeUnit(int id, int n) {
        for (int i = count - 1; i >= 0 && n > 0; i--) {
            if (values[i][0] != id) continue;
            int take = n < values[i][1] ? n : values[i][1];
            values[i][1] -= take;
            n -= take;
            if (values[i][1] <= 0) removeAt(i);
        }
    }

    public final int countOf(int id) {
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (values[i][0] == id) n += values[i][1];
        }
        return n;
    }

    public final int[] copyRow(int i) {
        int[] row = new int[values[i].length];
        System.arraycopy(values[i], 0, row, 0, row.length);
        return row;
    }

    public final void removeAt(int i) {
        int[] freed = values[i];
        for (int j = i; j < count - 1; j++) values[j] = values[j + 1];
        for (int j = 0; j < freed.length; j++) freed[j] = 0;
        values[--count] = freed;
    }
}
