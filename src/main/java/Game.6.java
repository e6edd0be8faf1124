import com.nokia.mid.ui.FullCanvas;

final class Game extends FullCanvas implements Runnable {

    public static int screenWidth2 = 320;
    private static int leftKeyCode = 0;
    public int sceneOffsetX = 0;
    private GTS gameState;
    private Draw dataStore;
    private MusicManager listMenu;

    private int itemIndex = 0;
    private int itemCount = 6;
    public static int currentPage = 0;
    public static int menuIndex = 0;
    public static short screenState = 1;
    public static int  battleTimer  = 0;
    private static int activeStage  = 0;
    public static int  selectedSlot = 0;
    public static int  cursorRow    = 0;
    private static  int  altCursorRow = 0;
    private static  int  entryIndex   = 0;
    private static  int  activePanel  = 0;
    /**
     * counters[0] tags the kind of entry shown (1 level, 2 skill, 3 equipment, 4 item),
     * counters[1] holds its index, and counters[2] bounds the panel count in mode 1312.
     */
    private  int[] counters = new int[12];
    /**
     * These three lines are static and shared; each branch of updateInfoLines sets all three,
     * nulling the ones it does not use.
     */
    private static String[] labels = new String[3];
    public static int coins;
    private int cooldown = 0;
    private short defaultScreenId = 21;
    private int animTick = 0;
    public StageScreen game;
    public BattleField menuController;
    private int dialogIndex = 0;
    private  String[] words = {"", "cấp Sức khoẻ", "cấp Nhanh nhẹn", "cấp trí lực", "cấp mị lực"};
    /**
     * Resets the animation tick and button index before switching to screen 20, so the new menu
     * starts from its first frame and button.
     */
    public final void setMenuKind(short kind) {
        animTick = 0;
        Draw.buttonIndex = 0;
        this.defaultScreenId = kind;
        // The bound passed is one less than the number of disclaimers.
        Draw.currentDisclaimer = dataStore.disclaimers[randomBelow(dataStore.disclaimers.length - 1)];
        screenState = 20;
    }

