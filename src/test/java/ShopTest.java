import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Trade in the general shop, the smithy and the stable, the specialty and city investment, recruiting at the
 * recruit point and the martial hall, the government office and the monthly restock, each from a new game in Tân Dã.
 */
public class ShopTest {
    private static final int TOWN = 2, POTION = 84, KEY = 89, RING = 57, HORSE = 70, SILK = 94, TEA = 95;
    private static Game game;

    /** A new game, walked into the town; the hero stands at (10,12). */
    private static Command town() throws Exception {
        game = Host.start();
        Host.newGame();
        Host.walk(Host.RIGHT, 3);
        assertTrue("enters Tân Dã", Host.await(() -> Host.hero().stageId == TOWN, 5000));
        Host.skipScripts();
        Host.paintIdle();
        return Host.hero();
    }

    /** Walks a route such as "U8 L7 U1" (Resources.md), painting after each leg; a door opens screen 25. */
    private static void go(String route) throws Exception {
        for (String leg : route.split(" ")) {
            int key = "ULDR".indexOf(leg.charAt(0));
            Host.walk(new int[] {Host.UP, Host.LEFT, Host.DOWN, Host.RIGHT}[key], Integer.parseInt(leg.substring(1)));
            Host.paintIdle();
        }
    }

    /** Walks to a building door and plays through its first-visit script; the building menu is open. */
    private static void enter(String route, int menu) throws Exception {
        go(route);
        assertTrue("building opens", Host.waitScreen(25, 3000));
        Host.skipScripts();
        assertEquals(menu, Game.menuState);
        Host.paintIdle();
    }

    private static void key(int k) throws Exception {
        Host.press(k);
        Host.paintIdle();
    }

    /** Picks option n of the building menu shown. */
    private static void option(int n) throws Exception {
        for (int i = 0; i < 4; i++) Host.press(Host.UP);
        for (int i = 0; i < n; i++) Host.press(Host.DOWN);
        key(Host.FIRE);
    }

    /** In an open buy/sell list: moves the cursor to cell and presses fire (moves the item into the deal). */
    private static void pick(int cell) throws Exception {
        for (int i = 0; i < cell % 10; i++) Host.press(Host.RIGHT);
        for (int i = 0; i < cell / 10; i++) Host.press(Host.DOWN);
        key(Host.FIRE);
    }

    /** Opens list `option` (0 buy, 1 sell), moves cell into the deal and confirms it with LSK twice. */
    private static void deal(int option, int list, int cell) throws Exception {
        option(option);
        assertEquals(list, Game.menuState);
        pick(cell);
        assertTrue("the deal has a balance", game.trade.balance != 0);
        key(Host.LEFT_SOFT);
        assertEquals(list * 10 + 1, Game.menuState);
        key(Host.LEFT_SOFT);
    }

    private static Troop stock() {
        return game.stage.army.stores[TOWN];
    }

    @Test
    public void generalShopBuysAndSells() throws Exception {
        Command hero = town();
        enter("U8 L7 U1", 2);
        deal(0, 21, 0);                                   // potion: 30 × 135% (prestige 1)
        assertEquals(2, Game.menuState);
        assertEquals(160, hero.getGold());
        assertEquals(1, hero.bag.countOf(POTION));
        assertEquals(4, stock().countOf(POTION));
        deal(1, 22, 1);                                   // bag: key, potion; sold at 30 × 65%
        assertEquals(2, Game.menuState);
        assertEquals(179, hero.getGold());
        assertEquals(0, hero.bag.countOf(POTION));
        assertEquals(5, stock().countOf(POTION));
        assertEquals(1, hero.bag.countOf(KEY));
    }

