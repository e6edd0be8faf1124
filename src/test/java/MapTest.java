/*
 * Tests of walking, NPCs, doors, travel, battles and the lock-pick chest, driven from a new game
 * through Host key presses and paints; they then check stage numbers, hero stats, bag counts and
 * screen states. The helpers build on each other: newGame gets past the splash when the MIDlet is
 * fresh, toTown walks three steps right onto stage 2, and banditBattle goes on from there through
 * script 6 to battle stage 28. playOut paints until a screen comes back and steers the hero late
 * in the wait. Game state is static and shared, so every test starts with newGame, toTown or
 * banditBattle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The map and the battle: walking, NPCs, events, travel, the world map, battles and the lock-pick chest. */
public class MapTest {

    private static StageScreen stage() throws Exception {
        return Host.start().stage;
    }

    /** A new game from the main menu (after the splash and the sound prompt when the MIDlet has just started). */
    private static Command newGame() throws Exception {
        Host.start();
        // A screen state below 2 is taken to mean the splash or sound prompt is still up: the
        // helper waits up to 10 s for screen 0, and LEFT_SOFT leaves it before Host.newGame.
        if (Game.screenState < 2) {
            assertTrue(Host.waitScreen(0, 10000));
            Host.press(Host.LEFT_SOFT);
        }
        return Host.newGame();
    }

    /** A new game, then into the town: the hero stands at (10,12) of stage 2. */
    private static void toTown() throws Exception {
        newGame();
        Host.walk(Host.RIGHT, 3);
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        Host.paintIdle(); // the town is loaded (its music may take long to start)
        Host.skipScripts();
    }

    /** From the town entrance, talks to the bandit (script 6) and picks "Đánh!": battle on stage 28. */
    private static Scene banditBattle() throws Exception {
        toTown();
        Host.walk(Host.UP, 5);
        Host.walk(Host.RIGHT, 2);
        Host.press(Host.FIRE);
        // FIRE facing the bandit must open script 6; fireThrough then presses through the dialog
        // until the battle stage is loaded.
        assertEquals(6, stage().dialog.scriptId);
        fireThrough();
        assertEquals(28, stage().stageId);
        assertTrue(stage().isBattleStage());
        Host.paintIdle();
        return stage().currentScene;
    }

    /** Paints every half second until the battle has a result and the map is back (or screen 34 shows). */
    private static void playOut(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Scene battle = stage().currentScene;
        // Screen 21 also shows during a battle, so when waiting for 21 the loop also runs until
        // the stage is no longer a battle stage; for any other screen, reaching it ends the loop.
        while (System.currentTimeMillis() < end && (Game.screenState != screen || screen == 21 && stage().isBattleStage())) {
            Host.paintIdle();
            Thread.sleep(500);
            // Steering starts once a third of the time has gone: with 60000 ms, advance runs after
            // each paint from about 20 s on, and only when the map is awaited.
            if (screen == 21 && end - System.currentTimeMillis() < millis * 2 / 3) advance(battle);
        }
        Host.paintIdle();
        // A timeout ends the loop quietly, so this assertion reports it.
        assertEquals(screen, Game.screenState);
    }

