import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

final class Game extends FullCanvas implements Runnable {

    public static int screenWidth = 240;
    /**
     * This is used as the screen height throughout.
     */
    public static int screenWidth2 = 320;
    public int pendingAction = 0;
    private Draw dataStore;
    public static int cursorX = 0;
    private static int activeStage = 0;
    public static int selectedSlot = 0;
    public static int cursorRow = 0;
    private static int altCursorRow = 0;
    private static int activePanel = 0;
    private int[] counters = new int[12];
    private static String[] labels = new String[3];
    public static int coins2;
    public static int listX = 72;
    /**
     * These are label anchors for labels[0..2], stacked 20 pixels apart near the bottom.
     */
    private int[][] Pos = {
        {15, 180},
        {15, 200},
        {15, 220}
    };
    /**
     * Each row is an {x, y} offset, with x added to listX, used to place the main-menu bars and
     * values.
     */
    private int[][] buttonRects = {
		{124, 48},
		{124, 69},
		{35, 7},
		{35, 24},
		{35, 41},
		{126, 40},
		{46, 60},
		{55, 84},
		{55, 102},
		{55, 120},
		{55, 138},
		{94, 60},
		{127, 85},
		{127, 103},
		{127, 121},
		{127, 139},
		{126, 26},
		{381, 37}
    };
    /**
     * Each row is {x, y, width, height} with x relative to listX. Row i is the main-menu button
     * for cursorRow i, so cursorRow must stay within 0..3.
     */
    private int[][] buttonBounds = {
		{40, 79, 42, 16},
		{40, 97, 42, 16},
		{40, 115, 42, 16},
		{40, 133, 42, 16}
    };
    /**
     * Layout is {x origin, y origin, cursor width, cursor height, column step, row step}, with the
     * x origin relative to listX.
     */
    private int[] gridLayoutA = {
		27, 16, 20, 20, 25, 25
    };
    /**
     * Same layout as gridLayoutA, for the 10-column bag grid. The -2 x origin places column 0 two
     * pixels left of listX.
     */
    private int[] gridLayoutB = {
		-2, 35, 18, 18, 18, 20
    };
    /**
     * These are the six equipped-strip cells, each {x, y, width, height}, 24 pixels apart, with x
     * relative to listX.
     */
    private int[][] listRects = {
		{17, 5, 22, 22},
		{41, 5, 22, 22},
		{65, 5, 22, 22},
		{89, 5, 22, 22},
		{113, 5, 22, 22},
		{137, 5, 22, 22}
    };
    public StageScreen game;

    private void drawLeftSoftKey(Graphics g) {
		// The key sits 12 pixels above the bottom edge, at y = 308 when the height is 320.
		dataStore.drawCornerKey(g, 1, screenWidth2 - 12);
    }

    private void drawRightSoftKey(Graphics g) {
		dataStore.drawCornerKeyRight(g, screenWidth - 15, screenWidth2 - 12);
    }