    /** Trà, Tân Dã's specialty, sells at the full rate in Tương Dương (stage 3), where Lụa is the discounted one. */
    @Test
    public void specialtySellsAtTheFullRateInTheSecondCity() throws Exception {
        Command hero = town();
        enter("U8 L7 U1", 2);
        deal(0, 21, 21);                                  // Trà after the ring: 40 × 45%
        assertEquals(182, hero.getGold());
        option(4);
        go("R7 D10");                                     // shop exit (3,4) → the gate (10,14) → the world at (10,8)
        go("R5");                                         // the door (15,8) → Tương Dương at (6,11)
        assertTrue("enters Tương Dương", Host.await(() -> Host.hero().stageId == 3, 5000));
        Host.skipScripts();
        enter("U8", 2);
        deal(1, 22, 1);                                   // bag: key, Trà; sold at 40 × 65%
        assertEquals(208, hero.getGold());
        assertEquals(0, hero.bag.countOf(TEA));
        deal(0, 21, 14);                                  // Lụa after the shop's goods: 60 × 45%
        assertEquals(181, hero.getGold());
        assertEquals(1, hero.bag.countOf(SILK));
    }

    @Test
    public void smithyBuysAndSells() throws Exception {
        Command hero = town();
        enter("U8 R1 U1", 4);
        deal(0, 41, 0);                                   // weapon 1: 50 × 135%
        assertEquals(4, Game.menuState);
        assertEquals(133, hero.getGold());
        assertEquals(1, hero.bag.countOf(1));
        assertEquals(0, game.stage.army.smithy.countOf(1));
        deal(1, 42, 1);                                   // sold back at 50 × 65%
        assertEquals(4, Game.menuState);
        assertEquals(165, hero.getGold());
        assertEquals(0, hero.bag.countOf(1));
        assertEquals(1, game.stage.army.smithy.countOf(1));
    }

    @Test
    public void stableBuysAndSells() throws Exception {
        Command hero = town();
        enter("L7 U1", 6);
        deal(0, 61, 5);                                   // first potion after the five horses
        assertEquals(6, Game.menuState);
        assertEquals(160, hero.getGold());
        assertEquals(1, hero.bag.countOf(POTION));
        assertEquals(4, game.stage.army.stable.countOf(POTION));
        deal(1, 62, 1);
        assertEquals(6, Game.menuState);
        assertEquals(179, hero.getGold());
        assertEquals(5, game.stage.army.stable.countOf(POTION));
    }

    /** Too little gold: the deal is refused and kept (list 21/61) until it is cancelled; nothing moves. */
    @Test
    public void buyingWithoutEnoughGoldIsRefused() throws Exception {
        Command hero = town();
        enter("U8 L7 U1", 2);
        option(0);
        pick(20);                                         // ring 57: 337 gold, the hero has 200
        key(Host.LEFT_SOFT);
        key(Host.LEFT_SOFT);
        assertEquals(21, Game.menuState);
        assertEquals(200, hero.getGold());
        assertEquals(0, hero.bag.countOf(RING));
        key(Host.RIGHT_SOFT);
        assertEquals(212, Game.menuState);
        key(Host.LEFT_SOFT);
        assertEquals(2, Game.menuState);
        assertEquals(1, stock().countOf(RING));
        assertEquals(0, hero.bag.countOf(RING));
        option(4);
        assertEquals(21, Game.screenState);
        enter("R4 D8 L4 U1", 6);                          // shop exit (3,4) → stable door (3,11)
        option(0);
        pick(0);                                          // horse 70: 202 gold
        key(Host.LEFT_SOFT);
        key(Host.LEFT_SOFT);
        assertEquals(61, Game.menuState);
        assertEquals(200, hero.getGold());
        assertEquals(1, game.stage.army.stable.countOf(HORSE));
    }

    /** A full bag takes nothing: the item stays in the shop and the deal stays empty. */
    @Test
    public void buyingIntoAFullBagIsRefused() throws Exception {
        Command hero = town();
        hero.bag.addUnit(1, hero.bag.capacity - hero.bag.count);
        assertTrue(hero.bag.isFull());
        enter("U8 L7 U1", 2);
        option(0);
        pick(0);
        assertEquals(0, game.trade.balance);
        assertEquals(0, hero.bag.countOf(POTION));
        key(Host.LEFT_SOFT);
        assertEquals(2, Game.menuState);
        assertEquals(200, hero.getGold());
        assertEquals(5, stock().countOf(POTION));
    }