    /** Enemies left guarding their fallen leader stand still: the hero steps towards the nearest, as a player would. */
    static void advance(Scene battle) throws Exception {
        Command h = battle.hero, foe = null;
        // Index 0 is skipped; among living units of kind 1 the nearest by cell distance wins, and
        // on a tie the earlier index is kept.
        for (int i = 1; i < battle.unitCount; i++) {
            Command u = battle.units[i];
            if (u != null && u.kind == 1 && u.isAlive() && (foe == null || cells(u, h) < cells(foe, h))) foe = u;
        }
        // Nothing is pressed when there is no foe, the hero is dead, or the battle scene has
        // already been replaced by the map.
        if (foe == null || !h.isAlive() || battle != stage().currentScene) return;
        int dx = foe.stats[1] - h.stats[1], dy = foe.stats[2] - h.stats[2];
        // Already next to the foe, diagonals included: no step is taken.
        if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) return;
        // The step follows the longer axis, and ties go vertical: dx = 3, dy = -3 gives UP.
        int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Host.RIGHT : Host.LEFT) : (dy > 0 ? Host.DOWN : Host.UP);
        // The key is held for 150 ms on the MIDlet itself, with press and release sent separately
        // instead of through Host.press.
        Host.start().keyPressed(key);
        Thread.sleep(150);
        Host.start().keyReleased(key);
    }

    private static int cells(Command a, Command b) {
        // Manhattan distance, with stats[1] and stats[2] as the cell column and row that the
        // tests' position checks read.
        return Math.abs(a.stats[1] - b.stats[1]) + Math.abs(a.stats[2] - b.stats[2]);
    }

    /** The result panel of a won battle over the map: confirm closes it once it has been shown. */
    private static void closeResult() throws Exception {
        assertEquals(2, StageScreen.resultState);
        // FIRE is pressed only once resultTimer has run out or after 60 paints; closing must then
        // set resultState back to 0.
        for (int i = 0; i < 60 && StageScreen.resultTimer > 0; i++) {
            Host.paintIdle();
        }
        Host.press(Host.FIRE);
        assertEquals(0, StageScreen.resultState);
    }

    /** Presses fire until no script runs, drawing between the frames. */
    private static void fireThrough() throws Exception {
        // No more than 30 presses, so a script that never ends fails the assertion below instead
        // of looping forever.
        for (int i = 0; i < 30 && stage().dialog.scriptId != 0; i++) {
            Host.press(Host.FIRE);
            Host.paintIdle();
        }
        assertEquals(0, stage().dialog.scriptId);
    }

    /** Whether the hero cannot take a step with the key. */
    private static boolean blocked(int key) throws Exception {
        // Host.walk is taken to throw AssertionError when the hero does not move, and any such
        // error counts as blocked.
        try {
            Host.walk(key, 1);
            return false;
        } catch (AssertionError e) {
            return true;
        }
    }

    private static int count(Command h, int item) {
        return h.bag.countOf(item);
    }

    @Test
    public void newGameStartsOnTheWorldMapAndWalksIntoTown() throws Exception {
        Command hero = newGame();
        assertEquals(1, hero.stageId);
        assertEquals(7, hero.stats[1]);
        assertEquals(7, hero.stats[2]);
        assertEquals(200, hero.getGold());
        Host.paintIdle();
        Host.walk(Host.RIGHT, 3);
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        Host.paintIdle(); // the town is loaded (its music may take long to start)
        Host.skipScripts();
        assertEquals(10, Host.hero().stats[1]);
        assertEquals(12, Host.hero().stats[2]);
        Host.paintIdle();
    }

    @Test
    public void theWaterFrameBlocksTheHero() throws Exception {
        newGame();
        Host.walk(Host.UP, 6);
        Command h = Host.hero();
        assertEquals(1, h.stats[2]);
        assertTrue("the water frame at (7,0) blocks", blocked(Host.UP));
        assertEquals(1, h.stats[2]);
        assertEquals(2, h.stats[9]);
        Host.paintIdle();
    }

    @Test
    public void talkingToAVillagerOpensHisScriptAndHeBlocksTheWay() throws Exception {
        toTown();
        Host.walk(Host.UP, 3);
        Host.walk(Host.LEFT, 4);
        Scene scene = stage().currentScene;
        Command villager = scene.units[scene.findUnitIndex(18)];
        Host.press(Host.FIRE);
        assertEquals(5, stage().dialog.scriptId);
        assertEquals(3, villager.stats[9]);
        Host.paintIdle();
        fireThrough();
        assertTrue("the villager blocks", blocked(Host.LEFT));
    }

    @Test
    public void doorOpensTheTavernAndLeavingStepsBack() throws Exception {
        toTown();
        Host.walk(Host.UP, 8);
        Host.walk(Host.LEFT, 3);
        Host.walk(Host.UP, 1);
        // From (10,12): 8 up gives y 4, 3 left gives x 7, then a step up on the door opens screen
        // 25; leaving puts the hero back on (7,4).
        assertTrue(Host.waitScreen(25, 3000));
        fireThrough();
        Host.paintIdle();
        Host.press(Host.RIGHT_SOFT);
        assertEquals(21, Game.screenState);
        assertEquals(7, Host.hero().stats[1]);
        assertEquals(4, Host.hero().stats[2]);
        Host.paintIdle();
    }

    @Test
    public void gateLeadsToTheWorldMapAndBack() throws Exception {
        toTown();
        // Two steps down from (10,12) pass the gate; the hero arrives on the world map at (10,8),
        // and one step up leads back to y 12 in town.
        Host.walk(Host.DOWN, 2);
        assertTrue(Host.await(() -> Host.hero().stageId == 1, 5000));
        assertEquals(10, Host.hero().stats[1]);
        assertEquals(8, Host.hero().stats[2]);
        Host.paintIdle();
        Host.walk(Host.UP, 1);
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        assertEquals(12, Host.hero().stats[2]);
        Host.paintIdle();
    }

    @Test
    public void worldMapViewOpensAndCloses() throws Exception {
        newGame();
        Host.press(Host.RIGHT_SOFT);
        assertEquals(22, Game.screenState);
        Host.paintIdle();
        Host.press(Host.RIGHT_SOFT);
        assertEquals(21, Game.screenState);
    }

    @Test
    public void roamingArmyStartsABattleThatIsWonByPlay() throws Exception {
        Command hero = newGame();
        Host.walk(Host.DOWN, 7);
        Host.walk(Host.RIGHT, 12);
        // The army roams, so up to six tries are made: a blocked step waits 300 ms before the next
        // one, and the loop stops once the stage is no longer 1.
        for (int i = 0; i < 6 && stage().stageId == 1; i++) {
            if (blocked(Host.RIGHT)) Thread.sleep(300);
        }
        assertEquals(26, stage().stageId);
        // the stage number changes before the battle scene is in place: wait for its leader
        StageScreen screen = stage();
        assertTrue(Host.await(() -> screen.currentScene.enemyLeader != null, 5000));
        Host.paintIdle();
        // The map unit that started the battle; after the win its stats[5] must be 0.
        Command army = stage().stageScene.units[stage().targetIndex];
        Scene battle = stage().currentScene;
        // stats[14] times 1000 plus getExp gives one number that must grow across the battle, even
        // when getExp alone falls back.
        int exp = hero.stats[14] * 1000 + hero.getExp();
        Host.paintIdle();
        playOut(21, 60000);
        assertEquals(1, stage().stageId);
        assertEquals(0, battle.enemyLeader.stats[6]);
        assertTrue(hero.stats[14] * 1000 + hero.getExp() > exp);
        assertEquals(0, army.stats[5]);
        closeResult();
        Host.paintIdle();
    }

    @Test
    public void banditScriptBattleIsWonAndClosesHisQuest() throws Exception {
        banditBattle();
        playOut(21, 60000);
        assertEquals(2, stage().stageId);
        assertEquals(12, stage().dialog.scriptId);
        fireThrough();
        closeResult();
        assertEquals(4, stage().taskList.data[43][3]);
        assertEquals(0, stage().stageScene.units[stage().stageScene.findUnitIndex(13)].stats[5]);
        Host.paintIdle();
    }

    @Test
    public void commandModePausesTheBattleAndNumberKeysOrderTheSquads() throws Exception {
        Scene battle = banditBattle();
        Host.press(Host.LEFT_SOFT);
        assertTrue(Scene.paused);
        int tick = battle.tick;
        // Key k sets commands[0][1 + k % 3] to k / 3, so each keypad row is an order and each
        // column a squad slot: '6' (k 5) puts order 1 in slot 3, and '#' (k 11) puts order 3
        // there.
        int[] keys = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        for (int k = 0; k < keys.length; k++) {
            Host.press(keys[k]);
            assertEquals(k / 3, Scene.commands[0][1 + k % 3]);
        }
        Host.paintIdle();
        // A paint while paused must not advance the battle tick.
        assertEquals(tick, battle.tick);
        Host.press(Host.RIGHT_SOFT);
        assertEquals("no world map in battle", 21, Game.screenState);
        // The last keys pressed ('*', '0', '#') give order 3 to all three slots; once the battle
        // resumes, each living unit of kind 0 other than the hero and with a nonzero x must reach
        // a smaller x than recorded here.
        int[] x = new int[battle.unitCount];
        for (int i = 1; i < battle.unitCount; i++) x[i] = battle.units[i].stats[1];
        Host.press(Host.LEFT_SOFT);
        assertFalse(Scene.paused);
        assertTrue("falls back", Host.await(() -> {
            for (int i = 1; i < battle.unitCount; i++) {
                Command u = battle.units[i];
                if (u != battle.hero && u.kind == 0 && u.isAlive() && u.stats[1] != 0 && u.stats[1] >= x[i]) return false;
            }
            return battle.tick > tick;
        }, 6000));
        Host.paintIdle();
    }

    @Test
    public void heroWhoDoesNotFightLosesTheBattle() throws Exception {
        Scene battle = banditBattle();
        // Order 3 for all three slots, then the battle resumes with LEFT held down, so the hero
        // walks away and the battle is lost on screen 34.
        Host.press(Host.LEFT_SOFT);
        Host.press('*');
        Host.press('0');
        Host.press('#');
        Host.press(Host.LEFT_SOFT);
        Host.start().keyPressed(Host.LEFT);
        try {
            playOut(34, 90000);
        } finally {
            // Released in finally, so a timeout does not leave LEFT held for later tests.
            Host.start().keyReleased(Host.LEFT);
        }
        assertEquals(0, battle.hero.stats[6]);
        Host.paintIdle();
        Host.press(Host.RIGHT_SOFT);
        // RIGHT_SOFT on the loss screen leads to screen 2.
        assertEquals(2, Game.screenState);
    }

    /** Plays the lock-pick (screen 30) of a chest with two bars: stops each bar in its zone, or misses the first. */
    private static void pickLock(boolean win) throws Exception {
        assertTrue(Host.waitScreen(30, 3000));
        Host.paintIdle();
        LockPickGame panel = stage().lockPick;
        // The panel's positions array is read once by reflection, and the wait below polls its
        // entries.
        int[] pos = (int[]) field(LockPickGame.class, "positions").get(panel);
        // a bar runs 120 px after the second press: 120 stops at 80 (zone 70..90), 40 at 0 (zone 0..10)
        int[] aim = {120, 40};
        // The loop also ends as soon as screen 30 closes, as it can after a miss on the first bar.
        for (int bar = 0; bar < 2 && Game.screenState == 30; bar++) {
            Host.press(Host.FIRE);
            final int b = bar;
            // When win is false the condition holds at once, so the bar is stopped straight away,
            // outside its zone.
            assertTrue(Host.await(() -> !win || pos[b] == aim[b], 3000));
            Host.start().keyPressed(Host.FIRE);
            Host.start().keyReleased(Host.FIRE);
            // The next bar is started only after the panel's timer is back to 0.
            assertTrue(Host.await(() -> timer(panel) == 0, 3000));
            Host.paintIdle();
        }
        assertTrue(Host.waitScreen(21, 3000));
    }

    /**
     * The reflective read is wrapped in AssertionError because it runs inside await lambdas, which
     * cannot throw checked exceptions.
     */
    private static int timer(LockPickGame panel) {
        try {
            return field(LockPickGame.class, "timer").getInt(panel);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field field(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The messages waiting to be shown over the screen. */
    private static String messages() throws Exception {
        // The Vector's toString joins all queued messages into one string, which the tests search
        // with indexOf.
        return field(Draw.class, "messages").get(null).toString();
    }

    @Test
    public void chestOpensWithTheKeyAndAWinGivesItsItem() throws Exception {
        toTown();
        Command hero = Host.hero();
        // Item 89 is used up by a lock-pick attempt, and a win adds one item 88.
        assertEquals(1, count(hero, 89));
        int stones = count(hero, 88);
        Host.walk(Host.UP, 6);
        Host.walk(Host.RIGHT, 7);
        pickLock(true);
        assertEquals(0, count(hero, 89));
        assertEquals(stones + 1, count(hero, 88));
        assertTrue(messages(), messages().indexOf("l\u1ea5y \u0111\u01b0\u1ee3c 1 c\u00e1i H\u1ed3i sinh th\u1ea1ch") >= 0);
        Host.paintIdle();
    }

    @Test
    public void missedLockKeepsTheChestShutAndNoKeyNoLock() throws Exception {
        toTown();
        Command hero = Host.hero();
        int stones = count(hero, 88);
        Host.walk(Host.UP, 6);
        Host.walk(Host.RIGHT, 7);
        pickLock(false);
        assertTrue(messages(), messages().indexOf("th\u1ea5t b\u1ea1i") >= 0);
        assertEquals(stones, count(hero, 88));
        assertEquals(0, count(hero, 89));
        // With no item 89 left, stepping off the chest and back onto it must not start a
        // lock-pick: the screen stays 21 and the message is queued.
        Host.walk(Host.LEFT, 1);
        Host.walk(Host.RIGHT, 1);
        Thread.sleep(300);
        assertEquals(21, Game.screenState);
        assertTrue(messages(), messages().indexOf("Kh\u00f4ng c\u00f3 ch\u00eca kh\u00f3a") >= 0);
        Host.paintIdle();
    }

    @Test
    public void chestOpenedWithFireLeavesTheLastNpcTalkedTo() throws Exception {
        toTown();
        Host.walk(Host.UP, 3);
        Host.walk(Host.LEFT, 4);
        Scene scene = stage().currentScene;
        Command villager = scene.units[scene.findUnitIndex(18)];
        Host.press(Host.FIRE);
        fireThrough();
        Host.walk(Host.UP, 3);
        Host.walk(Host.RIGHT, 10);
        Host.press(Host.FIRE);
        pickLock(true);
        // The villager is talked to first; opening the chest with FIRE afterwards must leave his
        // stats[5] at 1.
        assertEquals(1, villager.stats[5]);
        Host.paintIdle();
    }
}
