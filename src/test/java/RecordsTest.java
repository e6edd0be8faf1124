/*
 * Checks the data kept in the header record store GTSSG_HEAD: records and achievements in
 * game.bag.entries, flags in inputHandler.cells and counters in inputHandler.counts. It also
 * covers the calendar's month change and restock, the trial lock on leaving the town, and the
 * purchase screens 37 and 38. freshInstall zeroes those values in memory, because the header
 * outlives a new game and all tests share one started game. Whether a purchase succeeds follows
 * InfoBar.codes: the tests expect failure while it is null and success once it holds two strings.
 * header and saved read the stored bytes the way a later launch would.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Records and achievements (Bag, screen 23), their autosave, the calendar (Input) with its history
 * events and monthly restock, the purchase screens 37 and 38 and the trial lock, from the game's start.
 */
public class RecordsTest {

    /**
     * Puts codes back to null after each test, so a paid test cannot make the next test's
     * purchases succeed.
     */
    @After
    public void unpaid() {
        InfoBar.codes = null;
    }

    /**
     * The header of a fresh install (it outlives a new game, and the tests share one run): no entries
     * to the world map counted, nothing bought, no records, no achievements.
     */
    private static Game freshInstall() throws Exception {
        Game game = Host.start();
        // Column 6 of each bag entry holds the stored best value; the records test expects 200,
        // the starting gold, there after a new game.
        java.util.Arrays.fill(game.inputHandler.counts, (short) 0);
        java.util.Arrays.fill(game.inputHandler.cells, (byte) 0);
        for (int i = 0; i < game.bag.entries.length; i++) {
            game.bag.entries[i][6] = 0;
        }
        return game;
    }

