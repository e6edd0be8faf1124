import com.nokia.mid.ui.FullCanvas;

final class Game extends FullCanvas implements Runnable {
    public static int screenHeight = 320;
    private static int tickCounter = 0;
    public int musicResumePending = 0;
    private GTS selectedGameState;
    private Draw draw;
    private MusicManager musicManager;
    private int menuIndex = 0;
    public static int dialogs = 0;
    public static short gameStates = 1;
    public static int subState = 0;
    private static int subMenuIndex = 0;
    public static int cursorX = 0;
    public static int cursorY = 0;
    private static int actionIndex = 0;
    private static int markedColumn = 0;
    private static int markedRow = 0;
    /**
     * selection[0] holds a panel or general index, and selection[1] an item or skill index.
     * Entries 2 to 4 carry the promotion cost and the two choices.
     */
    private int[] selection = new int[12];
    /**
     * Entry 5 is set after generals are swapped and entry 6 after a promotion.
     */
    public byte[] dirtyFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int pendingAction;
    /**
     * A value of 2 makes the next confirm press do nothing except clear the lock.
     */
    private static byte inputLock = 0;
    private int stateTimer = 0;
    private int[][] menuPositions = {{40, 32}, {120, 32}, {40, 57}, {40, 83}, {100, 57}, {100, 83}};
    public StageScreen selectedGameObject;
    public StateBuffers inputHandler;
    public BattleField menuController;
    private int selectedSlot = 0;

