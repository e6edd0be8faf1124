/*
 * Runs a timing minigame of up to four bars, which are played from top to bottom. A press starts a
 * marker sliding along the current bar at a fixed speed, and a second press makes it slow down and
 * stop. update, called once per tick, reports whether the marker stopped inside one of the bar's
 * target zones. The zone layout is chosen by the hero's skill level, so higher levels get wider
 * zones. reset must run before each round, draw only reads the state, and the codes returned by
 * update drive the caller.
 */
import javax.microedition.lcdui.Graphics;

final class LockPickGame {

    private StageScreen stageScreen;
    private Draw display;
    private int barCount = 1;
    private int levelIndex = 0;
    public int itemId = 0;
    public int amount = 0;
    /**
     * Per-bar state: 0 waiting, 1 sliding, 2 slowing, 3 missed, 4 hit.
     */
    private int[] states = new int[]{0, 0, 0, 0, 0};
    private int[] positions = new int[]{0, 0, 0, 0, 0};
    private int cursor = 0;
    private int timer = 0;
    private static int barWidth = 160;

    /**
     * Indexed as [bar][level][zone][start or end], in pixels along the 160-wide bar, and a zone
     * with both ends 0 is empty. For bar 0, level 0 targets 70 to 90 and level 5 widens this to 45
     * to 115.
     */
    private int[][][][] zones = new int[][][][]{
        {{{70, 90}, {0, 0}, {0, 0}}, {{65, 95}, {0, 0}, {0, 0}}, {{60, 100}, {0, 0}, {0, 0}}, {{55, 105}, {0, 0}, {0, 0}}, {{50, 110}, {0, 0}, {0, 0}}, {{45, 115}, {0, 0}, {0, 0}}},
        {{{0, 10}, {150, 160}, {0, 0}}, {{0, 15}, {145, 160}, {0, 0}}, {{0, 20}, {140, 160}, {0, 0}}, {{0, 25}, {135, 160}, {0, 0}}, {{0, 30}, {130, 160}, {0, 0}}, {{0, 35}, {125, 160}, {0, 0}}},
        {{{60, 70}, {130, 140}, {0, 0}}, {{60, 75}, {125, 140}, {0, 0}}, {{55, 75}, {125, 145}, {0, 0}}, {{55, 80}, {120, 145}, {0, 0}}, {{50, 80}, {120, 150}, {0, 0}}, {{50, 85}, {115, 150}, {0, 0}}},
        {{{30, 40}, {0, 0}, {0, 0}}, {{30, 44}, {0, 0}, {0, 0}}, {{30, 48}, {0, 0}, {0, 0}}, {{30, 52}, {0, 0}, {0, 0}}, {{30, 56}, {0, 0}, {0, 0}}, {{30, 60}, {0, 0}, {0, 0}}}
    };

    LockPickGame(StageScreen stageScreen, Draw display) {
        this.stageScreen = stageScreen;
        this.display = display;
    }

    public final void reset(int item, int count, int bars) {
        itemId = item;
        amount = count;
        barCount = bars;
        // zones holds layouts for four bars only, so a larger count would index past it.
        if (barCount > 4) barCount = 4;
        levelIndex = stageScreen.currentScene.hero.skills.getLevel(5);
        if (levelIndex > 5) levelIndex = 5;
        states[0] = 0;
        states[1] = 0;
        states[2] = 0;
        states[3] = 0;
        states[4] = 0;
        positions[0] = 0;
        positions[1] = 0;
        positions[2] = 0;
        positions[3] = 0;
        positions[4] = 0;
        cursor = 0;
    }

    public final void draw(Graphics g) {
        int screenLeft = Game.listX;
        display.drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight, 0xFF29292C);
        Draw.drawText(g, "Mở khóa", screenLeft + 10, 5, 0xFFE0E0E0, 1);
        display.drawBar(g, display.lockPickDigitFont, (screenLeft + Game.screenWidth) - 40, 5, cursor, barCount);
        display.drawWrappedText(g, "Quy tắc trò chơi: Bấm phím giữa và đợi cho nó chạy vào trong khu vực đỏ sẽ thắng, nếu nhiều làm hết luôn thì sẽ thãng và đạt được vật phẩm...", 5, 150, Game.screenWidth - 10, 120, 0, -1, 0);
        for (int i = 0; i < barCount; i++) {
            g.setColor(0xFF000000);
            g.fillRect(screenLeft + 8, 20 + i * 25, barWidth, 20);
            for (int j = 0; j < 3; j++) {
                if (zones[i][levelIndex][j][0] != 0 || zones[i][levelIndex][j][1] != 0) {
                    Draw.drawImageRegion(g, display.barImage, 0, 0, zones[i][levelIndex][j][1] - zones[i][levelIndex][j][0], 20, (screenLeft + 8) + zones[i][levelIndex][j][0], 20 + i * 25);
                }
            }
            g.setColor(0xFFFFFFFF);
            // The image is centred on the position.
            g.drawImage(display.cursorImage, screenLeft + 8 + positions[i], 20 + i * 25, Graphics.TOP | Graphics.HCENTER);
        }
        display.drawCursor(g, screenLeft + 8, 20 + 25 * cursor, barWidth, 20);
    }

    public final int update() {
        if (timer <= 0) return 0;
        switch (states[cursor]) {
            case 1:
                // While sliding, timer stays at 32, so the marker moves 8 pixels a tick; a
                // position of 166 wraps to 6, while exactly 160 is kept.
                positions[cursor] += timer >> 2;
                if (positions[cursor] > barWidth) {
                    positions[cursor] -= barWidth;
                }
                break;
            case 2:
                // The step shrinks with the timer, from 8 at 32 down to 0 below 4, which adds up
                // to 120 pixels between the second press and the stop.
                positions[cursor] += timer >> 2;
                if (positions[cursor] > barWidth) {
                    positions[cursor] -= barWidth;
                }
                timer--;
                if (timer == 0) {
                    states[cursor] = 3;
                    for (int i = 0; i < 3; i++) {
                        // A hit needs the position to lie within a non-empty zone, with both ends
                        // included.
                        if ((zones[cursor][levelIndex][i][0] == 0 && zones[cursor][levelIndex][i][1] == 0) || positions[cursor] < zones[cursor][levelIndex][i][0] || positions[cursor] > zones[cursor][levelIndex][i][1]) {
                            continue;
                        }
                        states[cursor] = 4;
                        if (cursor == barCount - 1) {
                            return 3;
                        }
                        cursor++;
                        // The next bar starts in state 0 with timer 0, so update returns 0 until
                        // the next press.
                        return 2;
                    }
                    // State 3 is final because press ignores it, so a missed bar stays missed.
                    return 1;
                }
                break;
        }
        return 0;
    }

    public final void press() {
        if (states[cursor] == 0) {
            states[cursor] = 1;
            timer = 32;
        } else if (states[cursor] == 1) {
            states[cursor] = 2;
        }
    }
}
