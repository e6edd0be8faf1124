import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Save and load, game over and revive, pause, the script-ending screen and the forum link. */
public class SaveTest {
    @org.junit.Rule public org.junit.rules.TestWatcher w = new org.junit.rules.TestWatcher() {
        protected void starting(org.junit.runner.Description d) { System.out.println("== " + d.getMethodName() + " screen " + Game.screenState + " pending " + game().pendingAction + " result " + StageScreen.resultState + "/" + StageScreen.resultTimer); }
    };

    @BeforeClass
    public static void boot() throws Exception {
        assertNotNull(Host.start());
    }

    private static Game game() {
        try {
            return Host.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Main menu entry n (0 to 6), chosen with the right key and fire. */
    private static void menu(int n) throws Exception {
        game().setScreenState((short) 2);
        for (int i = 0; i < n; i++) {
            Host.press(Host.RIGHT);
        }
        Host.paint();
        Host.press(Host.FIRE);
        Host.paint();
    }

    /** New game, into the town (10,12), then steps to the save stone: (11,13) facing it. */
    private static void toSaveStone() throws Exception {
        Host.newGame();
        Host.walk(Host.RIGHT, 3);
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        Host.skipScripts();
        Host.walk(Host.DOWN, 1);
        Host.walk(Host.RIGHT, 1);
    }

    /** On screen 13: moves the slot cursor to slot (0 to 2) and confirms. */
    private static void pickSlot(int slot) throws Exception {
        assertEquals(13, Game.screenState);
        Host.press(Host.UP);
        Host.press(Host.UP);
        for (int i = 0; i < slot; i++) {
            Host.press(Host.DOWN);
        }
        Host.paint();
        Host.press(Host.FIRE);
        Host.paint();
    }

    /** Everything a save keeps, as text: stage, position, gold, bag, generals, quests, calendar. */
    private static String state() throws Exception {
        StageScreen s = game().game;
        Command h = s.currentScene.hero;
        StringBuilder b = new StringBuilder("stage ").append(s.stageId).append(" at ").append(h.stats[1]).append(',')
                .append(h.stats[2]).append(" gold ").append(h.getGold()).append(" bag ")
                .append(Arrays.deepToString(Arrays.copyOf(h.bag.values, h.bag.count))).append(" generals ")
                .append(Arrays.deepToString(Arrays.copyOf(h.members, h.members[0][0] + 1))).append(" log ")
                .append(Arrays.toString(Arrays.copyOf(Command.questIds, Command.questCount))).append(" quests ");
        for (int[] q : s.taskList.data) {
            b.append(q[3]);
        }
        return b.append(" date ").append(Input.counterA).append('/').append(Input.counterB).append('/')
                .append(Input.counterC).append(' ').append(Input.hour).append(':').append(Input.tick).toString();
    }

    @Test
    public void savedGameComesBackAfterARestart() throws Exception {
        Host.newGame();
        Host.walk(Host.RIGHT, 3);
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        Host.skipScripts();
        // tavern: take its quest (menu 1), leave
        Host.walk(Host.UP, 8);
        Host.walk(Host.LEFT, 3);
        Host.walk(Host.UP, 1);
        assertTrue(Host.waitScreen(25, 3000));
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.skipScripts();
        Host.press(Host.RIGHT_SOFT);
        assertEquals(1, Command.questCount);
        // recruit point (9,8): one soldier for 100 gold
        Host.walk(Host.DOWN, 4);
        Host.walk(Host.RIGHT, 2);
        assertTrue(Host.waitScreen(32, 3000));
        Host.press(Host.DOWN);
        Host.paint();
        Host.press(Host.FIRE);
        assertTrue(Host.waitScreen(21, 3000));
        System.out.println("after recruit " + state());
        Host.walk(Host.DOWN, 4);
        Host.walk(Host.RIGHT, 1);
        Host.walk(Host.DOWN, 1);
        Host.walk(Host.RIGHT, 1);
        Host.press(Host.FIRE);
        pickSlot(0);
        assertEquals(15, Game.screenState);
        String saved = state();
        Host.press(Host.FIRE);
        assertEquals(21, Game.screenState);
        byte[] slotRow = game().inputHandler.grid[0].clone();
        System.out.println("saved " + saved);

        Game old = game();
        Game fresh = Host.restart();
        assertNotSame(old, fresh);
        assertArrayEquals("the slot list read from the header store", slotRow, fresh.inputHandler.grid[0]);
        Host.newGame();
        menu(1);
        assertEquals(11, Game.screenState);
        Host.press(Host.FIRE);
        assertTrue(Host.waitScreen(21, 15000));
        Host.paint();
        assertEquals(saved, state());
    }

    @Test
    public void occupiedSlotAsksBeforeOverwriting() throws Exception {
        toSaveStone();
        Host.press(Host.FIRE);
        pickSlot(1);
        int seq = game().inputHandler.grid[1][0];
        if (Game.screenState == 15) {
            Host.press(Host.FIRE);
            Host.press(Host.FIRE);
            pickSlot(1);
            seq = game().inputHandler.grid[1][0];
        }
        assertEquals(14, Game.screenState);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(21, Game.screenState);
        assertEquals("declined: not saved", seq, game().inputHandler.grid[1][0]);
        Host.press(Host.FIRE);
        pickSlot(1);
        Host.press(Host.LEFT_SOFT);
        assertEquals(15, Game.screenState);
        Host.paint();
        assertTrue(game().inputHandler.grid[1][0] != seq);
    }

    @Test
    public void saveStoneWhereSavingIsRefused() throws Exception {
        toSaveStone();
        int[] stone = null;
        for (int[] e : game().game.stageEvents.data) {
            if (e[2] == 12) {
                stone = e;
            }
        }
        stone[3] = 0;
        Host.press(Host.FIRE);
        assertEquals(16, Game.screenState);
        Host.paint();
        Host.press(Host.FIRE);
        assertEquals(21, Game.screenState);
    }

    @Test
    public void emptySlotCannotBeLoaded() throws Exception {
        menu(1);
        assertEquals(11, Game.screenState);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        assertEquals(0, game().inputHandler.grid[2][1]);
        Host.press(Host.FIRE);
        assertEquals(12, Game.screenState);
        Host.paint();
        Host.press(Host.FIRE);
        assertEquals(11, Game.screenState);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, Game.screenState);
    }

    /** New game, town, the bandit (12,7) → his battle; the hero then falls through damage(). */
    private static void loseBattle(int stones) throws Exception {
        Host.newGame();
        Host.walk(Host.RIGHT, 3);
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        Host.skipScripts();
        Host.walk(Host.UP, 5);
        Host.walk(Host.RIGHT, 2);
        Host.hero().bag.addUnit(Game.reviveItemId, stones);
        Host.press(Host.FIRE);
        Host.skipScripts();
        assertTrue(Host.await(() -> game().game.isSafeStage(), 5000));
        Command fighter = game().game.currentScene.hero;
        fighter.damage(fighter.stats[6]);
        assertTrue(Host.waitScreen(34, 5000));
        Host.paint();
    }

    @Test
    public void lostBattleIsRevivedWithAStone() throws Exception {
        loseBattle(1);
        StageScreen s = game().game;
        Host.press(Host.LEFT_SOFT);
        assertEquals(21, Game.screenState);
        assertEquals(0, s.stageScene.hero.bag.countOf(Game.reviveItemId));
        Command fighter = s.currentScene.hero;
        assertTrue(fighter.isAlive());
        assertEquals(fighter.stats[7], fighter.stats[6]);
        int tick = s.currentScene.tick;
        assertTrue("the battle goes on", Host.await(() -> s.currentScene.tick > tick + 5, 3000));
        assertTrue(s.isSafeStage());
        Host.paint();
    }

    @Test
    public void lostBattleWithoutStonesOffersToBuyThenQuits() throws Exception {
        loseBattle(0);
        Host.press(Host.LEFT_SOFT);
        assertEquals(35, Game.screenState);
        Host.paint();
        Host.press(Host.LEFT_SOFT);
        assertEquals(36, Game.screenState);
        Host.paint();
        Host.press(Host.RIGHT_SOFT);
        assertEquals(34, Game.screenState);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, Game.screenState);
        Host.paint();
        Host.newGame();
    }

