/*
 * Plays save and load, game over and revive, pause and the forum entry through the emulated
 * MIDlet, checking screen numbers and game state. A game is started before the class, and game()
 * asks Host.start for the game currently running, which after Host.restart is the new one. state()
 * writes everything a save should restore into one string, so a save and a later load can be
 * compared with one assertEquals. The slot data is read from inputHandler.grid, one row per slot,
 * and inputHandler.slots.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Save and load, game over and revive, pause and the forum link. */
public class SaveTest {
    @BeforeClass
    public static void boot() throws Exception {
        assertNotNull(Host.start());
    }

    /**
     * Host.start throws checked exceptions; wrapping them lets game() be called inside await
     * lambdas and in plain expressions.
     */
    private static Game game() {
        try {
            return Host.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Main menu entry n (0 to 6), chosen with the right key and fire. */
    private static void menu(int n) throws Exception {
        // From the main menu's first entry, n right presses reach entry n, and fire opens it.
        Host.mainMenu();
        for (int i = 0; i < n; i++) {
            Host.press(Host.RIGHT);
        }
        Host.paintIdle();
        Host.press(Host.FIRE);
        Host.paintIdle();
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
        // Two up presses bring the cursor to slot 0 from any of the three slots before the down
        // presses choose the slot.
        Host.press(Host.UP);
        Host.press(Host.UP);
        for (int i = 0; i < slot; i++) {
            Host.press(Host.DOWN);
        }
        Host.paintIdle();
        Host.press(Host.FIRE);
        Host.paintIdle();
    }

    /** Everything a save keeps, as text: stage, position, gold, bag, generals, quests, calendar. */
    private static String state() throws Exception {
        StageScreen s = game().stage;
        Command h = s.currentScene.hero;
        StringBuilder b = new StringBuilder("stage ").append(s.stageId).append('/').append(h.stageId).append(" at ").append(h.stats[1]).append(',')
                .append(h.stats[2]).append(" gold ").append(h.getGold()).append(" bag ")
                .append(Arrays.deepToString(Arrays.copyOf(h.bag.values, h.bag.count))).append(" generals ")
                .append(Arrays.deepToString(Arrays.copyOf(h.members, h.members[0][0] + 1))).append(" log ")
                .append(Arrays.toString(Arrays.copyOf(Command.questIds, Command.questCount))).append(" quests ");
        // Column 3 of each task row is its status, and the digits are joined so any quest change
        // alters the string.
        for (int[] q : s.taskList.data) {
            b.append(q[3]);
        }
        return b.append(" date ").append(Input.year).append('/').append(Input.month).append('/')
                .append(Input.day).append(' ').append(Input.hour).append(':').append(Input.tick).toString();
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
        // Down then fire takes the tavern's quest option; after it questCount must be 1.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.skipScripts();
        Host.press(Host.RIGHT_SOFT);
        assertEquals(1, Command.questCount);
        // recruit point (9,8): one soldier for 100 gold
        Host.walk(Host.DOWN, 4);
        Host.walk(Host.RIGHT, 2);
        assertTrue(Host.waitScreen(32, 3000));
        // On recruit screen 32, down and fire buy one soldier, which returns the game to map
        // screen 21.
        Host.press(Host.DOWN);
        Host.paintIdle();
        Host.press(Host.FIRE);
        assertTrue(Host.waitScreen(21, 3000));
        // save stone: (11,13) facing right
        Host.walk(Host.DOWN, 4);
        Host.walk(Host.RIGHT, 1);
        Host.walk(Host.DOWN, 1);
        Host.walk(Host.RIGHT, 1);
        Host.press(Host.FIRE);
        pickSlot(0);
        assertEquals(15, Game.screenState);
        // State is captured while the confirmation screen 15 shows, that is, after the save has
        // been made.
        String saved = state();
        Host.press(Host.FIRE);
        assertEquals(21, Game.screenState);
        // A copy of slot 0's row, taken before the restart, to compare with the row the new game
        // reads back.
        byte[] slotRow = game().inputHandler.grid[0].clone();

        Game old = game();
        // The restarted game is a new object, so a matching grid row proves it came from the
        // header store and not from memory.
        Game fresh = Host.restart();
        assertNotSame(old, fresh);
        assertArrayEquals("the slot list read from the header store", slotRow, fresh.inputHandler.grid[0]);
        Host.newGame(); // the calendar and the quest log start again: the slot must bring them back
        // Main menu entry 1 opens the load screen 11, and fire loads the first slot; the load may
        // take up to 15 s to reach the map.
        menu(1);
        assertEquals(11, Game.screenState);
        Host.press(Host.FIRE);
        assertTrue(Host.waitScreen(21, 15000));
        Host.paintIdle();
        assertEquals(saved, state());
    }

    @Test
    public void occupiedSlotAsksBeforeOverwriting() throws Exception {
        toSaveStone();
        Host.press(Host.FIRE);
        pickSlot(1);
        // Slot 1 is empty on the first save, so screen 15 appears with no question; row[0] then
        // serves as its save counter.
        assertEquals("an empty slot is saved at once", 15, Game.screenState);
        Host.press(Host.FIRE);
        byte[] row = game().inputHandler.grid[1];
        byte seq = row[0];
        Host.press(Host.FIRE);
        pickSlot(1);
        // Saving over the filled slot asks first on screen 14; the right soft key declines and
        // leaves row[0] unchanged, while the left soft key saves and raises it by one.
        assertEquals(14, Game.screenState);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(21, Game.screenState);
        assertEquals("declined: not saved", seq, row[0]);
        Host.press(Host.FIRE);
        pickSlot(1);
        Host.press(Host.LEFT_SOFT);
        assertEquals(15, Game.screenState);
        Host.paintIdle();
        assertEquals(seq + 1, row[0]);
    }

    @Test
    public void saveStoneWhereSavingIsRefused() throws Exception {
        toSaveStone();
        // Stage events whose column 2 is 12 belong to the save stone. Zeroing their column 3 makes
        // the stone show screen 16, and the save counter slots[0] must stay the same.
        for (int[] e : game().stage.stageEvents.data) {
            if (e[2] == 12) {
                e[3] = 0; // as on a stage whose stone refuses
            }
        }
        byte saves = game().inputHandler.slots[0];
        Host.press(Host.FIRE);
        assertEquals(16, Game.screenState);
        Host.paintIdle();
        Host.press(Host.FIRE);
        assertEquals(21, Game.screenState);
        assertEquals(saves, game().inputHandler.slots[0]);
    }

    @Test
    public void emptySlotCannotBeLoaded() throws Exception {
        menu(1);
        assertEquals(11, Game.screenState);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        // Slot 3 must be empty before fire; loading it shows screen 12, and fire returns to the
        // slot list.
        assertEquals("no test saves in slot 3", 0, game().inputHandler.grid[2][1]);
        Host.press(Host.FIRE);
        assertEquals(12, Game.screenState);
        Host.paintIdle();
        Host.press(Host.FIRE);
        assertEquals(11, Game.screenState);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, Game.screenState);
    }

    /** New game, town, the bandit at (13,7) and his battle; the hero then falls through damage(). */
    private static StageScreen loseBattle(int stones) throws Exception {
        Host.newGame();
        Host.walk(Host.RIGHT, 3);
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        Host.skipScripts();
        Host.walk(Host.UP, 5);
        Host.walk(Host.RIGHT, 2);
        // The stones are added before the bandit talk, so the count the battle starts with is
        // known. Damage equal to stats[6] then drops the hero and opens game-over screen 34.
        Host.hero().bag.addUnit(Game.reviveItemId, stones);
        Host.press(Host.FIRE);
        Host.skipScripts();
        StageScreen s = game().stage;
        assertTrue(Host.await(() -> s.isBattleStage(), 5000));
        s.currentScene.hero.damage(s.currentScene.hero.stats[6]);
        assertTrue(Host.waitScreen(34, 5000));
        Host.paintIdle();
        return s;
    }

    @Test
    public void lostBattleIsRevivedWithAStone() throws Exception {
        StageScreen s = loseBattle(1);
        // The left soft key with a stone revives the hero: the stage hero's bag loses the stone
        // and stats[6] is refilled to stats[7].
        Host.press(Host.LEFT_SOFT);
        assertEquals(21, Game.screenState);
        assertEquals("the stone is used", 0, s.stageScene.hero.bag.countOf(Game.reviveItemId));
        Command fighter = s.currentScene.hero;
        assertTrue(fighter.isAlive());
        assertEquals(fighter.stats[7], fighter.stats[6]);
        int tick = s.currentScene.tick;
        // The scene tick must pass the captured value by more than 5, showing the battle still
        // runs after the revive.
        assertTrue("the battle goes on", Host.await(() -> s.currentScene.tick > tick + 5, 3000));
        Host.paintIdle();
        // Unit 0 is skipped; every other unit of kind 1 takes damage equal to its own stats[6],
        // which wins the battle.
        for (int i = 1; i < s.currentScene.unitCount; i++) {
            Command u = s.currentScene.units[i];
            if (u != null && u.kind == 1) {
                u.damage(u.stats[6]);
            }
        }
        assertTrue("won: back in the town", Host.await(() -> !s.isBattleStage() && s.stageId == 2, 5000));
        // Fire closes the result only once resultTimer has reached 0, after which resultState must
        // be 0.
        assertTrue(Host.await(() -> StageScreen.resultTimer == 0, 5000));
        Host.skipScripts();
        Host.press(Host.FIRE); // closes the result
        assertEquals(0, StageScreen.resultState);
    }

    @Test
    public void lostBattleWithoutStonesOffersToBuyThenQuits() throws Exception {
        loseBattle(0);
        // With no stones, the left soft key opens buy offer 35, then the left soft key again opens
        // 36. Two right soft presses go back to 34 and then quit to main menu 2.
        Host.press(Host.LEFT_SOFT);
        assertEquals(35, Game.screenState);
        Host.paintIdle();
        Host.press(Host.LEFT_SOFT);
        assertEquals(36, Game.screenState);
        Host.paintIdle();
        Host.press(Host.RIGHT_SOFT);
        assertEquals(34, Game.screenState);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, Game.screenState);
        Host.paintIdle();
        Host.newGame(); // the main menu answers again
    }

