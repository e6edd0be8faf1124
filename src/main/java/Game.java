import com.nokia.mid.ui.FullCanvas;

/**
 * A full-screen Nokia canvas that also serves as the game thread's Runnable. keyPressed turns soft
 * keys, number keys, QWERTY letter keys and MIDP game actions into changes of screenState,
 * menuState and dialog state.
 */
final class Game extends FullCanvas implements Runnable {
    public static int screenWidth2 = 320;
    /**code cho nút trái*/
    private static int leftKeyCode = 0;
    /**code cho nút phải*/
    private static int rightKeyCode = 0;
    /**mã phím mềm trái*/
    private static int leftSoftKeyCode = -21;
    /**mã phím mềm phải*/
    private static int rightSoftKeyCode = -22;
    /**
     * Any value above 0 makes the next left soft key cancel it instead of acting on the screen.
     */
    public int pendingAction = 0;
    private volatile Thread gameThread = null;
    private GTS gameState;
    /**đối tượng hiển thị thông báo*/
    private Draw dataStore;
    private MusicManager listMenu;
    public static int keyState = 0;
    /**cờ phím đã bấm: giữa, lên, xuống, trái, phải*/
    public static int firePressed = 0;
    public static int upPressed = 0;
    public static int downPressed = 0;
    public static int leftPressed = 0;
    public static int rightPressed = 0;
    /**trạng thái màn hình hiện tại*/
    public static short screenState = 1;
    /**trạng thái con của menu (cửa hàng, vật phẩm...)*/
    public static int menuState = 0;
    public static int menuOption = 0;
    public static int menuPage = 0;
    private int[] counters = new int[12];
    private static String[] labels = new String[3];
    /**
     * Entries 7 and 8 step 0 → 1 → 2. Entry 7 reaches 2 when screen 22 is left while it is 1.
     * Entry 8 reaches 2 on any command in command mode. Entries 0 to 4 are only ever set to 1
     * here.
     */
    public byte[] fftstat = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int cursorX2;
    public static int coins2;
    public Bag mtext;
    /**mã vật phẩm dùng để hồi sinh*/
    public static int reviveItemId = 88;
    private String gameCenterUrl;
    /**cờ đã nhận quân trong ngày*/
    private byte[] claimedToday = {0, 0, 0, 0, 0, 0, 0, 0};
    /** 0: không có hộp thoại; 1: đang mở; 2: đóng bằng phím trái*/
    private static byte dialogMode = 0;
    private static byte dialogQuery = 0;
    private static byte dialogType = 0;
    private int talkOption = 0;
    /**
     * The four entries differ only in the second value, which steps by 18 (79, 97, 115, 133). The
     * fourth value is 16 in every entry.
     */
    private int[][] buttonRects = {{40, 79, 42, 16}, {40, 97, 42, 16}, {40, 115, 42, 16}, {40, 133, 42, 16}};
    public StageScreen game;
    public StateBuffers inputHandler;
    public BattleField menuController;
    private int selectedSlot = 0;

