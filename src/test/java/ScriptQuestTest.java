/*
 * Runs dialog scripts and the quest table through the game's own key handling. Helpers read the
 * running DialogBox's private fields (textIndex, choosing, waitInput, faces) by reflection, walk
 * routes given as text, and step through building menus. until() polls a condition and passes a
 * helper's exception on, so it is not taken as a false result. Quest status is column 3 of
 * taskList.data: the tests read 2 once a quest is taken, 3 once its goal is met, 4 once it is
 * paid, and 1 after a reported tavern quest reopens. Most tests start from town(): a new game with
 * the hero at (10,12).
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Dialog scripts (stage entry, buildings, NPC talk) and the quests given, tracked and paid through them. */
public class ScriptQuestTest {

    private static StageScreen s() throws Exception {
        return Host.start().stage;
    }

    private static int script() throws Exception {
        return s().dialog.scriptId;
    }

    /** A private field of the running DialogBox (its cursor and waits are not public). */
    private static int dialogField(String name) throws Exception {
        Field f = DialogBox.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(s().dialog);
    }

    /** The line the dialog shows now. */
    private static String line() throws Exception {
        // textIndex picks the row of display.dialogueLines that the dialog is showing.
        return s().display.dialogueLines[dialogField("textIndex")];
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits until c holds (a fault inside c fails the test). */
    private static boolean until(Check c, long millis) throws Exception {
        // await's lambda cannot throw checked exceptions, so a failure inside c is wrapped and
        // ends the wait with an error.
        return Host.await(() -> {
            try {
                return c.ok();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, millis);
    }

    private static void fire() throws Exception {
        Host.press(Host.FIRE);
        Host.paintIdle();
    }

    /** Presses fire through text lines until a choice is open, then takes choice n (1-based). */
    private static void choose(int n) throws Exception {
        // Choice 1 is fired at once; choice n first needs n - 1 down presses from the top choice.
        fireUntil(() -> dialogField("choosing") > 0);
        for (int i = 1; i < n; i++) {
            Host.press(Host.DOWN);
            Host.paintIdle();
        }
        fire();
    }

    /** Walks a route such as "U8 L7 U": letter = direction, number = steps. */
    private static void route(String r) throws Exception {
        for (String leg : r.split(" ")) {
            // Each leg's letter picks a key by its place in "UDLR" and the rest gives the step
            // count. Example: "L7" gives LEFT and 7 steps, and a bare "U" gives one step up.
            int key = "UDLR".indexOf(leg.charAt(0));
            Host.walk(new int[] {Host.UP, Host.DOWN, Host.LEFT, Host.RIGHT}[key], leg.length() > 1 ? Integer.parseInt(leg.substring(1)) : 1);
            Host.paintIdle();
        }
    }

    /** A new game walked into the town (intro scripts done): the hero stands at (10,12). */
    private static Command town() throws Exception {
        Host.newGame();
        route("R3");
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        Host.skipScripts();
        return Host.hero();
    }

    /** Walks onto a door and waits for the building screen with its first-visit script done. */
    private static void enter(String r, int menu) throws Exception {
        route(r);
        assertTrue("building open", Host.waitScreen(25, 3000));
        Host.skipScripts();
        assertEquals(menu, Game.menuState);
        Host.paintIdle();
    }

    /** Moves the menu cursor to the top, then down to option n, and presses fire. */
    private static void option(int n) throws Exception {
        // Eight up presses move the cursor to the top, then n down presses follow; option(2), for
        // example, makes 8 up and 2 down presses before fire.
        for (int i = 0; i < 8 + n; i++) {
            Host.press(i < 8 ? Host.UP : Host.DOWN);
        }
        fire();
    }

    /** Leaves a building with the right soft key: back on the map one cell below the door. */
    private static void leave() throws Exception {
        Host.press(Host.RIGHT_SOFT);
        assertTrue(Host.waitScreen(21, 3000));
        Host.paintIdle();
    }

    /** Closes the battle result overlay the way a player does: fire once its timer has run out. */
    private static void closeResult() throws Exception {
        assertTrue(until(() -> {
            Host.paintIdle();
            // resultState above 1 means the overlay still shows. Fire is pressed only once
            // resultTimer is 0, as a player would, and the loop ends when the state drops to 1 or
            // lower.
            if (StageScreen.resultState > 1 && StageScreen.resultTimer == 0) {
                Host.press(Host.FIRE);
            }
            return StageScreen.resultState <= 1;
        }, 10000));
    }

    /** Presses fire on each line that waits for it until cond holds. */
    private static void fireUntil(Check cond) throws Exception {
        assertTrue(until(() -> {
            if (cond.ok()) return true;
            // Fire is pressed only on lines waiting for input; otherwise a frame is painted so
            // running commands such as walks go on.
            if (dialogField("waitInput") > 0) fire(); else Host.paintIdle();
            return false;
        }, 15000));
    }

    /** The colour the screen shows at (x, y) once painted. */
    private static int pixel(int x, int y) throws Exception {
        Game game = Host.start();
        // Paints a 240 x 320 frame into an off-screen image; holding the game's monitor keeps this
        // from overlapping other code that locks the game.
        Image image = Image.createImage(240, 320);
        synchronized (game) {
            game.paint(image.getGraphics());
        }
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the result can be compared with plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    private static int status(int quest) throws Exception {
        return s().taskList.data[quest][3];
    }

    @Test
    public void entryScriptsRunOnceOnEnteringTheWorldAndTheTown() throws Exception {
        Host.newGame();   // plays the intro (script 1) and the first history event (script 28) with fire
        assertEquals(200, Host.hero().getGold());
        assertEquals(1, Host.hero().bag.countOf(89));
        // Column 1 of a script's data row is its state: the intro ends at 2, while script 28 stays
        // at 0 so it can run again.
        assertEquals("ended with state 2", 2, s().dialog.data[1][1]);
        assertEquals("reusable", 0, s().dialog.data[28][1]);
        route("R3");
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        assertEquals("town entry script", 2, script());
        Host.skipScripts();
        assertEquals(2, s().dialog.data[2][1]);
    }

    @Test
    public void villagerChoiceBranchesToItsOwnAnswer() throws Exception {
        town();
        route("U3 L4");
        fire();
        assertEquals(5, script());
        choose(1);
        assertTrue(until(() -> dialogField("waitInput") > 0, 3000));
        // Choice 1 and choice 2 of the villager's script 5 must lead to different lines. The
        // script can be started again afterwards because its state is left open.
        assertTrue(line(), line().startsWith("Ra cổng nam"));
        Host.skipScripts();
        fire();
        assertEquals("talks again", 5, script());
        choose(2);
        assertTrue(until(() -> dialogField("waitInput") > 0, 3000));
        assertTrue(line(), line().startsWith("Nghe nói"));
        Host.skipScripts();
    }

    @Test
    public void banditTalkStartsABattleAndTheWinClosesQuest43() throws Exception {
        town();
        route("U5 R2");
        fire();
        assertEquals(6, script());
        choose(2);
        Host.skipScripts();
        // Choice 2 declines and leaves script 6 open; talking again and taking choice 1 starts the
        // battle on stage 28.
        assertEquals("may talk again", 0, s().dialog.data[6][1]);
        fire();
        choose(1);
        assertTrue(until(() -> s().isBattleStage(), 5000));
        assertEquals(28, s().stageId);
        Host.paintIdle();
        Scene battle = s().currentScene;
        for (int i = 1; i < battle.unitCount; i++) {
            if (battle.units[i] != null && battle.units[i].kind == 1) {
                // Zeroing the enemies' stats[6] and stats[5] ends the battle at once. The win
                // returns to the town with script 12, and after the result closes, quest 43 is
                // paid 300 gold on the stage scene's hero.
                battle.units[i].stats[6] = 0;   // the fight itself is the battle tests' job
                battle.units[i].stats[5] = 0;
            }
        }
        int gold = Host.hero().getGold();
        assertTrue(until(() -> s().stageId == 2 && script() == 12, 15000));
        Host.skipScripts();
        closeResult();
        assertEquals(4, status(43));
        assertEquals(gold + 300, s().stageScene.hero.getGold());
    }

    @Test
    public void elderTalkPaysQuest28OnlyOnce() throws Exception {
        town();
        route("U4 R6");
        int gold = Host.hero().getGold();
        fire();
        assertEquals(8, script());
        Host.skipScripts();
        // Script 8 pays quest 28 with 100 gold and then opens achievement screen 23; after it,
        // fire starts no script and the gold stays the same.
        assertEquals(4, status(28));
        assertEquals(gold + 100, Host.hero().getGold());
        assertTrue("achievement screen", Host.waitScreen(23, 3000));
        Host.paintIdle();
        Host.press(Host.FIRE);
        assertTrue(Host.waitScreen(21, 3000));
        fire();
        Thread.sleep(300);
        assertEquals("once-only script does not start again", 0, script());
        assertEquals(gold + 100, Host.hero().getGold());
    }

    @Test
    public void tavernQuestIsTakenCompletedOnTheWorldMapAndReported() throws Exception {
        town();
        enter("U8 L3 U", 3);
        option(1);
        assertEquals(14, script());
        Host.skipScripts();
        assertEquals(1, Command.questCount);
        int q = Command.questIds[0];
        // The tavern's quest is 1 or 2, and both take the same path through this test; only the
        // reward depends on which one it is.
        assertTrue(q == 1 || q == 2);
        assertEquals(2, status(q));
        option(1);
        // A second try while the quest is open gives menu state 321, and fire returns to the
        // tavern menu 3.
        assertEquals("one quest from this giver at a time", 321, Game.menuState);
        Host.paintIdle();
        fire();
        assertEquals(3, Game.menuState);
        leave();
        route("D8 R3 D2");
        assertTrue(Host.await(() -> Host.hero().stageId == 1, 5000));
        Host.paintIdle();
        // Walking out of the gate to stage 1 moves the status to 3, and the intro script does not
        // run again.
        assertEquals("reaching stage 1 completes it", 3, status(q));
        assertEquals("intro does not run again", 0, script());
        route("U");
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        Command hero = Host.hero();
        int gold = hero.getGold(), exp = hero.getExp(), level = hero.stats[14];
        enter("U8 L3 U", 3);
        option(1);
        assertEquals(15, script());
        Host.skipScripts();
        assertEquals(gold + (q == 1 ? 100 : 150), hero.getGold());
        // The level check allows for the 50 exp causing a level-up, which can change the exp value
        // read back.
        assertTrue("50 exp", hero.stats[14] > level || hero.getExp() == exp + 50);
        assertEquals("reopened", 1, status(q));
        assertEquals(0, Command.questCount);
    }

    @Test
    public void officeQuestCountsRecruitsAndPaysOnReport() throws Exception {
        town();
        enter("R5 U", 8);
        option(2);
        assertEquals(26, script());
        Host.skipScripts();
        int q = Command.questIds[0];
        // The office quest is 3 or 4 and is paid 200 or 250 gold. Buying soldiers at recruit
        // screen 32 moves its status to 3 within 3 s.
        assertTrue(q == 3 || q == 4);
        assertEquals(2, status(q));
        leave();
        route("L5 U4 L");
        assertTrue(Host.waitScreen(32, 3000));
        Host.paintIdle();
        Host.press(Host.DOWN);
        fire();
        assertTrue(Host.waitScreen(21, 3000));
        assertTrue("3 soldiers complete it", until(() -> status(q) == 3, 3000));
        int gold = Host.hero().getGold();
        route("R D4 R5 U");
        assertTrue(Host.waitScreen(25, 3000));
        option(2);
        assertEquals(25, script());
        Host.skipScripts();
        assertEquals(gold + (q == 3 ? 200 : 250), Host.hero().getGold());
        assertEquals(0, Command.questCount);
    }

    @Test
    public void taoistWalksDownAndBackWhileHeTalks() throws Exception {
        town();
        route("U7 L");
        fire();
        assertEquals(20, script());
        Scene scene = s().currentScene;
        // findUnitIndex(27) finds the taoist in the scene. While his script runs he walks to
        // (8,6), and after it ends he returns to (8,5).
        Command taoist = scene.units[scene.findUnitIndex(27)];
        fireUntil(() -> taoist.stats[1] == 8 && taoist.stats[2] == 6);
        fireUntil(() -> script() == 0);
        assertTrue("back on his cell", Host.await(() -> taoist.stats[1] == 8 && taoist.stats[2] == 5, 3000));
    }

    @Test
    public void villagerGuideMovesTheHeroByAStageChange() throws Exception {
        town();
        route("U3 L4");
        fire();
        choose(3);
        Host.skipScripts();
        // Choice 3 moves the hero inside stage 2 to (15,12) through a stage change and leaves
        // script 5 open.
        assertEquals(2, Host.hero().stageId);
        assertEquals(15, Host.hero().stats[1]);
        assertEquals(12, Host.hero().stats[2]);
        assertEquals("may ask again", 0, s().dialog.data[5][1]);
        Host.paintIdle();
    }

    @Test
    public void governorTalkShowsPictureFaceAndEffect() throws Exception {
        town();
        route("R5");
        fire();
        assertEquals(21, script());
        // The colour at (10,230) must first show the picture and then, after two fire presses, the
        // face over the text box.
        assertTrue("picture over the text box", until(() -> pixel(10, 230) == 0x40D0E0, 3000));
        fire();
        fire();
        assertTrue("face over the text box", until(() -> pixel(10, 230) == 0xF080C0, 3000));
        // a line whose face was cleared (command 39) or never loaded is drawn without it
        java.lang.reflect.Field actors = DialogBox.class.getDeclaredField("faces");
        actors.setAccessible(true);
        ((Object[]) actors.get(s().dialog))[1] = null;
        Host.paintIdle();
        fire();
        fire();
        boolean[] effect = new boolean[1];
        assertTrue(until(() -> {
            int c = pixel(120, 160);
            // The effect flag is ORed frame by frame, because the centre pixel shows one of the
            // four effect colours only in some frames before the script ends.
            effect[0] |= c == 0xFFF040 || c == 0xFFC030 || c == 0xFF9020 || c == 0xFF6010;
            return script() == 0;
        }, 5000));
        assertTrue("effect at the screen centre", effect[0]);
    }

    @Test
    public void martialHallDuelCompletesQuest48() throws Exception {
        town();
        enter("U8 R5 U", 5);
        // The martial hall (menu 5) starts quest 48 at 2. Option 0 opens duel stage 29, and the
        // enemy leader's stats[6] at 0 ends it back in the hall.
        assertEquals(2, status(48));
        option(0);
        assertTrue(until(() -> s().isBattleStage() && s().stageId == 29, 5000));
        Host.paintIdle();
        s().currentScene.enemyLeader.stats[6] = 0;   // the fight itself is the battle tests' job
        assertTrue("back in the hall", until(() -> {
            Host.paintIdle();
            return !s().isBattleStage() && Game.screenState == 25;
        }, 15000));
        closeResult();
        assertEquals("a won duel completes it", 3, status(48));
        leave();
        int gold = Host.hero().getGold();
        // Stepping off the door and back on runs script 18, which pays quest 48 with 200 gold and
        // sets status 4; leaving then shows achievement screen 23.
        route("D U2");
        assertTrue(Host.waitScreen(25, 3000));
        assertEquals(18, script());
        Host.skipScripts();
        assertEquals(4, status(48));
        assertEquals(gold + 200, Host.hero().getGold());
        Host.press(Host.RIGHT_SOFT);
        assertTrue("achievement on the next map frame", Host.waitScreen(23, 3000));
        Host.paintIdle();
    }

    @Test
    public void lastQuestsRewardEndsTheGameOnTheNextStageEntry() throws Exception {
        town();
        enter("U8 R5 U", 5);
        option(0);
        assertTrue(until(() -> s().isBattleStage() && s().stageId == 29 && s().currentScene.enemyLeader != null, 5000));
        Scene duel = s().currentScene;
        // MapTest.advance plays the duel frame by frame until the hall screen 25 returns, within a
        // 30 s limit.
        assertTrue("won by play", until(() -> {
            Host.paintIdle();
            MapTest.advance(duel);
            return !s().isBattleStage() && Game.screenState == 25;
        }, 30000));
        closeResult();
        leave();
        route("D U2");
        assertTrue(Host.waitScreen(25, 3000));
        Host.skipScripts();
        assertEquals("script 18 pays quest 48", 4, status(48));
        Host.press(Host.RIGHT_SOFT);
        int tick = Game.frameTick;
        // Waiting two frames past the right soft press gives the achievement screen time to appear
        // before the check.
        assertTrue(Host.await(() -> Game.frameTick > tick + 1, 3000));
        if (Game.screenState == 23) {   // the achievement shows unless a test before this one in the run has earned it
            Host.paintIdle();
            Host.press(Host.FIRE);
        }
        assertTrue(Host.waitScreen(21, 3000));
        route("L5 D10");
        // Walking L5 D10 leads out of the gate, where the ending script 27 starts. Fire runs it to
        // screen 17, whose left soft key returns to the main menu.
        assertTrue("out of the gate the ending starts", until(() -> script() == 27, 5000));
        fireUntil(() -> Game.screenState == 17);
        Host.paintIdle();
        Host.press(Host.LEFT_SOFT);
        assertEquals(2, Game.screenState);
    }

    @Test
    public void fullQuestLogRefusesNewQuestsAndListsAllFive() throws Exception {
        town();
        // Adds quests from id 5 upwards until the log is full; with an empty log and a limit of 5,
        // ids 5 to 9 are added, which the list check relies on.
        for (int q = 5; Command.questCount < Command.maxQuests; q++) {
            Command.addQuest(q);   // the data's givers offer three at most: fill the rest as op 28 does
        }
        enter("U8 L3 U", 3);
        option(1);
        // A full log gives menu state 322 at the tavern and 832 at the office; fire returns each
        // to its menu.
        assertEquals(322, Game.menuState);
        Host.paintIdle();
        fire();
        assertEquals(3, Game.menuState);
        leave();
        route("D8 R8 U");
        assertTrue(Host.waitScreen(25, 3000));
        option(2);
        assertEquals(832, Game.menuState);
        Host.paintIdle();
        fire();
        assertEquals(8, Game.menuState);
        leave();
        // The left soft key opens the in-game menu, and option 4 opens the quest list, menu state
        // 14, with one title per row.
        Host.press(Host.LEFT_SOFT);
        option(4);
        assertEquals(14, Game.menuState);
        for (int k = 0; k < 5; k++) {
            assertEquals("Nhiệm vụ " + (5 + k), s().display.missionTitles[k]);
            Host.press(Host.DOWN);
            Host.paintIdle();
        }
        // After five down presses the summary shows the details of the fifth row.
        assertEquals("details of the fifth row", "Nhiệm vụ này chưa mở.", s().taskList.summary);
    }
}