    /** State of the player of the current track (Player.STARTED, CLOSED ...). */
    private static int musicState() {
        // Reads Game.music, then its current SoundPlayer, then that player's Player state, by
        // reflection, because none of these is public.
        try {
            Field f = Game.class.getDeclaredField("music");
            f.setAccessible(true);
            Field c = MusicManager.class.getDeclaredField("current");
            c.setAccessible(true);
            return ((SoundPlayer) c.get(f.get(game()))).player.getState();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void pauseStopsTheMusicAndTheLeftKeyResumes() throws Exception {
        // Five right presses on the volume screen (menu entry 2) come before the new game, whose
        // track must then be started.
        menu(2);
        for (int i = 0; i < 5; i++) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.RIGHT_SOFT);
        Command hero = Host.newGame();
        assertEquals(Player.STARTED, musicState());
        // hideNotify closes the player. A down press while paused must leave stats[2] at 7, so the
        // hero does not move.
        game().hideNotify(); // the phone covers the game (a call, the menu key)
        assertEquals(Player.CLOSED, musicState());
        Host.paintIdle();
        Host.press(Host.DOWN);
        assertEquals("paused: the hero stays", 7, hero.stats[2]);
        // showNotify restarts the music, but pendingAction stays positive until the left soft key
        // clears it to 0.
        game().showNotify();
        assertEquals(Player.STARTED, musicState());
        assertTrue("the pause overlay stays until a key", game().pendingAction > 0);
        Host.paintIdle();
        Host.press(Host.LEFT_SOFT);
        assertEquals(0, game().pendingAction);
        assertTrue(Host.await(() -> musicState() == Player.STARTED, 2000));
        Host.walk(Host.DOWN, 1);
    }

    @Test
    public void forumEntryHandsTheMidletsUrlToThePhone() throws Exception {
        final String[] asked = new String[1];
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        // The proxy records the URL given to platformRequest and returns false instead of handing
        // it on; every other call goes to the real emulator. The finally block restores the real
        // emulator for later tests.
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
            assertNotNull("Forum-URL from GTS.jad", asked[0]);
            // The forum entry must pass the MIDlet's Forum-URL property, and the left soft key on
            // screen 33 returns to the main menu.
            assertEquals(MIDletBridge.getCurrentMIDlet().getAppProperty("Forum-URL"), asked[0]);
        } finally {
            MIDletBridge.setMicroEmulator(real);
        }
    }
}