    /**xử lý phím bấm: phím mềm trái, phím mềm phải, rồi phím số và phím hướng*/
    protected final synchronized void keyPressed(int k) {
        // A zero code is dropped. Because leftKeyCode and rightKeyCode start at 0, this also stops
        // them from matching until they hold real codes. The method is synchronized, so other
        // synchronized methods on this object cannot run in the middle of a key dispatch.
        if (k == 0) {
            return;
        }
        // The left soft key checks in this order. A pending action is cancelled first and the
        // current track replayed. Next, a dialog in mode 2 is closed. Only when neither applies
        // does screenState decide.
        if (k == leftKeyCode || k == leftSoftKeyCode) {
            if (pendingAction > 0) {
                pendingAction = 0;
                listMenu.playTrack(listMenu.currentTrack);
            } else if (dialogMode == 2) {
                dialogMode = 0;
            } else {
                switch (screenState) {
                    case 0:
                        // The left soft key raises the volume by 5 and the right one lowers it by
                        // 5. Both then go to screen 2.
                        listMenu.changeVolume(5);
                        setScreenState((short) 2);
                        break;
                    case 14:
                        // Save slots count from 1, so selectedSlot 0 saves into slot 1.
                        saveToSlot(selectedSlot + 1);
                        setScreenState((short) 15);
                        break;
                    case 17:
                    case 18:
                        setScreenState((short) 2);
                        break;
                    case 19:
                        gameState.quit();
                        break;
                    case 21:
                        // This acts only when phase is at most 1 and no animation remains. In
                        // battle it toggles command mode and moves fftstat[8] from 0 to 1.
                        // Otherwise it opens screen 25 and moves fftstat[7] from 0 to 1.
                        if (StageScreen.phase <= 1 && game.animation.remaining == 0) {
                            if (game != null && game.isInBattle()) {
                                if (game.currentScene != null) {
                                    // Scene.commandMode is static, so the toggle applies to every
                                    // scene.
                                    Scene.commandMode = !Scene.commandMode;
                                }
                                if (fftstat[8] == 0) {
                                    fftstat[8] = 1;
                                }
                                break;
                            }
                            setScreenState((short) 25);
                            if (fftstat[7] == 0) {
                                fftstat[7] = 1;
                            }
                        }
                        break;
                    case 23:
                        screenState = 21;
                        break;
                    case 25:
                        // Menu states nest by decimal digit: a child is its parent times ten plus
                        // one digit. For example, the left key takes 21 to 211 and the right key
                        // takes 21 to 212. The left key confirms one level down and the right key
                        // steps back up. A zero balance sends the player back to the single-digit
                        // parent instead.
                        switch (menuState) {
                            case 21:
                                if (menuController.balance == 0) {
                                    menuState = 2;
                                    break;
                                }
                                menuState = 211;
                                break;
                            case 22:
                                if (menuController.balance == 0) {
                                    menuState = 2;
                                    break;
                                }
                                menuState = 221;
                                break;
                            case 24:
                                if (game.animation.remaining <= 0) {
                                    // Gold is checked against upgradeCost before the level
                                    // changes. spendGold below calls upgradeCost again after the
                                    // increment, so the amount charged is whatever it returns for
                                    // the raised level.
                                    if (game.currentScene.player.getGold() < UnitTable.upgradeCost(game.selectedIndex())) {
                                        menuState = 241;
                                        break;
                                    }
                                    int index = game.selectedIndex();
                                    // cấp tối đa là 10
                                    int upgraded;
                                    // Column 7 of the row holds the level, capped at 10. At the
                                    // cap nothing changes and state 242 reports it. Below the cap
                                    // the level rises by one, and 243 follows the charge.
                                    if (UnitTable.rows[index][7] == 10) {
                                        upgraded = 0;
                                    } else {
                                        UnitTable.rows[index][7]++;
                                        upgraded = 1;
                                    }
                                    if (upgraded == 0) {
                                        menuState = 242;
                                        break;
                                    }
                                    game.currentScene.player.spendGold(UnitTable.upgradeCost(game.selectedIndex()));
                                    menuState = 243;
                                }
                                break;
                            case 41:
                                if (menuController.balance == 0) {
                                    menuState = 4;
                                    break;
                                }
                                menuState = 411;
                                break;
                            case 42:
                                if (menuController.balance == 0) {
                                    menuState = 4;
                                    break;
                                }
                                menuState = 421;
                                break;
                            case 61:
                                if (menuController.balance == 0) {
                                    menuState = 6;
                                    break;
                                }
                                menuState = 611;
                                break;
                            case 62:
                                if (menuController.balance == 0) {
                                    menuState = 6;
                                    break;
                                }
                                menuState = 621;
                                break;
                            case 91:
                                if (menuController.balance != 0) {
                                    menuState = 911;
                                    break;
                                }
                                // không có gì để mua: quay về như 912
                            case 912:
                                screenState = 21;
                                break;
                            case 112:
                                // counters[1] is the argument for every item action on this
                                // screen. State 1313 uses counters[0] instead.
                                game.currentScene.player.useItem(counters[1]);
                                menuState = 11;
                                fftstat[1] = 1;
                                break;
                            case 121:
                                game.currentScene.player.equip(counters[1]);
                                menuState = 12;
                                fftstat[0] = 1;
                                break;
                            case 122:
                                {
                                    int result;
                                    // A result of 1 only adds a message. The state returns to 12
                                    // either way.
                                    if ((result = game.currentScene.player.unequip(counters[1])) == 1) {
                                        dataStore.showMessage("Kh\u00f4ng \u0111\u1ee7 ch\u1ed7 ch\u1ee9a v\u1eadt ph\u1ea9m!");
                                    }
                                    menuState = 12;
                                    break;
                                }
                            case 151:
                                game.currentScene.player.equip(counters[1]);
                                menuState = 15;
                                fftstat[0] = 1;
                                break;
                            case 211:
                                {
                                    int index = game.selectedIndex();
                                    // A result of 2 keeps the player in 21 with a message. Any
                                    // other result is treated as done, and the player's gold is
                                    // overwritten with menuController.gold, so the controller's
                                    // gold must already include the trade.
                                    if (menuController.trade(game.army.units[index], game.currentScene.player.inventory) == 2) {
                                        menuState = 21;
                                        dataStore.showMessage("ti\u1ec1n c\u1ee7a ng\u00e0i kh\u00f4ng \u0111\u1ee7!");
                                        break;
                                    }
                                    menuState = 2;
                                    game.currentScene.player.setGold(menuController.gold);
                                    break;
                                }
                            case 212:
                                menuState = 2;
                                break;
                            case 221:
                                {
                                    int index = game.selectedIndex();
                                    // The 22, 42 and 62 paths test for a result of 1 instead of 2.
                                    // Any other result again copies menuController.gold into the
                                    // player.
                                    if (menuController.trade(game.army.units[index], game.currentScene.player.inventory) == 1) {
                                        menuState = 22;
                                        dataStore.showMessage("Ng\u01b0\u01a1i kh\u00f4ng \u0111\u1ee7 ti\u1ec1n r\u1ed3i!");
                                        break;
                                    }
                                    menuState = 2;
                                    game.currentScene.player.setGold(menuController.gold);
                                    break;
                                }
                            case 222:
                                menuState = 2;
                                break;
                            case 241:
                            case 242:
                            case 243:
                                menuState = 2;
                                break;
                            case 411:
                                if (menuController.trade(game.army.gear, game.currentScene.player.inventory) == 2) {
                                    menuState = 41;
                                    dataStore.showMessage("ti\u1ec1n c\u1ee7a ng\u00e0i kh\u00f4ng \u0111\u1ee7!");
                                    break;
                                }
                                menuState = 4;
                                game.currentScene.player.setGold(menuController.gold);
                                break;
                            case 412:
                                menuState = 4;
                                break;
                            case 421:
                                if (menuController.trade(game.army.gear, game.currentScene.player.inventory) == 1) {
                                    menuState = 42;
                                    dataStore.showMessage("Ng\u01b0\u01a1i kh\u00f4ng \u0111\u1ee7 ti\u1ec1n r\u1ed3i!");
                                    break;
                                }
                                menuState = 4;
                                game.currentScene.player.setGold(menuController.gold);
                                break;
                            case 422:
                                menuState = 4;
                                break;
                            case 611:
                                if (menuController.trade(game.army.supply, game.currentScene.player.inventory) == 2) {
                                    menuState = 61;
                                    dataStore.showMessage("ti\u1ec1n c\u1ee7a ng\u00e0i kh\u00f4ng \u0111\u1ee7!");
                                    break;
                                }
                                menuState = 6;
                                game.currentScene.player.setGold(menuController.gold);
                                break;
                            case 612:
                                menuState = 6;
                                break;
                            case 621:
                                if (menuController.trade(game.army.supply, game.currentScene.player.inventory) == 1) {
                                    menuState = 62;
                                    dataStore.showMessage("Ng\u01b0\u01a1i kh\u00f4ng \u0111\u1ee7 ti\u1ec1n r\u1ed3i!");
                                    break;
                                }
                                menuState = 6;
                                game.currentScene.player.setGold(menuController.gold);
                                break;
                            case 622:
                                menuState = 6;
                                break;
                            // A successful special trade leaves straight to screen 21 rather than
                            // back to a parent menu state.
                            case 911:
                                if (menuController.trade(game.army.special, game.currentScene.player.inventory) == 2) {
                                    menuState = 91;
                                    dataStore.showMessage("ti\u1ec1n c\u1ee7a ng\u00e0i kh\u00f4ng \u0111\u1ee7!");
                                    break;
                                }
                                screenState = 21;
                                game.currentScene.player.setGold(menuController.gold);
                                break;
                            case 1231:
                                game.currentScene.player.applyItem(counters[1]);
                                menuState = 12;
                                break;
                            case 1232:
                                game.currentScene.player.discardItem(counters[1]);
                                menuState = 12;
                                break;
                            case 1241:
                                game.currentScene.player.applyItem(counters[1]);
                                menuState = 12;
                                fftstat[2] = 1;
                                break;
                            case 1242:
                                game.currentScene.player.discardItem(counters[1]);
                                menuState = 12;
                                fftstat[4] = 1;
                                break;
                            case 1243:
                                // cường hoá: kiểm tra cấp tối đa và nguyên liệu
                                if (counters[2] == counters[3]) {
                                    dataStore.showMessage("\u0110\u1ea1t cao nh\u1ea5t r\u1ed3i m\u00e0!");
                                    break;
                                }
                                if (counters[4] <= counters[5] && counters[6] <= counters[7]) {
                                    menuState = 1245;
                                    counters[10] = 0;
                                    fftstat[3] = 1;
                                    break;
                                }
                                dataStore.showMessage("T\u00e0i li\u1ec7u c\u01b0\u1eddng ho\u00e1 kh\u00f4ng \u0111\u1ee7!");
                                break;
                            case 1251:
                                game.currentScene.player.applyItem(counters[1]);
                                menuState = 12;
                                break;
                            case 1261:
                                game.currentScene.player.processItem(counters[1]);
                                dataStore.showMessage(labels[1]);
                                menuState = 12;
                                break;
                            case 1313:
                                game.currentScene.player.activate(counters[0]);
                                menuState = 13;
                                break;
                            default:
                                break;
                        }
                        // This runs after every left-key press on screen 25, even for menu states
                        // the switch above ignores. The scene is reset and refreshed, and the info
                        // lines are rebuilt, whether or not anything changed.
                        game.setState(1, 0);
                        game.currentScene.refresh();
                        updateInfoLines();
                        break;
                    case 33:
                        screenState = 2;
                        gameState.openUrl(gameCenterUrl);
                        break;
                    case 34:
                        // dùng vật phẩm hồi sinh nếu còn
                        if (game.baseScene.player.inventory.count(reviveItemId) > 0) {
                            game.baseScene.player.inventory.remove(reviveItemId, 1);
                            game.currentScene.player.attributes[5] = 1;
                            game.currentScene.player.attributes[6] = game.currentScene.player.attributes[7];
                            game.currentScene.player.attributes[12] = game.currentScene.player.attributes[13];
                            StageScreen.phase = 1;
                            game.currentScene.player.status[8] = 0;
                            StageScreen.timer = 0;
                            screenState = 21;
                            break;
                        }
                        setScreenState((short) 35);
                        break;
                    case 35:
                        setScreenState((short) 36);
                        break;
                    case 36:
                        dialogMode = 1;
                        dialogType = 4;
                        break;
                    case 37:
                        dialogMode = 1;
                        dialogType = 1;
                        break;
                    case 38:
                        // Talk options act only while no dialog is open. Options 0 to 2 open
                        // dialog types 2, 3 and 4.
                        if (dialogMode == 0) {
                            switch (talkOption) {
                                case 0:
                                    dialogMode = 1;
                                    dialogType = 2;
                                    break;
                                case 1:
                                    dialogMode = 1;
                                    dialogType = 3;
                                    break;
                                case 2:
                                    dialogMode = 1;
                                    dialogType = 4;
                                    break;
                                case 3:
                                    {
                                        if (claimedToday[1] > 0) {
                                            dataStore.showMessage("Ng\u00e0y \u0111\u00e3 d\u1eabn qu\u00e1 nhi\u1ec1u qu\u00e2n r\u1ed3i!");
                                            break;
                                        }
                                        // Option 3 needs inputHandler.counts[0] of at least 10,
                                        // and option 4 needs at least 20. Each option has its own
                                        // claimedToday flag (index 1 or 2), so claiming one does
                                        // not block the other.
                                        if (inputHandler.counts[0] < 10) {
                                            dataStore.showMessage("Ti\u00eau ph\u00ed ch\u01b0a \u0111\u1ee7 10!");
                                            break;
                                        }
                                        // The bag needs at least five free places for the four
                                        // items. With capacity 20, used 15 passes (19 < 20) and
                                        // used 16 fails (20 >= 20).
                                        if (game.currentScene.player.inventory.used + 4 >= game.currentScene.player.inventory.capacity) {
                                            dataStore.showMessage("T\u00fai \u0111\u00e3 \u0111\u1ea7y r\u1ed3i k\u00eca!");
                                            break;
                                        }
                                        // The flag is set before the four items are added. Nothing
                                        // in this class clears claimedToday.
                                        claimedToday[1] = 1;
                                        game.currentScene.player.inventory.add(63);
                                        game.currentScene.player.inventory.add(69);
                                        game.currentScene.player.inventory.add(75);
                                        game.currentScene.player.inventory.add(83);
                                        dataStore.showMessage("Nh\u1eadn th\u00e0nh c\u00f4ng, lo l\u01b0u \u0111i k\u00eca!");
                                        break;
                                    }
                                case 4:
                                    {
                                        if (claimedToday[2] > 0) {
                                            dataStore.showMessage("Ng\u00e0y \u0111\u00e3 d\u1eabn qu\u00e1 nhi\u1ec1u qu\u00e2n r\u1ed3i!");
                                            break;
                                        }
                                        if (inputHandler.counts[0] < 20) {
                                            dataStore.showMessage("Ti\u00eau ph\u00ed ch\u01b0a \u0111\u1ee7 20!");
                                            break;
                                        }
                                        if (game.currentScene.player.inventory.used + 4 >= game.currentScene.player.inventory.capacity) {
                                            dataStore.showMessage("T\u00fai \u0111\u00e3 \u0111\u1ea7y r\u1ed3i k\u00eca!");
                                            break;
                                        }
                                        claimedToday[2] = 1;
                                        game.currentScene.player.inventory.add(19);
                                        game.currentScene.player.inventory.add(34);
                                        game.currentScene.player.inventory.add(43);
                                        game.currentScene.player.inventory.add(55);
                                        dataStore.showMessage("Nh\u1eadn th\u00e0nh c\u00f4ng, lo l\u01b0u \u0111i k\u00eca!");
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // This is not an else branch. After the left-key block, the same code is tested here, and
        // it then goes on to the battle and direction dispatch below, because no branch above
        // returns.
        if (k == rightKeyCode || k == rightSoftKeyCode) {
            rightKey: switch (screenState) {
                case 0:
                    listMenu.changeVolume(-5);
                    setScreenState((short) 2);
                    break;
                case 4:
                case 5:
                case 6:
                case 11:
                    setScreenState((short) 2);
                    break;
                case 7:
                case 8:
                case 13:
                case 14:
                    setScreenState((short) 21);
                    break;
                case 18:
                    screenState = 21;
                    break;
                case 19:
                    screenState = 2;
                    break;
                case 21:
                    // Screen 22 opens only outside battle and while phase is at most 1.
                    if (StageScreen.phase <= 1 && !game.isInBattle()) {
                        screenState = 22;
                    }
                    break;
                case 22:
                    screenState = 21;
                    if (fftstat[7] == 1) {
                        fftstat[7] = 2;
                    }
                    break;
                case 23:
                    screenState = 21;
                    break;
                case 25:
                    switch (menuState) {
                        case 1:
                            menuState = 0;
                            screenState = 21;
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                            // This is ignored while an animation is still running. Otherwise
                            // returnTo gets the player's position before screen 21 returns.
                            if (game.animation.remaining <= 0) {
                                game.currentScene.returnTo(game.currentScene.player.position);
                                screenState = 21;
                            }
                            break;
                        case 11:
                            menuState = 1;
                            break rightKey;
                        case 12:
                            menuState = 1;
                            break rightKey;
                        case 13:
                            menuState = 1;
                            break rightKey;
                        case 14:
                            menuState = 1;
                            break rightKey;
                        case 15:
                            menuState = 1;
                            break rightKey;
                        case 21:
                            if (menuController.balance == 0) {
                                menuState = 2;
                                break;
                            }
                            menuState = 212;
                            break;
                        case 22:
                            if (menuController.balance == 0) {
                                menuState = 2;
                                break;
                            }
                            menuState = 222;
                            break;
                        case 24:
                            if (game.animation.remaining <= 0) {
                                menuState = 2;
                            }
                            break;
                        case 41:
                            if (menuController.balance == 0) {
                                menuState = 4;
                                break;
                            }
                            menuState = 412;
                            break;
                        case 42:
                            if (menuController.balance == 0) {
                                menuState = 4;
                                break;
                            }
                            menuState = 422;
                            break;
                        case 61:
                            if (menuController.balance == 0) {
                                menuState = 6;
                                break;
                            }
                            menuState = 612;
                            break;
                        case 62:
                            if (menuController.balance == 0) {
                                menuState = 6;
                                break;
                            }
                            menuState = 622;
                            break;
                        case 91:
                            // With a zero balance, the right key on 91 leaves to screen 21
                            // directly instead of going to 912.
                            if (menuController.balance == 0) {
                                screenState = 21;
                                break;
                            }
                            menuState = 912;
                            break;
                        case 112:
                            menuState = 11;
                            break;
                        case 121:
                        case 122:
                            menuState = 12;
                            break;
                        case 151:
                            menuState = 15;
                            break;
                        case 211:
                            menuState = 21;
                            break;
                        case 212:
                            menuState = 21;
                            break;
                        case 221:
                            menuState = 22;
                            break;
                        case 222:
                            menuState = 22;
                            break;
                        case 411:
                            menuState = 41;
                            break;
                        case 412:
                            menuState = 41;
                            break;
                        case 421:
                            menuState = 42;
                            break;
                        case 422:
                            menuState = 42;
                            break;
                        case 611:
                            menuState = 61;
                            break;
                        case 612:
                            menuState = 61;
                            break;
                        case 621:
                            menuState = 62;
                            break;
                        case 622:
                            menuState = 62;
                            break;
                        case 911:
                            menuState = 91;
                            break;
                        case 912:
                            menuState = 91;
                            break;
                        case 1231:
                        case 1232:
                            menuState = 12;
                            break;
                        case 1241:
                        case 1242:
                        case 1251:
                        case 1261:
                            menuState = 12;
                            break;
                        case 1243:
                            menuState = 12;
                            break;
                        case 1313:
                            menuState = 13;
                            break;
                        default:
                            break;
                    }
                    // Right-key back-outs from menu states 11 to 15 leave with break rightKey and
                    // skip these two resets. Every other menu state, including unmatched ones,
                    // reaches them.
                    game.setState(1, 0);
                    game.setState(7, 0);
                    break;
                case 33:
                    screenState = 2;
                    break;
                case 34:
                    // Declining on screen 34 sets phase back to 0 before going to screen 2.
                    StageScreen.phase = 0;
                    setScreenState((short) 2);
                    break;
                case 35:
                    setScreenState((short) 34);
                    break;
                case 36:
                    setScreenState((short) 34);
                    break;
                case 37:
                    screenState = 21;
                    break;
                case 38:
                    screenState = 21;
                    break;
                default:
                    break;
            }
        }
        // trong trận: phím số ra lệnh cho quân hoặc dùng ô nhanh
        if (game != null && game.currentScene != null && game.isInBattle()) {
            // In command mode every key ends the call here. Direction keys and quick slots do
            // nothing until the left soft key on screen 21 toggles the mode off.
            if (Scene.commandMode) {
                switch (k) {
                    // Keys form a grid of four rows. Digits 1-3 pair with r t y, 4-6 with f g h,
                    // 7-9 with v b n, and '*', '0', '#' with u, m, j. The row picks the value 0 to
                    // 3, and the column picks entry 1 to 3 of commands[0]. For example, '5' or 'g'
                    // sets commands[0][2] to 1. This case uses break, not return, but the return
                    // after the switch ends the call the same way.
                    case 35:
                    case 106:
                        Scene.commands[0][3] = 3;
                        fftstat[8] = 2;
                        break;
                    case 42:
                    case 117:
                        Scene.commands[0][1] = 3;
                        fftstat[8] = 2;
                        return;
                    case 48:
                    case 109:
                        Scene.commands[0][2] = 3;
                        fftstat[8] = 2;
                        return;
                    case 49:
                    case 114:
                        Scene.commands[0][1] = 0;
                        fftstat[8] = 2;
                        return;
                    case 50:
                    case 116:
                        Scene.commands[0][2] = 0;
                        fftstat[8] = 2;
                        return;
                    case 51:
                    case 121:
                        Scene.commands[0][3] = 0;
                        fftstat[8] = 2;
                        return;
                    case 52:
                    case 102:
                        Scene.commands[0][1] = 1;
                        fftstat[8] = 2;
                        return;
                    case 53:
                    case 103:
                        Scene.commands[0][2] = 1;
                        fftstat[8] = 2;
                        return;
                    case 54:
                    case 104:
                        Scene.commands[0][3] = 1;
                        fftstat[8] = 2;
                        return;
                    case 55:
                    case 118:
                        Scene.commands[0][1] = 2;
                        fftstat[8] = 2;
                        return;
                    case 56:
                    case 98:
                        Scene.commands[0][2] = 2;
                        fftstat[8] = 2;
                        return;
                    case 57:
                    case 110:
                        Scene.commands[0][3] = 2;
                        fftstat[8] = 2;
                        return;
                    default:
                        break;
                }
                return;
            }
            // Outside command mode, '1', '3', '7', '9', '*' and '#' (and their letters) use quick
            // slots 1, 2, 3, 4, 5 and 6. '2', '4', '5', '6' and '8' act like the direction and
            // fire keys. '0' does nothing.
            switch (k) {
                case 35:
                case 106:
                    game.currentScene.player.useQuickSlot(6);
                    break;
                case 42:
                case 117:
                    game.currentScene.player.useQuickSlot(5);
                    break;
                case 49:
                case 114:
                    game.currentScene.player.useQuickSlot(1);
                    break;
                case 50:
                case 116:
                    upPressed = 1;
                    decreaseSelection();
                    return;
                case 51:
                case 121:
                    game.currentScene.player.useQuickSlot(2);
                    break;
                case 52:
                case 102:
                    leftPressed = 1;
                    moveUp();
                    return;
                case 53:
                case 103:
                    firePressed = 1;
                    updateState();
                    return;
                case 54:
                case 104:
                    rightPressed = 1;
                    moveDown();
                    return;
                case 55:
                case 118:
                    game.currentScene.player.useQuickSlot(3);
                    break;
                case 56:
                case 98:
                    downPressed = 1;
                    increaseSelection();
                    return;
                case 57:
                case 110:
                    game.currentScene.player.useQuickSlot(4);
                    break;
                default:
                    break;
            }
            // Quick-slot keys break instead of returning, so their code still reaches
            // getGameAction here. The MIDP actions mapped here and below are UP 1, LEFT 2, RIGHT
            // 5, DOWN 6 and FIRE 8. Up calls decreaseSelection, down calls increaseSelection, left
            // calls moveUp, and right calls moveDown. Each sets its pressed flag before the call.
            switch (getGameAction(k)) {
                case 1:
                    upPressed = 1;
                    decreaseSelection();
                    return;
                case 2:
                    leftPressed = 1;
                    moveUp();
                    return;
                case 5:
                    rightPressed = 1;
                    moveDown();
                    return;
                case 6:
                    downPressed = 1;
                    increaseSelection();
                    return;
                case 8:
                    firePressed = 1;
                    updateState();
                    return;
                default:
                    break;
            }
            return;
        }
        // Outside battle, the device's game action is tried first. The digit and letter fallback
        // covers keys that getGameAction leaves unmapped.
        switch (getGameAction(k)) {
            case 1:
                upPressed = 1;
                decreaseSelection();
                return;
            case 2:
                leftPressed = 1;
                moveUp();
                return;
            case 5:
                rightPressed = 1;
                moveDown();
                return;
            case 6:
                downPressed = 1;
                increaseSelection();
                return;
            case 8:
                firePressed = 1;
                updateState();
                return;
            default:
                switch (k) {
                    case 50:
                    case 116:
                        upPressed = 1;
                        decreaseSelection();
                        return;
                    case 52:
                    case 102:
                        leftPressed = 1;
                        moveUp();
                        return;
                    case 53:
                    case 103:
                        firePressed = 1;
                        updateState();
                        return;
                    case 54:
                    case 104:
                        rightPressed = 1;
                        moveDown();
                        return;
                    case 56:
                    case 98:
                        downPressed = 1;
                        increaseSelection();
                        return;
                    default:
                        return;
                }
        }
    }
}