    // Handles the confirm key for the current screen state.
    private void updateState() {
        // The checks run in priority order, and each one consumes the confirm key by itself. A
        // pending music resume beats the dialog, the dialog beats the input lock, and the lock
        // beats popups.
        if (musicResumePending > 0) {
            musicResumePending = 0;
            musicManager.playTrack(musicManager.currentTrack);
            return;
        }
        // Key code 5 is offered to the open dialog first. A result of 1 means the dialog used it
        // and nothing below runs.
        if (selectedGameObject != null && selectedGameObject.dialog.onKey(5) == 1) {
            return;
        }
        // inputLock 2 swallows exactly one confirm press and then clears itself.
        if (inputLock == 2) {
            inputLock = 0;
            return;
        }
        // A popup above level 1 is closed by confirm only while resultState is 0. Otherwise such a
        // popup blocks confirm entirely.
        if (StageScreen.resultState == 0 && StageScreen.popupLevel > 1) {
            StageScreen.popupLevel = 0;
            return;
        }
        if (StageScreen.popupLevel > 1) {
            return;
        }
        // The label lets "break menu" leave the outer switch. In state 2, every path therefore
        // ends at the return after the inner switch.
        menu: switch (gameStates) {
            case 2:
                switch (menuIndex) {
                    case 0:
                        startGame(0);
                        break menu;
                    case 1:
                        setScreenState((short) 11);
                        break menu;
                    case 2:
                        setScreenState((short) 6);
                        break menu;
                    case 3:
                        setScreenState((short) 4);
                        break menu;
                    case 4:
                        setScreenState((short) 5);
                        break menu;
                    case 5:
                        setScreenState((short) 33);
                        break menu;
                    case 6:
                        setScreenState((short) 19);
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                setScreenState((short) 2);
                return;
            case 11:
                // Column 1 of a slot row being zero marks the slot as empty. Loading an empty slot
                // goes to state 12 instead of calling startGame(1).
                if (inputHandler.grid[selectedSlot][1] == 0) {
                    setScreenState((short) 12);
                    return;
                }
                startGame(1);
                return;
            case 12:
                setScreenState((short) 11);
                return;
            case 13:
                // An empty slot is saved to directly; an occupied one asks first.
                if (inputHandler.grid[selectedSlot][1] == 0) {
                    // saveToSlot takes a 1-based number, so the first slot (selectedSlot 0) is
                    // saved as 1.
                    saveToSlot(selectedSlot + 1);
                    setScreenState((short) 15);
                    return;
                }
                setScreenState((short) 14);
                return;
            case 15:
                setScreenState((short) 21);
                return;
            case 16:
                setScreenState((short) 21);
                return;
            case 17:
                setScreenState((short) 2);
                return;
            case 21:
                selectedGameObject.currentScene.commander.handleCityAction(this);
                return;
            case 23:
                // gameStates is set directly here, without going through setScreenState.
                gameStates = 21;
                return;
            case 25:
                // The subState values follow a pattern. Building menus are 1 to 8. A list opened
                // from building n is n*10+1 for buying and n*10+2 for selling, so building 4 gives
                // 41 and 42. Follow-up screens append another digit to their parent, so 123 leads
                // to 1231.
                switch (subState) {
                    case 1:
                        switch (subMenuIndex) {
                            case 0:
                                subState = 15;
                                cursorX = 0;
                                cursorY = 0;
                                break;
                            case 1:
                                subState = 11;
                                cursorX = 0;
                                cursorY = 0;
                                break;
                            case 2:
                                subState = 12;
                                cursorX = 0;
                                cursorY = 0;
                                break;
                            case 3:
                                subState = 13;
                                cursorX = 0;
                                cursorY = 0;
                                break;
                            case 4:
                                subState = 14;
                                cursorX = 0;
                                cursorY = 0;
                                // Only the fifth entry prepares a list page before the list state
                                // is entered.
                                prepareListPage();
                                break;
                            case 5:
                                setScreenState((short) 7);
                                break;
                            case 6:
                                setScreenState((short) 8);
                                break;
                            case 7:
                                setScreenState((short) 18);
                                break;
                            case 8:
                                // Here gameStates is also set directly, and stateTimer restarts
                                // from 0 for state 38.
                                gameStates = 38;
                                stateTimer = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (subMenuIndex) {
                            case 0:
                                {
                                    subState = 21;
                                    cursorX = 0;
                                    cursorY = 0;
                                    int city = selectedGameObject.currentCity();
                                    // The city index is read once and used for both the goods row
                                    // and column 3 of the city table.
                                    menuController.openBuyList(selectedGameObject.goods.byCity[city], selectedGameObject.currentScene.commander.bag, 999999, selectedGameObject.currentScene.commander.getGold(),
                                            selectedGameObject.currentScene.commander.getPrestige(), CityData.table[city][3]);
                                    break;
                                }
                            case 1:
                                {
                                    subState = 22;
                                    cursorX = 0;
                                    cursorY = 0;
                                    int city = selectedGameObject.currentCity();
                                    menuController.openSellList(selectedGameObject.goods.byCity[city], selectedGameObject.currentScene.commander.bag, 999999, selectedGameObject.currentScene.commander.getGold(),
                                            selectedGameObject.currentScene.commander.getPrestige(), CityData.table[city][3]);
                                    break;
                                }
                            case 2:
                                selectedGameObject.dialog.setMode(3);
                                selectedGameObject.dialog.textOverrides[1] = new StringBuffer()
                                        .append("\u1ede \u0111\u00e2y c\u00f3 \u0111\u1eb7c s\u1ea3n l\u00e0")
                                        .append(selectedGameObject.specialtyName()).toString();
                                break;
                            case 3:
                                {
                                    selectedGameObject.dialog.setMode(4);
                                    String[] lines = selectedGameObject.dialog.textOverrides;
                                    StringBuffer buffer = new StringBuffer()
                                            .append("\u0110\u1ed9 ph\u1ed3n vinh c\u1ee7a th\u00e0nh b\u00e2y gi\u1edd l\u00e0  ");
                                    int city = selectedGameObject.currentCity();
                                    lines[1] = buffer.append(CityData.table[city][7]).toString();
                                    selectedGameObject.dialog.textOverrides[2] = new StringBuffer()
                                            .append("mu\u1ed1n t\u0103ng l\u00ean ph\u1ed3n vinh c\u1ea7n ti\u1ec1n")
                                            .append(CityData.prosperityCost(selectedGameObject.currentCity())).toString();
                                    subState = 24;
                                    break;
                                }
                            case 4:
                                // Leaving a building returns the scene to the commander's city and
                                // the game to state 21.
                                selectedGameObject.currentScene.goBack(selectedGameObject.currentScene.commander.cityId);
                                gameStates = 21;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (subMenuIndex) {
                            case 0:
                                selectedGameObject.dialog.setMode(13);
                                break;
                            case 1:
                                {
                                    int questSlot;
                                    // findQuest gives a slot index, or a negative value when there
                                    // is no quest from this giver (27). If an active quest is
                                    // found, the reminder dialog opens. If a quest is found but
                                    // not active, the code moves to 321. Both paths return instead
                                    // of break, so no menu refresh follows.
                                    if ((questSlot = selectedGameObject.currentScene.commander.findQuest(27)) >= 0) {
                                        selectedGameObject.dialog.questId = Commander.questIds[questSlot];
                                        if (selectedGameObject.quests.isActive(selectedGameObject.dialog.questId)) {
                                            selectedGameObject.dialog.setMode(15);
                                            selectedGameObject.dialog.speakerId = 102;
                                            return;
                                        }
                                        subState = 321;
                                        return;
                                    }
                                    // When the quest count has reached the maximum, no new quest
                                    // is looked up. State 322 shows the full-log screen, and
                                    // confirming on it returns to building 3.
                                    if (Commander.questCount >= Commander.maxQuests) {
                                        subState = 322;
                                        break;
                                    }
                                    int questId = selectedGameObject.quests.findAvailable(27, selectedGameObject.currentScene.commander.stats[14]);
                                    selectedGameObject.quests.accept(questId);
                                    selectedGameObject.dialog.setMode(14);
                                    selectedGameObject.dialog.textOverrides[2] = selectedGameObject.quests.description;
                                    selectedGameObject.dialog.questId = questId;
                                    break;
                                }
                            case 2:
                                selectedGameObject.dialog.setMode(16);
                                // The tip array length is passed as the bound for the random pick.
                                selectedGameObject.dialog.textOverrides[1] = this.draw.tips[randomInt(this.draw.tips.length)];
                                break;
                            case 3:
                                selectedGameObject.currentScene.goBack(selectedGameObject.currentScene.commander.cityId);
                                gameStates = 21;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (subMenuIndex) {
                            case 0:
                                {
                                    subState = 41;
                                    cursorX = 0;
                                    cursorY = 0;
                                    int city = selectedGameObject.currentCity();
                                    menuController.openBuyList(selectedGameObject.goods.armory, selectedGameObject.currentScene.commander.bag, 999999, selectedGameObject.currentScene.commander.getGold(),
                                            selectedGameObject.currentScene.commander.getPrestige(), CityData.table[city][3]);
                                    break;
                                }
                            case 1:
                                {
                                    subState = 42;
                                    cursorX = 0;
                                    cursorY = 0;
                                    int city = selectedGameObject.currentCity();
                                    menuController.openSellList(selectedGameObject.goods.armory, selectedGameObject.currentScene.commander.bag, 999999, selectedGameObject.currentScene.commander.getGold(),
                                            selectedGameObject.currentScene.commander.getPrestige(), CityData.table[city][3]);
                                    break;
                                }
                            case 2:
                                selectedGameObject.dialog.setMode(7);
                                break;
                            case 3:
                                selectedGameObject.currentScene.goBack(selectedGameObject.currentScene.commander.cityId);
                                gameStates = 21;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (subMenuIndex) {
                            case 0:
                                selectedGameObject.openDialog(selectedGameObject.currentNpc(), 29);
                                break;
                            case 1:
                                // Recruiting is refused with a message when the tavern count for
                                // selectedCity is zero or less.
                                if (CityData.tavernCount(selectedGameObject.selectedCity) <= 0) {
                                    selectedGameObject.dialog.setMode(22);
                                    selectedGameObject.dialog.textOverrides[1] = "v\u00f5 qu\u00e1n trong kh\u00f4ng c\u00f3 ngh\u0129a s\u0129,  th\u00e1ng sau h\u00e3y quay  tr\u1edf l\u1ea1i!";
                                    break;
                                }
                                // Recruiting is also refused when the first two values of
                                // generals[0] are equal.
                                if (selectedGameObject.currentScene.commander.generals[0][0] == selectedGameObject.currentScene.commander.generals[0][1]) {
                                    selectedGameObject.dialog.setMode(22);
                                    selectedGameObject.dialog.textOverrides[1] = "Qu\u00e2n l\u00ednh \u0111\u00e3 \u0111\u1ea1t c\u1ea5p cao nh\u1ea5t r\u1ed3i!";
                                    break;
                                }
                                // Recruiting starts only after both refusals above have been
                                // passed.
                                selectedGameObject.startRecruit(2);
                                break;
                            case 2:
                                selectedGameObject.currentScene.goBack(selectedGameObject.currentScene.commander.cityId);
                                gameStates = 21;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        switch (subMenuIndex) {
                            case 0:
                                {
                                    subState = 61;
                                    cursorX = 0;
                                    cursorY = 0;
                                    int city = selectedGameObject.currentCity();
                                    menuController.openBuyList(selectedGameObject.goods.apothecary, selectedGameObject.currentScene.commander.bag, 999999, selectedGameObject.currentScene.commander.getGold(),
                                            selectedGameObject.currentScene.commander.getPrestige(), CityData.table[city][3]);
                                    break;
                                }
                            case 1:
                                {
                                    subState = 62;
                                    cursorX = 0;
                                    cursorY = 0;
                                    int city = selectedGameObject.currentCity();
                                    menuController.openSellList(selectedGameObject.goods.apothecary, selectedGameObject.currentScene.commander.bag, 999999, selectedGameObject.currentScene.commander.getGold(),
                                            selectedGameObject.currentScene.commander.getPrestige(), CityData.table[city][3]);
                                    break;
                                }
                            case 2:
                                selectedGameObject.dialog.setMode(10);
                                break;
                            case 3:
                                selectedGameObject.currentScene.goBack(selectedGameObject.currentScene.commander.cityId);
                                gameStates = 21;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        {
                            // Column 4 of the city row gives the speaker, who serves as both the
                            // dialog face and the quest giver for this building.
                            int city = selectedGameObject.currentCity();
                            int speaker = CityData.table[city][4];
                            switch (subMenuIndex) {
                                case 0:
                                    selectedGameObject.dialog.setMode(24);
                                    selectedGameObject.dialog.speakerId = speaker;
                                    selectedGameObject.dialog.textOverrides[1] = "Ng\u01b0\u01a1i c\u00f3 hi\u1ec3u r\u00f5 t\u00ecnh h\u00ecnh tr\u01b0\u1edbc m\u1eaft kh\u00f4ng! Tidnh h\u00ecnh \u0111\u00f3 l\u00e0 :";
                                    selectedGameObject.dialog.textOverrides[2] = selectedGameObject.situationText(selectedGameObject.currentCity());
                                    break;
                                case 1:
                                    selectedGameObject.dialog.setMode(24);
                                    selectedGameObject.dialog.speakerId = speaker;
                                    selectedGameObject.dialog.textOverrides[1] = "ta \u0111\u00e3 n\u00f3i v\u1edbi ng\u01b0\u01a1i n\u00f3i ch\u00fang ta b\u00e2y gi\u1edd \u0111\u00edch h\u00e0nh \u0111\u1ed9ng ph\u01b0\u01a1ng ch\u00e2m";
                                    selectedGameObject.dialog.textOverrides[2] = selectedGameObject.policyText(selectedGameObject.currentCity());
                                    break;
                                case 2:
                                    {
                                        int questSlot;
                                        if ((questSlot = selectedGameObject.currentScene.commander.findQuest(speaker)) >= 0) {
                                            selectedGameObject.dialog.questId = Commander.questIds[questSlot];
                                            if (selectedGameObject.quests.isActive(selectedGameObject.dialog.questId)) {
                                                selectedGameObject.dialog.setMode(25);
                                                selectedGameObject.dialog.speakerId = speaker;
                                                return;
                                            }
                                            subState = 831;
                                            return;
                                        }
                                        if (Commander.questCount >= Commander.maxQuests) {
                                            subState = 832;
                                            break;
                                        }
                                        int questId;
                                        // Only a quest id above zero is accepted here. Zero or a
                                        // negative id falls through to the "no quest now" lines
                                        // with the same speaker.
                                        if ((questId = selectedGameObject.quests.findAvailable(speaker, selectedGameObject.currentScene.commander.stats[14])) > 0) {
                                            selectedGameObject.quests.accept(questId);
                                            selectedGameObject.dialog.setMode(26);
                                            selectedGameObject.dialog.textOverrides[2] = selectedGameObject.quests.description;
                                            selectedGameObject.dialog.questId = questId;
                                            selectedGameObject.dialog.speakerId = speaker;
                                            break;
                                        }
                                        selectedGameObject.dialog.setMode(24);
                                        selectedGameObject.dialog.speakerId = speaker;
                                        selectedGameObject.dialog.textOverrides[1] = "Gi\u1edd ta kh\u00f4ng c\u00f3 nhi\u1ec7m v\u1ee5 cho ng\u01b0\u01a1i, quay l\u1ea1i sau \u0111i!";
                                        selectedGameObject.dialog.textOverrides[2] = "qua m\u1ed9t th\u1eddi gian ng\u1eafn tr\u1edf l\u1ea1i \u0111i";
                                        break;
                                    }
                                case 3:
                                    selectedGameObject.currentScene.goBack(selectedGameObject.currentScene.commander.cityId);
                                    gameStates = 21;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 11:
                        // A skill upgrade is checked in a fixed order: stats[32] must be non-zero,
                        // the level must be below its maximum, the attribute requirement must be
                        // met, and canUpgrade must pass. The first failing check shows its message
                        // and leaves subState unchanged.
                        if (selection[0] == 2) {
                            if (selectedGameObject.currentScene.commander.stats[32] == 0) {
                                this.draw.showMessage("kh\u00f4ng c\u00f3 k\u1ef9 n\u0103ng \u0111i\u1ec3m");
                                break;
                            }
                            if (selectedGameObject.currentScene.commander.skills.level(selection[1]) >= selectedGameObject.currentScene.commander.skills.maxLevel(selection[1])) {
                                this.draw.showMessage("\u0111\u00e3 \u0111\u1ea1t \u0111\u1eb3ng c\u1ea5p cao nh\u1ea5t");
                                break;
                            }
                            SkillSet skillSet = selectedGameObject.currentScene.commander.skills;
                            int skillId = selection[1];
                            Commander commander = selectedGameObject.currentScene.commander;
                            int id = skillId;
                            SkillSet skills = skillSet;
                            int required = skillSet.requiredAttribute(id);
                            int meetsRequirement;
                            // Column 2 of the skill table names the attribute the skill depends on.
                            switch (skills.table[id][2]) {
                                case 1:
                                    if (commander.stats[20] >= required) {
                                        meetsRequirement = 1;
                                        break;
                                    }
                                    meetsRequirement = 0;
                                    break;
                                case 2:
                                    if (commander.stats[21] >= required) {
                                        meetsRequirement = 1;
                                        break;
                                    }
                                    meetsRequirement = 0;
                                    break;
                                case 3:
                                    if (commander.stats[22] >= required) {
                                        meetsRequirement = 1;
                                        break;
                                    }
                                    meetsRequirement = 0;
                                    break;
                                case 4:
                                    if (commander.stats[23] >= required) {
                                        meetsRequirement = 1;
                                        break;
                                    }
                                    meetsRequirement = 0;
                                    break;
                                default:
                                    meetsRequirement = 0;
                                    break;
                            }
                            // When the requirement is not met, the message is shown and the
                            // upgrade prompt is not opened.
                            if (meetsRequirement == 0) {
                                this.draw.showMessage("t\u01b0\u01a1ng quan thu\u1ed9c t\u00ednh c\u1ea5p b\u1eadc ch\u01b0a \u0111\u1ee7");
                                break;
                            }
                            if (!selectedGameObject.currentScene.commander.skills.canUpgrade(selection[1])) {
                                this.draw.showMessage("Ch\u01b0a th\u1ec3 th\u0103ng c\u1ea5p!");
                                break;
                            }
                            Draw.prompt = "N\u00e2ng c\u00e2p k\u1ef9 n\u0103ng n\u00e0y nghe?";
                            subState = 112;
                        }
                        break;
                    case 12:
                        // selection[0] picks the panel: 3 is worn equipment and 4 is the bag.
                        // selection[1] is the item within it.
                        switch (selection[0]) {
                            case 3:
                                // An equipment slot holding 0 is empty, so confirm is ignored
                                // there.
                                if (selectedGameObject.currentScene.commander.equipment.slotItem(selection[1]) != 0) {
                                    Draw.prompt = "Th\u00e1o trang b\u1ecb n\u00e0y nghe?";
                                    subState = 122;
                                }
                                break;
                            case 4:
                                // Item types 3, 4, 6 and 7 each open their own action menu.
                                // actionIndex is reset so the menu starts at its first entry.
                                // Other types ignore confirm.
                                switch (selectedGameObject.currentScene.commander.bag.itemType(selection[1])) {
                                    case 3:
                                        subState = 123;
                                        actionIndex = 0;
                                        break;
                                    case 4:
                                        subState = 124;
                                        actionIndex = 0;
                                        break;
                                    case 6:
                                        subState = 125;
                                        actionIndex = 0;
                                        break;
                                    case 7:
                                        subState = 126;
                                        actionIndex = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 13:
                        // generalAt yields the general at the cursor cell. Only a value above zero
                        // opens the action menu, and that value stays in selection[0].
                        selection[0] = selectedGameObject.currentScene.commander.generalAt(cursorX, cursorY);
                        if (selection[0] > 0) {
                            subState = 131;
                            actionIndex = 0;
                        }
                        break;
                    case 15:
                        // When stats[31] is zero, the message is shown and no prompt is opened.
                        if (selectedGameObject.currentScene.commander.stats[31] == 0) {
                            this.draw.showMessage("kh\u00f4ng c\u00f3 thu\u1ed9c t\u00ednh \u0111i\u1ec3m");
                            break;
                        }
                        // Choices 1 to 4 all lead to the same confirmation state 151, with only
                        // the prompt text differing. Any other value does nothing.
                        switch (selection[1]) {
                            case 1:
                                Draw.prompt = "T\u0103ng s\u1ee9c m\u1ea1nh?";
                                subState = 151;
                                break;
                            case 2:
                                Draw.prompt = "T\u0103ng nhanh nh\u1eb9n?";
                                subState = 151;
                                break;
                            case 3:
                                Draw.prompt = "T\u0103ng tr\u00ed l\u1ef1c?";
                                subState = 151;
                                break;
                            case 4:
                                Draw.prompt = "T\u0103ng m\u1ecb l\u1ef1c?";
                                subState = 151;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 21:
                        // The goods grid is ten cells wide, so the cell index is cursorX + cursorY
                        // * 10. For example, column 3 of row 2 gives 23. A result of 1 means the
                        // item was refused and a message is shown; any other result is silent.
                        if (menuController.buy(cursorX + cursorY * 10) == 1) {
                            this.draw.showMessage("T\u00fai \u0111\u00e3 \u0111\u1ea7y r\u1ed3i k\u00eca!");
                        }
                        break;
                    case 22:
                        // This uses the same cell index as buying. A result of 1 from sell shows
                        // the storage-full message.
                        if (menuController.sell(cursorX + cursorY * 10) == 1) {
                            this.draw.showMessage("kho h\u00e0ng \u0111\u00e3 \u0111\u1ea7y \uff01");
                        }
                        break;
                    case 41:
                        if (menuController.buy(cursorX + cursorY * 10) == 1) {
                            this.draw.showMessage("T\u00fai \u0111\u00e3 \u0111\u1ea7y r\u1ed3i k\u00eca!");
                        }
                        break;
                    case 42:
                        if (menuController.sell(cursorX + cursorY * 10) == 1) {
                            this.draw.showMessage("kho h\u00e0ng \u0111\u00e3 \u0111\u1ea7y \uff01");
                        }
                        break;
                    case 61:
                        if (menuController.buy(cursorX + cursorY * 10) == 1) {
                            this.draw.showMessage("T\u00fai \u0111\u00e3 \u0111\u1ea7y r\u1ed3i k\u00eca!");
                        }
                        break;
                    case 62:
                        if (menuController.sell(cursorX + cursorY * 10) == 1) {
                            this.draw.showMessage("kho h\u00e0ng \u0111\u00e3 \u0111\u1ea7y \uff01");
                        }
                        break;
                    case 91:
                        if (menuController.buy(cursorX + cursorY * 10) == 1) {
                            this.draw.showMessage("T\u00fai \u0111\u00e3 \u0111\u1ea7y r\u1ed3i k\u00eca!");
                        }
                        break;
                    case 123:
                        switch (actionIndex) {
                            case 0:
                                if (!selectedGameObject.currentScene.commander.bag.canEquip(selection[1], selectedGameObject.currentScene.commander)) {
                                    this.draw.showMessage("Ch\u01b0a \u0111\u1ee7 k\u0129 n\u0103ng \u0111\u1ec3 trang b\u1ecb n\u00f3 \u0111\u00e2u!");
                                    break;
                                }
                                Draw.prompt = "Trang b\u1ecb v\u00e0o nghe?";
                                subState = 1231;
                                break;
                            case 1:
                                Draw.prompt = new StringBuffer()
                                        .append("Ph\u00e2n gi\u1ea3i c\u00e1i n\u00e0y \u0111\u01b0\u1ee3c :")
                                        .append(selectedGameObject.currentScene.commander.dismantleValue(selection[1]))
                                        .append(", mu\u1ed1n \u0111\u00e1nh kh\u00f4ng!").toString();
                                subState = 1232;
                                break;
                            case 2:
                                subState = 12;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 124:
                        switch (actionIndex) {
                            case 0:
                                if (!selectedGameObject.currentScene.commander.bag.canEquip(selection[1], selectedGameObject.currentScene.commander)) {
                                    this.draw.showMessage("Ch\u01b0a \u0111\u1ee7 k\u0129 n\u0103ng \u0111\u1ec3 trang b\u1ecb n\u00f3 \u0111\u00e2u!");
                                    break;
                                }
                                Draw.prompt = "Trang b\u1ecb v\u00e0o nghe?";
                                subState = 1241;
                                break;
                            case 1:
                                Draw.prompt = new StringBuffer()
                                        .append("Ph\u00e2n gi\u1ea3i c\u00e1i n\u00e0y \u0111\u01b0\u1ee3c :")
                                        .append(selectedGameObject.currentScene.commander.dismantleValue(selection[1]))
                                        .append(", mu\u1ed1n \u0111\u00e1nh kh\u00f4ng!").toString();
                                subState = 1242;
                                break;
                            case 2:
                                // Strengthening is refused once the item's level equals its
                                // maximum level.
                                if (selectedGameObject.currentScene.commander.bag.level(selection[1]) == selectedGameObject.currentScene.commander.bag.maxLevel(selection[1])) {
                                    this.draw.showMessage("C\u01b0\u1eddng ho\u00e1 c\u1ea5p cao nh\u1ea5t r\u1ed3i \u0111\u00f3!");
                                    break;
                                }
                                subState = 1243;
                                break;
                            case 3:
                                subState = 12;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 125:
                        switch (actionIndex) {
                            case 0:
                                if (!selectedGameObject.currentScene.commander.canRide(selection[1])) {
                                    this.draw.showMessage("K\u0129 thu\u1eadt c\u01b0\u1ee1i ng\u1ef1a ch\u01b0a \u0111\u1ee7!");
                                    break;
                                }
                                Draw.prompt = "C\u01b0\u1ee1i con ng\u1ef1a n\u00e0y kh\u00f4ng?";
                                subState = 1251;
                                break;
                            case 1:
                                subState = 12;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 126:
                        switch (actionIndex) {
                            case 0:
                                Draw.prompt = "S\u1eed d\u1ee5ng n\u00f3 kh\u00f4ng?";
                                subState = 1261;
                                break;
                            case 1:
                                subState = 12;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 131:
                        switch (actionIndex) {
                            case 0:
                                // Remember the general's cell as the start of a move.
                                subState = 1311;
                                markedRow = cursorY;
                                markedColumn = cursorX;
                                break;
                            case 1:
                                // A general of type 5 can be neither promoted nor dismissed.
                                if (selectedGameObject.currentScene.commander.generals[selection[0]][0] == 5) {
                                    this.draw.showMessage("Kh\u00f4ng th\u1ec3 th\u0103ng c\u1ea5p t\u01b0\u1edbng...!");
                                    break;
                                }
                                // When canPromote fails, the not-enough-experience message is
                                // shown and subState stays 131.
                                if (selectedGameObject.currentScene.commander.canPromote(selection[0])) {
                                    // These are cleared because state 1312 reads markedRow as the
                                    // promotion choice, so the first option starts highlighted.
                                    // selection[2] to [4] hold the cost and the two choices until
                                    // the choice is confirmed.
                                    markedRow = 0;
                                    markedColumn = 0;
                                    selection[2] = selectedGameObject.currentScene.commander.promotionCost(selection[0]);
                                    selection[3] = selectedGameObject.currentScene.commander.promotionChoiceA(selection[0]);
                                    selection[4] = selectedGameObject.currentScene.commander.promotionChoiceB(selection[0]);
                                    subState = 1312;
                                    break;
                                }
                                this.draw.showMessage("Ch\u01b0a \u0111\u1ee7 kinh nghi\u1ec7m \u0111\u1ec3 th\u0103ng c\u1ea5p!");
                                break;
                            case 2:
                                if (selectedGameObject.currentScene.commander.generals[selection[0]][0] == 5) {
                                    this.draw.showMessage("Kh\u00f4ng th\u1ec3 gi\u1ea3i t\u00e1n ch\u1ee7 t\u01b0\u1edbng!");
                                    break;
                                }
                                Draw.prompt = "Ng\u01b0\u01a1i mu\u1ed1n \u0111u\u1ed5i ng\u01b0\u1eddi n\u00e0y \u0111i? ";
                                subState = 1313;
                                break;
                            case 3:
                                subState = 13;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Confirming on these result screens returns to building 2.
                    case 241:
                    case 242:
                    case 243:
                        subState = 2;
                        break;
                    // Confirming on these result screens returns to building 3.
                    case 321:
                    case 322:
                        subState = 3;
                        break;
                    // Confirming on these result screens returns to building 8.
                    case 831:
                    case 832:
                        subState = 8;
                        break;
                    case 1311:
                        // Confirming on the cell where the move started does nothing, and the code
                        // stays in 1311 so another target can be picked.
                        if (cursorX == markedColumn && cursorY == markedRow) {
                            break;
                        }
                        // After the swap, the cursor jumps back to the start cell and the selected
                        // general is cleared. dirtyFlags[5] is set to record that the roster order
                        // changed.
                        selectedGameObject.currentScene.commander.swapGenerals(cursorX, cursorY, markedColumn, markedRow);
                        selection[0] = 0;
                        cursorX = markedColumn;
                        cursorY = markedRow;
                        subState = 13;
                        this.dirtyFlags[5] = 1;
                        break;
                    case 1312:
                        {
                            int unitType = 100;
                            // markedRow is reused here as the chosen promotion option. A value of
                            // 0 takes selection[3] and 1 takes selection[4]. The chained
                            // assignment writes the general's new type and unitType in one step.
                            // Any other value leaves unitType at 100.
                            if (markedRow == 0) {
                                unitType = selectedGameObject.currentScene.commander.generals[selection[0]][0] = selection[3];
                            }
                            if (markedRow == 1) {
                                unitType = selectedGameObject.currentScene.commander.generals[selection[0]][0] = selection[4];
                            }
                            // After promotion, column 3 is zeroed. Columns 4 and 5 both take
                            // column 4 of the new type's UnitData row, so a type-7 unit gets
                            // UnitData.stats[7][4] in each.
                            selectedGameObject.currentScene.commander.generals[selection[0]][3] = 0;
                            selectedGameObject.currentScene.commander.generals[selection[0]][4] = UnitData.stats[unitType][4];
                            selectedGameObject.currentScene.commander.generals[selection[0]][5] = UnitData.stats[unitType][4];
                            subState = 13;
                            // dirtyFlags[6] records that a general's type and stats were
                            // rewritten.
                            this.dirtyFlags[6] = 1;
                            break;
                        }
                    default:
                        break;
                }
                // Every subState branch that ends in break reaches this refresh and the view
                // change to (1, 0). The early returns in the quest branches (an active quest, or
                // states 321 and 831) skip both calls.
                refreshMenu();
                selectedGameObject.changeView(1, 0);
                break;
            case 30:
                // During battle, confirm is handed straight to the battle object.
                selectedGameObject.battle.confirm();
                return;
            case 31:
                gameStates = 21;
                return;
            case 32:
                // The overlay is closed before the view switches to 6.
                selectedGameObject.closeOverlay();
                selectedGameObject.changeView(6, 0);
                return;
            default:
                break;
        }
    }
}