    // Fills labels with the name and details of the entry under the cursor.
    public final void updateInfoLines() {
        if (battleTimer == 15) {
            counters[0] = 1;
            counters[1] = cursorRow + 1;
            labels[0] = this.dataStore.levelNames[counters[1]];
            labels[1] = null;
            labels[2] = null;
        }
        if (battleTimer == 11) {
            counters[0] = 2;
            // Skills sit five to a row, matching the 0..4 slot limit in moveDown for this mode,
            // and the index is offset by one. For example, row 2, slot 3 gives 2*5+3+1 = 14.
            counters[1] = cursorRow * 5 + selectedSlot + 1;
            String[] a;
            SkillTable skillTable;
            int i1;
            if (counters[0] == 2) {
                labels[0] = this.dataStore.skillNames[counters[1]];
                // Column 10 equal to column 7 is treated as the skill having reached its top
                // level, so no requirement line is built.
                if ((skillTable = game.currentScene.gameData.skills).data[i1 = counters[1]][10] == skillTable.data[i1][7]) {
                    labels[1] = "Kỹ năng đã đến đẳng cấp cao nhất rồi đó! ";
                } else {
                    a = labels;
                    // Column 2 picks the suffix from words; its entry 0 is empty.
                    a[1] = new StringBuffer().append("Cấp thấp nhất cần: ").append(String.valueOf(game.currentScene.gameData.skills.getNextValue(counters[1]))).append(words[game.currentScene.gameData.skills.data[counters[1]][2]]).toString();
                }
                if (game.currentScene.gameData.skills.isUnlocked(counters[1])) {
                    labels[2] = null;
                } else {
                    a = labels;
                    a[2] = new StringBuffer().append("cần").append(String.valueOf(game.currentScene.gameData.skills.data[counters[1]][5])).append("cấp").append(this.dataStore.categoryNames[game.currentScene.gameData.skills.data[counters[1]][4]]).toString();
                }
            }
        }
        String[] a;
        if (battleTimer == 12) {
            switch (cursorRow) {
                case 0: {
                    counters[0] = 3;
                    counters[1] = selectedSlot;
                    break;
                }
                default: {
                    counters[0] = 4;
                    // Row 0 addresses equipment slots directly; later rows address the item table
                    // ten per row, starting at row 1. For example, row 3, slot 4 gives (3-1)*10+4
                    // = 24.
                    counters[1] = (cursorRow - 1) * 10 + selectedSlot;
                    break;
                }
            }
            if (counters[0] == 3) {
                int equipId;
                // A row value of zero or less means the equipment slot is empty, and all lines are
                // cleared.
                if ((equipId = game.currentScene.gameData.equipTable.getRow(counters[1])) <= 0) {
                    labels[0] = null;
                    labels[1] = null;
                    labels[2] = null;
                } else {
                    labels[0] = this.dataStore.itemNames[equipId];
                    if (game.currentScene.gameData.equipTable.kindAt(counters[1]) == 4) {
                        a = labels;
                        a[0] = new StringBuffer().append(a[0]).append("Cấp").append(String.valueOf(game.currentScene.gameData.equipTable.levelAt(counters[1]))).toString();
                    }
                    labels[1] = new StringBuffer().append(this.statNames[game.currentScene.gameData.equipTable.nameIndexAt(counters[1])]).append(String.valueOf(game.currentScene.gameData.equipTable.valueAt(counters[1]))).toString();
                    labels[2] = null;
                }
            }
            if (counters[0] == 4) {
                int itemId = game.currentScene.gameData.itemTable.getRow(counters[1]);
                // An index at or past rowCount clears all three lines, so stale text from the
                // previous cursor position is not left behind.
                if (counters[1] >= game.currentScene.gameData.itemTable.rowCount) {
                    labels[0] = null;
                    labels[1] = null;
                    labels[2] = null;
                } else {
                    labels[0] = this.dataStore.itemNames[itemId];
                    if (game.currentScene.gameData.itemTable.kindAt(counters[1]) == 4) {
                        a = labels;
                        a[0] = new StringBuffer().append(a[0]).append("Cấp").append(String.valueOf(game.currentScene.gameData.itemTable.levelAt(counters[1]))).toString();
                    }
                    if (ItemList.isEmptyId(itemId)) {
                        labels[1] = null;
                    } else {
                        labels[1] = new StringBuffer().append(this.statNames[game.currentScene.gameData.itemTable.nameIndexAt(counters[1])]).append(String.valueOf(game.currentScene.gameData.itemTable.valueAt(counters[1]))).toString();
                    }
                    labels[2] = game.currentScene.gameData.itemTable.descriptionAt(counters[1]);
                }
            }
        }
        if (battleTimer == 13) {
            int i1;
            // A slot value of 0 means empty and 1 shows the fixed name entry 5; any other value
            // indexes unitRows.
            if ((i1 = game.currentScene.gameData.unitSlots[cursorRow][selectedSlot]) == 0) {
                labels[0] = null;
                labels[1] = null;
                labels[2] = null;
                return;
            }
            if (i1 == 1) {
                labels[0] = this.dataStore.unitNames[5];
                labels[1] = null;
                labels[2] = null;
                return;
            }
            labels[0] = this.dataStore.unitNames[game.currentScene.gameData.unitRows[i1][0]];
            // Columns 4 and 5 of the unit row are shown as current/max, for example "12/30".
            labels[1] = new StringBuffer().append("thể lực ：").append(String.valueOf(game.currentScene.gameData.unitRows[i1][4])).append("/").append(String.valueOf(game.currentScene.gameData.unitRows[i1][5])).toString();
            labels[2] = null;
        }
        if (battleTimer == 21 || battleTimer == 41 || battleTimer == 61 || battleTimer == 22 || battleTimer == 42 || battleTimer == 62 || battleTimer == 91) {
            counters[0] = 4;
            // Trade lists use ten slots per row with no offset. For example, row 2, slot 7 gives
            // 27.
            counters[1] = cursorRow * 10 + selectedSlot;
            int i1;
            // The modes 21, 41, 61 and 91 read side 0 of the battle field; 22, 42 and 62 read side
            // 1.
            if (battleTimer != 21 && battleTimer != 41 && battleTimer != 61 && battleTimer != 91) {
                i1 = 1;
            } else {
                i1 = 0;
            }
            if (counters[0] == 4) {
                int itemId = menuController.sides[i1].getRow(counters[1]);
                if (counters[1] >= menuController.sides[i1].rowCount) {
                    labels[0] = null;
                    labels[1] = null;
                    labels[2] = null;
                    return;
                } else {
                    labels[0] = this.dataStore.itemNames[itemId];
                    if (menuController.sides[i1].kindAt(counters[1]) == 4) {
                        a = labels;
                        a[0] = new StringBuffer().append(a[0]).append("Cấp").append(String.valueOf(menuController.sides[i1].levelAt(counters[1]))).toString();
                    }
                    if (ItemList.isEmptyId(itemId)) {
                        labels[1] = null;
                    } else {
                        labels[1] = new StringBuffer().append(this.statNames[menuController.sides[i1].nameIndexAt(counters[1])]).append(String.valueOf(menuController.sides[i1].valueAt(counters[1]))).toString();
                    }
                    labels[2] = new StringBuffer().append("Giá").append(String.valueOf(menuController.sides[i1].costAt(counters[1]))).toString();
                }
            }
        }
    }