    /**
     * Uses reflection to read a private Game field from the game Host.start returns;
     * purchaseResult polls the overlay state this way because it has no accessor.
     */
    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Host.start());
    }

    /** Waits for the purchase overlay with its result; true when the service answered success. */
    private static boolean purchaseResult() throws Exception {
        // busyFlag 2 means the overlay shows its result, and lastPhase 3 marks success. The left
        // soft key must then reset busyFlag to 0 so the next purchase starts from a closed
        // overlay.
        assertTrue("result overlay", Host.await(() -> {
            try {
                return ((Byte) field("busyFlag")) == 2;
            } catch (Exception e) {
                return false;
            }
        }, 3000));
        Host.paintIdle();
        boolean ok = ((Byte) field("lastPhase")) == 3;
        Host.press(Host.LEFT_SOFT);
        assertEquals("LSK closes the overlay", (byte) 0, field("busyFlag"));
        return ok;
    }

    /** Bytes of the header record store, as a later launch reads them. */
    private static byte[] header() throws Exception {
        // Opening with createIfNecessary false throws if the store was never written; record 1
        // holds the whole header.
        RecordStore rs = RecordStore.openRecordStore("GTSSG_HEAD", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    /** The header's number at byte offset at: an int (the bag records) or a short (counts from 92). */
    private static int saved(int at) throws Exception {
        byte[] b = header();
        // Bytes below offset 92 are read as big-endian ints and the rest as big-endian shorts. The
        // & 255 keeps the lower bytes unsigned, while the top byte keeps its sign. Example: bytes
        // 0,0,0,200 at offset 12 give 200, the best gold. The tests pair offset 92 with counts[0]
        // and offset 96 with counts[2], two bytes apart each.
        return at < 92 ? (b[at] << 24) | ((b[at + 1] & 255) << 16) | ((b[at + 2] & 255) << 8) | (b[at + 3] & 255)
                : (short) ((b[at] << 8) | (b[at + 1] & 255));
    }

    private static void intoTown() throws Exception {
        // From a new game's start, three steps right lead into stage 2, the town; skipping its
        // entry script leaves the hero at (10,12).
        Host.walk(Host.RIGHT, 3);
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        Host.skipScripts();
    }

    /** From (10,12) in the town onto the gate; true when the hero reached the world map. */
    private static boolean leaveTown() throws Exception {
        Host.walk(Host.DOWN, 2);
        // Waits for either outcome: stage 1 reached, or screen 37, the refusal, shown instead; the
        // result is read from the stage afterwards.
        Host.await(() -> Host.hero().stageId == 1 || Game.screenState == 37, 3000);
        Host.paintIdle();
        return Host.hero().stageId == 1;
    }

    @Test
    public void closingLaoBaQuestShowsAchievementAndSavesIt() throws Exception {
        Game game = freshInstall();
        Host.newGame();
        intoTown();
        // This route from (10,12) puts the hero facing the NPC whose talk closes the quest, and
        // fire starts that script.
        Host.walk(Host.UP, 4);
        Host.walk(Host.RIGHT, 6);
        Host.press(Host.FIRE);
        Host.skipScripts();
        assertTrue("screen 23", Host.waitScreen(23, 3000));
        Host.paintIdle();
        assertEquals(1, game.inputHandler.cells[3]);
        byte[] h = header();
        // The cells are the last 9 bytes of the header, so cells[3] is at length - 9 + 3; in a
        // 100-byte header that would be byte 94.
        assertEquals("flag saved in the header (cells come last)", 1, h[h.length - 9 + 3]);
        Host.press(Host.FIRE);
        assertEquals(21, Game.screenState);
        // After fire has returned to the map, a 300 ms wait shows that screen 23 does not open a
        // second time.
        Thread.sleep(300);
        assertEquals("shown once", 21, Game.screenState);
    }

    @Test
    public void recordsAreAutosavedAndAReachedGoalUnlocksItsAchievement() throws Exception {
        Game game = freshInstall();
        Host.newGame();
        // Polls the header's int at byte 12 until the autosave has written the starting gold of
        // 200 as the best value.
        assertTrue("best gold saved in the header", Host.await(() -> {
            try {
                return saved(12) == 200;
            } catch (Exception e) {
                return false;
            }
        }, 8000));
        assertEquals(200, game.bag.entries[0][6]);
        // 200 + 800 = 1000 reaches the goal of entries[0], whose column 1 turns to 1; entries[1]
        // must stay unreached.
        Host.hero().addGold(800);
        assertTrue("goal 1000 reached", Host.await(() -> game.bag.entries[0][1] == 1, 8000));
        Host.paintIdle();
        assertEquals(0, game.bag.entries[1][1]);
        // Setting keyCount to 10 directly counts as ten locks picked; entry 14 and cells[1] must
        // then become 1 and open screen 23.
        Game.keyCount = 10;
        assertTrue("achievement of ten locks picked", Host.waitScreen(23, 8000));
        Host.paintIdle();
        assertEquals(1, game.bag.entries[14][1]);
        assertEquals(1, game.inputHandler.cells[1]);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(21, Game.screenState);
    }

    @Test
    public void calendarRunsOnTheWorldMapAndANewMonthRestocksAndOpensHistory() throws Exception {
        Host.newGame();
        StageScreen stage = Host.start().stage;
        assertEquals(184, Input.year);
        assertEquals(1, Input.month);
        // Column 3 of a history entry marks it as used; entry 0 is used by the new game's first
        // event.
        assertEquals(1, stage.historyEntries[0][3]);
        int hour = Input.hour, day = Input.day;
        Host.walk(Host.DOWN, 2);
        Host.paintIdle();
        assertTrue("time runs while walking", Input.hour != hour || Input.day != day);
        // City 2's column 13 is zeroed so the restock shows: after the month change it must equal
        // column 11 plus column 7.
        Army.cities[2][13] = 0;
        // Sets the clock to the last hour of day 30 in month 2, so running time carries it into
        // month 3. That raises newMonth and opens history script 28 for entry 1.
        Input.month = 2;
        Input.day = 30;
        Input.hour = 11;
        Input.tick = 0;
        assertTrue("history event of month 3", Host.await(() -> stage.dialog.scriptId == 28, 5000));
        assertEquals(3, Input.month);
        assertEquals(1, stage.historyEntries[1][3]);
        // The dialog's text override 1 must be the event text that column 6 of history entry 1
        // indexes.
        assertEquals(stage.display.eventTexts[stage.historyEntries[1][6]], stage.dialog.textOverrides[1]);
        assertTrue("new month handled", Host.await(() -> !Input.newMonth, 3000));
        assertEquals("recruits restocked", Army.cities[2][11] + Army.cities[2][7], Army.cities[2][13]);
        Host.skipScripts();
        Host.paintIdle();
        // One month has passed, so history entry 2 must still be unused.
        assertEquals(0, stage.historyEntries[2][3]);
    }

    @Test
    public void trialLockRefusesTheThirdEntryUntilTheUnlockIsPaid() throws Exception {
        Game game = freshInstall();
        Host.newGame();
        intoTown();
        // Each trip out and back adds one to counts[1]; the third attempt is refused, and
        // counts[1] is 3 after it, so the refused attempt is counted too.
        for (int i = 0; i < 2; i++) {
            assertTrue("entry " + (i + 1) + " is free", leaveTown());
            Host.walk(Host.UP, 1);
            assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        }
        assertFalse("third entry refused", leaveTown());
        assertEquals(37, Game.screenState);
        assertEquals(3, game.inputHandler.counts[1]);
        // Declining with the right soft key returns to the map, and stepping off the gate and back
        // onto it raises screen 37 again.
        Host.press(Host.RIGHT_SOFT);
        assertEquals(21, Game.screenState);
        Host.walk(Host.UP, 1);
        Host.walk(Host.DOWN, 1);
        assertTrue("refused again", Host.waitScreen(37, 3000));
        int gold = Host.hero().getGold();
        Host.press(Host.LEFT_SOFT);
        // With codes null the unlock fails and nothing changes: counts[2] stays 0 and the gold is
        // the same.
        assertFalse("unpaid: Gửi thất bại!", purchaseResult());
        assertEquals(0, game.inputHandler.counts[2]);
        assertEquals(gold, Host.hero().getGold());
        Host.walk(Host.UP, 1);
        Host.walk(Host.DOWN, 1);
        assertTrue("still locked", Host.waitScreen(37, 3000));
        // Once paid, the unlock sets counts[2] to 2, raises counts[0] (spending) to 4 and adds
        // 2000 gold; saved(96) reads the stored counts[2].
        InfoBar.codes = new String[] {"code", "answer"};
        Host.press(Host.LEFT_SOFT);
        assertTrue("paid unlock", purchaseResult());
        assertEquals(2, game.inputHandler.counts[2]);
        assertEquals(4, game.inputHandler.counts[0]);
        assertEquals(gold + 2000, Host.hero().getGold());
        assertEquals("unlock saved", 2, saved(96));
        Host.walk(Host.UP, 1);
        Host.walk(Host.DOWN, 1);
        assertTrue("the lock lets him through", Host.await(() -> Host.hero().stageId == 1, 5000));
        Host.paintIdle();
    }

    /** Opens screen 38 from the in-game menu (entry 8) and shows page n. */
    private static void shopPage(int n) throws Exception {
        // The left soft key opens in-game menu 25, eight down presses reach entry 8, and fire
        // opens screen 38.
        if (Game.screenState != 38) {
            Host.press(Host.LEFT_SOFT);
            assertEquals(25, Game.screenState);
            for (int i = 0; i < 8; i++) {
                Host.press(Host.DOWN);
            }
            Host.paintIdle();
            Host.press(Host.FIRE);
            assertEquals(38, Game.screenState);
        }
        // Four up presses cover the distance from page 4, the last page the tests use, back to
        // page 0; n down presses then select page n.
        for (int i = 0; i < 4; i++) {
            Host.press(Host.UP);
        }
        for (int i = 0; i < n; i++) {
            Host.paintIdle();
            Host.press(Host.DOWN);
        }
        Host.paintIdle();
    }

    @Test
    public void shopPurchasesFailUnpaidAndGiftsNeedSpending() throws Exception {
        Game game = freshInstall();
        Command hero = Host.newGame();
        int gold = hero.getGold(), items = hero.bag.count;
        // Pages 0 to 2 are paid items, and each one fails while unpaid. Pages 3 and 4 are gifts
        // that need spending, so with counts[0] at 0 they give nothing: gold, bag size and
        // spending stay as they were.
        for (int page = 0; page < 3; page++) {
            shopPage(page);
            Host.press(Host.LEFT_SOFT);
            assertFalse("page " + page + ": Gửi thất bại!", purchaseResult());
        }
        shopPage(3);
        Host.press(Host.LEFT_SOFT);
        shopPage(4);
        Host.press(Host.LEFT_SOFT);
        Host.paintIdle();
        assertEquals(gold, hero.getGold());
        assertEquals(items, hero.bag.count);
        assertEquals(0, game.inputHandler.counts[0]);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(21, Game.screenState);
    }

    @Test
    public void paidPurchasesGiveTheirRewardsAndSpendingUnlocksTheGiftOnce() throws Exception {
        Game game = freshInstall();
        Command hero = Host.newGame();
        InfoBar.codes = new String[] {"code", "answer"};
        int gold = hero.getGold(), points = hero.stats[31], stones = hero.bag.countOf(Game.reviveItemId);
        shopPage(0);
        Host.press(Host.LEFT_SOFT);
        assertTrue(purchaseResult());
        // Page 0 adds 9000 gold, page 1 adds 4 to stats[31], and three buys on page 2 add 12
        // revive stones, 4 each. Spending after these five buys is 10, and the header holds it at
        // byte 92.
        assertEquals(gold + 9000, hero.getGold());
        shopPage(1);
        Host.press(Host.LEFT_SOFT);
        assertTrue(purchaseResult());
        assertEquals(points + 4, hero.stats[31]);
        shopPage(2);
        for (int i = 0; i < 3; i++) {
            Host.press(Host.LEFT_SOFT);
            assertTrue(purchaseResult());
        }
        assertEquals(stones + 12, hero.bag.countOf(Game.reviveItemId));
        assertEquals(10, game.inputHandler.counts[0]);
        assertEquals("spending saved", 10, saved(92));
        // With spending at 10, page 4's gift is refused because it needs 20, so item 19 stays at
        // 0.
        shopPage(4);
        Host.press(Host.LEFT_SOFT);
        assertEquals("the 20 gift needs 20", 0, hero.bag.countOf(19));
        shopPage(3);
        Host.press(Host.LEFT_SOFT);
        Host.paintIdle();
        // Page 3's gift adds one each of items 63, 69, 75 and 83; a second press leaves item 63 at
        // one, so it is given once.
        int[] gift = {63, 69, 75, 83};
        for (int i = 0; i < gift.length; i++) {
            assertEquals(1, hero.bag.countOf(gift[i]));
        }
        Host.press(Host.LEFT_SOFT);
        assertEquals("given once", 1, hero.bag.countOf(63));
        Host.press(Host.RIGHT_SOFT);
        assertEquals(21, Game.screenState);
    }
}