    @Test
    public void specialtyAndInvestmentRaiseProsperity() throws Exception {
        Command hero = town();
        enter("U8 L7 U1", 2);
        option(2);
        assertEquals(3, game.stage.dialog.scriptId);
        assertTrue(game.stage.dialog.textOverrides[1].endsWith(game.stage.display.itemNames[Army.cities[TOWN][3]]));
        Host.skipScripts();
        hero.setGold(1500);
        option(3);
        assertEquals(24, Game.menuState);
        assertTrue(game.stage.dialog.textOverrides[1].endsWith("1"));
        assertTrue(game.stage.dialog.textOverrides[2].endsWith("1000"));
        Host.skipScripts();
        key(Host.LEFT_SOFT);
        assertEquals(243, Game.menuState);
        assertEquals(2, Army.cities[TOWN][7]);
        assertEquals(500, hero.getGold());
        key(Host.FIRE);
        assertEquals(2, Game.menuState);
    }

    /** Investment is refused with too little gold (241) and at prosperity 10 (242); nothing is charged. */
    @Test
    public void investmentRefusedWithoutGoldOrAtTopLevel() throws Exception {
        Command hero = town();
        enter("U8 L7 U1", 2);
        option(3);
        Host.skipScripts();
        key(Host.LEFT_SOFT);
        assertEquals(241, Game.menuState);
        assertEquals(1, Army.cities[TOWN][7]);
        assertEquals(200, hero.getGold());
        key(Host.LEFT_SOFT);
        assertEquals(2, Game.menuState);
        Army.cities[TOWN][7] = 10;
        hero.setGold(5000);
        option(3);
        Host.skipScripts();
        key(Host.LEFT_SOFT);
        assertEquals(242, Game.menuState);
        assertEquals(10, Army.cities[TOWN][7]);
        assertEquals(5000, hero.getGold());
    }

    /** The special shop's stall (13,11), faced with fire: its list, a buy the gold pays, then one it can't. */
    @Test
    public void specialShopSellsWhatTheGoldPays() throws Exception {
        Command hero = town();
        hero.setGold(2000);
        go("U1 R2");
        key(Host.FIRE);
        assertEquals(25, Game.screenState);
        assertEquals(91, Game.menuState);
        pick(8);                                          // stone 99: 200 × 135%
        key(Host.LEFT_SOFT);
        assertEquals(911, Game.menuState);
        key(Host.LEFT_SOFT);
        assertEquals(21, Game.screenState);
        assertEquals(1730, hero.getGold());
        assertEquals(1, hero.bag.countOf(99));
        assertEquals(1, game.stage.army.special.countOf(99));
        key(Host.FIRE);
        pick(0);                                          // item 14: 1350 × 135%
        key(Host.LEFT_SOFT);
        key(Host.LEFT_SOFT);
        assertEquals(91, Game.menuState);
        assertEquals(1730, hero.getGold());
        assertEquals(0, hero.bag.countOf(14));
        assertEquals(1, game.stage.army.special.countOf(14));
    }

    /** Recruit point (9,8): 100 gold a soldier (kind 16), city column 13 falls, back to the map. */
    @Test
    public void recruitPointHiresSoldiers() throws Exception {
        Command hero = town();
        int men = hero.members[0][0], stock = Army.cities[TOWN][13];
        go("U4 L1");
        assertTrue(Host.waitScreen(32, 3000));
        Host.paintIdle();
        assertEquals(2, game.stage.recruitLastChoice);          // cancel, 1, all 4 the roster can take
        key(Host.DOWN);
        key(Host.FIRE);
        assertEquals(21, Game.screenState);
        assertEquals(men + 1, hero.members[0][0]);
        assertEquals(16, hero.members[men + 1][0]);
        assertEquals(100, hero.getGold());
        assertEquals(stock - 1, Army.cities[TOWN][13]);
    }