    /**
     * Moves the row-style cursor back by one, clamped at 0 in every mode. Screen-specific keys are
     * handled first.
     */
    private void decreaseSelection() {
        // An open dialog gets the key first; a result of 1 means it consumed the key, and nothing
        // else moves.
        if (game != null && game.dialog.onKey(1) == 1) return;
        switch (screenState) {
            case 4:
            case 5:
            case 8:
                dataStore.scroll(-1);
                return;
            case 21:
                return;

            case 11:
            case 13:
                if (dialogIndex > 0) {
                    --dialogIndex;
                }
                return;

            case 32:
                if (game.recruitChoice > 0) {
                    game.recruitChoice--;

                }
                return;

            case 38:
                if (cooldown > 0) {
                    --cooldown;
                }
                return;

            // Only screen 25 falls through to the per-mode cursor handling below; every other
            // screen returns above.
            case 25:
                break; // handled below

            default:
                return;
        }

        switch (battleTimer) {
            case 1:
                if (activeStage > 0) --activeStage;
                break;

            case 2:
                if (activeStage > 0) --activeStage;
                break;

            case 3:
            case 4:
                if (activeStage > 0) --activeStage;
                break;

            case 5:
            case 8:
                if (activeStage > 0) --activeStage;
                break;

            case 6:
                if (activeStage > 0) --activeStage;
                break;

            case 11:
            case 13:
            case 15:
            case 21:
            case 22:
            case 41:
            case 42:
            case 61:
            case 62:
            case 91:
                if (cursorRow > 0) --cursorRow;
                break;

            case 12:
                // Row 0 has only slots 0..5 while other rows have 0..9, so the slot is reset when
                // moving onto row 0.
                if (cursorRow == 1) selectedSlot = 0;
                if (cursorRow > 0) --cursorRow;
                break;


            case 14:
                if (cursorRow > 0) --cursorRow;
                refreshSelection();
                break;

            case 1311:
                if (activePanel > 0) --activePanel;
                break;

            case 1312:
                if (activePanel > 0) --activePanel;
                break;


            case 123:
            case 124:
            case 125:
            case 126:
            case 131:
                if (altCursorRow > 0) --altCursorRow;
                break;

            default:
                break;
        }
        // This runs for every mode reaching here, including those whose cursor did not change, so
        // the labels always match the current position.
        updateInfoLines();
    }

    /**
     * Moves the row-style cursor forward with a per-mode upper limit. Limits must stay in step
     * with the index formulas in updateInfoLines.
     */
    private void increaseSelection() {
        if (game != null && game.dialog.onKey(2) == 1) return;
        switch (screenState) {
            case 4:
            case 5:
            case 8:
                // Scrolling goes by -1 on one key and -2 on the other; the sign and size are
                // passed through unchanged to scroll.
                dataStore.scroll(-2);
                return;

            case 21:
                return;

            case 11:
            case 13:
                if (dialogIndex < 2) dialogIndex++;
                return;

            case 32:
                if (game.recruitChoice < game.recruitTier) {
                    game.recruitChoice++;
                }
                return;

            case 38:
                if (cooldown < 4) cooldown++;
                return;

            case 25:
                break;

            default:
                return;
        }

        switch (battleTimer) {
            case 1:
                if (activeStage < 8) activeStage++;
                break;
            case 2:
                if (activeStage < 4) activeStage++;
                break;
            case 3:
                if (activeStage < 3) activeStage++;
                break;
            case 4:
                if (activeStage < 3) activeStage++;
                break;
            case 5:
                if (activeStage < 2) activeStage++;
                break;
            case 6:
                if (activeStage < 3) activeStage++;
                break;
            case 8:
                if (activeStage < 3) activeStage++;
                break;
            case 11:
                if (cursorRow < 5) cursorRow++;
                break;
            case 12:
                // Leaving row 0 resets the slot so the position starts from the left of the wider
                // row.
                if (cursorRow == 0) selectedSlot = 0;
                if (cursorRow < 6) cursorRow++;
                break;
            case 13:
                if (cursorRow < 6) cursorRow++;
                break;
            case 14:
                if (cursorRow < 4) cursorRow++;
                refreshSelection();
                break;
            case 15:
                if (cursorRow < 3) cursorRow++;
                break;
            case 21:      // cursor rows up to 5
            case 22:
                if (cursorRow < 5) cursorRow++;
                break;

            case 41:
            case 42:
                if (cursorRow < 5) cursorRow++;
                break;

            case 61:
            case 62:
                if (cursorRow < 5) cursorRow++;
                break;

            case 91:
                if (cursorRow < 5) cursorRow++;
                break;

            case 123:
                if (altCursorRow < 2) ++altCursorRow;
                break;
            case 124:
                if (altCursorRow < 3) ++altCursorRow;
                break;
            case 125:
                // The check allows only the single step from 0 to 1, so these modes have two rows.
                if (altCursorRow <= 0) ++altCursorRow;
                break;
            case 126:
                if (altCursorRow <= 0) ++altCursorRow;
                break;
            case 131:
                if (altCursorRow < 3) ++altCursorRow;
                break;

            case 1311:
                if (activePanel < 6) ++activePanel;
                break;

            case 1312:
                // The upper bound comes from counters[2], so with counters[2] at 0 or 1 the panel
                // never advances.
                if (activePanel < counters[2] - 1) ++activePanel;
                break;

            default:
                break;
        }
        updateInfoLines();
    }