    private void drawSplash(Graphics g) {
		// In MIDP setColor ignores the high byte, so only the low 24 bits of these colours take
		// effect.
		g.setColor(0xFF000000);
		g.fillRect(0, 0, screenWidth, screenWidth2);
		// captions is indexed by the current stage id.
		Draw.drawText(g, dataStore.captions[game.stageId], 10, 10, 0xFF0596E9, 1);
		g.drawImage(dataStore.emblem, screenWidth / 2, screenWidth2 / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawDialog(Graphics g, int mode) {
		int dx;
		int dy;
		// All these dialogs are 70 wide and centered, so dx = (240 - 70) / 2 = 85. The height is
		// 40 plus 20 per icon row. For example, five rows give 140 and dy = (320 - 140) / 2 = 90.
		dx = (screenWidth - 70) / 2;
		switch (mode) {
			case 2: {
				dy = (screenWidth2 - 140) / 2;
				dataStore.drawPanel(g, dx, dy, 70, 140, 0xFF29292C);
				dataStore.drawIcon(g, 10, dx + 20, dy + 20);
				dataStore.drawIcon(g, 11, dx + 20, dy + 20 + 20);
				dataStore.drawIcon(g, 16, dx + 20, dy + 20 + 20 + 20);
				dataStore.drawIcon(g, 12, dx + 20, dy + 20 + 20 + 20 + 20);
				dataStore.drawIcon(g, 5, dx + 20, dy + 20 + 20 + 20 + 20 + 20);
				// The cursor moves 20 pixels per row, in step with the icons. Cases 2 to 8 follow
				// activeStage, while cases 123 to 131 follow altCursorRow.
				dataStore.drawCursor(g, dx + 20, dy + 20 + 20 * activeStage, 30, 15);
				return;
			}
			case 3: {
				dy = (screenWidth2 - 120) / 2;
				dataStore.drawPanel(g, dx, dy, 70, 120, 0xFF29292C);
				dataStore.drawIcon(g, 17, dx + 20, dy + 20);
				dataStore.drawIcon(g, 18, dx + 20, dy + 20 + 20);
				dataStore.drawIcon(g, 19, dx + 20, dy + 20 + 20 + 20);
				dataStore.drawIcon(g, 5, dx + 20, dy + 20 + 20 + 20 + 20);
				dataStore.drawCursor(g, dx + 20, dy + 20 + 20 * activeStage, 30, 15);
				return;
			}
			case 4: {
				dy = (screenWidth2 - 120) / 2;
				dataStore.drawPanel(g, dx, dy, 70, 120, 0xFF29292C);
				dataStore.drawIcon(g, 10, dx + 20, dy + 20);
				dataStore.drawIcon(g, 11, dx + 20, dy + 20 + 20);
				dataStore.drawIcon(g, 13, dx + 20, dy + 20 + 20 + 20);
				dataStore.drawIcon(g, 5, dx + 20, dy + 20 + 20 + 20 + 20);
				dataStore.drawCursor(g, dx + 20, dy + 20 + 20 * activeStage, 30, 15);
				return;
			}
			case 5: {
				dy = (screenWidth2 - 100) / 2;
				dataStore.drawPanel(g, dx, dy, 70, 100, 0xFF29292C);
				dataStore.drawIcon(g, 14, dx + 20, dy + 20);
				dataStore.drawIcon(g, 15, dx + 20, dy + 20 + 20);
				dataStore.drawIcon(g, 5, dx + 20, dy + 20 + 20 + 20);
				dataStore.drawCursor(g, dx + 20, dy + 20 + 20 * activeStage, 30, 15);
				return;
			}
			case 6: {
				dy = (screenWidth2 - 120) / 2;
				dataStore.drawPanel(g, dx, dy, 70, 120, 0xFF29292C);
				dataStore.drawIcon(g, 10, dx + 20, dy + 20);
				dataStore.drawIcon(g, 11, dx + 20, dy + 20 + 20);
				dataStore.drawIcon(g, 13, dx + 20, dy + 20 + 20 + 20);
				dataStore.drawIcon(g, 5, dx + 20, dy + 20 + 20 + 20 + 20);
				dataStore.drawCursor(g, dx + 20, dy + 20 + 20 * activeStage, 30, 15);
				return;
			}
			case 8: {
				dy = (screenWidth2 - 120) / 2;
				dataStore.drawPanel(g, dx, dy, 70, 120, 0xFF29292C);
				dataStore.drawIcon(g, 20, dx + 20, dy + 20);
				dataStore.drawIcon(g, 21, dx + 20, dy + 20 + 20);
				dataStore.drawIcon(g, 18, dx + 20, dy + 20 + 20 + 20);
				dataStore.drawIcon(g, 5, dx + 20, dy + 20 + 20 + 20 + 20);
				dataStore.drawCursor(g, dx + 20, dy + 20 + 20 * activeStage, 30, 15);
				break;
			}
			case 123: {
				dy = (screenWidth2 - 100) / 2;
				dataStore.drawPanel(g, dx, dy, 70, 100, 0xFF29292C);
				dataStore.drawIcon(g, 1, dx + 20, dy + 20);
				dataStore.drawIcon(g, 3, dx + 20, dy + 20 + 20);
				dataStore.drawIcon(g, 5, dx + 20, dy + 20 + 20 + 20);
				dataStore.drawCursor(g, dx + 20, dy + 20 + 20 * altCursorRow, 30, 15);
				return;
			}
			case 124: {
				dy = (screenWidth2 - 120) / 2;
				dataStore.drawPanel(g, dx, dy, 70, 120, 0xFF29292C);
				dataStore.drawIcon(g, 1, dx + 20, dy + 20);
				dataStore.drawIcon(g, 3, dx + 20, dy + 20 + 20);
				dataStore.drawIcon(g, 4, dx + 20, dy + 20 + 20 + 20);
				dataStore.drawIcon(g, 5, dx + 20, dy + 20 + 20 + 20 + 20);
				dataStore.drawCursor(g, dx + 20, dy + 20 + 20 * altCursorRow, 30, 15);
				return;
			}
			case 125: {
				dy = (screenWidth2 - 80) / 2;
				dataStore.drawPanel(g, dx, dy, 70, 80, 0xFF29292C);
				dataStore.drawIcon(g, 1, dx + 20, dy + 20);
				dataStore.drawIcon(g, 5, dx + 20, dy + 20 + 20);
				dataStore.drawCursor(g, dx + 20, dy + 20 + 20 * altCursorRow, 30, 15);
				return;
			}
			case 126: {
				dy = (screenWidth2 - 80) / 2;
				dataStore.drawPanel(g, dx, dy, 70, 80, 0xFF29292C);
				dataStore.drawIcon(g, 2, dx + 20, dy + 20);
				dataStore.drawIcon(g, 5, dx + 20, dy + 20 + 20);
				dataStore.drawCursor(g, dx + 20, dy + 20 + 20 * altCursorRow, 30, 15);
				return;
			}
			case 131: {
				dy = (screenWidth2 - 120) / 2;
				dataStore.drawPanel(g, dx, dy, 70, 120, 0xFF29292C);
				dataStore.drawIcon(g, 6, dx + 20, dy + 20);
				dataStore.drawIcon(g, 7, dx + 20, dy + 20 + 20);
				dataStore.drawIcon(g, 8, dx + 20, dy + 20 + 20 + 20);
				dataStore.drawIcon(g, 5, dx + 20, dy + 20 + 20 + 20 + 20);
				dataStore.drawCursor(g, dx + 20, dy + 20 + 20 * altCursorRow, 30, 15);
				return;
			}
			// The exchange dialog is wider: dx = (240 - 200) / 2 = 20 and dy = (320 - 210) / 2 =
			// 55.
			case 1312: {
				dx = (screenWidth - 200) / 2;
				dy = (screenWidth2 - 210) / 2;

				dataStore.drawPanel(g, dx, dy, 200, 210, 0xFF455247);
				dataStore.drawIcon(g, 7, dx + 85, dy + 10);
				// two exchange choices: the current item on the left, the offered one on the right
				if (counters[3] > 0) {
					if (activePanel == 0) {
						// The highlight fill must come before the icons and text, or it would
						// cover them. The cursor is drawn after them, on top.
						g.setColor(0xFF29292C);
						g.fillRect(dx + 40, dy + 40, 120, 60);
					}
					g.drawImage(dataStore.icons[game.currentScene.draw.table[counters[0]][0]], dx + 60, dy + 90, Graphics.BOTTOM | Graphics.HCENTER);
					Draw.drawText(g, dataStore.itemNames[game.currentScene.draw.table[counters[0]][0]], dx + 40, dy + 90, 0xFFFFFFFF, 1);
					g.drawImage(dataStore.icons[counters[3]], dx + 140, dy + 90, Graphics.BOTTOM | Graphics.HCENTER);
					Draw.drawText(g, dataStore.itemNames[counters[3]], dx + 120, dy + 90, 0xFFEFC500, 1);
					dataStore.drawPip(g, dx + 90, dy + 65);
					dataStore.drawPip(g, dx + 100, dy + 65);
					dataStore.drawPip(g, dx + 110, dy + 65);
					if (activePanel == 0) {
						dataStore.drawCursor(g, dx + 40, dy + 40, 120, 60);
					}
				}
				if (counters[4] > 0) {
					if (activePanel == 1) {
						g.setColor(0xFF29292C);
						g.fillRect(dx + 40, dy + 110, 120, 60);
					}
					g.drawImage(dataStore.icons[game.currentScene.draw.table[counters[0]][0]], dx + 60, dy + 160, Graphics.BOTTOM | Graphics.HCENTER);
					Draw.drawText(g, dataStore.itemNames[game.currentScene.draw.table[counters[0]][0]], dx + 40, dy + 160, 0xFFFFFFFF, 1);
					g.drawImage(dataStore.icons[counters[4]], dx + 140, dy + 160, Graphics.BOTTOM | Graphics.HCENTER);
					Draw.drawText(g, dataStore.itemNames[counters[4]], dx + 120, dy + 160, 0xFFEFC500, 1);
					dataStore.drawPip(g, dx + 90, dy + 145);
					dataStore.drawPip(g, dx + 100, dy + 145);
					dataStore.drawPip(g, dx + 110, dy + 145);
					if (activePanel == 1) {
						dataStore.drawCursor(g, dx + 40, dy + 110, 120, 60);
					}
				}
				return;
			}
			// Any other mode draws nothing.
			default:
			break;
        }
    }

    /**
     * Draws in layers: background, frame, separator strip, icons, buttons, stats, labels and
     * finally the cursor.
     */
    private void drawMainMenu(Graphics g) {
		int boundX = listX;
		g.setColor(0xFF29292C);
		g.fillRect(0, 0, screenWidth, screenWidth2);
		g.setColor(0xFFCEBDAD);
		g.drawRect(1, 1, screenWidth - 2, screenWidth2 - 2);
		g.setColor(0xFFCEBDAD);
		g.fillRect(4, 64, screenWidth - 8, 6);

		dataStore.drawIcon(g, 48, boundX + 5, 3);
		dataStore.drawIcon(g, 49, boundX + 5, 20);
		dataStore.drawIcon(g, 50, boundX + 5, 37);
		dataStore.drawIcon(g, 28, boundX + 5, 56);
		dataStore.drawIcon(g, 35, boundX + 30, 56);
		dataStore.drawIcon(g, 51, boundX + 5, 80);
		dataStore.drawIcon(g, 52, boundX + 5, 98);
		dataStore.drawIcon(g, 53, boundX + 5, 116);
		dataStore.drawIcon(g, 54, boundX + 5, 134);
		dataStore.drawIcon(g, 60, boundX + 80, 56);
		dataStore.drawIcon(g, 45, boundX + 96, 37);
		dataStore.drawIcon(g, 55, boundX + 96, 80);
		dataStore.drawIcon(g, 56, boundX + 96, 98);
		dataStore.drawIcon(g, 57, boundX + 96, 116);
		dataStore.drawIcon(g, 58, boundX + 96, 134);
		dataStore.drawIcon(g, 59, boundX + 96, 20);
		
		for (int i = 0; i < buttonBounds.length; i++) {
			if (cursorRow == i) {
				dataStore.drawButton(g, boundX + buttonBounds[i][0], 0 + buttonBounds[i][1], buttonBounds[i][2], 0, 1);
			} else {
				dataStore.drawButton(g, boundX + buttonBounds[i][0], 0 + buttonBounds[i][1], buttonBounds[i][2], 0, 0);
			}
		}

		dataStore.drawBar(g, dataStore.infoBar, boundX + buttonRects[2][0], 0 + buttonRects[2][1], game.currentScene.draw.stats[6], game.currentScene.draw.stats[7]);
		dataStore.drawBar(g, dataStore.infoBar, boundX + buttonRects[3][0], 0 + buttonRects[3][1], game.currentScene.draw.stats[12], game.currentScene.draw.stats[13]);
		dataStore.drawBar(g, dataStore.infoBar, boundX + buttonRects[4][0], 0 + buttonRects[4][1], game.currentScene.draw.stats[15], game.currentScene.draw.maxStat());
		Draw.drawValue(g, dataStore.infoBar, boundX + buttonRects[5][0], 0 + buttonRects[5][1], game.currentScene.draw.stats[14], 0);
		Draw.drawValue(g, dataStore.infoBar, boundX + buttonRects[6][0], 0 + buttonRects[6][1], game.currentScene.draw.stats[31], 0);
		Draw.drawValue(g, dataStore.infoBar, boundX + buttonRects[7][0], 0 + buttonRects[7][1], game.currentScene.draw.stats[20], 0);
		Draw.drawValue(g, dataStore.infoBar, boundX + buttonRects[8][0], 0 + buttonRects[8][1], game.currentScene.draw.stats[21], 0);
		Draw.drawValue(g, dataStore.infoBar, boundX + buttonRects[9][0], 0 + buttonRects[9][1], game.currentScene.draw.stats[22], 0);
		Draw.drawValue(g, dataStore.infoBar, boundX + buttonRects[10][0], 0 + buttonRects[10][1], game.currentScene.draw.stats[23], 0);
		Draw.drawValue(g, dataStore.infoBar, boundX + buttonRects[11][0], 0 + buttonRects[11][1], game.currentScene.draw.stats[17], 0);
		dataStore.drawBar(g, dataStore.infoBar, boundX + buttonRects[12][0], 0 + buttonRects[12][1], game.currentScene.draw.stats[3], game.currentScene.draw.stats[4]);
		Draw.drawValue(g, dataStore.infoBar, boundX + buttonRects[13][0], 0 + buttonRects[13][1], game.currentScene.draw.stats[8], 0);
		Draw.drawValue(g, dataStore.infoBar, boundX + buttonRects[14][0], 0 + buttonRects[14][1], game.currentScene.draw.stats[10], 0);
		Draw.drawValue(g, dataStore.infoBar, boundX + buttonRects[15][0], 0 + buttonRects[15][1], game.currentScene.draw.stats[11], 0);
		Draw.drawValue(g, dataStore.infoBar, boundX + buttonRects[16][0], 0 + buttonRects[16][1], game.currentScene.draw.table[0][1], 0);
		
		// A null label is skipped. The third label is always drawn in red.
		if (labels[0] != null) {
			Draw.drawText(g, labels[0], Pos[0][0], Pos[0][1], 0xFF0596E9, 1);
		}
		if (labels[1] != null) {
			Draw.drawText(g, labels[1], Pos[1][0], Pos[1][1], 0xFF0596E9, 1);
		}
		if (labels[2] != null) {
			Draw.drawText(g, labels[2], Pos[2][0], Pos[2][1], 0xFFEF2200, 1);
		}
					
		// The cursor is drawn last so it sits over the buttons and values. A cursorRow outside
		// 0..3 throws here, even though the loop above simply draws no button as selected.
		dataStore.drawCursor(g, boundX + buttonBounds[cursorRow][0], 0 + buttonBounds[cursorRow][1], buttonBounds[cursorRow][2], buttonBounds[cursorRow][3]);
    }

    private void drawItemGrid(Graphics g, int showCursor) {
		int boundX = listX;
		g.setColor(0xFF29292C);
		g.fillRect(0, 0, screenWidth, screenWidth2);
		g.setColor(0xFFCEBDAD);
		g.drawRect(1, 1, screenWidth - 2, screenWidth2 - 2);
		int i;
		int slot;
		int bag;
		for (i = 1; i < dataStore.slotIcons.length; i++) {
			// Slots 1..n are laid out five per row. For i = 7 with listX 72: column (6 % 5) = 1
			// gives x = 72 + 27 + 25 = 124, and row 6 / 5 = 1 gives y = 16 + 25 = 41.
			slot = boundX + gridLayoutA[0] + ((i - 1) % 5) * gridLayoutA[4];
			bag = 0 + gridLayoutA[1] + ((i - 1) / 5) * gridLayoutA[5];
			g.drawImage(dataStore.slotIcons[i], slot, bag, 0);
			// slotIcons[0] is not a slot of its own. It is drawn over any slot whose count is zero
			// or less, and counted slots get a bar instead.
			if (game.currentScene.draw.slots.count(i) <= 0) {
				g.drawImage(
					dataStore.slotIcons[0],
					slot,
					bag,
					0
				);
			} else {
				dataStore.drawBar(
					g,
					dataStore.infoBar,
					slot + 1,
					bag + 14,
					game.currentScene.draw.slots.count(i),
					game.currentScene.draw.slots.value(i)
				);
			}
		}
		dataStore.drawIcon(g, 29, 15, 5);
		dataStore.drawIcon(g, 35, 40, 5);
		Draw.drawValue(g, dataStore.infoBar, 62, 8, game.currentScene.draw.stats[32], 0);

		if (labels[0] != null) {
			Draw.drawText(g, labels[0], Pos[0][0], Pos[0][1], 0xFFFFFFFF, 1);
		}
		if (labels[1] != null) {
			Draw.drawText(g, labels[1], Pos[1][0], Pos[1][1], 0xFF0596E9, 1);
		}
		if (labels[2] != null) {
			Draw.drawText(g, labels[2], Pos[2][0], Pos[2][1], 0xFFEF2200, 1);
		}

		// When showCursor is 0 the grid is drawn without any selection.
		if (showCursor == 0) {
			return;
		}
		
		// selectedSlot is the column 0..4 and cursorRow the row, matching slot index i = cursorRow
		// * 5 + selectedSlot + 1 in the loop above.
		slot = boundX + gridLayoutA[0] + selectedSlot * gridLayoutA[4];
		bag = 0 + gridLayoutA[1] + cursorRow * gridLayoutA[5];
		dataStore.drawCursor(
			g,
			slot,
			bag,
			gridLayoutA[2],
			gridLayoutA[3]
		);
    }

    private void drawBag(Graphics g, int showCursor) {
		int boundX = listX;
		g.setColor(0xFF29292C);
		g.fillRect(0, 0, screenWidth, screenWidth2);
		g.setColor(0xFFCEBDAD);
		g.drawRect(1, 1, screenWidth - 2, screenWidth2 - 2);
		int slot;
		int bag;
		int item;
		int i;
		for (slot = 0; slot < listRects.length; slot++) {
			item = game.currentScene.draw.slotTable.at(slot);
			g.drawImage(
				dataStore.tile,
				boundX + listRects[slot][0] + 2,
				0 + listRects[slot][1] + 2,
				0
			);
			// Item id 0 marks an empty equipped cell, which shows only its tile.
			if (item != 0) {
				dataStore.drawItem(
					g,
					item,
					boundX + listRects[slot][0] + 4,
					0 + listRects[slot][1] + 4
				);
			}
		}
		// Background tiles form a fixed 6 x 10 grid, so a bag count above 60 draws items below the
		// tiles.
		for (i = 0; i < 6; i++) {
			for (bag = 0; bag < 10; bag++) {
				g.drawImage(
					dataStore.tile,
					boundX + gridLayoutB[0] + gridLayoutB[4] * bag,
					0 + gridLayoutB[1] + gridLayoutB[5] * i,
					0
				);
			}
		}
		for (i = 0; i < game.currentScene.draw.bag.count; i++) {
			// Items fill the grid row by row, ten per row. For i = 23 with listX 72: x = 72 - 2 +
			// 3 * 18 = 124 and y = 35 + 2 * 20 = 75.
			slot = boundX + gridLayoutB[0] + (i % 10) * gridLayoutB[4];
			bag = 0 + gridLayoutB[1] + (i / 10) * gridLayoutB[5];
			if ((item = game.currentScene.draw.bag.itemAt(i)) > 0) {
				dataStore.drawItem(g, item, slot + 2, bag + 2);
			}
			if (ItemList.isUsable(item)) {
				Draw.drawValue(
					g,
					dataStore.infoBar,
					slot,
					bag + 15,
					game.currentScene.draw.bag.quantityOf(item),
					0
				);
			}
		}

		if (labels[0] != null) {
			Draw.drawText(g, labels[0], Pos[0][0], Pos[0][1], 0xFFFFFFFF, 1);
		}
		if (labels[1] != null) {
			Draw.drawText(g, labels[1], Pos[1][0], Pos[1][1], 0xFF0596E9, 1);
		}
		if (labels[2] != null) {
			Draw.drawText(g, labels[2], Pos[2][0], Pos[2][1], 0xFFEF2200, 1);
		}

		if (showCursor == 0) {
			return;
		}

		// row 0 is the equipped strip, the rows below it are the bag grid
		if (cursorRow == 0) {
			dataStore.drawCursor(
				g,
				boundX + listRects[selectedSlot][0],
				0 + listRects[selectedSlot][1],
				listRects[selectedSlot][2],
				listRects[selectedSlot][3]
			);
			return;
		}
		// For grid rows, cursorRow - 1 is the bag row and selectedSlot the column 0..9. Row 0
		// above uses selectedSlot as an index into listRects, so it must stay within 0..5 there.
		slot = boundX + gridLayoutB[0] + selectedSlot * gridLayoutB[4];
		bag = 0 + gridLayoutB[1] + (cursorRow - 1) * gridLayoutB[5];
		dataStore.drawCursor(g, slot, bag, gridLayoutB[2], gridLayoutB[3]);
    }

}