    /** Martial hall option 1: 120 gold a warrior (kind 38), column 14 falls, back to the hall's menu. */
    @Test
    public void martialHallHiresWarriors() throws Exception {
        Command hero = town();
        int men = hero.members[0][0], stock = Army.cities[TOWN][14];
        enter("U8 R5 U1", 5);
        option(1);
        assertEquals(32, Game.screenState);
        key(Host.DOWN);
        key(Host.FIRE);
        assertEquals(25, Game.screenState);
        assertEquals(5, Game.menuState);
        assertEquals(men + 1, hero.members[0][0]);
        assertEquals(38, hero.members[men + 1][0]);
        assertEquals(80, hero.getGold());
        assertEquals(stock - 1, Army.cities[TOWN][14]);
    }

    /** No stock, a full roster or too little gold: nobody is hired and nothing is charged. */
    @Test
    public void recruitingRefusedWithoutStockRosterRoomOrGold() throws Exception {
        Command hero = town();
        int men = hero.members[0][0];
        Army.cities[TOWN][13] = 0;
        go("U4 L1");
        assertEquals(19, game.stage.dialog.scriptId);
        Host.skipScripts();
        assertEquals(21, Game.screenState);
        Army.cities[TOWN][13] = 20;
        hero.setGold(50);
        go("R1 L1");
        assertTrue(Host.waitScreen(32, 3000));
        key(Host.DOWN);
        key(Host.FIRE);
        assertEquals(32, Game.screenState);
        assertEquals(men, hero.members[0][0]);
        assertEquals(50, hero.getGold());
        hero.setGold(5000);
        key(Host.DOWN);
        key(Host.FIRE);                                  // all the roster can take
        assertEquals(hero.members[0][1], hero.members[0][0]);
        go("R1 L1");
        assertEquals(19, game.stage.dialog.scriptId);
        Host.skipScripts();
        Army.cities[TOWN][14] = 0;
        enter("U4 R6 U1", 5);                             // (9,8) → martial hall door (15,3)
        option(1);
        assertEquals(22, game.stage.dialog.scriptId);
        Host.skipScripts();
        assertEquals(5, Game.menuState);
    }

    /** Government office: situation and policy (script 24 with the governor speaking), a quest, leave. */
    @Test
    public void officeMenuEntries() throws Exception {
        town();
        enter("R5 U1", 8);
        option(0);
        assertEquals(24, game.stage.dialog.scriptId);
        assertEquals(Army.cities[TOWN][4], game.stage.dialog.defaultSpeaker);
        Host.skipScripts();
        option(1);
        assertEquals(24, game.stage.dialog.scriptId);
        Host.skipScripts();
        option(2);
        assertEquals(26, game.stage.dialog.scriptId);
        Host.skipScripts();
        assertEquals(1, Command.questCount);
        option(3);
        assertEquals(21, Game.screenState);
    }

    /** A new month (here the last hour of day 30 passes on entering the shop) refills the stocks on the map. */
    @Test
    public void newMonthRestocksShopsAndRecruits() throws Exception {
        town();
        enter("U8 L7 U1", 2);
        deal(0, 21, 0);
        assertEquals(4, stock().countOf(POTION));
        option(4);
        Army.cities[TOWN][13] = 0;
        Input.day = 30;
        Input.hour = 11;
        go("U1");                                         // back through the door from (3,4)
        assertTrue(Host.waitScreen(25, 3000));
        Host.skipScripts();
        assertEquals(2, Input.month);
        option(4);
        assertTrue(Host.await(() -> !Input.newMonth, 3000));
        assertEquals(5, stock().countOf(POTION));
        assertEquals(Army.cities[TOWN][11] + Army.cities[TOWN][7], Army.cities[TOWN][13]);
        assertEquals(1, stock().countOf(Army.cities[TOWN][3]));
    }
}
