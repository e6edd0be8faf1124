import javax.microedition.lcdui.Graphics;

/**
 * Records and goals: per row [0] kind (1 gold, 2 scrolls, 4 battles won, 5 locks picked,
 * 6 gems), [1] goal reached in this game, [2] goal value, [6] best value ever. Column 1 is
 * saved with each game, column 6 in the header store.
 */
final class Bag {

    private static final int[] kinds = {1, 2, 4, 5, 6};
    private static final int[][] goals = {{1000, 5000, 20000, 50000}, {1, 5, 10, 20},
            {5, 20, 50, 100}, {1, 5, 10, 20}, {1, 5, 10, 20}};

    public int[][] entries = new int[20][7];
    private String notice;
    private int noticeTimer;

    Bag() {
        for (int i = 0; i < 20; i++) {
            entries[i][0] = kinds[i / 4];
            entries[i][2] = goals[i / 4][i % 4];
        }
    }

    /** Returns 2 when a goal of that kind is newly reached, 1 when a best value rose, else 0. */
    public final int checkLimit(int kind, int value) {
        int result = 0;
        for (int i = 0; i < entries.length; i++) {
            int[] e = entries[i];
            if (e[0] != kind) continue;
            if (value > e[6]) {
                e[6] = value;
                if (result == 0) result = 1;
            }
            if (e[1] == 0 && value >= e[2]) {
                e[1] = 1;
                result = 2;
                notice = "Đạt mục tiêu mới: " + e[2];
                noticeTimer = 30;
            }
        }
        return result;
    }

    /** The notice of a newly reached goal, for 30 frames. */
    public final void draw(Graphics g) {
        if (noticeTimer <= 0) return;
        noticeTimer--;
        Draw.drawText(g, notice, 5, 30, 0xFFFFFF00, 1);
    }
}