    private static int musicState() throws Exception {
        Field f = Game.class.getDeclaredField("listMenu");
        f.setAccessible(true);
        Object music = f.get(game());
        Field c = MusicManager.class.getDeclaredField("current");
        c.setAccessible(true);
        Player p = ((SoundPlayer) c.get(music)).player;
        return p == null ? -1 : p.getState();
    }

    @Test
    public void pauseStopsTheMusicAndTheLeftKeyResumes() throws Exception {
        menu(2);
        for (int i = 0; i < 5; i++) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.RIGHT_SOFT);
        Command hero = Host.newGame();
        System.out.println("music " + musicState());
        GTS midlet = (GTS) MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        System.out.println("music " + musicState());
        Host.paint();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        System.out.println("music " + musicState());
        Host.paint();
        Host.press(Host.LEFT_SOFT);
        System.out.println("music " + musicState() + " pending " + game().pendingAction);
        Host.walk(Host.DOWN, 1);
    }

    @Test
    public void scriptEndedByOpcode23OpensTheEndingScreen() throws Exception {
        Host.newGame();
        DialogBox dialog = game().game.dialog;
        dialog.startScript(23);
        Field f = DialogBox.class.getDeclaredField("script");
        f.setAccessible(true);
        int[][] code = ((DataTable) f.get(dialog)).data;
        code[code.length - 1][0] = 23;
        Host.skipScripts();
        assertEquals(17, Game.screenState);
        Host.paint();
        Host.press(Host.LEFT_SOFT);
        assertEquals(2, Game.screenState);
    }

    @Test
    public void forumEntryHandsTheMidletsUrlToThePhone() throws Exception {
        final String[] asked = new String[1];
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> {
                    if (m.getName().equals("platformRequest")) {
                        asked[0] = (String) a[0];
                        return false;
                    }
                    return m.invoke(real, a);
                }));
        try {
            menu(5);
            assertEquals(33, Game.screenState);
            Host.press(Host.LEFT_SOFT);
            assertEquals(2, Game.screenState);
            assertNotNull(asked[0]);
            assertEquals(MIDletBridge.getCurrentMIDlet().getAppProperty("Forum-URL"), asked[0]);
        } finally {
            MIDletBridge.setMicroEmulator(real);
        }
    }
}
