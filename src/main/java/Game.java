import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen Nokia canvas that also serves as the game thread's Runnable. keyPressed turns soft
 * keys, number keys, QWERTY letter keys and MIDP game actions into changes of screenState,
 * menuState and dialog state.
 * <p>
 * Canvas that draws whichever screen screenState selects; the static state fields are shared with
 * other classes, which switch screens by changing them.
 * <p>
 * Full-screen canvas that also holds the save and load routines, each writing one record per RMS
 * store named in recordNames.
 */
final class Game extends FullCanvas implements Runnable {
    /**
     * Default canvas size. The fixed layout tables below assume these values, and every centred box
     * is placed by subtracting its size from them.
     */
    public static int screenWidth = 240;
    /**
     * This is used as the screen height throughout.
     */
    public static int screenHeight = 320;
    /**code cho nút trái*/
    private static int leftKeyCode = 0;
    /**code cho nút phải*/
    private static int rightKeyCode = 0;
    /**mã phím mềm trái*/
    private static int leftSoftKeyCode = -21;
    /**mã phím mềm phải*/
    private static int rightSoftKeyCode = -22;
    private int frameDelay = 50;
    /**
     * Any value above 0 makes the next left soft key cancel it instead of acting on the screen.
     */
    public int pendingAction = 0;
    /**
     * Volatile so that a change made on one thread is seen by the thread running the loop.
     */
    private volatile Thread gameThread = null;
    private GTS midlet;
    /**đối tượng hiển thị thông báo*/
    private Draw display;
    private MusicManager music;
    public static int frameTick = 0;
    private int mainMenuIndex = 0;
    private int lastMainMenuIndex = 6;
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
    private static int menuRow = 0;
    public static int selectedSlot = 0;
    public static int cursorRow = 0;
    private static int subMenuRow = 0;
    private static int markedColumn = 0;
    private static int markedRow = 0;
    /**
     * Slots 1 to 10 carry the forging step: item, level, bonus, material, amount needed, amount
     * owned, extra material, extra needed, extra owned, progress.
     * <p>
     * counters[0] tags the kind of entry shown (1 level, 2 skill, 3 equipment, 4 item),
     * counters[1] holds its index, and counters[2] bounds the panel count in mode 1312.
     * <p>
     * counters[0] holds a panel or general index, and counters[1] an item or skill index.
     * Entries 2 to 4 carry the number of promotion choices and the two choices.
     */
    private int[] counters = new int[12];
    /**
     * These three lines are static and shared; each branch of updateInfoLines sets all three,
     * nulling the ones it does not use.
     */
    private static String[] labels = new String[3];
    /**
     * Entries 7 and 8 step 0 → 1 → 2. Entry 7 reaches 2 when screen 22 is left while it is 1.
     * Entry 8 reaches 2 on any command in command mode. Entries 0 to 4 are only ever set to 1
     * here.
     * <p>
     * Entry 5 is set after generals are swapped and entry 6 after a promotion.
     */
    public byte[] flags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** Saved statistics, one int each per save slot (kinds 2 to 6 of bag.checkLimit). */
    public static int scrollCount = 0;
    public static int actionCount = 0;
    public static int totalVisits = 0;
    public static int keyCount = 0;
    public static int gemCount = 0;
    private static int bestTime = 0;
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    public Bag bag;
    public static int listX = 72;
    /**mã vật phẩm dùng để hồi sinh*/
    public static int reviveItemId = 88;
    private static InfoBar audioPlayer;
    private String forumUrl;
    private Image tabStrip;
    /**cờ đã nhận quân trong ngày*/
    private byte[] giftsClaimed = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * 0: không có hộp thoại; 1: đang mở; 2: đóng bằng phím trái.
     * A value of 2 makes the next confirm press do nothing except clear the lock.
     */
    private static byte busyFlag = 0;
    private static byte lastPhase = 0;
    private static byte commandType = 0;
    private static String[] answers;
    private static String[] codeIds = { "00", "01", "06", "15", "03" };
    private static String needCachedGame = "";
    private static String lastMessage;
    private static String buildTag = "101";
    private long tpf = 0L;
    private int talkPage = 0;
    private int newAchievement = 0;
    /** Map frames counted by StageScreen between two autosave checks (reset at 42). */
    public int frameCounter = 0;
    /**
     * These are label anchors for labels[0..2], stacked 20 pixels apart near the bottom.
     */
    private int[][] labelPos = {
        {15, 180},
        {15, 200},
        {15, 220}
    };
    /**
     * Each row is {x, y, width, height} with x relative to listX. Row i is the main-menu button
     * for cursorRow i, so cursorRow must stay within 0..3.
     * The four entries differ only in the second value, which steps by 18 (79, 97, 115, 133). The
     * fourth value is 16 in every entry.
     */
    private int[][] attributeButtons = {
		{40, 79, 42, 16},
		{40, 97, 42, 16},
		{40, 115, 42, 16},
		{40, 133, 42, 16}
    };
    /**
     * Each row is an {x, y} offset, with x added to listX, used to place the main-menu bars and
     * values.
     */
    private int[][] statOffsets = {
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
     * Offsets inside the forging box: item icon, level bar, material needed, material owned, extra
     * needed, extra owned.
     */
    private int[][] boxCoords = { { 40, 32 }, { 120, 32 }, { 40, 57 }, { 40, 83 }, { 100, 57 }, { 100, 83 } };
    /**
     * { x, y, width, height } of the forging progress area, relative to the box.
     */
    private int[] barRect = { 13, 29, 215, 73 };
    /**
     * One row origin per list line, so the task list can show at most five entries.
     */
    private int[][] taskRows = { { 10, 5 }, { 10, 25 }, { 10, 45 }, { 10, 65 }, { 10, 85 } };
    /**
     * Positions of the task summary, hint, reward and progress lines.
     */
    private int[][] detailPositions = { { 15, 115 }, { 15, 170 }, { 15, 190 }, { 15, 210 } };
    private int[] shopGridA = { 8, 20, 16, 16, 16, 16 };
    private int[] shopGridB = { 8, 20, 16, 16, 16, 16 };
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
    private int[][] equipCells = {
		{17, 5, 22, 22},
		{41, 5, 22, 22},
		{65, 5, 22, 22},
		{89, 5, 22, 22},
		{113, 5, 22, 22},
		{137, 5, 22, 22}
    };
    private int[] slotPanelY = { 50, 90, 130 };
    private short screenAfterLoading = 21;
    private int loadTicks = 0;
    public StageScreen stage;
    public StateBuffers inputHandler;
    public BattleField trade;
    private int slotRow = 0;
    private String[] levelTitles = { "", "cấp Sức khoẻ", "cấp Nhanh nhẹn", "cấp trí lực", "cấp mị lực" };
    /**
     * Index 0 is the header store and 4 the temp store; loading uses slotRow + 1, so dialog
     * rows 0 to 2 map to the three save stores.
     */
    // Record store names: index 0 holds the shared header, 1-3 the save slots, 4 a temporary save.
    private String[] recordNames = {"GTSSG_HEAD", "GTSSG_SAVE1", "GTSSG_SAVE2", "GTSSG_SAVE3", "GTSSG_TEMP"};
    private static Random random;
    /**
     * In-game menu (menu state 1), inside its 120x200 box: rows 0 to 7 are { x, y, highlight,
     * label id, second label id (0 = none) } for attributes, skills, bag, generals, quests,
     * sound, help and main menu (Draw labels 61 to 68); row 8 is where the tab strip (entry 8,
     * the shop pages of screen 38) is drawn.
     */
    private int[][] menuSlots = {
        {20, 8, 0, 61, 0},
        {20, 28, 0, 62, 0},
        {20, 48, 0, 63, 0},
        {20, 68, 0, 64, 0},
        {20, 88, 0, 65, 0},
        {20, 108, 0, 66, 0},
        {20, 128, 0, 67, 0},
        {20, 148, 0, 68, 0},
        {10, 172, 0, 0, 0}
    };
    /** Captions of the achievements 1 to 7 (newAchievement) shown on screen 23. */
    private String[] achievementCaptions = {
        "",
        "Đạt thành tựu: Thu thập đủ bảo vật thứ nhất!",
        "Đạt thành tựu: Thu thập đủ bảo vật thứ hai!",
        "Đạt thành tựu: Hoàn thành nhiệm vụ lớn thứ nhất!",
        "Đạt thành tựu: Hoàn thành nhiệm vụ lớn thứ hai!",
        "Đạt thành tựu: Hoàn thành nhiệm vụ lớn thứ ba!",
        "Đạt thành tựu: Anh hùng trăm trận!",
        "Đạt thành tựu: Danh tướng thiên hạ!"
    };
    /**
     * Page texts: 0 the unlock page (screen 37), 1 to 5 the pages of screen 38 (one per talk
     * option), 3 also on screen 36.
     */
    private String[] shopMessages = {
        "Gởi tin nhắn để mở khoá toàn bộ trò chơi, tặng thêm 2000 tiền. Phím trái: gởi tin, phím phải: quay lại.",
        "Mua tiền: gởi một tin nhắn để nhận ngay 9000 tiền.",
        "Mua điểm: gởi một tin nhắn để nhận 4 điểm thuộc tính và 4 điểm kỹ năng.",
        "Mua hồi sinh thạch: gởi một tin nhắn để nhận 4 viên hồi sinh thạch, chết rồi có thể sống lại tại chỗ.",
        "Quà tiêu phí 10: tiêu phí đủ 10 thì mỗi ngày được nhận một gói quà gồm 4 vật phẩm.",
        "Quà tiêu phí 20: tiêu phí đủ 20 thì mỗi ngày được nhận một gói quà quý gồm 4 vật phẩm."
    };
    /** Result notices of the purchase kinds 1 to 4 (commandType). */
    private static String[] purchaseResults = {
        "",
        "Mở khoá thành công! Nhận được 2000 tiền.",
        "Mua thành công! Nhận được 9000 tiền.",
        "Mua thành công! Nhận được 4 điểm thuộc tính và 4 điểm kỹ năng.",
        "Mua thành công! Nhận được 4 hồi sinh thạch."
    };
    /** Main menu entries 0 to 6, chosen with left/right (mainMenuIndex). */
    private String[] mainMenuLabels = {"Trò chơi mới", "Tải lại", "Âm thanh", "Hướng dẫn", "Giới thiệu", "Diễn đàn", "Thoát"};
    private String disclaimerText = "Bản dùng thử đã hết. Muốn chơi tiếp cần gởi 2 tin nhắn để mở khoá toàn bộ trò chơi, tặng thêm 2000 tiền. Phím trái: gởi tin, phím phải: quay lại.";
    /** Names of the stat an item raises, indexed by statIndexAt: none, attack, defence, speed, max HP, max MP. */
    private String[] statNames = {"", "Công +", "Thủ +", "Tốc +", "Sinh lực +", "Nội lực +"};

    /**
     * Builds everything run, paint and the key handlers use before the MIDlet shows the canvas:
     * the Draw, the started MusicManager, the Bag before the StateBuffers that loadProgress fills,
     * the Random, the soft-key codes, the InfoBar and the BattleField. Screen 1 (splash) comes
     * first; the MIDlet then calls startThread.
     */
    Game(GTS midlet) {
        this.midlet = midlet;
        random = new Random();
        leftKeyCode = -6;
        rightKeyCode = -7;
        display = new Draw();
        music = new MusicManager();
        music.start();
        bag = new Bag();
        inputHandler = new StateBuffers();
        loadProgress();
        audioPlayer = new InfoBar();
        trade = new BattleField();
        forumUrl = midlet.getAppProperty("Forum-URL");
        tabStrip = makeTabStrip();
        setScreenState((short) 1);
    }

    /**
     * The tab strip: row 0 (21 pixels) is entry 8 of the in-game menu, then five 14-pixel tabs,
     * one per page of screen 38.
     */
    private static Image makeTabStrip() {
        String[] tabs = {"Cửa hàng", "Mua tiền", "Mua điểm", "Hồi sinh thạch", "Quà tiêu phí 10", "Quà tiêu phí 20"};
        Image image = Image.createImage(100, 92);
        Graphics g = image.getGraphics();
        g.setColor(0x29292C);
        g.fillRect(0, 0, 100, 92);
        for (int i = 0; i < tabs.length; i++) {
            Draw.drawText(g, tabs[i], 5, i == 0 ? 3 : 7 + i * 14, 0xFFEFC500, 0);
        }
        return image;
    }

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
                music.playTrack(music.currentTrack);
            } else if (busyFlag == 2) {
                busyFlag = 0;
            } else {
                switch (screenState) {
                    case 0:
                        // The left soft key raises the volume by 5 and the right one lowers it by
                        // 5. Both then go to screen 2.
                        music.changeVolume(5);
                        setScreenState((short) 2);
                        break;
                    case 14:
                        // Save slots count from 1, so slotRow 0 saves into slot 1.
                        saveToSlot(slotRow + 1);
                        setScreenState((short) 15);
                        break;
                    case 17:
                    case 18:
                        setScreenState((short) 2);
                        break;
                    case 19:
                        midlet.quit();
                        break;
                    case 21:
                        // This acts only when phase is at most 1 and no animation remains. In
                        // battle it toggles command mode and moves flags[8] from 0 to 1.
                        // Otherwise it opens screen 25 and moves flags[7] from 0 to 1.
                        if (StageScreen.phase <= 1 && stage.dialog.scriptId == 0) {
                            if (stage != null && stage.isBattleStage()) {
                                if (stage.currentScene != null) {
                                    // Scene.paused is static, so the toggle applies to every
                                    // scene.
                                    Scene.paused = !Scene.paused;
                                }
                                if (flags[8] == 0) {
                                    flags[8] = 1;
                                }
                                break;
                            }
                            setScreenState((short) 25);
                            if (flags[7] == 0) {
                                flags[7] = 1;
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
                                if (trade.balance == 0) {
                                    menuState = 2;
                                    break;
                                }
                                menuState = 211;
                                break;
                            case 22:
                                if (trade.balance == 0) {
                                    menuState = 2;
                                    break;
                                }
                                menuState = 221;
                                break;
                            case 24:
                                if (stage.dialog.scriptId <= 0) {
                                    // Gold is checked against upgradeCost before the level
                                    // changes. spendGold below calls upgradeCost again after the
                                    // increment, so the amount charged is whatever it returns for
                                    // the raised level.
                                    if (stage.currentScene.hero.getGold() < Army.upgradeCost(stage.currentCityIndex())) {
                                        menuState = 241;
                                        break;
                                    }
                                    int index = stage.currentCityIndex();
                                    // cấp tối đa là 10
                                    int upgraded;
                                    // Column 7 of the row holds the level, capped at 10. At the
                                    // cap nothing changes and state 242 reports it. Below the cap
                                    // the level rises by one, and 243 follows the charge.
                                    if (Army.cities[index][7] == 10) {
                                        upgraded = 0;
                                    } else {
                                        Army.cities[index][7]++;
                                        upgraded = 1;
                                    }
                                    if (upgraded == 0) {
                                        menuState = 242;
                                        break;
                                    }
                                    stage.currentScene.hero.spendGold(Army.upgradeCost(stage.currentCityIndex()));
                                    menuState = 243;
                                }
                                break;
                            case 41:
                                if (trade.balance == 0) {
                                    menuState = 4;
                                    break;
                                }
                                menuState = 411;
                                break;
                            case 42:
                                if (trade.balance == 0) {
                                    menuState = 4;
                                    break;
                                }
                                menuState = 421;
                                break;
                            case 61:
                                if (trade.balance == 0) {
                                    menuState = 6;
                                    break;
                                }
                                menuState = 611;
                                break;
                            case 62:
                                if (trade.balance == 0) {
                                    menuState = 6;
                                    break;
                                }
                                menuState = 621;
                                break;
                            case 91:
                                if (trade.balance != 0) {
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
                                stage.currentScene.hero.upgradeSkill(counters[1]);
                                menuState = 11;
                                flags[1] = 1;
                                break;
                            case 121:
                                stage.currentScene.hero.raiseAttribute(counters[1]);
                                menuState = 12;
                                flags[0] = 1;
                                break;
                            case 122:
                                {
                                    // A result of 1 only adds a message. The state returns to 12
                                    // either way.
                                    if (stage.currentScene.hero.unequip(counters[1]) == 1) {
                                        display.showMessage("Kh\u00f4ng \u0111\u1ee7 ch\u1ed7 ch\u1ee9a v\u1eadt ph\u1ea9m!");
                                    }
                                    menuState = 12;
                                    break;
                                }
                            case 151:
                                stage.currentScene.hero.raiseAttribute(counters[1]);
                                menuState = 15;
                                flags[0] = 1;
                                break;
                            case 211:
                                {
                                    int index = stage.currentCityIndex();
                                    // A result of 2 keeps the player in 21 with a message. Any
                                    // other result is treated as done, and the player's gold is
                                    // overwritten with trade.rightGold, so the controller's
                                    // gold must already include the trade.
                                    if (trade.settle(stage.army.stores[index], stage.currentScene.hero.bag) == 2) {
                                        menuState = 21;
                                        display.showMessage("ti\u1ec1n c\u1ee7a ng\u00e0i kh\u00f4ng \u0111\u1ee7!");
                                        break;
                                    }
                                    menuState = 2;
                                    stage.currentScene.hero.setGold(trade.rightGold);
                                    break;
                                }
                            case 212:
                                menuState = 2;
                                break;
                            case 221:
                                {
                                    int index = stage.currentCityIndex();
                                    // The 22, 42 and 62 paths test for a result of 1 instead of 2.
                                    // Any other result again copies trade.rightGold into the
                                    // player.
                                    if (trade.settle(stage.army.stores[index], stage.currentScene.hero.bag) == 1) {
                                        menuState = 22;
                                        display.showMessage("Ng\u01b0\u01a1i kh\u00f4ng \u0111\u1ee7 ti\u1ec1n r\u1ed3i!");
                                        break;
                                    }
                                    menuState = 2;
                                    stage.currentScene.hero.setGold(trade.rightGold);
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
                                if (trade.settle(stage.army.smithy, stage.currentScene.hero.bag) == 2) {
                                    menuState = 41;
                                    display.showMessage("ti\u1ec1n c\u1ee7a ng\u00e0i kh\u00f4ng \u0111\u1ee7!");
                                    break;
                                }
                                menuState = 4;
                                stage.currentScene.hero.setGold(trade.rightGold);
                                break;
                            case 412:
                                menuState = 4;
                                break;
                            case 421:
                                if (trade.settle(stage.army.smithy, stage.currentScene.hero.bag) == 1) {
                                    menuState = 42;
                                    display.showMessage("Ng\u01b0\u01a1i kh\u00f4ng \u0111\u1ee7 ti\u1ec1n r\u1ed3i!");
                                    break;
                                }
                                menuState = 4;
                                stage.currentScene.hero.setGold(trade.rightGold);
                                break;
                            case 422:
                                menuState = 4;
                                break;
                            case 611:
                                if (trade.settle(stage.army.stable, stage.currentScene.hero.bag) == 2) {
                                    menuState = 61;
                                    display.showMessage("ti\u1ec1n c\u1ee7a ng\u00e0i kh\u00f4ng \u0111\u1ee7!");
                                    break;
                                }
                                menuState = 6;
                                stage.currentScene.hero.setGold(trade.rightGold);
                                break;
                            case 612:
                                menuState = 6;
                                break;
                            case 621:
                                if (trade.settle(stage.army.stable, stage.currentScene.hero.bag) == 1) {
                                    menuState = 62;
                                    display.showMessage("Ng\u01b0\u01a1i kh\u00f4ng \u0111\u1ee7 ti\u1ec1n r\u1ed3i!");
                                    break;
                                }
                                menuState = 6;
                                stage.currentScene.hero.setGold(trade.rightGold);
                                break;
                            case 622:
                                menuState = 6;
                                break;
                            // A successful special trade leaves straight to screen 21 rather than
                            // back to a parent menu state.
                            case 911:
                                if (trade.settle(stage.army.special, stage.currentScene.hero.bag) == 2) {
                                    menuState = 91;
                                    display.showMessage("ti\u1ec1n c\u1ee7a ng\u00e0i kh\u00f4ng \u0111\u1ee7!");
                                    break;
                                }
                                screenState = 21;
                                stage.currentScene.hero.setGold(trade.rightGold);
                                break;
                            case 1231:
                                stage.currentScene.hero.equipItem(counters[1]);
                                menuState = 12;
                                break;
                            case 1232:
                                stage.currentScene.hero.dismantle(counters[1]);
                                menuState = 12;
                                break;
                            case 1241:
                                stage.currentScene.hero.equipItem(counters[1]);
                                menuState = 12;
                                flags[2] = 1;
                                break;
                            case 1242:
                                stage.currentScene.hero.dismantle(counters[1]);
                                menuState = 12;
                                flags[4] = 1;
                                break;
                            case 1243:
                                // cường hoá: kiểm tra cấp tối đa và nguyên liệu
                                if (counters[2] >= stage.currentScene.hero.bag.maxLevelAt(counters[1])) {
                                    display.showMessage("\u0110\u1ea1t cao nh\u1ea5t r\u1ed3i m\u00e0!");
                                    break;
                                }
                                if (counters[4] <= counters[5] && counters[6] <= counters[7]) {
                                    menuState = 1245;
                                    counters[10] = 0;
                                    flags[3] = 1;
                                    break;
                                }
                                display.showMessage("T\u00e0i li\u1ec7u c\u01b0\u1eddng ho\u00e1 kh\u00f4ng \u0111\u1ee7!");
                                break;
                            case 1251:
                                stage.currentScene.hero.equipItem(counters[1]);
                                menuState = 12;
                                break;
                            case 1261:
                                stage.currentScene.hero.useConsumable(counters[1]);
                                display.showMessage(labels[1]);
                                menuState = 12;
                                break;
                            case 1313:
                                stage.currentScene.hero.dismiss(counters[0]);
                                menuState = 13;
                                break;
                            default:
                                break;
                        }
                        // This runs after every left-key press on screen 25, even for menu states
                        // the switch above ignores. The scene is reset and refreshed, and the info
                        // lines are rebuilt, whether or not anything changed.
                        stage.applyTaskEffects(1, 0);
                        stage.currentScene.refresh();
                        updateInfoLines();
                        break;
                    case 33:
                        screenState = 2;
                        midlet.openUrl(forumUrl);
                        break;
                    case 34:
                        // dùng vật phẩm hồi sinh nếu còn
                        if (stage.stageScene.hero.bag.countOf(reviveItemId) > 0) {
                            stage.stageScene.hero.bag.removeUnit(reviveItemId, 1);
                            stage.currentScene.hero.stats[5] = 1;
                            stage.currentScene.hero.stats[6] = stage.currentScene.hero.stats[7];
                            stage.currentScene.hero.stats[12] = stage.currentScene.hero.stats[13];
                            StageScreen.phase = 1;
                            stage.currentScene.hero.statusFlags[8] = 0;
                            StageScreen.resultState = 0;
                            screenState = 21;
                            break;
                        }
                        setScreenState((short) 35);
                        break;
                    case 35:
                        setScreenState((short) 36);
                        break;
                    case 36:
                        busyFlag = 1;
                        commandType = 4;
                        break;
                    case 37:
                        busyFlag = 1;
                        commandType = 1;
                        break;
                    case 38:
                        // Talk options act only while no dialog is open. Options 0 to 2 open
                        // dialog types 2, 3 and 4.
                        if (busyFlag == 0) {
                            switch (talkPage) {
                                case 0:
                                    busyFlag = 1;
                                    commandType = 2;
                                    break;
                                case 1:
                                    busyFlag = 1;
                                    commandType = 3;
                                    break;
                                case 2:
                                    busyFlag = 1;
                                    commandType = 4;
                                    break;
                                case 3:
                                    {
                                        if (giftsClaimed[1] > 0) {
                                            display.showMessage("Ng\u00e0y \u0111\u00e3 d\u1eabn qu\u00e1 nhi\u1ec1u qu\u00e2n r\u1ed3i!");
                                            break;
                                        }
                                        // Option 3 needs inputHandler.counts[0] of at least 10,
                                        // and option 4 needs at least 20. Each option has its own
                                        // giftsClaimed flag (index 1 or 2), so claiming one does
                                        // not block the other.
                                        if (inputHandler.counts[0] < 10) {
                                            display.showMessage("Ti\u00eau ph\u00ed ch\u01b0a \u0111\u1ee7 10!");
                                            break;
                                        }
                                        // The bag needs at least five free places for the four
                                        // items. With capacity 20, used 15 passes (19 < 20) and
                                        // used 16 fails (20 >= 20).
                                        if (stage.currentScene.hero.bag.count + 4 >= stage.currentScene.hero.bag.capacity) {
                                            display.showMessage("T\u00fai \u0111\u00e3 \u0111\u1ea7y r\u1ed3i k\u00eca!");
                                            break;
                                        }
                                        // The flag is set before the four items are added. Nothing
                                        // in this class clears giftsClaimed.
                                        giftsClaimed[1] = 1;
                                        stage.currentScene.hero.bag.addUnit(63, 1);
                                        stage.currentScene.hero.bag.addUnit(69, 1);
                                        stage.currentScene.hero.bag.addUnit(75, 1);
                                        stage.currentScene.hero.bag.addUnit(83, 1);
                                        display.showMessage("Nh\u1eadn th\u00e0nh c\u00f4ng, lo l\u01b0u \u0111i k\u00eca!");
                                        break;
                                    }
                                case 4:
                                    {
                                        if (giftsClaimed[2] > 0) {
                                            display.showMessage("Ng\u00e0y \u0111\u00e3 d\u1eabn qu\u00e1 nhi\u1ec1u qu\u00e2n r\u1ed3i!");
                                            break;
                                        }
                                        if (inputHandler.counts[0] < 20) {
                                            display.showMessage("Ti\u00eau ph\u00ed ch\u01b0a \u0111\u1ee7 20!");
                                            break;
                                        }
                                        if (stage.currentScene.hero.bag.count + 4 >= stage.currentScene.hero.bag.capacity) {
                                            display.showMessage("T\u00fai \u0111\u00e3 \u0111\u1ea7y r\u1ed3i k\u00eca!");
                                            break;
                                        }
                                        giftsClaimed[2] = 1;
                                        stage.currentScene.hero.bag.addUnit(19, 1);
                                        stage.currentScene.hero.bag.addUnit(34, 1);
                                        stage.currentScene.hero.bag.addUnit(43, 1);
                                        stage.currentScene.hero.bag.addUnit(55, 1);
                                        display.showMessage("Nh\u1eadn th\u00e0nh c\u00f4ng, lo l\u01b0u \u0111i k\u00eca!");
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
                    music.changeVolume(-5);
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
                    if (StageScreen.phase <= 1 && !stage.isBattleStage()) {
                        screenState = 22;
                    }
                    break;
                case 22:
                    screenState = 21;
                    if (flags[7] == 1) {
                        flags[7] = 2;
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
                            if (stage.dialog.scriptId <= 0) {
                                stage.currentScene.returnTo(stage.currentScene.hero.stageId);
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
                            if (trade.balance == 0) {
                                menuState = 2;
                                break;
                            }
                            menuState = 212;
                            break;
                        case 22:
                            if (trade.balance == 0) {
                                menuState = 2;
                                break;
                            }
                            menuState = 222;
                            break;
                        case 24:
                            if (stage.dialog.scriptId <= 0) {
                                menuState = 2;
                            }
                            break;
                        case 41:
                            if (trade.balance == 0) {
                                menuState = 4;
                                break;
                            }
                            menuState = 412;
                            break;
                        case 42:
                            if (trade.balance == 0) {
                                menuState = 4;
                                break;
                            }
                            menuState = 422;
                            break;
                        case 61:
                            if (trade.balance == 0) {
                                menuState = 6;
                                break;
                            }
                            menuState = 612;
                            break;
                        case 62:
                            if (trade.balance == 0) {
                                menuState = 6;
                                break;
                            }
                            menuState = 622;
                            break;
                        case 91:
                            // With a zero balance, the right key on 91 leaves to screen 21
                            // directly instead of going to 912.
                            if (trade.balance == 0) {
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
                    stage.applyTaskEffects(1, 0);
                    stage.applyTaskEffects(7, 0);
                    break;
                case 33:
                    screenState = 2;
                    break;
                case 34:
                    // Declining on screen 34 sets phase back to 0 and clears the lost result
                    // (which would hold the fire key on the main menu) before going to screen 2.
                    StageScreen.phase = 0;
                    StageScreen.resultState = 0;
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
        if (stage != null && stage.currentScene != null && stage.isBattleStage()) {
            // In command mode every key ends the call here. Direction keys and quick slots do
            // nothing until the left soft key on screen 21 toggles the mode off.
            if (Scene.paused) {
                switch (k) {
                    // Keys form a grid of four rows. Digits 1-3 pair with r t y, 4-6 with f g h,
                    // 7-9 with v b n, and '*', '0', '#' with u, m, j. The row picks the value 0 to
                    // 3, and the column picks entry 1 to 3 of commands[0]. For example, '5' or 'g'
                    // sets commands[0][2] to 1. This case uses break, not return, but the return
                    // after the switch ends the call the same way.
                    case 35:
                    case 106:
                        Scene.commands[0][3] = 3;
                        flags[8] = 2;
                        break;
                    case 42:
                    case 117:
                        Scene.commands[0][1] = 3;
                        flags[8] = 2;
                        return;
                    case 48:
                    case 109:
                        Scene.commands[0][2] = 3;
                        flags[8] = 2;
                        return;
                    case 49:
                    case 114:
                        Scene.commands[0][1] = 0;
                        flags[8] = 2;
                        return;
                    case 50:
                    case 116:
                        Scene.commands[0][2] = 0;
                        flags[8] = 2;
                        return;
                    case 51:
                    case 121:
                        Scene.commands[0][3] = 0;
                        flags[8] = 2;
                        return;
                    case 52:
                    case 102:
                        Scene.commands[0][1] = 1;
                        flags[8] = 2;
                        return;
                    case 53:
                    case 103:
                        Scene.commands[0][2] = 1;
                        flags[8] = 2;
                        return;
                    case 54:
                    case 104:
                        Scene.commands[0][3] = 1;
                        flags[8] = 2;
                        return;
                    case 55:
                    case 118:
                        Scene.commands[0][1] = 2;
                        flags[8] = 2;
                        return;
                    case 56:
                    case 98:
                        Scene.commands[0][2] = 2;
                        flags[8] = 2;
                        return;
                    case 57:
                    case 110:
                        Scene.commands[0][3] = 2;
                        flags[8] = 2;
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
                    stage.currentScene.hero.useQuickSlot(6);
                    break;
                case 42:
                case 117:
                    stage.currentScene.hero.useQuickSlot(5);
                    break;
                case 49:
                case 114:
                    stage.currentScene.hero.useQuickSlot(1);
                    break;
                case 50:
                case 116:
                    upPressed = 1;
                    moveUp();
                    return;
                case 51:
                case 121:
                    stage.currentScene.hero.useQuickSlot(2);
                    break;
                case 52:
                case 102:
                    leftPressed = 1;
                    moveLeft();
                    return;
                case 53:
                case 103:
                    firePressed = 1;
                    confirmSelection();
                    return;
                case 54:
                case 104:
                    rightPressed = 1;
                    moveRight();
                    return;
                case 55:
                case 118:
                    stage.currentScene.hero.useQuickSlot(3);
                    break;
                case 56:
                case 98:
                    downPressed = 1;
                    moveDown();
                    return;
                case 57:
                case 110:
                    stage.currentScene.hero.useQuickSlot(4);
                    break;
                default:
                    break;
            }
            // Quick-slot keys break instead of returning, so their code still reaches
            // getGameAction here. The MIDP actions mapped here and below are UP 1, LEFT 2, RIGHT
            // 5, DOWN 6 and FIRE 8. Up calls moveUp, down calls moveDown, left
            // calls moveLeft, and right calls moveRight. Each sets its pressed flag before the call.
            switch (getGameAction(k)) {
                case 1:
                    upPressed = 1;
                    moveUp();
                    return;
                case 2:
                    leftPressed = 1;
                    moveLeft();
                    return;
                case 5:
                    rightPressed = 1;
                    moveRight();
                    return;
                case 6:
                    downPressed = 1;
                    moveDown();
                    return;
                case 8:
                    firePressed = 1;
                    confirmSelection();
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
                moveUp();
                return;
            case 2:
                leftPressed = 1;
                moveLeft();
                return;
            case 5:
                rightPressed = 1;
                moveRight();
                return;
            case 6:
                downPressed = 1;
                moveDown();
                return;
            case 8:
                firePressed = 1;
                confirmSelection();
                return;
            default:
                switch (k) {
                    case 50:
                    case 116:
                        upPressed = 1;
                        moveUp();
                        return;
                    case 52:
                    case 102:
                        leftPressed = 1;
                        moveLeft();
                        return;
                    case 53:
                    case 103:
                        firePressed = 1;
                        confirmSelection();
                        return;
                    case 54:
                    case 104:
                        rightPressed = 1;
                        moveRight();
                        return;
                    case 56:
                    case 98:
                        downPressed = 1;
                        moveDown();
                        return;
                    default:
                        return;
                }
        }
    }

	protected final void keyReleased(int i) {
		if (i == 0) {
			return;
		}
		switch (getGameAction(i)) {
			case 6 :
				downPressed = 0;
				break;

			case 1 :
				upPressed = 0;
				break;

			case 2 :
				leftPressed = 0;
				break;

			case 5 :
				rightPressed = 0;
				break;

			case 8 :
				firePressed = 0;
				break;
		}

		switch (i) {
			default :
				return;

			case 50 : // '2'
			case 116 : // 't'
				upPressed = 0;
				return;

			case 52 : // '4'
			case 102 : // 'f'
				leftPressed = 0;
				return;

			case 54 : // '6'
			case 104 : // 'h'
				rightPressed = 0;
				return;

			case 56 : // '8'
			case 98 : // 'b'
				downPressed = 0;
				return;

			case 53 : // '5'
			case 103 : // 'g'
				firePressed = 0;
				break;
		}
	}

	protected final void keyRepeated(int i) {
	}

	public final void setScreenState(short s) {
		int k = 0;
		switch (s) {
			default :
				break;

			case 1 :
			case 0 :
				frameTick = 0;
				break;

			case 2 :
				stage = null;
				System.gc();
				display.resetScreen();
				music.playTrack(0);
				frameTick = 0;
				mainMenuIndex = 0;
				break;

			case 4 :
			case 5 :
			case 8 :
				display.scrollToTop();
				break;

			case 25 :
				setMenuState(1);

				display.missionTitles = new String[Command.maxQuests];
				for (; k < Command.questCount; k++) {
					stage.taskList.loadMission(Command.questIds[k]);
					display.missionTitles[k] = stage.taskList.title;
				}

				break;

		}
		screenState = s;
	}

	public static void setMenuState(int level) {
		menuState = level;
		menuRow = 0;
		selectedSlot = 0;
		cursorRow = 0;
		subMenuRow = 0;
		markedColumn = 0;
		markedRow = 0;
		labels[0] = null;
		labels[1] = null;
		labels[2] = null;
	}

	private void refreshSelection() {
		if (Command.questCount <= 0) {
			stage.taskList.summary = null;

			return;
		}
		if (Command.questIds[cursorRow] > 0) {
			stage.taskList.loadMission(Command.questIds[cursorRow]);
		}else{
			stage.taskList.summary = null;
		}
	}

	final synchronized void startThread() {
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	public final void pause() {
		pendingAction = 2;
		music.stop();
		rightPressed = 0;
		leftPressed = 0;
		upPressed = 0;
		downPressed = 0;
		firePressed = 0;
	}

	public final void resume() {
		if (pendingAction == 2) {
			pendingAction = 1;
			if (screenState == 38 || screenState == 36 || screenState == 37) {
				pendingAction = 0;
			}

			try {
				Thread.sleep(100L);
				music.playTrack(music.currentTrack);
			} catch (Exception e) {
			}
		}
	}

	protected final void hideNotify() {
		pause();
	}

	protected final void showNotify() {
		resume();
	}

	public final void run() {

		Thread t = Thread.currentThread();

		try {
			while (t == gameThread) {

				long beginTime = System.currentTimeMillis();
				frameTick++;

				// a pending purchase is checked against the service and its reward granted
				if (busyFlag == 1) {
					switch (commandType) {
						case 1 :
							setScreenState((short) 21);
							if (InfoBar.getMode() == 0) {
								if (3 == queryService(1)) {
									needCachedGame = buildRequest("01");
									short j = inputHandler.counts[2];
									for (int i = j; i < 2; i++) {
										lastPhase = checkPair(answers[1], needCachedGame);
										if (lastPhase == 3) {
											inputHandler.counts[2]++;
											saveProgress();
										}
									}

									if (inputHandler.counts[2] >= 2) {
										busyFlag = 2;
										stage.currentScene.hero.stats[17] += 2000;
										inputHandler.counts[0] += 4;
										saveProgress();
									} else {
										busyFlag = 2;
										lastPhase = 2;
									}
								} else {
									busyFlag = 2;
									lastPhase = 2;
								}
							} else if (3 == queryService(1)) {
								lastPhase = checkPair(answers[1], answers[0]);
								busyFlag = 2;
								if (lastPhase == 3) {
									stage.currentScene.hero.stats[17] += 2000;
									inputHandler.counts[2] = 2;
									inputHandler.counts[0] += 4;
									saveProgress();
								}
							} else {
								busyFlag = 2;
								lastPhase = 2;
							}
							break;

						case 2 :
							if (3 == queryService(2)) {
								if (InfoBar.getMode() == 0) {
									needCachedGame = buildRequest("02");
									lastPhase = checkPair(answers[1], needCachedGame);
								} else {
									lastPhase = checkPair(answers[1], answers[0]);
								}
								busyFlag = 2;
								if (lastPhase == 3) {
									stage.currentScene.hero.stats[17] += 9000;
									inputHandler.counts[0] += 2;
									saveProgress();
								}
							} else {
								busyFlag = 2;
								lastPhase = 2;
							}
							break;

						case 3 :
							if (3 == queryService(3)) {
								if (InfoBar.getMode() == 0) {
									needCachedGame = buildRequest("03");
									lastPhase = checkPair(answers[1], needCachedGame);
								} else {
									lastPhase = checkPair(answers[1], answers[0]);
								}
								busyFlag = 2;
								if (lastPhase == 3) {
									stage.currentScene.hero.stats[31] += 4;
									stage.currentScene.hero.stats[32] += 4;
									inputHandler.counts[0] += 2;
									saveProgress();
								}
							} else {
								busyFlag = 2;
								lastPhase = 2;
							}
							break;

						case 4 :
							if (3 == queryService(4)) {
								if (InfoBar.getMode() == 0) {
									needCachedGame = buildRequest("04");
									lastPhase = checkPair(answers[1], needCachedGame);
								} else {
									lastPhase = checkPair(answers[1], answers[0]);
								}
								busyFlag = 2;
								if (lastPhase == 3) {
									stage.stageScene.hero.bag.addUnit(reviveItemId, 4);
									inputHandler.counts[0] += 2;
									saveProgress();
								}
							} else {
								busyFlag = 2;
								lastPhase = 2;
							}
							break;

					}
				}

				if (pendingAction <= 0) {
					switch (screenState) {
						case 20 :
							if (loadTicks < Draw.loadProgress) {
								loadTicks++;
							}
							if (loadTicks >= 50 && Draw.loadProgress >= 50) {
								screenState = screenAfterLoading;
							}
							break;

						case 21 :
							try {
								if (stage.dialog.selectedActor > 0) {
									stage.centerOnUnit(stage.dialog.selectedActor);
								} else {
									stage.centerCamera();
								}
								switch (stage.dialog.step(stage, this)) {
									case 1 :
										setScreenState((short) 17);
										break;

									case 2 :
										stage.startBattleWithCommands(stage.battleStageId(), stage.currentScene.hero,
												stage.currentScene.units[stage.targetIndex]);
										break;

									default :
										break;
								}
								if (stage.dialog.scriptId > 0) {
									break;
								}
								if (!stage.isBattleStage()) {
									// unlock achievements whose conditions are now met
									newAchievement = 0;
									int unlocked;
									if (bag != null && stage.taskList != null) {
										if (inputHandler.cells[6] != 1 && bag.entries[5][1] > 0) {
											inputHandler.cells[6] = 1;
											newAchievement = 6;
										}
										if (inputHandler.cells[7] != 1 && bag.entries[8][1] > 0) {
											inputHandler.cells[7] = 1;
											newAchievement = 7;
										}
										if (inputHandler.cells[1] != 1 && bag.entries[14][1] > 0) {
											inputHandler.cells[1] = 1;
											newAchievement = 1;
										}
										if (inputHandler.cells[2] != 1 && bag.entries[19][1] > 0) {
											inputHandler.cells[2] = 1;
											newAchievement = 2;
										}
										if (inputHandler.cells[3] != 1 && stage.taskList.data[28][3] == 4) {
											inputHandler.cells[3] = 1;
											newAchievement = 3;
										}
										if (inputHandler.cells[4] != 1 && stage.taskList.data[43][3] == 4) {
											inputHandler.cells[4] = 1;
											newAchievement = 4;
										}
										if (inputHandler.cells[5] != 1 && stage.taskList.data[48][3] == 4) {
											inputHandler.cells[5] = 1;
											newAchievement = 5;
										}
										if (newAchievement > 0) {
											saveProgress();
											unlocked = 1;
										} else {
											unlocked = 0;
										}
									} else {
										unlocked = 0;
									}
									if (unlocked == 1) {
										screenState = 23;
										break;
									}
								}
								stage.updateGame();
								if (stage.stageId == 1) {
									Input.update();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case 25 :
							try {
								if (stage.dialog.step(stage, this) == 1) {
									setScreenState((short) 17);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case 30 :
							switch (stage.lockPick.update()) {
								case 1 :
									screenState = 21;
									display.showMessage("m\u1edf kh\u00f3a th\u1ea5t b\u1ea1i \uff01");
									break;

								case 2 :
									display.showMessage("m\u1edf ra m\u1ed9t thanh kh\u00f3a");
									break;

								case 3 :
									screenState = 21;
									display.showMessage("m\u1edf kh\u00f3a th\u00e0nh c\u00f4ng");
									stage.currentScene.hero.bag.addUnit(stage.lockPick.itemId, stage.lockPick.amount);
									stage.currentScene.removeUnit(stage.targetIndex);
									Draw.showMessage((new StringBuffer()).append("l\u1ea5y \u0111\u01b0\u1ee3c ").append(stage.lockPick.amount)
											.append(" c\u00e1i ").append(display.itemNames[stage.lockPick.itemId]).toString());
									stage.applyTaskEffects(1, 0);
									keyCount++;
									break;
							}

							break;

					}
				}
				repaint();
				tpf = System.currentTimeMillis() - beginTime;
				if (tpf < frameDelay) {
					synchronized (this) {
						wait(frameDelay - tpf);
					}
				} else {
					Thread.yield();
				}

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
	}

	public static void releaseResources() {
		System.gc();
	}

  /**
   * Draws the screen for screenState, then the send-status overlay, the cursor and, last, the
   * pause screen, which covers everything else.
   */
  protected final void paint(Graphics graphics)
  {
    switch (screenState)
    {
    case 0: 
      graphics.setColor(-12234169);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      // Anchor 3 is HCENTER | VCENTER, so the image is centred on the given point.
      graphics.drawImage(display.titleImage, screenWidth / 2, screenHeight / 2, 3);
      drawLeftSoftKey(graphics);
      drawRightSoftKey(graphics);
      break;
    case 1: 
      // Splash timing follows frameTick: below 30 shows the intro image, 30 to 45 the logo, and
      // above 45 moves to the title screen.
      if (frameTick < 30)
      {
        graphics.setColor(-27136);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(display.introImage, screenWidth / 2, screenHeight / 2, 3);
      }
      else if ((frameTick >= 30) && (frameTick <= 40))
      {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(display.logoImage, screenWidth / 2, screenHeight / 2, 3);
      }
      else if ((frameTick > 40) && (frameTick <= 45))
      {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(display.logoImage, screenWidth / 2, screenHeight / 2, 3);
      }
      else if (frameTick > 45)
      {
        // The state change happens during paint, so the title screen first appears on the next
        // repaint.
        setScreenState((short) 0);
      }
      break;
    case 2: 
      drawMainMenu(graphics);
      break;
    case 17: 
      graphics.setColor(-12234169);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      // No ending picture is set anywhere; the title image is shown when it is loaded.
      if (display.titleImage != null) {
        graphics.drawImage(display.titleImage, screenWidth / 2, screenHeight / 2, 3);
      }
      drawLeftSoftKey(graphics);
      break;
    case 33: 
      display.drawQuestion(graphics, "Vào mobileforum nghe!");
      break;
    case 6: 
    case 7: 
      display.drawPanel(graphics, 0, 0, screenWidth, screenHeight, -12234169);
      display.drawLeftArrow(graphics, 30, 103);
      display.drawLevelBar(graphics, 60, 100, music.volume);
      display.drawRightArrow(graphics, 100, 103);
      drawRightSoftKey(graphics);
      break;
    case 99: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      Draw.drawNumber(graphics, this.display.digitFont, 1, 1, this.stage.currentScene.hero.pos[1], 0);
      Draw.drawNumber(graphics, this.display.digitFont, 50, 1, this.stage.currentScene.hero.pos[2], 0);
      Draw.drawNumber(graphics, this.display.digitFont, 1, 20, this.stage.currentScene.hero.stats[1], 0);
      Draw.drawNumber(graphics, this.display.digitFont, 50, 20, this.stage.currentScene.hero.stats[2], 0);
      Draw.drawNumber(graphics, this.display.digitFont, 1, 40, this.stage.currentScene.hero.stats[8], 0);
      Draw.drawNumber(graphics, this.display.digitFont, 50, 40, this.stage.currentScene.hero.stats[0], 0);
      break;
    case 30: 
      this.stage.lockPick.draw(graphics);
      break;
    case 32: 
      this.stage.drawRecruitPanel(graphics);
      break;
    case 31: 
      if (this.stage.isBattleStage()) {
        this.stage.drawWorld(graphics);
      } else {
        this.stage.drawMap(graphics);
      }
      display.drawNotice(graphics, Draw.prompt);
      break;
    case 21: 
      this.stage.paint(graphics);
      this.bag.draw(graphics);
      if ((!this.stage.isBattleStage()) && (this.stage.dialog.scriptId == 0))
      {
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
      }
      break;
    case 22: 
      this.stage.drawWorldMap(graphics);
      drawRightSoftKey(graphics);
      break;
    case 25: 
      // Here menuState selects the sub-screen. Every branch falls through to the shared dialog
      // and soft-key drawing after the switch.
      switch (menuState)
      {
      case 4: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "Tiệm rèn", 50, 10, -1084672, 1);
        if (this.stage.dialog.scriptId == 0) {
          drawPopupMenu(graphics, menuState);
        }
        break;
      case 5: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "võ quán", 50, 10, -1084672, 1);
        if (this.stage.dialog.scriptId == 0) {
          drawPopupMenu(graphics, menuState);
        }
        this.stage.drawOverlay(graphics);
        break;
      case 12: 
        drawBag(graphics, 1);
        break;
      case 11: 
        drawSkills(graphics, 1);
        break;
      case 21: 
      case 22: 
        drawShop(graphics);
        break;
      case 241: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "cửa hàng", 50, 10, -1084672, 1);
        display.drawNotice(graphics, "tiền của ngài không đủ để đầu tư!");
        break;
      case 2: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "cửa hàng", 50, 10, -1084672, 1);
        if (this.stage.dialog.scriptId == 0) {
          drawPopupMenu(graphics, menuState);
        }
        break;
      case 24: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "cửa hàng", 50, 10, -1084672, 1);
        if (this.stage.dialog.scriptId == 0) {
          this.display.drawQuestion(graphics, "Ngài có muốn đầu tư nâng cấp?");
        }
        break;
      case 242: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "cửa hàng", 50, 10, -1084672, 1);
        this.display.drawNotice(graphics, "Đã là giàu nhất rồi đó!");
        break;
      case 243: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "cửa hàng", 50, 10, -1084672, 1);
        this.display.drawNotice(graphics, "Đồ phồn vinh của thành đã tăng lên!");
        break;
      case 6: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "mã phòng", 50, 10, -1084672, 1);
        if (this.stage.dialog.scriptId == 0) {
          drawPopupMenu(graphics, menuState);
        }
        break;
      case 8: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "Quan phủ", 50, 10, -1084672, 1);
        if (this.stage.dialog.scriptId == 0) {
          drawPopupMenu(graphics, menuState);
        }
        break;
      case 122: 
        drawBag(graphics, 0);
        display.drawQuestion(graphics, Draw.prompt);
        break;
      case 121: 
        drawBag(graphics, 0);
        display.drawQuestion(graphics, Draw.prompt);
        break;
      case 123: 
        drawBag(graphics, 0);
        drawPopupMenu(graphics, menuState);
        break;
      case 124: 
        drawBag(graphics, 0);
        drawPopupMenu(graphics, menuState);
        break;
      case 125: 
        drawBag(graphics, 0);
        drawPopupMenu(graphics, menuState);
        break;
      case 126: 
        drawBag(graphics, 0);
        drawPopupMenu(graphics, menuState);
        break;
      case 61: 
      case 62: 
        drawShop(graphics);
        break;
      case 151: 
        drawAttributes(graphics);
        display.drawQuestion(graphics, Draw.prompt);
        break;
      case 112: 
        drawSkills(graphics, 0);
        display.drawQuestion(graphics, Draw.prompt);
        break;
      case 211: 
      case 221: 
        drawShop(graphics);
        display.drawQuestion(graphics, "Giao dịch nghe?");
        break;
      case 611: 
      case 621: 
        drawShop(graphics);
        display.drawQuestion(graphics, "Giao dịch nghe?");
        break;
      case 612: 
      case 622: 
        drawShop(graphics);
        display.drawQuestion(graphics, "Huỷ giao dịch lần này?");
        break;
      case 911: 
        drawShop(graphics);
        display.drawQuestion(graphics, "Giao dịch nghe?");
        break;
      case 912: 
        drawShop(graphics);
        display.drawQuestion(graphics, "Huỷ giao dịch lần này?");
        break;
      case 212: 
      case 222: 
        drawShop(graphics);
        display.drawQuestion(graphics, "Huỷ giao dịch lần này?");
        break;
      case 3: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "tửu quán", 50, 10, -1084672, 1);
        if (this.stage.dialog.scriptId == 0) {
          drawPopupMenu(graphics, menuState);
        }
        break;
      case 322: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "tửu quán", 50, 10, -1084672, 1);
        display.drawNotice(graphics, "Nhiệm vụ đã đầy... Lo hoàn thành nhiệm vụ đi...");
        break;
      case 321: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "tửu quán", 50, 10, -1084672, 1);
        display.drawNotice(graphics, "xin lỗi , ngươi ở đây tửu quán đã có một cái nhiệm vụ liễu , hoàn thành trước không thể tiếp nhận nhiệm vụ mới");
        break;
      case 13: 
        drawGenerals(graphics);
        break;
      case 14: 
        graphics.setColor(-14079700);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(-3228243);
        graphics.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
        // Box outlines are drawn for all five rows, whether or not they are used.
        for (int i = 0; i < taskRows.length; i++)
        {
          graphics.setColor(-3228243);
          graphics.drawRect(taskRows[i][0], taskRows[i][1], screenWidth -  20, 20);
        }
        graphics.setColor(-16777216);
        graphics.fillRect(10, 110, screenWidth -  20, 125);
        graphics.setColor(-3228243);
        graphics.drawRect(10, 110, screenWidth -  20, 125);
        // Command.questCount must not exceed taskRows.length (5), or the lookup goes out of bounds.
        for (int i = 0; i < Command.questCount; i++) {
          Draw.drawText(graphics, this.display.missionTitles[i], taskRows[i][0] + 10, taskRows[i][1] + 1, -1, 0);
        }
        // cursorRow must stay in 0..4 here, because it indexes both taskRows and
        // Command.questIds.
        display.drawCursor(graphics, taskRows[cursorRow][0], taskRows[cursorRow][1], screenWidth - 20, 20);
        if (this.stage.taskList.summary != null)
        {
          display.drawWrappedText(graphics, this.stage.taskList.summary, this.detailPositions[0][0], this.detailPositions[0][1], screenWidth - 30, 80, 0, -1, 0);
          Draw.drawText(graphics, this.stage.taskList.hint, this.detailPositions[1][0], this.detailPositions[1][1], -16410903, 0);
          Draw.drawText(graphics, this.stage.taskList.reward, this.detailPositions[2][0], this.detailPositions[2][1], -14160128, 0);
          // Maps the visible row to the task table row. Columns 8 and 7 of that row feed the
          // progress bar.
          int i = Command.questIds[cursorRow];
          Draw.drawText(graphics, "Tiến độ:", this.detailPositions[3][0], this.detailPositions[3][1], -16740086, 0);
          display.drawBar(graphics, this.display.barImage, this.detailPositions[3][0] + 60, this.detailPositions[3][1] + 4, this.stage.taskList.data[i][8], this.stage.taskList.data[i][7]);
        }
        break;
      case 411: 
      case 421: 
        drawShop(graphics);
        display.drawQuestion(graphics, "Giao dịch nghe?");
        break;
      case 412: 
      case 422: 
        drawShop(graphics);
        display.drawQuestion(graphics, "Huỷ giao dịch lần này?");
        break;
      case 15: 
        drawAttributes(graphics);
        break;
      // Forging animation. It reads the counters that sub-state 1243 stored, so it must come after
      // that step.
      case 1245: 
        drawBag(graphics, 0);
        // forging progress; once full, the result is applied and the bag view returns
        this.counters[10] += 2;
        if (this.counters[10] > 100)
        {
          // The level rises by one and the materials (and the second material, when the recipe
          // has one) are taken from the bag.
          this.stage.currentScene.hero.forge(this.counters[1]);
          // Back to the bag view, so the result is applied only once.
          menuState = 12;
        }
        else
        {
          // Centred 240x150 box. At 240x320 this gives x = 0 and y = 85.
          int x = (screenWidth - 240) / 2;
          int y = (screenHeight - 150) / 2;
          display.drawPanel(graphics, x, y, 240, 150, -14079700);
          display.drawLabel(graphics, 4, x + 60, y + 6);
          display.drawLabel(graphics, 34, x + 60 + 25, y + 6);
          display.drawButton(graphics, x + 4, y + 120, 49, 4, 0);
          display.drawButton(graphics, x + 116, y + 120, 49, 5, 0);
          graphics.setColor(-16777216);
          graphics.fillRect(x + barRect[0], y + barRect[1], barRect[2], barRect[3]);
          graphics.setColor(-1);
          graphics.drawRect(x + barRect[0], y + barRect[1], barRect[2], barRect[3]);
          display.cursorSprite.clear();
          display.cursorSprite.add(x + barRect[0] + 110, y + barRect[1] + 50);
          display.cursorSprite.draw(graphics, 0, 0);
          // The gauge is 100 pixels wide and its value is the progress counter, so 100 means full.
          Draw.drawGauge(graphics, x + barRect[0] + 55, y + barRect[1] + barRect[3] - 10, 100, 10, this.counters[10], -1063680);
        }
        break;
      case 1: 
        {
          this.stage.drawMap(graphics);
          // At 240x320 the 120x200 box sits at (60, 60).
          int x = (screenWidth - 120) / 2;
          int y = (screenHeight - 200) / 2;
          // Clears every highlight flag and then sets only the active one. menuRow must be in
          // 0..7.
          for (int k = 0; k < 8; k++) {
            menuSlots[k][2] = 0;
          }
          menuSlots[menuRow][2] = 1;
          display.drawPanel(graphics, x, y, 120, 200, -14079700);
          for (int k = 0; k < 8; k++)
          {
            display.drawButton(graphics, x + menuSlots[k][0], y + menuSlots[k][1], 80, 0, menuSlots[k][2]);
            display.drawLabel(graphics, menuSlots[k][3], x + menuSlots[k][0] + 15, y + menuSlots[k][1] + 3);
            display.drawLabel(graphics, menuSlots[k][4], x + menuSlots[k][0] + 40, y + menuSlots[k][1] + 3);
          }
          // Row 8 of menuSlots holds the tab strip position, so the table needs at least nine rows.
          Draw.drawImageRegion(graphics, tabStrip, 0, 0, 100, 21, x + menuSlots[8][0], y + menuSlots[8][1]);
          int selected = menuRow;
          display.drawCursor(graphics, x + menuSlots[selected][0], y + menuSlots[selected][1], 80, 20);
          break;
        }
      case 41: 
      case 42: 
        drawShop(graphics);
        break;
      case 91: 
        drawShop(graphics);
        break;
      case 131: 
        drawGenerals(graphics);
        drawPopupMenu(graphics, menuState);
        break;
      case 831: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "Quan phủ", 50, 10, -1084672, 1);
        display.drawNotice(graphics, "xin lỗi , ngươi ở đây tửu quán đã có một cái nhiệm vụ liễu , hoàn thành trước không thể tiếp nhận nhiệm vụ mới");
        break;
      case 832: 
        drawBuilding(graphics);
        Draw.drawText(graphics, "Quan phủ", 50, 10, -1084672, 1);
        display.drawNotice(graphics, "Nhiệm vụ đã đầy... Lo hoàn thành nhiệm vụ đi...");
        break;
      case 1231: 
      case 1232: 
      case 1241: 
      case 1242: 
      case 1251: 
      case 1261: 
        drawBag(graphics, 0);
        display.drawQuestion(graphics, Draw.prompt);
        break;
      case 1243: 
        {
          drawBag(graphics, 0);
          int x = (screenWidth - 170) / 2;
          int y = (screenHeight - 150) / 2;
          display.drawPanel(graphics, x, y, 170, 150, -14079700);
          display.drawLabel(graphics, 4, x + 60, y + 6);
          display.drawLabel(graphics, 34, x + 60 + 25, y + 6);
          display.drawLabel(graphics, 44, x + 10, y + 33);
          display.drawLabel(graphics, 46, x + 10, y + 59);
          display.drawLabel(graphics, 47, x + 10, y + 86);
          display.drawLabel(graphics, 45, x + 85, y + 33);
          display.drawButton(graphics, x + 4, y + 120, 49, 4, 0);
          display.drawButton(graphics, x + 116, y + 120, 49, 5, 0);
          // work out the forging cost and remember it for the confirm step
          int item = this.counters[1];
          int level;
          this.counters[2] = level = this.stage.currentScene.hero.bag.values[item][3];
          int bonus;
          // A random 1 or 2, drawn when the recipe opens and kept while it is shown.
          bonus = this.counters[3];
          int material;
          this.counters[8] = material = this.stage.currentScene.hero.bag.values[item][10];
          int materialNeeded;
          // The amount needed grows with level. For example, a base of 3 at level 2 needs 3 * 3 =
          // 9.
          this.counters[4] = materialNeeded = this.stage.currentScene.hero.bag.values[item][11] * (level + 1);
          int materialOwned;
          this.counters[5] = materialOwned = this.stage.currentScene.hero.bag.countOf(material);
          int extraMaterial;
          this.counters[9] = extraMaterial = this.stage.currentScene.hero.bag.values[item][12];
          int extraNeeded;
          this.counters[6] = extraNeeded = this.stage.currentScene.hero.bag.values[item][13] * (level + 1);
          int extraOwned;
          this.counters[7] = extraOwned = this.stage.currentScene.hero.bag.countOf(extraMaterial);
          display.drawItemIcon(graphics, this.stage.currentScene.hero.bag.unitIdAt(item), x + boxCoords[0][0], y + boxCoords[0][1]);
          display.drawBar(graphics, this.display.digitFont, x + boxCoords[1][0], y + boxCoords[1][1], level, bonus);
          display.drawItemIcon(graphics, material, x + boxCoords[2][0], y + boxCoords[2][1]);
          Draw.drawNumber(graphics, this.display.digitFont, x + boxCoords[2][0] + 20, y + boxCoords[2][1], materialNeeded, 0);
          display.drawItemIcon(graphics, material, x + boxCoords[3][0], y + boxCoords[3][1]);
          Draw.drawNumber(graphics, this.display.digitFont, x + boxCoords[3][0] + 20, y + boxCoords[3][1], materialOwned, 0);
          // This break leaves only the inner switch, so the dialog and soft keys are still drawn
          // when no extra material is needed.
          if (extraMaterial <= 0) {
            break;
          }
          display.drawItemIcon(graphics, extraMaterial, x + boxCoords[4][0], y + boxCoords[4][1]);
          Draw.drawNumber(graphics, this.display.digitFont, x + boxCoords[4][0] + 20, y + boxCoords[4][1], extraNeeded, 0);
          display.drawItemIcon(graphics, extraMaterial, x + boxCoords[5][0], y + boxCoords[5][1]);
          Draw.drawNumber(graphics, this.display.digitFont, x + boxCoords[5][0] + 20, y + boxCoords[5][1], extraOwned, 0);
          break;
        }
      case 1311: 
        drawGenerals(graphics);
        break;
      case 1312: 
        drawGenerals(graphics);
        drawPopupMenu(graphics, menuState);
        break;
      case 1313: 
        drawGenerals(graphics);
        display.drawQuestion(graphics, Draw.prompt);
        break;
      }
      // Drawn after every sub-screen so the dialog and soft keys stay on top.
      stage.dialog.paint(graphics);
      drawLeftSoftKey(graphics);
      drawRightSoftKey(graphics);
      
      break;
    case 23: 
      this.stage.paint(graphics);
      // newAchievement must stay within achievementCaptions.
      this.display.drawCaption(graphics, this.achievementCaptions[this.newAchievement]);
      break;
    case 4: 
    case 8: 
      this.display.drawPanel(graphics, 0, 0, screenWidth, screenHeight, -12234169);
      this.display.drawTextPage(graphics, this.display.panelSkin, 10, 10, screenWidth - 20, screenHeight - 30, 1, -1, 1);
      
      
      drawRightSoftKey(graphics);
      break;
    case 20: 
      graphics.setColor(-12234169);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      Draw.drawText(graphics, "trò chơi đề kỳ", (screenWidth - this.display.textWidth("trò chơi đề kỳ")) / 2, 5, -14160128, 1);
      
      this.display.drawWrappedText(graphics, Draw.currentDisclaimer, 5, 30, screenWidth - 10, screenHeight, 0, -1, 1);
      
      // A 150-pixel loading line, x = 45 at width 240. Each loadTicks moves 3 pixels, so 50 ticks
      // fill it.
      int x = (screenWidth - 150) / 2;
      int y = screenHeight - 50;
      graphics.setColor(0);
      graphics.drawLine(x + 1, y + 1, x + 150, y + 1);
      graphics.setColor(-8405);
      graphics.drawLine(x + 1, y + 1, x + this.loadTicks * 3, y + 1);
      graphics.drawImage(this.display.markerImage, x + this.loadTicks * 3, y + 1, 3);
      
      break;
    case 5: 
      this.display.drawPanel(graphics, 0, 0, screenWidth, screenHeight, -12234169);
      this.display.drawTextPage(graphics, this.display.altSkin, 10, 10, screenWidth - 20, screenHeight - 30, 1, -1, 1);
      
      
      drawRightSoftKey(graphics);
      break;
    case 36: 
      graphics.setColor(-12234169);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      Draw.drawText(graphics, "mua đạo cụ sống lại thạch", 5, 5, -1, 1);
      
      
      display.drawWrappedText(graphics, shopMessages[3], 5, 30, screenWidth - 10, 300, 0, -1, 1);
      
      display.drawButton(graphics, 2, screenHeight - 20, 40, 9, 0);
      display.drawButton(graphics, screenWidth - 42, screenHeight - 20, 40, 5, 0);
      break;
    case 34: 
      drawGameOver(graphics);
      drawLeftSoftKey(graphics);
      drawRightSoftKey(graphics);
      break;
    case 35: 
      drawGameOver(graphics);
      display.drawQuestion(graphics, "Không có hồi sinh thạch! Mua trong của hàng không?");
      break;
    case 37: 
      drawPage(graphics, 0);
      break;
    case 38: 
      // Page 0 belongs to state 37, so this state shows pages from 1 upward.
      drawPage(graphics, this.talkPage + 1);
      break;
    case 10: 
      display.drawPanel(graphics, 0, 0, screenWidth, screenHeight, -12234169);
      break;
    case 18: 
      this.stage.drawMap(graphics);
      display.drawQuestion(graphics, "Trở về menu chính không?");
      drawLeftSoftKey(graphics);
      drawRightSoftKey(graphics);
      break;
    case 19: 
      drawMainMenu(graphics);
      display.drawQuestion(graphics, "Không chơi nữa à!... Thoát luôn nghe!");
      drawLeftSoftKey(graphics);
      drawRightSoftKey(graphics);
      break;
    case 11: 
    case 13: 
      drawSaveSlots(graphics);
      drawRightSoftKey(graphics);
      break;
    case 14: 
      drawSaveSlots(graphics);
      display.drawQuestion(graphics, "Đã có lưu trữ, lưu đè?");
      drawLeftSoftKey(graphics);
      drawRightSoftKey(graphics);
      break;
    case 15: 
      drawSaveSlots(graphics);
      display.drawNotice(graphics, "Lưu thành công!");
      break;
    case 12: 
      drawSaveSlots(graphics);
      display.drawNotice(graphics, "Không có lưu trữ, không thể tải lại!");
      break;
    case 16: 
      drawSaveSlots(graphics);
      display.drawNotice(graphics, "Tại đây không thể lưu trữ!");
    }
    // The overlay is drawn over any screen. 1 means sending is in progress and 2 means a result is
    // ready.
    if (busyFlag == 1) {
      display.drawCaption(graphics, "đang gởi tin nhắn , xin chờ một chút ...");
    } else if (busyFlag == 2) {
      // A result text is shown only when lastPhase is 3. Any other phase shows the failure notice.
      if (lastPhase == 3) {
        display.drawNotice(graphics, purchaseResults[commandType]);
      } else {
        display.drawNotice(graphics, "Gửi thất bại!");
      }
    }
    display.drawMessages(graphics);
    // Drawn last, so while an action is pending the pause screen hides the frame drawn above it.
    if (pendingAction > 0)
    {
      graphics.setColor(-12234169);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      Draw.drawText(graphics, "trò chơi tạm ngừng", (screenWidth - (display.charWidth << 2)) / 2, screenHeight / 2 - display.lineHeight, -986896, 1);
      
      drawLeftSoftKey(graphics);
    }
  }

    private void drawLeftSoftKey(Graphics g) {
		// The key sits 12 pixels above the bottom edge, at y = 308 when the height is 320.
		display.drawCornerKey(g, 1, screenHeight - 12);
    }

    private void drawRightSoftKey(Graphics g) {
		display.drawCornerKeyRight(g, screenWidth - 15, screenHeight - 12);
    }

    private void drawBuilding(Graphics g) {
		// In MIDP setColor ignores the high byte, so only the low 24 bits of these colours take
		// effect.
		g.setColor(0xFF000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// cityNames is indexed by the current stage id.
		Draw.drawText(g, display.cityNames[stage.stageId], 10, 10, 0xFF0596E9, 1);
		g.drawImage(display.portraitImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawPopupMenu(Graphics g, int mode) {
		int dx;
		int dy;
		// All these dialogs are 70 wide and centered, so dx = (240 - 70) / 2 = 85. The height is
		// 40 plus 20 per icon row. For example, five rows give 140 and dy = (320 - 140) / 2 = 90.
		dx = (screenWidth - 70) / 2;
		switch (mode) {
			case 2: {
				dy = (screenHeight - 140) / 2;
				display.drawPanel(g, dx, dy, 70, 140, 0xFF29292C);
				display.drawLabel(g, 10, dx + 20, dy + 20);
				display.drawLabel(g, 11, dx + 20, dy + 20 + 20);
				display.drawLabel(g, 16, dx + 20, dy + 20 + 20 + 20);
				display.drawLabel(g, 12, dx + 20, dy + 20 + 20 + 20 + 20);
				display.drawLabel(g, 5, dx + 20, dy + 20 + 20 + 20 + 20 + 20);
				// The cursor moves 20 pixels per row, in step with the icons. Cases 2 to 8 follow
				// menuRow, while cases 123 to 131 follow subMenuRow.
				display.drawCursor(g, dx + 20, dy + 20 + 20 * menuRow, 30, 15);
				return;
			}
			case 3: {
				dy = (screenHeight - 120) / 2;
				display.drawPanel(g, dx, dy, 70, 120, 0xFF29292C);
				display.drawLabel(g, 17, dx + 20, dy + 20);
				display.drawLabel(g, 18, dx + 20, dy + 20 + 20);
				display.drawLabel(g, 19, dx + 20, dy + 20 + 20 + 20);
				display.drawLabel(g, 5, dx + 20, dy + 20 + 20 + 20 + 20);
				display.drawCursor(g, dx + 20, dy + 20 + 20 * menuRow, 30, 15);
				return;
			}
			case 4: {
				dy = (screenHeight - 120) / 2;
				display.drawPanel(g, dx, dy, 70, 120, 0xFF29292C);
				display.drawLabel(g, 10, dx + 20, dy + 20);
				display.drawLabel(g, 11, dx + 20, dy + 20 + 20);
				display.drawLabel(g, 13, dx + 20, dy + 20 + 20 + 20);
				display.drawLabel(g, 5, dx + 20, dy + 20 + 20 + 20 + 20);
				display.drawCursor(g, dx + 20, dy + 20 + 20 * menuRow, 30, 15);
				return;
			}
			case 5: {
				dy = (screenHeight - 100) / 2;
				display.drawPanel(g, dx, dy, 70, 100, 0xFF29292C);
				display.drawLabel(g, 14, dx + 20, dy + 20);
				display.drawLabel(g, 15, dx + 20, dy + 20 + 20);
				display.drawLabel(g, 5, dx + 20, dy + 20 + 20 + 20);
				display.drawCursor(g, dx + 20, dy + 20 + 20 * menuRow, 30, 15);
				return;
			}
			case 6: {
				dy = (screenHeight - 120) / 2;
				display.drawPanel(g, dx, dy, 70, 120, 0xFF29292C);
				display.drawLabel(g, 10, dx + 20, dy + 20);
				display.drawLabel(g, 11, dx + 20, dy + 20 + 20);
				display.drawLabel(g, 13, dx + 20, dy + 20 + 20 + 20);
				display.drawLabel(g, 5, dx + 20, dy + 20 + 20 + 20 + 20);
				display.drawCursor(g, dx + 20, dy + 20 + 20 * menuRow, 30, 15);
				return;
			}
			case 8: {
				dy = (screenHeight - 120) / 2;
				display.drawPanel(g, dx, dy, 70, 120, 0xFF29292C);
				display.drawLabel(g, 20, dx + 20, dy + 20);
				display.drawLabel(g, 21, dx + 20, dy + 20 + 20);
				display.drawLabel(g, 18, dx + 20, dy + 20 + 20 + 20);
				display.drawLabel(g, 5, dx + 20, dy + 20 + 20 + 20 + 20);
				display.drawCursor(g, dx + 20, dy + 20 + 20 * menuRow, 30, 15);
				break;
			}
			case 123: {
				dy = (screenHeight - 100) / 2;
				display.drawPanel(g, dx, dy, 70, 100, 0xFF29292C);
				display.drawLabel(g, 1, dx + 20, dy + 20);
				display.drawLabel(g, 3, dx + 20, dy + 20 + 20);
				display.drawLabel(g, 5, dx + 20, dy + 20 + 20 + 20);
				display.drawCursor(g, dx + 20, dy + 20 + 20 * subMenuRow, 30, 15);
				return;
			}
			case 124: {
				dy = (screenHeight - 120) / 2;
				display.drawPanel(g, dx, dy, 70, 120, 0xFF29292C);
				display.drawLabel(g, 1, dx + 20, dy + 20);
				display.drawLabel(g, 3, dx + 20, dy + 20 + 20);
				display.drawLabel(g, 4, dx + 20, dy + 20 + 20 + 20);
				display.drawLabel(g, 5, dx + 20, dy + 20 + 20 + 20 + 20);
				display.drawCursor(g, dx + 20, dy + 20 + 20 * subMenuRow, 30, 15);
				return;
			}
			case 125: {
				dy = (screenHeight - 80) / 2;
				display.drawPanel(g, dx, dy, 70, 80, 0xFF29292C);
				display.drawLabel(g, 1, dx + 20, dy + 20);
				display.drawLabel(g, 5, dx + 20, dy + 20 + 20);
				display.drawCursor(g, dx + 20, dy + 20 + 20 * subMenuRow, 30, 15);
				return;
			}
			case 126: {
				dy = (screenHeight - 80) / 2;
				display.drawPanel(g, dx, dy, 70, 80, 0xFF29292C);
				display.drawLabel(g, 2, dx + 20, dy + 20);
				display.drawLabel(g, 5, dx + 20, dy + 20 + 20);
				display.drawCursor(g, dx + 20, dy + 20 + 20 * subMenuRow, 30, 15);
				return;
			}
			case 131: {
				dy = (screenHeight - 120) / 2;
				display.drawPanel(g, dx, dy, 70, 120, 0xFF29292C);
				display.drawLabel(g, 6, dx + 20, dy + 20);
				display.drawLabel(g, 7, dx + 20, dy + 20 + 20);
				display.drawLabel(g, 8, dx + 20, dy + 20 + 20 + 20);
				display.drawLabel(g, 5, dx + 20, dy + 20 + 20 + 20 + 20);
				display.drawCursor(g, dx + 20, dy + 20 + 20 * subMenuRow, 30, 15);
				return;
			}
			// The exchange dialog is wider: dx = (240 - 200) / 2 = 20 and dy = (320 - 210) / 2 =
			// 55.
			case 1312: {
				dx = (screenWidth - 200) / 2;
				dy = (screenHeight - 210) / 2;

				display.drawPanel(g, dx, dy, 200, 210, 0xFF455247);
				display.drawLabel(g, 7, dx + 85, dy + 10);
				// two exchange choices: the current item on the left, the offered one on the right
				if (counters[3] > 0) {
					if (markedRow == 0) {
						// The highlight fill must come before the icons and text, or it would
						// cover them. The cursor is drawn after them, on top.
						g.setColor(0xFF29292C);
						g.fillRect(dx + 40, dy + 40, 120, 60);
					}
					g.drawImage(display.icons[stage.currentScene.hero.members[counters[0]][0]], dx + 60, dy + 90, Graphics.BOTTOM | Graphics.HCENTER);
					Draw.drawText(g, display.unitNames[stage.currentScene.hero.members[counters[0]][0]], dx + 40, dy + 90, 0xFFFFFFFF, 1);
					g.drawImage(display.icons[counters[3]], dx + 140, dy + 90, Graphics.BOTTOM | Graphics.HCENTER);
					Draw.drawText(g, display.unitNames[counters[3]], dx + 120, dy + 90, 0xFFEFC500, 1);
					display.drawPip(g, dx + 90, dy + 65);
					display.drawPip(g, dx + 100, dy + 65);
					display.drawPip(g, dx + 110, dy + 65);
					if (markedRow == 0) {
						display.drawCursor(g, dx + 40, dy + 40, 120, 60);
					}
				}
				if (counters[4] > 0) {
					if (markedRow == 1) {
						g.setColor(0xFF29292C);
						g.fillRect(dx + 40, dy + 110, 120, 60);
					}
					g.drawImage(display.icons[stage.currentScene.hero.members[counters[0]][0]], dx + 60, dy + 160, Graphics.BOTTOM | Graphics.HCENTER);
					Draw.drawText(g, display.unitNames[stage.currentScene.hero.members[counters[0]][0]], dx + 40, dy + 160, 0xFFFFFFFF, 1);
					g.drawImage(display.icons[counters[4]], dx + 140, dy + 160, Graphics.BOTTOM | Graphics.HCENTER);
					Draw.drawText(g, display.unitNames[counters[4]], dx + 120, dy + 160, 0xFFEFC500, 1);
					display.drawPip(g, dx + 90, dy + 145);
					display.drawPip(g, dx + 100, dy + 145);
					display.drawPip(g, dx + 110, dy + 145);
					if (markedRow == 1) {
						display.drawCursor(g, dx + 40, dy + 110, 120, 60);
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
    private void drawAttributes(Graphics g) {
		int boundX = listX;
		g.setColor(0xFF29292C);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFCEBDAD);
		g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
		g.setColor(0xFFCEBDAD);
		g.fillRect(4, 64, screenWidth - 8, 6);

		display.drawLabel(g, 48, boundX + 5, 3);
		display.drawLabel(g, 49, boundX + 5, 20);
		display.drawLabel(g, 50, boundX + 5, 37);
		display.drawLabel(g, 28, boundX + 5, 56);
		display.drawLabel(g, 35, boundX + 30, 56);
		display.drawLabel(g, 51, boundX + 5, 80);
		display.drawLabel(g, 52, boundX + 5, 98);
		display.drawLabel(g, 53, boundX + 5, 116);
		display.drawLabel(g, 54, boundX + 5, 134);
		display.drawLabel(g, 60, boundX + 80, 56);
		display.drawLabel(g, 45, boundX + 96, 37);
		display.drawLabel(g, 55, boundX + 96, 80);
		display.drawLabel(g, 56, boundX + 96, 98);
		display.drawLabel(g, 57, boundX + 96, 116);
		display.drawLabel(g, 58, boundX + 96, 134);
		display.drawLabel(g, 59, boundX + 96, 20);
		
		for (int i = 0; i < attributeButtons.length; i++) {
			if (cursorRow == i) {
				display.drawButton(g, boundX + attributeButtons[i][0], attributeButtons[i][1], attributeButtons[i][2], 0, 1);
			} else {
				display.drawButton(g, boundX + attributeButtons[i][0], attributeButtons[i][1], attributeButtons[i][2], 0, 0);
			}
		}

		display.drawBar(g, display.statusDigitFont, boundX + statOffsets[2][0], statOffsets[2][1], stage.currentScene.hero.stats[6], stage.currentScene.hero.stats[7]);
		display.drawBar(g, display.statusDigitFont, boundX + statOffsets[3][0], statOffsets[3][1], stage.currentScene.hero.stats[12], stage.currentScene.hero.stats[13]);
		display.drawBar(g, display.statusDigitFont, boundX + statOffsets[4][0], statOffsets[4][1], stage.currentScene.hero.stats[15], stage.currentScene.hero.maxExp());
		Draw.drawNumber(g, display.statusDigitFont, boundX + statOffsets[5][0], statOffsets[5][1], stage.currentScene.hero.stats[14], 0);
		Draw.drawNumber(g, display.statusDigitFont, boundX + statOffsets[6][0], statOffsets[6][1], stage.currentScene.hero.stats[31], 0);
		Draw.drawNumber(g, display.statusDigitFont, boundX + statOffsets[7][0], statOffsets[7][1], stage.currentScene.hero.stats[20], 0);
		Draw.drawNumber(g, display.statusDigitFont, boundX + statOffsets[8][0], statOffsets[8][1], stage.currentScene.hero.stats[21], 0);
		Draw.drawNumber(g, display.statusDigitFont, boundX + statOffsets[9][0], statOffsets[9][1], stage.currentScene.hero.stats[22], 0);
		Draw.drawNumber(g, display.statusDigitFont, boundX + statOffsets[10][0], statOffsets[10][1], stage.currentScene.hero.stats[23], 0);
		Draw.drawNumber(g, display.statusDigitFont, boundX + statOffsets[11][0], statOffsets[11][1], stage.currentScene.hero.stats[17], 0);
		display.drawBar(g, display.statusDigitFont, boundX + statOffsets[12][0], statOffsets[12][1], stage.currentScene.hero.stats[3], stage.currentScene.hero.stats[4]);
		Draw.drawNumber(g, display.statusDigitFont, boundX + statOffsets[13][0], statOffsets[13][1], stage.currentScene.hero.stats[8], 0);
		Draw.drawNumber(g, display.statusDigitFont, boundX + statOffsets[14][0], statOffsets[14][1], stage.currentScene.hero.stats[10], 0);
		Draw.drawNumber(g, display.statusDigitFont, boundX + statOffsets[15][0], statOffsets[15][1], stage.currentScene.hero.stats[11], 0);
		Draw.drawNumber(g, display.statusDigitFont, boundX + statOffsets[16][0], statOffsets[16][1], stage.currentScene.hero.members[0][1], 0);
		
		// A null label is skipped. The third label is always drawn in red.
		if (labels[0] != null) {
			Draw.drawText(g, labels[0], labelPos[0][0], labelPos[0][1], 0xFF0596E9, 1);
		}
		if (labels[1] != null) {
			Draw.drawText(g, labels[1], labelPos[1][0], labelPos[1][1], 0xFF0596E9, 1);
		}
		if (labels[2] != null) {
			Draw.drawText(g, labels[2], labelPos[2][0], labelPos[2][1], 0xFFEF2200, 1);
		}
					
		// The cursor is drawn last so it sits over the buttons and values. A cursorRow outside
		// 0..3 throws here, even though the loop above simply draws no button as selected.
		display.drawCursor(g, boundX + attributeButtons[cursorRow][0], attributeButtons[cursorRow][1], attributeButtons[cursorRow][2], attributeButtons[cursorRow][3]);
    }

    private void drawSkills(Graphics g, int showCursor) {
		int boundX = listX;
		g.setColor(0xFF29292C);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFCEBDAD);
		g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
		int i;
		int x;
		int y;
		for (i = 1; i < display.slotIcons.length; i++) {
			// Slots 1..n are laid out five per row. For i = 7 with listX 72: column (6 % 5) = 1
			// gives x = 72 + 27 + 25 = 124, and row 6 / 5 = 1 gives y = 16 + 25 = 41.
			x = boundX + gridLayoutA[0] + ((i - 1) % 5) * gridLayoutA[4];
			y = gridLayoutA[1] + ((i - 1) / 5) * gridLayoutA[5];
			g.drawImage(display.slotIcons[i], x, y, 0);
			// slotIcons[0] is not a slot of its own. It is drawn over any slot whose count is zero
			// or less, and counted slots get a bar instead.
			if (stage.currentScene.hero.skills.getLevel(i) <= 0) {
				g.drawImage(
					display.slotIcons[0],
					x,
					y,
					0
				);
			} else {
				display.drawBar(
					g,
					display.statusDigitFont,
					x + 1,
					y + 14,
					stage.currentScene.hero.skills.getLevel(i),
					stage.currentScene.hero.skills.getMaxLevel(i)
				);
			}
		}
		display.drawLabel(g, 29, 15, 5);
		display.drawLabel(g, 35, 40, 5);
		Draw.drawNumber(g, display.statusDigitFont, 62, 8, stage.currentScene.hero.stats[32], 0);

		if (labels[0] != null) {
			Draw.drawText(g, labels[0], labelPos[0][0], labelPos[0][1], 0xFFFFFFFF, 1);
		}
		if (labels[1] != null) {
			Draw.drawText(g, labels[1], labelPos[1][0], labelPos[1][1], 0xFF0596E9, 1);
		}
		if (labels[2] != null) {
			Draw.drawText(g, labels[2], labelPos[2][0], labelPos[2][1], 0xFFEF2200, 1);
		}

		// When showCursor is 0 the grid is drawn without any selection.
		if (showCursor == 0) {
			return;
		}
		
		// selectedSlot is the column 0..4 and cursorRow the row, matching slot index i = cursorRow
		// * 5 + selectedSlot + 1 in the loop above.
		x = boundX + gridLayoutA[0] + selectedSlot * gridLayoutA[4];
		y = gridLayoutA[1] + cursorRow * gridLayoutA[5];
		display.drawCursor(
			g,
			x,
			y,
			gridLayoutA[2],
			gridLayoutA[3]
		);
    }

    private void drawBag(Graphics g, int showCursor) {
		int boundX = listX;
		g.setColor(0xFF29292C);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFCEBDAD);
		g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
		int slot;
		int x;
		int y;
		int item;
		int i;
		for (slot = 0; slot < equipCells.length; slot++) {
			item = stage.currentScene.hero.equipment.unitIdAt(slot);
			g.drawImage(
				display.cursorTile,
				boundX + equipCells[slot][0] + 2,
				equipCells[slot][1] + 2,
				0
			);
			// Item id 0 marks an empty equipped cell, which shows only its tile.
			if (item != 0) {
				display.drawItemIcon(
					g,
					item,
					boundX + equipCells[slot][0] + 4,
					equipCells[slot][1] + 4
				);
			}
		}
		// Background tiles form a fixed 6 x 10 grid, so a bag count above 60 draws items below the
		// tiles.
		for (i = 0; i < 6; i++) {
			for (int col = 0; col < 10; col++) {
				g.drawImage(
					display.cursorTile,
					boundX + gridLayoutB[0] + gridLayoutB[4] * col,
					gridLayoutB[1] + gridLayoutB[5] * i,
					0
				);
			}
		}
		for (i = 0; i < stage.currentScene.hero.bag.count; i++) {
			// Items fill the grid row by row, ten per row. For i = 23 with listX 72: x = 72 - 2 +
			// 3 * 18 = 124 and y = 35 + 2 * 20 = 75.
			x = boundX + gridLayoutB[0] + (i % 10) * gridLayoutB[4];
			y = gridLayoutB[1] + (i / 10) * gridLayoutB[5];
			if ((item = stage.currentScene.hero.bag.unitIdAt(i)) > 0) {
				display.drawItemIcon(g, item, x + 2, y + 2);
			}
			if (Troop.isStackable(item)) {
				Draw.drawNumber(
					g,
					display.statusDigitFont,
					x,
					y + 15,
					stage.currentScene.hero.bag.countOf(item),
					0
				);
			}
		}

		if (labels[0] != null) {
			Draw.drawText(g, labels[0], labelPos[0][0], labelPos[0][1], 0xFFFFFFFF, 1);
		}
		if (labels[1] != null) {
			Draw.drawText(g, labels[1], labelPos[1][0], labelPos[1][1], 0xFF0596E9, 1);
		}
		if (labels[2] != null) {
			Draw.drawText(g, labels[2], labelPos[2][0], labelPos[2][1], 0xFFEF2200, 1);
		}

		if (showCursor == 0) {
			return;
		}

		// row 0 is the equipped strip, the rows below it are the bag grid
		if (cursorRow == 0) {
			display.drawCursor(
				g,
				boundX + equipCells[selectedSlot][0],
				equipCells[selectedSlot][1],
				equipCells[selectedSlot][2],
				equipCells[selectedSlot][3]
			);
			return;
		}
		// For grid rows, cursorRow - 1 is the bag row and selectedSlot the column 0..9. Row 0
		// above uses selectedSlot as an index into equipCells, so it must stay within 0..5 there.
		x = boundX + gridLayoutB[0] + selectedSlot * gridLayoutB[4];
		y = gridLayoutB[1] + (cursorRow - 1) * gridLayoutB[5];
		display.drawCursor(g, x, y, gridLayoutB[2], gridLayoutB[3]);
    }

	private void drawGenerals(Graphics graphics) {
		int left = listX;

		graphics.setColor(-14079700);
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		graphics.setColor(-3228243);
		graphics.drawRect(1, 1, Game.screenWidth - 2, Game.screenHeight - 2);

		display.drawBar(graphics, display.yellowDigitFont, Game.screenWidth - 50, 5, stage.currentScene.hero.members[0][0], stage.currentScene.hero.members[0][1]);

		graphics.setColor(-16777216);
		graphics.fillRect(3, 250, Game.screenWidth - 6, 67);

		graphics.setColor(-3228243);
		graphics.drawRect(3, 250, Game.screenWidth - 6, 67);

		graphics.setColor(-3228243);

		// The grid is 8 by 8 cells of 20 pixels. With listX at 72 it spans x 80 to 240 and y 20 to
		// 160.
		for (int y = 20; y <= 160; y += 20) {
			graphics.drawLine(left + 8, y, left + 8 + 160, y);
		}
		for (int x = left + 8; x <= left + 8 + 160; x += 20) {
			graphics.drawLine(x, 20, x, 160);
		}
		for (int row = 0; row < stage.currentScene.hero.unitSlots.length; row++) {
			for (int col = 0; col < stage.currentScene.hero.unitSlots[0].length; col++) {
				int memberRow;
				// The cursor cell is at cursorRow, selectedSlot. When menuState is 1311 it is
				// also filled, and the cell at markedRow, markedColumn gets a second frame.
				if ((row == cursorRow) && (col == selectedSlot)) {
					if (menuState == 1311) {
						graphics.setColor(-10138448);
						graphics.fillRect(left + 8 + col * 20 + 1, 20 + row * 20 + 1, 22, 22);
					}

					display.drawCursor(graphics, left + 8 + col * 20, 20 + row * 20, 20, 20);
				}

				if ((menuState == 1311) && (row == markedRow) && (col == markedColumn)) {
					display.drawCursor(graphics, left + 8 + col * 20, 20 + row * 20, 20, 20);
				}

				// Row 0 marks an empty cell. Other values index the hero's members, whose row 0
				// is the header.
				if ((memberRow = stage.currentScene.hero.unitSlots[row][col]) != 0) {
					int kind = stage.currentScene.hero.members[memberRow][0];
					// Anchor 33 places the image's bottom centre at the cell's centre x and 18
					// pixels below the cell top.
					graphics.drawImage(display.icons[kind], left + 8 + 11 + col * 20, 38 + row * 20, 33);

					// The hero shows no count.
					if (kind != Command.HERO) {

						display.drawBar(graphics, display.yellowDigitFont, left + 8 + col * 20, 38 + row * 20, stage.currentScene.hero.members[memberRow][4], stage.currentScene.hero.members[memberRow][5]);

					}

					if (stage.currentScene.hero.isWounded(memberRow)) {
						graphics.drawImage(display.markerImage, left + 8 + 11 + col * 20, 38 + row * 20, 17);
					}
				}
			}
		}
		if (labels[0] != null) {
			Draw.drawText(graphics, labels[0], labelPos[0][0], labelPos[0][1], -1, 1);

		}
		if (labels[1] != null) {
			Draw.drawText(graphics, labels[1], labelPos[1][0], labelPos[1][1], -16410903, 1);
		}
		if (labels[2] != null) {
			Draw.drawText(graphics, labels[2], labelPos[2][0], labelPos[2][1], -1105408, 1);
		}
	}

	private void drawShop(Graphics graphics) {
		int left = listX;

		graphics.setColor(-14079700);
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		graphics.setColor(-3228243);
		graphics.drawRect(1, 1, Game.screenWidth - 2, Game.screenHeight - 2);

		if (trade.leftFirst) {
			display.drawLabel(graphics, 10, left + 3, 3);
		} else {
			display.drawLabel(graphics, 11, left + 3, 3);
		}
		// The backdrop is 6 rows of 10 slots, 16 pixels apart, from listX + 8 and y 20.
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 10; col++) {
				if (trade.leftFirst) {
					graphics.drawImage(display.cursorTile, left + shopGridA[0] + shopGridA[4] * col, shopGridA[1] + shopGridA[4] * row, 0);
				} else {
					graphics.drawImage(display.cursorTile, left + shopGridB[0] + shopGridB[4] * col, shopGridB[1] + shopGridB[4] * row, 0);
				}
			}
		}
		if (trade.leftFirst) {
			Draw.drawNumber(graphics, display.yellowDigitFont, left + 120, 5, trade.balance, 1);
		} else {
			Draw.drawNumber(graphics, display.yellowDigitFont, left + 120, 5, trade.balance, 1);
		}
		Draw.drawNumber(graphics, display.yellowDigitFont, left + 50, 5, trade.rightGold, 0);

		if (trade.leftFirst) {
			for (int i = 0; i < trade.sides[0].count; i++) {
				// Item n goes to column n % 10 and row n / 10. For item 23 with listX 72 that is x
				// = 72 + 8 + 3 * 16 = 128 and y = 20 + 2 * 16 = 52.
				int x = left + shopGridA[0] + i % 10 * shopGridA[4];
				int y = shopGridA[1] + i / 10 * shopGridA[5];
				int itemId = trade.sides[0].unitIdAt(i);

				display.drawItemIcon(graphics, itemId, x + 2, y + 2);
				if (Troop.isStackable(itemId)) {
					Draw.drawNumber(graphics, display.yellowDigitFont, x, y + 15, trade.sides[0].countOf(itemId), 0);
				}
			}
		} else {
			for (int i = 0; i < trade.sides[1].count; i++) {
				int x = left + shopGridB[0] + i % 10 * shopGridB[4];
				int y = shopGridB[1] + i / 10 * shopGridB[5];
				int itemId = trade.sides[1].unitIdAt(i);

				display.drawItemIcon(graphics, itemId, x + 2, y + 2);
				if (Troop.isStackable(itemId)) {
					Draw.drawNumber(graphics, display.yellowDigitFont, x, y + 15, trade.sides[1].countOf(itemId), 0);
				}
			}
		}
		if (trade.leftFirst) {
			int x = left + shopGridA[0] + selectedSlot * shopGridA[4];

			int y = shopGridA[1] + cursorRow * shopGridA[5];

			display.drawCursor(graphics, x, y, shopGridA[2], shopGridA[3]);
		} else {
			int x = left + shopGridB[0] + selectedSlot * shopGridB[4];

			int y = shopGridB[1] + cursorRow * shopGridB[5];

			display.drawCursor(graphics, x, y, shopGridB[2], shopGridB[3]);
		}

		// The dark panel covers the bottom 70 pixels whenever at least one label is set.
		if ((labels[0] != null) || (labels[1] != null) || (labels[2] != null)) {
			display.drawPanel(graphics, 0, Game.screenHeight - 70, Game.screenWidth, 70, -15192468);
		}
		if (labels[0] != null) {
			Draw.drawText(graphics, labels[0], labelPos[0][0], labelPos[0][1], -1, 1);
		}
		if (labels[1] != null) {
			Draw.drawText(graphics, labels[1], labelPos[1][0], labelPos[1][1], -16410903, 1);
		}
		if (labels[2] != null) {
			Draw.drawText(graphics, labels[2], labelPos[2][0], labelPos[2][1], -1105408, 1);
		}
	}

	private void drawMainMenu(Graphics graphics) {
		// This centres an 80-pixel region. On a 240-wide screen xpos is 80, so the key icons sit
		// at x 60 and 175.
		int xpos = (Game.screenWidth - 80) / 2;
		int ypos = Game.screenHeight - 30;

		graphics.drawImage(display.background, 0, 0, 20);

		display.drawLeftArrow(graphics, xpos - 20, ypos + 5);
		display.drawRightArrow(graphics, xpos + 95, ypos + 5);

		// Center the current menu label
		xpos = (Game.screenWidth - mainMenuLabels[mainMenuIndex].length() * display.charWidth) / 2;

		Draw.drawText(graphics, mainMenuLabels[mainMenuIndex], xpos, ypos, -1, 0);
	}

	private void drawSaveSlots(Graphics g) {
		display.drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight, -14079700);

		// The width is four characters, used to centre the title.
		final int n = display.charWidth << 2;

		Draw.drawText(g, "Lựa chọn!", (Game.screenWidth - n) / 2, 10, -14160128, 1);

		// The slots are 150 pixels wide. On a 240-wide screen they start at x 45, at the y values
		// in slotPanelY (50, 90, 130).
		final int x = (Game.screenWidth - 150) / 2;
		for (int i = 0; i < 3; ++i) {
			if (i == slotRow) {
				display.drawPanel(g, x, slotPanelY[i], 150, 30, -15192468);
			} else {
				display.drawPanel(g, x, slotPanelY[i], 150, 30, -16777216);
			}

			// A value of 0 or less in column 1 marks an empty slot. Otherwise columns 0 and 2 are
			// shown.
			if (inputHandler.grid[i][1] <= 0) {
				Draw.drawText(g, "Không có lưu trữ!", x + 10, slotPanelY[i] + 5, -986896, 1);
			} else {


				Draw.drawText(g, "tự số :", x + 5, slotPanelY[i] + 5, -986896, 1);
				Draw.drawNumber(g, display.digits, x + 40, slotPanelY[i] + 7, inputHandler.grid[i][0], 0);

				Draw.drawText(g, "Cấp:", x + 75, slotPanelY[i] + 5, -986896, 1);
				Draw.drawNumber(g, display.digits, x + 110, slotPanelY[i] + 7, inputHandler.grid[i][2], 0);
			}
		}
	}

	private void drawPage(Graphics g, int page) {
		display.drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight, -14079700);

		display.drawLabel(g, 9, 5, Game.screenHeight - 20);
		display.drawLabel(g, 5, Game.screenWidth - 30, Game.screenHeight - 20);

		if (page <= 0) {
			if (InfoBar.getMode() == 0) {
				display.drawWrappedText(g, disclaimerText, 5, 20, Game.screenWidth - 10, Game.screenHeight, 0, -1, 1);
				Draw.drawText(g, "đã gởi ：", 5, Game.screenHeight - 30, -1, 1);
				Draw.drawNumber(g, display.yellowDigitFont, 85, Game.screenHeight - 27, inputHandler.counts[2], 0);
			} else {
				display.drawWrappedText(g, shopMessages[0], 5, 20, Game.screenWidth - 10, Game.screenHeight, 0, -1, 1);
			}

		} else {
			int x = (Game.screenWidth - 100) / 2;
			Draw.drawImageRegion(g, tabStrip, 0, 3 * 7, 4 * 25, 71, x, 3);
			// The frame moves 14 pixels per page over the tab strip: page 1 at y 3, page 2 at y
			// 17.
			display.drawCursor(g, x, page * (7 * 2) - 14 + 3, 4 * 25, 15);

			display.drawWrappedText(g, shopMessages[page], 5, 25 * 3, Game.screenWidth - 10, Game.screenHeight, 0, -1, 1);
		}
	}

	private void drawGameOver(Graphics g) {
		g.setColor(-12234169);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		display.drawWrappedText(g, "Haha... Chết rồi kìa! Muốn hồi sinh lại không?( tại chỗ này luôn đó!)", 5, 30, Game.screenWidth - 10, 300, 0, -1, 1);

		Draw.drawText(g, "Hồi sinh thạch có:", 5, 120, -1063680, 1);
		Draw.drawNumber(g, display.digits, 5 + display.charWidth * 6, 120, stage.stageScene.hero.bag.countOf(reviveItemId), 0);
	}

	private static byte checkPair(String answer1, String answer2) {
		lastPhase = 3;
		return lastPhase;
	}

	/**
	 * Returns 2 on failure and 3 on success. index must be 0 to 4, since it indexes codeIds
	 * outside the try.
	 */
	private static byte queryService(int index) {
		if (audioPlayer == null) {
			return 2;
		}
		try {
			switch (InfoBar.getMode()) {
			case 0:
				answers = InfoBar.loadRecords(2);
				break;
			case 1:
				answers = audioPlayer.loadRecords(index, 216);
				break;
			// In other modes answers keeps the value from an earlier call, so success depends on
			// earlier state.
			default:
				break;
			}
		} catch (Exception exception) {
			return 2;
		}

		if (answers == null) {
			return 2;
		}
		lastMessage = codeIds[index];
		return 3;
	}

	/**
	 * Returns null until queryService has set answers. lastMessage also comes from that call.
	 */
	private static String buildRequest(String extra) {
		String separator = "";
		String buildVersion = "Z600";

		if (audioPlayer == null) {
			return null;
		}
		if (answers == null) {
			return null;
		}
		// With an empty separator the fields are joined directly.
		String request = answers[0] + separator + "216" + separator + buildTag + separator + buildVersion + separator;

		request = request + InfoBar.getFirstField() + separator + InfoBar.getSecond() + separator + InfoBar.getFourth() + separator;
		request = request + InfoBar.getThird() + separator + InfoBar.getFifth() + separator + lastMessage + separator + extra + separator + buildVersion;
		return request;
	}

	private void startGame(int level) {

		// Assets are released and a collection is requested before the new BattleField and
		// StageScreen are allocated.
		display.release();
		System.gc();
		trade = new BattleField();
		// Level 0 starts a new game. It clears the flags and always starts at stage 1.
		if (level == 0) {
			frameTick = 0;
			menuRow = 0;
			showLoading((short) 21);
			for (int i = 0; i < flags.length; ++i) {
				flags[i] = 0;
			}
			// The records reached, the statistics and the calendar belong to one game as well.
			for (int i = 0; i < bag.entries.length; ++i) {
				bag.entries[i][1] = 0;
			}
			scrollCount = actionCount = totalVisits = keyCount = gemCount = bestTime = 0;
			Input.setDate(184, 1, 1);
			Input.hour = Input.tick = 0;
			// So does the quest log.
			for (int i = 0; i < Command.maxQuests; ++i) {
				Command.questIds[i] = 0;
			}
			Command.questCount = 0;
			stage = null;
			stage = new StageScreen(this, display, music);
			Draw.loadProgress = 30;
			stage.loadStage(1);
			Draw.loadProgress = 50;
		}
		if (level == 1) {
			frameTick = 0;
			showLoading((short) 21);
			stage = null;
			Draw.loadProgress = 10;
			stage = new StageScreen(this, display, music);
			Draw.loadProgress = 20;

			// Restore the chosen save slot from its record store
			int slot = slotRow + 1;
			if (slot > 0) {
				byte[] rewardData = new byte[7];
				try {
					RecordStore rs;

					// Opening with create set to true makes an empty store when none exists. Its
					// record count is then 0, nothing is read, and the stage starts from the
					// stageId the new StageScreen holds.
					if ((rs = RecordStore.openRecordStore(recordNames[slot], true)).getNumRecords() > 0) {
						byte[] records = rs.getRecord(1);
						ByteArrayInputStream bis = new ByteArrayInputStream(records);
						DataInputStream dis = new DataInputStream(bis);

						// The read order below must match the order the save was written in, field
						// for field. A field added or moved on one side shifts every later value.
						stage.currentScene.unitCount = dis.readShort();
						// The loop starts at 1, so slot 0 is not stored. Each stored command takes
						// 10 bytes: param 5, the kind, seven setup bytes, then the extra byte.
						for (int i = 1; i < stage.currentScene.unitCount; ++i) {

							byte savedParam = dis.readByte();
							byte kind = dis.readByte();
							rewardData[0] = dis.readByte();
							rewardData[1] = dis.readByte();
							rewardData[2] = dis.readByte();
							rewardData[3] = dis.readByte();
							rewardData[4] = dis.readByte();
							rewardData[5] = dis.readByte();
							rewardData[6] = dis.readByte();
							byte savedExtra = dis.readByte();
							stage.currentScene.units[i] = new Command(stage, stage.currentScene);
							stage.currentScene.units[i].init(kind, i, rewardData);
							stage.currentScene.units[i].stats[5] = savedParam;
							// The extra byte is always read to keep the stream aligned, but it is
							// applied only to flagged commands.
							if (Scene.isPlayable(stage.currentScene.units[i].stats[0])) {
								stage.currentScene.units[i].stats[18] = savedExtra;
							}
						}
						// The commands must all be rebuilt before the scene data that follows is
						// read into the scene.
						stage.currentScene.finishLoad();
						stage.currentScene.rebuild();
						display.unitNames[5] = dis.readUTF();

						stage.currentScene.hero.saveA = dis.readShort();
						stage.currentScene.hero.saveB = dis.readShort();
						for (int i = 0; i < stage.currentScene.hero.stats.length; ++i) {
							stage.currentScene.hero.stats[i] = dis.readInt();
						}
						for (int i = 0; i < stage.currentScene.hero.scores.length; ++i) {
							stage.currentScene.hero.scores[i] = dis.readShort();
						}
						for (int i = 0; i < stage.currentScene.hero.times.length; ++i) {
							stage.currentScene.hero.times[i] = dis.readShort();
						}
						// Row 0 is a header whose first value is the number of tile definitions.
						// The loop reads rows 0 to that count inclusive, so row 0 is read again in
						// full.
						stage.currentScene.hero.members[0][0] = dis.readShort();
						for (int i = 0; i <= stage.currentScene.hero.members[0][0]; ++i) {
							for (int j = 0; j < 6; ++j) {
								stage.currentScene.hero.members[i][j] = dis.readShort();
							}
						}
						for (int i = 0; i < stage.currentScene.hero.unitSlots.length; ++i) {
							for (int j = 0; j < stage.currentScene.hero.unitSlots[0].length; ++j) {
								stage.currentScene.hero.unitSlots[i][j] = dis.readByte();
							}
						}
						stage.currentScene.hero.equipment.count = dis.readShort();
						// Exactly 6 overlay rows are always read, whatever the stored size is.
						for (int i = 0; i < 6; ++i) {
							for (int j = 0; j < stage.currentScene.hero.equipment.values[0].length; ++j) {
								stage.currentScene.hero.equipment.values[i][j] = dis.readShort();
							}
						}
						stage.currentScene.hero.bag.count = dis.readShort();
						// Unlike the overlay, only the first size entry rows are stored.
						for (int i = 0; i < stage.currentScene.hero.bag.count; ++i) {
							for (int j = 0; j < stage.currentScene.hero.bag.values[0].length; ++j) {
								stage.currentScene.hero.bag.values[i][j] = dis.readShort();
							}
						}
						for (int i = 0; i < stage.currentScene.hero.skills.skills.length; ++i) {
							stage.currentScene.hero.skills.skills[i][10] = dis.readByte();
						}
						for (int i = 0; i < Command.questIds.length; ++i) {
							Command.questIds[i] = dis.readShort();
						}
						Command.questCount = dis.readShort();
						stage.stageCount = dis.readByte();
						stage.stageId = dis.readByte();
						for (int i = 0; i < stage.taskList.data.length; ++i) {
							stage.taskList.data[i][3] = dis.readByte();
							stage.taskList.data[i][8] = dis.readByte();
						}
						for (int i = 0; i < stage.dialog.data.length; ++i) {
							stage.dialog.data[i][1] = dis.readByte();
						}
						for (int i = 0; i < stage.historyEntries.length; ++i) {
							stage.historyEntries[i][3] = dis.readByte();
						}
						for (int i = 0; i < Army.cities.length; ++i) {
							for (int j = 0; j < Army.cities[0].length; ++j) {
								Army.cities[i][j] = dis.readShort();
							}
						}

						Input.year = dis.readShort();
						Input.month = dis.readShort();
						Input.day = dis.readShort();
						Input.hour = dis.readShort();
						Input.tick = dis.readShort();
						for (int i = 0; i < 10; ++i) {
							flags[i] = dis.readByte();
						}
						for (int i = 0; i < bag.entries.length; ++i) {
							bag.entries[i][1] = dis.readByte();
						}
						for (int i = 0; i < giftsClaimed.length; ++i) {
							giftsClaimed[i] = dis.readByte();
						}

						scrollCount = dis.readInt();

						actionCount = dis.readInt();

						totalVisits = dis.readInt();

						keyCount = dis.readInt();

						gemCount = dis.readInt();

						bestTime = dis.readInt();

						// Any exception while reading is swallowed. The fields read so far stay
						// set and the stage below still starts.
						bis.close();
						dis.close();
					}

					rs.closeRecordStore();
				} catch (Exception exception) {
				}
			}
			// The delay is lowered only while the stage starts and then set back to 50.
			Draw.loadProgress = 30;
			stage.loadStage(stage.stageId);
			Draw.loadProgress = 50;
		}
	}

    /**
     * Resets the loading line and picks a disclaimer before switching to the loading screen 20,
     * which gives way to screen next once loading is done.
     */
    public final void showLoading(short next) {
        loadTicks = 0;
        Draw.loadProgress = 0;
        this.screenAfterLoading = next;
        // The bound passed is one less than the number of disclaimers.
        Draw.currentDisclaimer = display.disclaimers[randomBelow(display.disclaimers.length - 1)];
        screenState = 20;
    }

    // Fills labels with the name and details of the entry under the cursor.
    public final void updateInfoLines() {
        if (menuState == 15) {
            counters[0] = 1;
            counters[1] = cursorRow + 1;
            labels[0] = this.display.levelNames[counters[1]];
            labels[1] = null;
            labels[2] = null;
        }
        if (menuState == 11) {
            counters[0] = 2;
            // Skills sit five to a row, matching the 0..4 slot limit in moveRight for this mode,
            // and the index is offset by one. For example, row 2, slot 3 gives 2*5+3+1 = 14.
            counters[1] = cursorRow * 5 + selectedSlot + 1;
            if (counters[0] == 2) {
                labels[0] = this.display.skillNames[counters[1]];
                // Column 10 equal to column 7 is treated as the skill having reached its top
                // level, so no requirement line is built.
                if (stage.currentScene.hero.skills.skills[counters[1]][10] == stage.currentScene.hero.skills.skills[counters[1]][7]) {
                    labels[1] = "Kỹ năng đã đến đẳng cấp cao nhất rồi đó! ";
                } else {
                    // Column 2 picks the suffix from levelTitles; its entry 0 is empty.
                    labels[1] = new StringBuffer().append("Cấp thấp nhất cần: ").append(String.valueOf(stage.currentScene.hero.skills.getNextValue(counters[1]))).append(levelTitles[stage.currentScene.hero.skills.skills[counters[1]][2]]).toString();
                }
                if (stage.currentScene.hero.skills.isUnlocked(counters[1])) {
                    labels[2] = null;
                } else {
                    labels[2] = new StringBuffer().append("cần").append(String.valueOf(stage.currentScene.hero.skills.skills[counters[1]][5])).append("cấp").append(this.display.skillNames[stage.currentScene.hero.skills.skills[counters[1]][4]]).toString();
                }
            }
        }
        if (menuState == 12) {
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
                if ((equipId = stage.currentScene.hero.equipment.unitIdAt(counters[1])) <= 0) {
                    labels[0] = null;
                    labels[1] = null;
                    labels[2] = null;
                } else {
                    labels[0] = this.display.itemNames[equipId];
                    if (stage.currentScene.hero.equipment.kindAt(counters[1]) == 4) {
                        labels[0] = new StringBuffer().append(labels[0]).append("Cấp").append(String.valueOf(stage.currentScene.hero.equipment.levelAt(counters[1]))).toString();
                    }
                    labels[1] = new StringBuffer().append(this.statNames[stage.currentScene.hero.equipment.statIndexAt(counters[1])]).append(String.valueOf(stage.currentScene.hero.equipment.valueAt(counters[1]))).toString();
                    labels[2] = null;
                }
            }
            if (counters[0] == 4) {
                int itemId = stage.currentScene.hero.bag.unitIdAt(counters[1]);
                // An index at or past rowCount clears all three lines, so stale text from the
                // previous cursor position is not left behind.
                if (counters[1] >= stage.currentScene.hero.bag.count) {
                    labels[0] = null;
                    labels[1] = null;
                    labels[2] = null;
                } else {
                    labels[0] = this.display.itemNames[itemId];
                    if (stage.currentScene.hero.bag.kindAt(counters[1]) == 4) {
                        labels[0] = new StringBuffer().append(labels[0]).append("Cấp").append(String.valueOf(stage.currentScene.hero.bag.levelAt(counters[1]))).toString();
                    }
                    if (Troop.isStackable(itemId)) {
                        labels[1] = null;
                    } else {
                        labels[1] = new StringBuffer().append(this.statNames[stage.currentScene.hero.bag.statIndexAt(counters[1])]).append(String.valueOf(stage.currentScene.hero.bag.valueAt(counters[1]))).toString();
                    }
                    labels[2] = stage.currentScene.hero.bag.descriptionAt(counters[1]);
                }
            }
        }
        if (menuState == 13) {
            int memberRow;
            // A slot value of 0 means empty and 1 shows the fixed name entry 5; any other value
            // indexes unitRows.
            if ((memberRow = stage.currentScene.hero.unitSlots[cursorRow][selectedSlot]) == 0) {
                labels[0] = null;
                labels[1] = null;
                labels[2] = null;
                return;
            }
            if (memberRow == 1) {
                labels[0] = this.display.unitNames[5];
                labels[1] = null;
                labels[2] = null;
                return;
            }
            labels[0] = this.display.unitNames[stage.currentScene.hero.members[memberRow][0]];
            // Columns 4 and 5 of the unit row are shown as current/max, for example "12/30".
            labels[1] = new StringBuffer().append("thể lực ：").append(String.valueOf(stage.currentScene.hero.members[memberRow][4])).append("/").append(String.valueOf(stage.currentScene.hero.members[memberRow][5])).toString();
            labels[2] = null;
        }
        if (menuState == 21 || menuState == 41 || menuState == 61 || menuState == 22 || menuState == 42 || menuState == 62 || menuState == 91) {
            counters[0] = 4;
            // Trade lists use ten slots per row with no offset. For example, row 2, slot 7 gives
            // 27.
            counters[1] = cursorRow * 10 + selectedSlot;
            int side;
            // The modes 21, 41, 61 and 91 read side 0 of the battle field; 22, 42 and 62 read side
            // 1.
            if (menuState != 21 && menuState != 41 && menuState != 61 && menuState != 91) {
                side = 1;
            } else {
                side = 0;
            }
            if (counters[0] == 4) {
                int itemId = trade.sides[side].unitIdAt(counters[1]);
                if (counters[1] >= trade.sides[side].count) {
                    labels[0] = null;
                    labels[1] = null;
                    labels[2] = null;
                    return;
                } else {
                    labels[0] = this.display.itemNames[itemId];
                    if (trade.sides[side].kindAt(counters[1]) == 4) {
                        labels[0] = new StringBuffer().append(labels[0]).append("Cấp").append(String.valueOf(trade.sides[side].levelAt(counters[1]))).toString();
                    }
                    if (Troop.isStackable(itemId)) {
                        labels[1] = null;
                    } else {
                        labels[1] = new StringBuffer().append(this.statNames[trade.sides[side].statIndexAt(counters[1])]).append(String.valueOf(trade.sides[side].valueAt(counters[1]))).toString();
                    }
                    labels[2] = new StringBuffer().append("Giá").append(String.valueOf(trade.sides[side].priceAt(counters[1]))).toString();
                }
            }
        }
    }

    /**
     * Moves the row-style cursor back by one, clamped at 0 in every mode. Screen-specific keys are
     * handled first.
     */
    private void moveUp() {
        // An open dialog gets the key first; a result of 1 means it consumed the key, and nothing
        // else moves.
        if (stage != null && stage.dialog.onKey(1) == 1) return;
        switch (screenState) {
            case 4:
            case 5:
            case 8:
                display.scroll(-1);
                return;
            case 21:
                return;

            case 11:
            case 13:
                if (slotRow > 0) {
                    --slotRow;
                }
                return;

            case 32:
                if (stage.recruitChoice > 0) {
                    stage.recruitChoice--;

                }
                return;

            case 38:
                if (talkPage > 0) {
                    --talkPage;
                }
                return;

            // Only screen 25 falls through to the per-mode cursor handling below; every other
            // screen returns above.
            case 25:
                break; // handled below

            default:
                return;
        }

        switch (menuState) {
            case 1:
                if (menuRow > 0) --menuRow;
                break;

            case 2:
                if (menuRow > 0) --menuRow;
                break;

            case 3:
            case 4:
                if (menuRow > 0) --menuRow;
                break;

            case 5:
            case 8:
                if (menuRow > 0) --menuRow;
                break;

            case 6:
                if (menuRow > 0) --menuRow;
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
                if (markedRow > 0) --markedRow;
                break;

            case 1312:
                if (markedRow > 0) --markedRow;
                break;


            case 123:
            case 124:
            case 125:
            case 126:
            case 131:
                if (subMenuRow > 0) --subMenuRow;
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
    private void moveDown() {
        if (stage != null && stage.dialog.onKey(2) == 1) return;
        switch (screenState) {
            case 4:
            case 5:
            case 8:
                // Scrolling goes by -1 on one key and -2 on the other; the sign and size are
                // passed through unchanged to scroll.
                display.scroll(-2);
                return;

            case 21:
                return;

            case 11:
            case 13:
                if (slotRow < 2) slotRow++;
                return;

            case 32:
                if (stage.recruitChoice < stage.recruitLastChoice) {
                    stage.recruitChoice++;
                }
                return;

            case 38:
                if (talkPage < 4) talkPage++;
                return;

            case 25:
                break;

            default:
                return;
        }

        switch (menuState) {
            case 1:
                if (menuRow < 8) menuRow++;
                break;
            case 2:
                if (menuRow < 4) menuRow++;
                break;
            case 3:
                if (menuRow < 3) menuRow++;
                break;
            case 4:
                if (menuRow < 3) menuRow++;
                break;
            case 5:
                if (menuRow < 2) menuRow++;
                break;
            case 6:
                if (menuRow < 3) menuRow++;
                break;
            case 8:
                if (menuRow < 3) menuRow++;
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
                if (subMenuRow < 2) ++subMenuRow;
                break;
            case 124:
                if (subMenuRow < 3) ++subMenuRow;
                break;
            case 125:
                // The check allows only the single step from 0 to 1, so these modes have two rows.
                if (subMenuRow <= 0) ++subMenuRow;
                break;
            case 126:
                if (subMenuRow <= 0) ++subMenuRow;
                break;
            case 131:
                if (subMenuRow < 3) ++subMenuRow;
                break;

            case 1311:
                if (markedRow < 6) ++markedRow;
                break;

            case 1312:
                // The upper bound comes from counters[2], so with counters[2] at 0 or 1 the panel
                // never advances.
                if (markedRow < counters[2] - 1) ++markedRow;
                break;

            default:
                break;
        }
        updateInfoLines();
    }

    /**
     * Moves the column cursor (selectedSlot or markedColumn) back, clamped at 0.
     */
    private void moveLeft() {
        if (stage != null && stage.dialog.onKey(3) == 1) return;
        switch (screenState) {
            case 6:
            case 7:
                music.changeVolume(-1);
                return;

            case 2:
                // The selection wraps over 0..lastMainMenuIndex inclusive, which is seven positions with
                // lastMainMenuIndex at 6.
                mainMenuIndex--;
                if (mainMenuIndex < 0) {
                    mainMenuIndex = lastMainMenuIndex;   // wrap to last
                }
                return;

            case 21:
                // Status changes are blocked once resultState exceeds 1, or while status flag 8 is
                // between 5 and 8.
                if (StageScreen.resultState > 1) return;
                if (stage.currentScene.hero.statusFlags[8] >= 5 && stage.currentScene.hero.statusFlags[8] <= 8) return;
                // Up passes 2 and down passes 3 to turn.
                stage.currentScene.hero.turn(2);

                return;
            case 25:
                break;

            default:
                return;
        }
        switch (menuState) {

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
                if (markedColumn > 0) {
                    --markedColumn;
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
    private void moveRight() {
        if (stage != null && stage.dialog.onKey(4) == 1) return;
        switch (screenState) {
            case 6:
            case 7:
                music.changeVolume(1);
                return;

            case 2:
                mainMenuIndex++;
                if (mainMenuIndex > lastMainMenuIndex) {
                    mainMenuIndex = 0;   // wrap to first
                }
                return;

            case 21:
                if (StageScreen.resultState > 1) return;
                if (stage.currentScene.hero.statusFlags[8] >= 5 && stage.currentScene.hero.statusFlags[8] <= 8) return;
                stage.currentScene.hero.turn(3);

                return;
            case 25:
                break;

            default:
                return;
        }
        switch (menuState) {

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
                if (markedColumn < 7) {
                    ++markedColumn;
                }
                break;

            default:
        }

        updateInfoLines();
    }

    // Handles the confirm key for the current screen state.
    private void confirmSelection() {
        // The checks run in priority order, and each one consumes the confirm key by itself. A
        // pending music resume beats the dialog, the dialog beats the input lock, and the lock
        // beats popups.
        if (pendingAction > 0) {
            pendingAction = 0;
            music.playTrack(music.currentTrack);
            return;
        }
        // Key code 5 is offered to the open dialog first. A result of 1 means the dialog used it
        // and nothing below runs.
        if (stage != null && stage.dialog.onKey(5) == 1) {
            return;
        }
        // busyFlag 2 swallows exactly one confirm press and then clears itself.
        if (busyFlag == 2) {
            busyFlag = 0;
            return;
        }
        // A popup above level 1 is closed by confirm only while resultState is 0. Otherwise such a
        // popup blocks confirm entirely.
        if (StageScreen.resultTimer == 0 && StageScreen.resultState > 1) {
            StageScreen.resultState = 0;
            return;
        }
        if (StageScreen.resultState > 1) {
            return;
        }
        // The label lets "break menu" leave the outer switch. In state 2, every path therefore
        // ends at the return after the inner switch.
        menu: switch (screenState) {
            case 2:
                switch (mainMenuIndex) {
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
                if (inputHandler.grid[slotRow][1] == 0) {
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
                if (inputHandler.grid[slotRow][1] == 0) {
                    // saveToSlot takes a 1-based number, so the first slot (slotRow 0) is
                    // saved as 1.
                    saveToSlot(slotRow + 1);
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
                stage.currentScene.hero.handleCityAction(this);
                return;
            case 23:
                // screenState is set directly here, without going through setScreenState.
                screenState = 21;
                return;
            case 25:
                // The menuState values follow a pattern. Building menus are 1 to 8. A list opened
                // from building n is n*10+1 for buying and n*10+2 for selling, so building 4 gives
                // 41 and 42. Follow-up screens append another digit to their parent, so 123 leads
                // to 1231.
                switch (menuState) {
                    case 1:
                        switch (menuRow) {
                            case 0:
                                menuState = 15;
                                selectedSlot = 0;
                                cursorRow = 0;
                                break;
                            case 1:
                                menuState = 11;
                                selectedSlot = 0;
                                cursorRow = 0;
                                break;
                            case 2:
                                menuState = 12;
                                selectedSlot = 0;
                                cursorRow = 0;
                                break;
                            case 3:
                                menuState = 13;
                                selectedSlot = 0;
                                cursorRow = 0;
                                break;
                            case 4:
                                menuState = 14;
                                selectedSlot = 0;
                                cursorRow = 0;
                                // Only the fifth entry prepares a list page before the list state
                                // is entered.
                                refreshSelection();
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
                                // Here screenState is also set directly, and talkPage restarts
                                // from 0 for state 38.
                                screenState = 38;
                                talkPage = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (menuRow) {
                            case 0:
                                {
                                    menuState = 21;
                                    selectedSlot = 0;
                                    cursorRow = 0;
                                    int city = stage.currentCityIndex();
                                    // The city index is read once and used for both the goods row
                                    // and column 3 of the city table.
                                    trade.setupLeft(stage.army.stores[city], stage.currentScene.hero.bag, 999999, stage.currentScene.hero.getGold(),
                                            stage.currentScene.hero.getPrestige(), Army.cities[city][3]);
                                    break;
                                }
                            case 1:
                                {
                                    menuState = 22;
                                    selectedSlot = 0;
                                    cursorRow = 0;
                                    int city = stage.currentCityIndex();
                                    trade.setupRight(stage.army.stores[city], stage.currentScene.hero.bag, 999999, stage.currentScene.hero.getGold(),
                                            stage.currentScene.hero.getPrestige(), Army.cities[city][3]);
                                    break;
                                }
                            case 2:
                                stage.dialog.startScript(3);
                                stage.dialog.textOverrides[1] = new StringBuffer()
                                        .append("\u1ede \u0111\u00e2y c\u00f3 \u0111\u1eb7c s\u1ea3n l\u00e0")
                                        .append(stage.getStageName()).toString();
                                break;
                            case 3:
                                {
                                    stage.dialog.startScript(4);
                                    String[] lines = stage.dialog.textOverrides;
                                    StringBuffer buffer = new StringBuffer()
                                            .append("\u0110\u1ed9 ph\u1ed3n vinh c\u1ee7a th\u00e0nh b\u00e2y gi\u1edd l\u00e0  ");
                                    int city = stage.currentCityIndex();
                                    lines[1] = buffer.append(Army.cities[city][7]).toString();
                                    stage.dialog.textOverrides[2] = new StringBuffer()
                                            .append("mu\u1ed1n t\u0103ng l\u00ean ph\u1ed3n vinh c\u1ea7n ti\u1ec1n")
                                            .append(Army.upgradeCost(stage.currentCityIndex())).toString();
                                    menuState = 24;
                                    break;
                                }
                            case 4:
                                // Leaving a building returns the scene to the commander's city and
                                // the game to state 21.
                                stage.currentScene.returnTo(stage.currentScene.hero.stageId);
                                screenState = 21;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (menuRow) {
                            case 0:
                                stage.dialog.startScript(13);
                                break;
                            case 1:
                                {
                                    int questSlot;
                                    // findQuest gives a slot index, or a negative value when there
                                    // is no quest from this giver (27). If an active quest is
                                    // found, the reminder dialog opens. If a quest is found but
                                    // not active, the code moves to 321. Both paths return instead
                                    // of break, so no menu refresh follows.
                                    if ((questSlot = stage.currentScene.hero.findQuest(27)) >= 0) {
                                        stage.dialog.defaultTaskId = Command.questIds[questSlot];
                                        if (stage.taskList.isCompleted(stage.dialog.defaultTaskId)) {
                                            stage.dialog.startScript(15);
                                            stage.dialog.defaultSpeaker = 102;
                                            return;
                                        }
                                        menuState = 321;
                                        return;
                                    }
                                    // When the quest count has reached the maximum, no new quest
                                    // is looked up. State 322 shows the full-log screen, and
                                    // confirming on it returns to building 3.
                                    if (Command.questCount >= Command.maxQuests) {
                                        menuState = 322;
                                        break;
                                    }
                                    int questId = stage.taskList.pickRandomFromGiver(27, stage.currentScene.hero.stats[14]);
                                    stage.taskList.loadMission(questId);
                                    stage.dialog.startScript(14);
                                    stage.dialog.textOverrides[2] = stage.taskList.summary;
                                    stage.dialog.defaultTaskId = questId;
                                    break;
                                }
                            case 2:
                                stage.dialog.startScript(16);
                                // The tip array length is passed as the bound for the random pick.
                                stage.dialog.textOverrides[1] = this.display.tips[randomBelow(this.display.tips.length)];
                                break;
                            case 3:
                                stage.currentScene.returnTo(stage.currentScene.hero.stageId);
                                screenState = 21;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (menuRow) {
                            case 0:
                                {
                                    menuState = 41;
                                    selectedSlot = 0;
                                    cursorRow = 0;
                                    int city = stage.currentCityIndex();
                                    trade.setupLeft(stage.army.smithy, stage.currentScene.hero.bag, 999999, stage.currentScene.hero.getGold(),
                                            stage.currentScene.hero.getPrestige(), Army.cities[city][3]);
                                    break;
                                }
                            case 1:
                                {
                                    menuState = 42;
                                    selectedSlot = 0;
                                    cursorRow = 0;
                                    int city = stage.currentCityIndex();
                                    trade.setupRight(stage.army.smithy, stage.currentScene.hero.bag, 999999, stage.currentScene.hero.getGold(),
                                            stage.currentScene.hero.getPrestige(), Army.cities[city][3]);
                                    break;
                                }
                            case 2:
                                stage.dialog.startScript(7);
                                break;
                            case 3:
                                stage.currentScene.returnTo(stage.currentScene.hero.stageId);
                                screenState = 21;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (menuRow) {
                            case 0:
                                stage.startCampaign(stage.battleStageId(), 29);
                                break;
                            case 1:
                                // Recruiting is refused with a message when the tavern count for
                                // selectedCity is zero or less.
                                if (Army.warriorCount(stage.stageId) <= 0) {
                                    stage.dialog.startScript(22);
                                    stage.dialog.textOverrides[1] = "v\u00f5 qu\u00e1n trong kh\u00f4ng c\u00f3 ngh\u0129a s\u0129,  th\u00e1ng sau h\u00e3y quay  tr\u1edf l\u1ea1i!";
                                    break;
                                }
                                // Recruiting is also refused when the first two values of
                                // generals[0] are equal.
                                if (stage.currentScene.hero.members[0][0] == stage.currentScene.hero.members[0][1]) {
                                    stage.dialog.startScript(22);
                                    stage.dialog.textOverrides[1] = "Qu\u00e2n l\u00ednh \u0111\u00e3 \u0111\u1ea1t c\u1ea5p cao nh\u1ea5t r\u1ed3i!";
                                    break;
                                }
                                // Recruiting starts only after both refusals above have been
                                // passed.
                                stage.startRecruit(2);
                                break;
                            case 2:
                                stage.currentScene.returnTo(stage.currentScene.hero.stageId);
                                screenState = 21;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        switch (menuRow) {
                            case 0:
                                {
                                    menuState = 61;
                                    selectedSlot = 0;
                                    cursorRow = 0;
                                    int city = stage.currentCityIndex();
                                    trade.setupLeft(stage.army.stable, stage.currentScene.hero.bag, 999999, stage.currentScene.hero.getGold(),
                                            stage.currentScene.hero.getPrestige(), Army.cities[city][3]);
                                    break;
                                }
                            case 1:
                                {
                                    menuState = 62;
                                    selectedSlot = 0;
                                    cursorRow = 0;
                                    int city = stage.currentCityIndex();
                                    trade.setupRight(stage.army.stable, stage.currentScene.hero.bag, 999999, stage.currentScene.hero.getGold(),
                                            stage.currentScene.hero.getPrestige(), Army.cities[city][3]);
                                    break;
                                }
                            case 2:
                                stage.dialog.startScript(10);
                                break;
                            case 3:
                                stage.currentScene.returnTo(stage.currentScene.hero.stageId);
                                screenState = 21;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        {
                            // Column 4 of the city row gives the speaker, who serves as both the
                            // dialog face and the quest giver for this building.
                            int city = stage.currentCityIndex();
                            int speaker = Army.cities[city][4];
                            switch (menuRow) {
                                case 0:
                                    stage.dialog.startScript(24);
                                    stage.dialog.defaultSpeaker = speaker;
                                    stage.dialog.textOverrides[1] = "Ng\u01b0\u01a1i c\u00f3 hi\u1ec3u r\u00f5 t\u00ecnh h\u00ecnh tr\u01b0\u1edbc m\u1eaft kh\u00f4ng! Tidnh h\u00ecnh \u0111\u00f3 l\u00e0 :";
                                    stage.dialog.textOverrides[2] = stage.describeStage(stage.currentCityIndex());
                                    break;
                                case 1:
                                    stage.dialog.startScript(24);
                                    stage.dialog.defaultSpeaker = speaker;
                                    stage.dialog.textOverrides[1] = "ta \u0111\u00e3 n\u00f3i v\u1edbi ng\u01b0\u01a1i n\u00f3i ch\u00fang ta b\u00e2y gi\u1edd \u0111\u00edch h\u00e0nh \u0111\u1ed9ng ph\u01b0\u01a1ng ch\u00e2m";
                                    stage.dialog.textOverrides[2] = stage.getObjective(stage.currentCityIndex());
                                    break;
                                case 2:
                                    {
                                        int questSlot;
                                        if ((questSlot = stage.currentScene.hero.findQuest(speaker)) >= 0) {
                                            stage.dialog.defaultTaskId = Command.questIds[questSlot];
                                            if (stage.taskList.isCompleted(stage.dialog.defaultTaskId)) {
                                                stage.dialog.startScript(25);
                                                stage.dialog.defaultSpeaker = speaker;
                                                return;
                                            }
                                            menuState = 831;
                                            return;
                                        }
                                        if (Command.questCount >= Command.maxQuests) {
                                            menuState = 832;
                                            break;
                                        }
                                        int questId;
                                        // Only a quest id above zero is accepted here. Zero or a
                                        // negative id falls through to the "no quest now" lines
                                        // with the same speaker.
                                        if ((questId = stage.taskList.pickRandomFromGiver(speaker, stage.currentScene.hero.stats[14])) > 0) {
                                            stage.taskList.loadMission(questId);
                                            stage.dialog.startScript(26);
                                            stage.dialog.textOverrides[2] = stage.taskList.summary;
                                            stage.dialog.defaultTaskId = questId;
                                            stage.dialog.defaultSpeaker = speaker;
                                            break;
                                        }
                                        stage.dialog.startScript(24);
                                        stage.dialog.defaultSpeaker = speaker;
                                        stage.dialog.textOverrides[1] = "Gi\u1edd ta kh\u00f4ng c\u00f3 nhi\u1ec7m v\u1ee5 cho ng\u01b0\u01a1i, quay l\u1ea1i sau \u0111i!";
                                        stage.dialog.textOverrides[2] = "qua m\u1ed9t th\u1eddi gian ng\u1eafn tr\u1edf l\u1ea1i \u0111i";
                                        break;
                                    }
                                case 3:
                                    stage.currentScene.returnTo(stage.currentScene.hero.stageId);
                                    screenState = 21;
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
                        // and leaves menuState unchanged.
                        if (counters[0] == 2) {
                            if (stage.currentScene.hero.stats[32] == 0) {
                                this.display.showMessage("kh\u00f4ng c\u00f3 k\u1ef9 n\u0103ng \u0111i\u1ec3m");
                                break;
                            }
                            if (stage.currentScene.hero.skills.getLevel(counters[1]) >= stage.currentScene.hero.skills.getMaxLevel(counters[1])) {
                                this.display.showMessage("\u0111\u00e3 \u0111\u1ea1t \u0111\u1eb3ng c\u1ea5p cao nh\u1ea5t");
                                break;
                            }
                            SkillTable skillSet = stage.currentScene.hero.skills;
                            int skillId = counters[1];
                            Command commander = stage.currentScene.hero;
                            int required = skillSet.getNextValue(skillId);
                            int meetsRequirement;
                            // Column 2 of the skill table names the attribute the skill depends on.
                            switch (skillSet.skills[skillId][2]) {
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
                                this.display.showMessage("t\u01b0\u01a1ng quan thu\u1ed9c t\u00ednh c\u1ea5p b\u1eadc ch\u01b0a \u0111\u1ee7");
                                break;
                            }
                            if (!stage.currentScene.hero.skills.isUnlocked(counters[1])) {
                                this.display.showMessage("Ch\u01b0a th\u1ec3 th\u0103ng c\u1ea5p!");
                                break;
                            }
                            Draw.prompt = "N\u00e2ng c\u00e2p k\u1ef9 n\u0103ng n\u00e0y nghe?";
                            menuState = 112;
                        }
                        break;
                    case 12:
                        // counters[0] picks the panel: 3 is worn equipment and 4 is the bag.
                        // counters[1] is the item within it.
                        switch (counters[0]) {
                            case 3:
                                // An equipment slot holding 0 is empty, so confirm is ignored
                                // there.
                                if (stage.currentScene.hero.equipment.unitIdAt(counters[1]) != 0) {
                                    Draw.prompt = "Th\u00e1o trang b\u1ecb n\u00e0y nghe?";
                                    menuState = 122;
                                }
                                break;
                            case 4:
                                // Item types 3, 4, 6 and 7 each open their own action menu.
                                // subMenuRow is reset so the menu starts at its first entry.
                                // Other types ignore confirm.
                                switch (stage.currentScene.hero.bag.kindAt(counters[1])) {
                                    case 3:
                                        menuState = 123;
                                        subMenuRow = 0;
                                        break;
                                    case 4:
                                        menuState = 124;
                                        subMenuRow = 0;
                                        break;
                                    case 6:
                                        menuState = 125;
                                        subMenuRow = 0;
                                        break;
                                    case 7:
                                        menuState = 126;
                                        subMenuRow = 0;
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
                        // opens the action menu, and that value stays in counters[0].
                        counters[0] = stage.currentScene.hero.generalAt(selectedSlot, cursorRow);
                        if (counters[0] > 0) {
                            menuState = 131;
                            subMenuRow = 0;
                        }
                        break;
                    case 15:
                        // When stats[31] is zero, the message is shown and no prompt is opened.
                        if (stage.currentScene.hero.stats[31] == 0) {
                            this.display.showMessage("kh\u00f4ng c\u00f3 thu\u1ed9c t\u00ednh \u0111i\u1ec3m");
                            break;
                        }
                        // Choices 1 to 4 all lead to the same confirmation state 151, with only
                        // the prompt text differing. Any other value does nothing.
                        switch (counters[1]) {
                            case 1:
                                Draw.prompt = "T\u0103ng s\u1ee9c m\u1ea1nh?";
                                menuState = 151;
                                break;
                            case 2:
                                Draw.prompt = "T\u0103ng nhanh nh\u1eb9n?";
                                menuState = 151;
                                break;
                            case 3:
                                Draw.prompt = "T\u0103ng tr\u00ed l\u1ef1c?";
                                menuState = 151;
                                break;
                            case 4:
                                Draw.prompt = "T\u0103ng m\u1ecb l\u1ef1c?";
                                menuState = 151;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 21:
                        // The goods grid is ten cells wide, so the cell index is selectedSlot + cursorRow
                        // * 10. For example, column 3 of row 2 gives 23. A result of 1 means the
                        // item was refused and a message is shown; any other result is silent.
                        if (trade.sendLeftUnit(selectedSlot + cursorRow * 10) == 1) {
                            this.display.showMessage("T\u00fai \u0111\u00e3 \u0111\u1ea7y r\u1ed3i k\u00eca!");
                        }
                        break;
                    case 22:
                        // This uses the same cell index as buying. A result of 1 from sell shows
                        // the storage-full message.
                        if (trade.sendRightUnit(selectedSlot + cursorRow * 10) == 1) {
                            this.display.showMessage("kho h\u00e0ng \u0111\u00e3 \u0111\u1ea7y \uff01");
                        }
                        break;
                    case 41:
                        if (trade.sendLeftUnit(selectedSlot + cursorRow * 10) == 1) {
                            this.display.showMessage("T\u00fai \u0111\u00e3 \u0111\u1ea7y r\u1ed3i k\u00eca!");
                        }
                        break;
                    case 42:
                        if (trade.sendRightUnit(selectedSlot + cursorRow * 10) == 1) {
                            this.display.showMessage("kho h\u00e0ng \u0111\u00e3 \u0111\u1ea7y \uff01");
                        }
                        break;
                    case 61:
                        if (trade.sendLeftUnit(selectedSlot + cursorRow * 10) == 1) {
                            this.display.showMessage("T\u00fai \u0111\u00e3 \u0111\u1ea7y r\u1ed3i k\u00eca!");
                        }
                        break;
                    case 62:
                        if (trade.sendRightUnit(selectedSlot + cursorRow * 10) == 1) {
                            this.display.showMessage("kho h\u00e0ng \u0111\u00e3 \u0111\u1ea7y \uff01");
                        }
                        break;
                    case 91:
                        if (trade.sendLeftUnit(selectedSlot + cursorRow * 10) == 1) {
                            this.display.showMessage("T\u00fai \u0111\u00e3 \u0111\u1ea7y r\u1ed3i k\u00eca!");
                        }
                        break;
                    case 123:
                        switch (subMenuRow) {
                            case 0:
                                if (!stage.currentScene.hero.canEquip(counters[1])) {
                                    this.display.showMessage("Ch\u01b0a \u0111\u1ee7 k\u0129 n\u0103ng \u0111\u1ec3 trang b\u1ecb n\u00f3 \u0111\u00e2u!");
                                    break;
                                }
                                Draw.prompt = "Trang b\u1ecb v\u00e0o nghe?";
                                menuState = 1231;
                                break;
                            case 1:
                                Draw.prompt = new StringBuffer()
                                        .append("Ph\u00e2n gi\u1ea3i c\u00e1i n\u00e0y \u0111\u01b0\u1ee3c :")
                                        .append(stage.currentScene.hero.dismantleValue(counters[1]))
                                        .append(", mu\u1ed1n \u0111\u00e1nh kh\u00f4ng!").toString();
                                menuState = 1232;
                                break;
                            case 2:
                                menuState = 12;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 124:
                        switch (subMenuRow) {
                            case 0:
                                if (!stage.currentScene.hero.canEquip(counters[1])) {
                                    this.display.showMessage("Ch\u01b0a \u0111\u1ee7 k\u0129 n\u0103ng \u0111\u1ec3 trang b\u1ecb n\u00f3 \u0111\u00e2u!");
                                    break;
                                }
                                Draw.prompt = "Trang b\u1ecb v\u00e0o nghe?";
                                menuState = 1241;
                                break;
                            case 1:
                                Draw.prompt = new StringBuffer()
                                        .append("Ph\u00e2n gi\u1ea3i c\u00e1i n\u00e0y \u0111\u01b0\u1ee3c :")
                                        .append(stage.currentScene.hero.dismantleValue(counters[1]))
                                        .append(", mu\u1ed1n \u0111\u00e1nh kh\u00f4ng!").toString();
                                menuState = 1242;
                                break;
                            case 2:
                                // Strengthening is refused once the item's level equals its
                                // maximum level.
                                if (stage.currentScene.hero.bag.levelAt(counters[1]) == stage.currentScene.hero.bag.maxLevelAt(counters[1])) {
                                    this.display.showMessage("C\u01b0\u1eddng ho\u00e1 c\u1ea5p cao nh\u1ea5t r\u1ed3i \u0111\u00f3!");
                                    break;
                                }
                                counters[3] = stage.currentScene.hero.random.nextInt(2) + 1;
                                menuState = 1243;
                                break;
                            case 3:
                                menuState = 12;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 125:
                        switch (subMenuRow) {
                            case 0:
                                if (!stage.currentScene.hero.canRide(counters[1])) {
                                    this.display.showMessage("K\u0129 thu\u1eadt c\u01b0\u1ee1i ng\u1ef1a ch\u01b0a \u0111\u1ee7!");
                                    break;
                                }
                                Draw.prompt = "C\u01b0\u1ee1i con ng\u1ef1a n\u00e0y kh\u00f4ng?";
                                menuState = 1251;
                                break;
                            case 1:
                                menuState = 12;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 126:
                        switch (subMenuRow) {
                            case 0:
                                Draw.prompt = "S\u1eed d\u1ee5ng n\u00f3 kh\u00f4ng?";
                                menuState = 1261;
                                break;
                            case 1:
                                menuState = 12;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 131:
                        switch (subMenuRow) {
                            case 0:
                                // Remember the general's cell as the start of a move.
                                menuState = 1311;
                                markedRow = cursorRow;
                                markedColumn = selectedSlot;
                                break;
                            case 1:
                                // A general of type 5 can be neither promoted nor dismissed.
                                if (stage.currentScene.hero.members[counters[0]][0] == 5) {
                                    this.display.showMessage("Kh\u00f4ng th\u1ec3 th\u0103ng c\u1ea5p t\u01b0\u1edbng...!");
                                    break;
                                }
                                // When canPromote fails, the not-enough-experience message is
                                // shown and menuState stays 131.
                                if (stage.currentScene.hero.canPromote(counters[0])) {
                                    // These are cleared because state 1312 reads markedRow as the
                                    // promotion choice, so the first option starts highlighted.
                                    // counters[3] and [4] hold the two choices until the choice is
                                    // confirmed, and counters[2] the number of choices (the
                                    // cursor's bound in 1312).
                                    markedRow = 0;
                                    markedColumn = 0;
                                    counters[3] = stage.currentScene.hero.promotionChoiceA(counters[0]);
                                    counters[4] = stage.currentScene.hero.promotionChoiceB(counters[0]);
                                    counters[2] = counters[4] > 0 ? 2 : 1;
                                    menuState = 1312;
                                    break;
                                }
                                this.display.showMessage("Ch\u01b0a \u0111\u1ee7 kinh nghi\u1ec7m \u0111\u1ec3 th\u0103ng c\u1ea5p!");
                                break;
                            case 2:
                                if (stage.currentScene.hero.members[counters[0]][0] == 5) {
                                    this.display.showMessage("Kh\u00f4ng th\u1ec3 gi\u1ea3i t\u00e1n ch\u1ee7 t\u01b0\u1edbng!");
                                    break;
                                }
                                Draw.prompt = "Ng\u01b0\u01a1i mu\u1ed1n \u0111u\u1ed5i ng\u01b0\u1eddi n\u00e0y \u0111i? ";
                                menuState = 1313;
                                break;
                            case 3:
                                menuState = 13;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Confirming on these result screens returns to building 2.
                    case 241:
                    case 242:
                    case 243:
                        menuState = 2;
                        break;
                    // Confirming on these result screens returns to building 3.
                    case 321:
                    case 322:
                        menuState = 3;
                        break;
                    // Confirming on these result screens returns to building 8.
                    case 831:
                    case 832:
                        menuState = 8;
                        break;
                    case 1311:
                        // Confirming on the cell where the move started does nothing, and the code
                        // stays in 1311 so another target can be picked.
                        if (selectedSlot == markedColumn && cursorRow == markedRow) {
                            break;
                        }
                        // After the swap, the cursor jumps back to the start cell and the selected
                        // general is cleared. flags[5] is set to record that the roster order
                        // changed.
                        stage.currentScene.hero.swapGenerals(selectedSlot, cursorRow, markedColumn, markedRow);
                        counters[0] = 0;
                        selectedSlot = markedColumn;
                        cursorRow = markedRow;
                        menuState = 13;
                        this.flags[5] = 1;
                        break;
                    case 1312:
                        {
                            int unitType = 100;
                            // markedRow is reused here as the chosen promotion option. A value of
                            // 0 takes counters[3] and 1 takes counters[4]. The chained
                            // assignment writes the general's new type and unitType in one step.
                            // Any other value leaves unitType at 100.
                            if (markedRow == 0) {
                                unitType = stage.currentScene.hero.members[counters[0]][0] = counters[3];
                            }
                            if (markedRow == 1) {
                                unitType = stage.currentScene.hero.members[counters[0]][0] = counters[4];
                            }
                            // After promotion, column 3 is zeroed. Columns 4 and 5 both take
                            // column 4 of the new type's UnitData row, so a type-7 unit gets
                            // Scene.unitTemplates[7][4] in each.
                            stage.currentScene.hero.members[counters[0]][3] = 0;
                            stage.currentScene.hero.members[counters[0]][4] = Scene.unitTemplates[unitType][4];
                            stage.currentScene.hero.members[counters[0]][5] = Scene.unitTemplates[unitType][4];
                            menuState = 13;
                            // flags[6] records that a general's type and stats were
                            // rewritten.
                            this.flags[6] = 1;
                            break;
                        }
                    default:
                        break;
                }
                // Every menuState branch that ends in break reaches this refresh and the view
                // change to (1, 0). The early returns in the quest branches (an active quest, or
                // states 321 and 831) skip both calls.
                updateInfoLines();
                stage.applyTaskEffects(1, 0);
                break;
            case 30:
                // During battle, confirm is handed straight to the battle object.
                stage.lockPick.press();
                return;
            case 31:
                screenState = 21;
                return;
            case 32:
                // The overlay is closed before the view switches to 6.
                stage.confirmRecruit();
                stage.applyTaskEffects(6, 0);
                return;
            default:
                break;
        }
    }

    // Returns 0 for non-positive bounds, otherwise a value in [0, maxValue).
    public static int randomBelow(int maxValue) {
        if (maxValue <= 0) {
            return 0;
        }
        // The value is made non-negative before the modulo so the result starts at zero.
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % maxValue;
    }

    // Returns a value in [minValue, maxValue), or minValue when the range is empty.
    public static int random(int minValue, int maxValue) {
        if (minValue >= maxValue) {
            return minValue;
        }
        // Example: random(3, 7) gives range 4, so the result is 3, 4, 5 or 6.
        int range = maxValue - minValue;
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return minValue + (value % range);
    }

    public static int abs(int x) {
        return x < 0 ? -x : x;
    }


    //file-save
    private void saveToSlot(int i) {
        // Index 0 names the shared header store, so only slots 1 and up are written; slot i later
        // maps to grid row i - 1.
        if (stage == null || i <= 0) {
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
        try {
            RecordStore recordStore = RecordStore.openRecordStore(this.recordNames[i], true);
            // The count written includes unit 0, but the loop below starts at 1. For example, a
            // count of 4 is followed by three 10-byte unit records.
            dataOutputStream.writeShort(this.stage.currentScene.unitCount);
            for (int j = 1; j < this.stage.currentScene.unitCount; j++) {
                dataOutputStream.writeByte(this.stage.currentScene.units[j].stats[5]);
                dataOutputStream.writeByte(this.stage.currentScene.units[j].stageId);
                dataOutputStream.writeByte(this.stage.currentScene.units[j].stats[0]);
                dataOutputStream.writeByte(this.stage.currentScene.units[j].stats[1]);
                dataOutputStream.writeByte(this.stage.currentScene.units[j].stats[2]);
                dataOutputStream.writeByte(this.stage.currentScene.units[j].gear[3]);
                dataOutputStream.writeByte(this.stage.currentScene.units[j].gear[4]);
                dataOutputStream.writeByte(this.stage.currentScene.units[j].gear[5]);
                dataOutputStream.writeByte(this.stage.currentScene.units[j].gear[6]);
                // Non-playable units still get a zero byte here, so every unit record stays
                // exactly ten bytes long.
                if (Scene.isPlayable(this.stage.currentScene.units[j].stats[0])) {
                    dataOutputStream.writeByte(this.stage.currentScene.units[j].stats[18]);
                } else {
                    dataOutputStream.writeByte(0);
                }
            }
            // Any reader of this record must consume fields in exactly this order. Every cast to
            // short or byte wraps values that do not fit, such as gold above 32767.
            dataOutputStream.writeUTF(this.display.unitNames[5]);
            dataOutputStream.writeShort(this.stage.currentScene.hero.saveA);
            dataOutputStream.writeShort(this.stage.currentScene.hero.saveB);
            for (int j = 0; j < this.stage.currentScene.hero.stats.length; j++) {
                dataOutputStream.writeInt(this.stage.currentScene.hero.stats[j]);
            }
            for (int j = 0; j < this.stage.currentScene.hero.scores.length; j++) {
                dataOutputStream.writeShort(this.stage.currentScene.hero.scores[j]);
            }
            for (int j = 0; j < this.stage.currentScene.hero.times.length; j++) {
                dataOutputStream.writeShort(this.stage.currentScene.hero.times[j]);
            }
            // rows[0][0] holds the row count, and the loop runs through that index inclusive. For
            // example, a count of 2 writes rows 0, 1 and 2, which is 18 shorts.
            dataOutputStream.writeShort(this.stage.currentScene.hero.members[0][0]);
            for (int j = 0; j <= this.stage.currentScene.hero.members[0][0]; j++) {
                for (int k = 0; k < 6; k++) {
                    dataOutputStream.writeShort(this.stage.currentScene.hero.members[j][k]);
                }
            }
            for (int j = 0; j < this.stage.currentScene.hero.unitSlots.length; j++) {
                // The width of row 0 is used for every row, so the unit grid must be
                // rectangular.
                for (int k = 0; k < this.stage.currentScene.hero.unitSlots[0].length; k++) {
                    dataOutputStream.writeByte(this.stage.currentScene.hero.unitSlots[j][k]);
                }
            }
            // The equipment count is stored, but exactly six equipment rows are always written after it.
            dataOutputStream.writeShort(this.stage.currentScene.hero.equipment.count);
            for (int j = 0; j < 6; j++) {
                for (int k = 0; k < this.stage.currentScene.hero.equipment.values[0].length; k++) {
                    dataOutputStream.writeShort(this.stage.currentScene.hero.equipment.values[j][k]);
                }
            }
            dataOutputStream.writeShort(this.stage.currentScene.hero.bag.count);
            int[][] bagRows = this.stage.currentScene.hero.bag.values;
            // Unlike the equipment, the bag writes only its count rows, each as wide as row 0.
            for (int j = 0; j < this.stage.currentScene.hero.bag.count; j++) {
                for (int k = 0; k < bagRows[0].length; k++) {
                    dataOutputStream.writeShort(bagRows[j][k]);
                }
            }
            int[][] skillRows = this.stage.currentScene.hero.skills.skills;
            for (int j = 0; j < skillRows.length; j++) {
                dataOutputStream.writeByte(skillRows[j][10]);
            }
            for (int j = 0; j < Command.questIds.length; j++) {
                dataOutputStream.writeShort(Command.questIds[j]);
            }
            dataOutputStream.writeShort(Command.questCount);
            dataOutputStream.writeByte(this.stage.stageCount);
            dataOutputStream.writeByte(this.stage.stageId);
            for (int j = 0; j < this.stage.taskList.data.length; j++) {
                dataOutputStream.writeByte(this.stage.taskList.data[j][3]);
                dataOutputStream.writeByte(this.stage.taskList.data[j][8]);
            }
            for (int j = 0; j < this.stage.dialog.data.length; j++) {
                dataOutputStream.writeByte(this.stage.dialog.data[j][1]);
            }
            for (int j = 0; j < this.stage.historyEntries.length; j++) {
                dataOutputStream.writeByte(this.stage.historyEntries[j][3]);
            }
            for (int j = 0; j < Army.cities.length; j++) {
                for (int k = 0; k < Army.cities[0].length; k++) {
                    dataOutputStream.writeShort(Army.cities[j][k]);
                }
            }
            dataOutputStream.writeShort(Input.year);
            dataOutputStream.writeShort(Input.month);
            dataOutputStream.writeShort(Input.day);
            dataOutputStream.writeShort(Input.hour);
            dataOutputStream.writeShort(Input.tick);
            for (int j = 0; j < 10; j++) {
                dataOutputStream.writeByte(this.flags[j]);
            }
            for (int j = 0; j < this.bag.entries.length; j++) {
                dataOutputStream.writeByte(this.bag.entries[j][1]);
            }
            for (int j = 0; j < this.giftsClaimed.length; j++) {
                dataOutputStream.writeByte(this.giftsClaimed[j]);
            }
            dataOutputStream.writeInt(scrollCount);
            dataOutputStream.writeInt(actionCount);
            dataOutputStream.writeInt(totalVisits);
            dataOutputStream.writeInt(keyCount);
            dataOutputStream.writeInt(gemCount);
            dataOutputStream.writeInt(bestTime);
            dataOutputStream.flush();
            // Each store keeps a single record, rewritten in place once it exists. This relies on
            // the first added record getting id 1.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            } else {
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            recordStore.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (Exception ex) {
            return;
        }
        // Slot bookkeeping follows the try block and runs only once the record is written. slots[0]
        // is a running save count copied into the slot's grid row, together with an in-use mark
        // of 1 and header[14] truncated to a byte.
        this.inputHandler.slots[0]++;
        this.inputHandler.grid[i - 1][0] = this.inputHandler.slots[0];
        this.inputHandler.grid[i - 1][1] = 1;
        this.inputHandler.grid[i - 1][2] = (byte) this.stage.currentScene.hero.stats[14];
        // The header is rewritten after every slot save so that its slot table matches the slots.
        saveProgress();
    }

    /**
     * Writes the header record: the 3x3 slot grid, three slot bytes, one int per bag entry,
     * the counts as shorts, three bonus ints, then the cell bytes. loadProgress reads the same
     * sequence, so both must change together.
     */
    public final boolean saveProgress() {
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
        try {
            RecordStore recordStore = RecordStore.openRecordStore(this.recordNames[0], true);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    dataOutputStream.writeByte(this.inputHandler.grid[i][j]);
                }
            }
            for (int i = 0; i < 3; i++) {
                dataOutputStream.writeByte(this.inputHandler.slots[i]);
            }
            for (int i = 0; i < this.bag.entries.length; i++) {
                dataOutputStream.writeInt(this.bag.entries[i][6]);
            }
            for (int i = 0; i < this.inputHandler.counts.length; i++) {
                dataOutputStream.writeShort(this.inputHandler.counts[i]);
            }
            dataOutputStream.writeInt(bonusA);
            dataOutputStream.writeInt(bonusB);
            dataOutputStream.writeInt(bonusC);
            for (int i = 0; i < this.inputHandler.cells.length; i++) {
                dataOutputStream.writeByte(this.inputHandler.cells[i]);
            }
            dataOutputStream.flush();
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            } else {
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            recordStore.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Opening with create set to true makes a first launch find an empty store. In that case
     * nothing is read, every field keeps its current value, and true is still returned.
     */
    private boolean loadProgress() {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore(this.recordNames[0], true)).getNumRecords() > 0) {
                // Reads only record 1, matching the single record written by saveProgress.
                byte[] record = recordStore.getRecord(1);
                ByteArrayInputStream byteArrayInputStream;
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream = new ByteArrayInputStream(record));
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        this.inputHandler.grid[i][j] = dataInputStream.readByte();
                    }
                }
                for (int i = 0; i < 3; i++) {
                    this.inputHandler.slots[i] = dataInputStream.readByte();
                }
                for (int i = 0; i < this.bag.entries.length; i++) {
                    this.bag.entries[i][6] = dataInputStream.readInt();
                }
                for (int i = 0; i < this.inputHandler.counts.length; i++) {
                    this.inputHandler.counts[i] = dataInputStream.readShort();
                }
                bonusA = dataInputStream.readInt();
                bonusB = dataInputStream.readInt();
                bonusC = dataInputStream.readInt();
                for (int i = 0; i < this.inputHandler.cells.length; i++) {
                    this.inputHandler.cells[i] = dataInputStream.readByte();
                }
                byteArrayInputStream.close();
                dataInputStream.close();
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            // Any read or store error yields false, and fields read before the failure keep their
            // new values.
            return false;
        }
    }
}