    /**
     * Moves the column cursor (selectedSlot or entryIndex) back, clamped at 0.
     */
    private void moveUp() {
        if (game != null && game.dialog.onKey(3) == 1) return;
        switch (screenState) {
            case 6:
            case 7:
                listMenu.changeVolume(-1);
                return;

            case 2:
                // The selection wraps over 0..itemCount inclusive, which is seven positions with
                // itemCount at 6.
                itemIndex--;
                if (itemIndex < 0) {
                    itemIndex = itemCount;   // wrap to last
                }
                return;

            case 21:
                // Status changes are blocked once resultState exceeds 1, or while status flag 8 is
                // between 5 and 8.
                if (StageScreen.resultState > 1) return;
                if (game.currentScene.gameData.statusFlags[8] >= 5 && game.currentScene.gameData.statusFlags[8] <= 8) return;
                // Up passes 2 and down passes 3 to changeStatus.
                game.currentScene.gameData.changeStatus(2);

                return;
            case 25:
                break;

            default:
                return;
        }
        switch (battleTimer) {

            case 11:
            case 12:
            case 13:
            case 21:
            case 22:
            case 41:
            case 42:
            case 61:
            case 62:
            case 91:
                if (selectedSlot > 0)
                    selectedSlot--;
                break;

            case 1311:
                if (entryIndex > 0) {
                    --entryIndex;
                }
                break;

            default:
        }

        updateInfoLines();

    }

    /**
     * Moves the column cursor forward. The limits per mode give 5 slots in mode 11, 6 or 10 in
     * mode 12 depending on the row, 8 in mode 13, and 10 in trade modes.
     */
    private void moveDown() {
        if (game != null && game.dialog.onKey(4) == 1) return;
        switch (screenState) {
            case 6:
            case 7:
                listMenu.changeVolume(1);
                return;

            case 2:
                itemIndex++;
                if (itemIndex > itemCount) {
                    itemIndex = 0;   // wrap to first
                }
                return;

            case 21:
                if (StageScreen.resultState > 1) return;
                if (game.currentScene.gameData.statusFlags[8] >= 5 && game.currentScene.gameData.statusFlags[8] <= 8) return;
                game.currentScene.gameData.changeStatus(3);

                return;
            case 25:
                break;

            default:
                return;
        }
        switch (battleTimer) {

            case 11:
                if (selectedSlot < 4) {
                    selectedSlot++;
                }
                break;
            case 12:
                if (cursorRow > 0 && selectedSlot < 9) {
                    selectedSlot++;
                }

                if (cursorRow == 0 && selectedSlot < 5) {
                    selectedSlot++;
                }
                break;

            case 13:
                if (selectedSlot < 7) {
                    selectedSlot++;
                }
                break;

            case 21:
            case 22:
                if (selectedSlot < 9) {
                    selectedSlot++;
                }
                break;

            case 41:
            case 42:
                if (selectedSlot < 9) {
                    selectedSlot++;
                }
                break;

            case 61:
            case 62:
                if (selectedSlot < 9) {
                    selectedSlot++;
                }
                break;

            case 91:
                if (selectedSlot < 9) {
                    selectedSlot++;
                }
                break;

            case 1311:
                if (entryIndex < 7) {
                    ++entryIndex;
                }
                break;

            default:
        }

        updateInfoLines();
    }


}
