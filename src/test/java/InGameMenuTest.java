import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The in-game menu (screen 25, opened with the left soft key on the map) and its jobs: character
 * sheet, skills, bag, forging, generals board and quest log, played from a new game.
 */
public class InGameMenuTest {
    private static final int SHEET = 0, SKILLS = 1, BAG = 2, BOARD = 3, QUESTS = 4;
    private static final int IRON = 90, WOOD = 92, POTION = 84, HORSE = 70, SWORD = 10, BOOTS = 44;

    /** A new game, then menu entry n from the menu hub (screen 25, menu 1). */
    private static Command open(int entry) throws Exception {
        Command hero = Host.newGame();
        Host.press(Host.LEFT_SOFT);
        assertEquals(25, Game.screenState);
        assertEquals(1, Game.menuState);
        Host.paintIdle();
        for (int i = 0; i < entry; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        Host.paintIdle();
        messages().removeAllElements();
        return hero;
    }

    /** The Draw object of the game (Game.display). */
    private static Draw draw() throws Exception {
        java.lang.reflect.Field f = Game.class.getDeclaredField("display");
        f.setAccessible(true);
        return (Draw) f.get(Host.start());
    }

    /** The messages on screen or queued (Draw's message box). */
    private static java.util.Vector messages() throws Exception {
        java.lang.reflect.Field f = Draw.class.getDeclaredField("messages");
        f.setAccessible(true);
        return (java.util.Vector) f.get(null);
    }

    private static void said(String message) throws Exception {
        assertTrue(message + " in " + messages(), messages().contains(message));
    }

    /** Presses a key n times, painting after each. */
    private static void press(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Host.press(key);
            Host.paintIdle();
        }
    }

    /** Option n of a popup menu (the cursor starts on option 0). */
    private static void option(int n) throws Exception {
        press(Host.DOWN, n);
        press(Host.FIRE, 1);
    }

    /** Moves the cursor to row r, column c, then FIRE (bag: row 0 the equipment; board: cell (c, r)). */
    private static void pick(int r, int c) throws Exception {
        for (int i = 0; i < 10 && Game.cursorRow != r; i++) {
            press(Game.cursorRow < r ? Host.DOWN : Host.UP, 1);
        }
        for (int i = 0; i < 10 && Game.selectedSlot != c; i++) {
            press(Game.selectedSlot < c ? Host.RIGHT : Host.LEFT, 1);
        }
        press(Host.FIRE, 1);
    }

    /** On the bag (menu 12): the bag row holding item id, picked. */
    private static int pickItem(Command hero, int id) throws Exception {
        int row = rowOf(hero, id);
        pick(1 + row / 10, row % 10);
        return row;
    }

    /** The bag row holding item id, or -1. */
    private static int rowOf(Command hero, int id) {
        for (int i = 0; i < hero.bag.count; i++) {
            if (hero.bag.unitIdAt(i) == id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void menuHubOpensEachEntryAndReturnsToTheMap() throws Exception {
        Host.newGame();
        int[] screens = {7, 8, 18, 38};
        for (int i = 0; i < screens.length; i++) {
            Host.press(Host.LEFT_SOFT);
            assertEquals(25, Game.screenState);
            press(Host.UP, 1);
            press(Host.DOWN, 9); // the cursor stops on the last entry, 8
            press(Host.UP, 3 - i);
            press(Host.FIRE, 1);
            assertEquals(screens[i], Game.screenState);
            press(Host.RIGHT_SOFT, 1);
            assertEquals(21, Game.screenState);
        }
        Host.press(Host.LEFT_SOFT);
        press(Host.RIGHT_SOFT, 1);
        assertEquals(21, Game.screenState);
    }

    @Test
    public void characterSheetSpendsAnAttributePoint() throws Exception {
        Command hero = open(SHEET);
        assertEquals(15, Game.menuState);
        hero.addExp(hero.maxExp()); // a level gained, as after a battle: 3 attribute points
        assertEquals(3, hero.stats[31]);
        int defence = hero.stats[10];
        int speed = hero.stats[11];
        option(1); // row 1: agility
        assertEquals(151, Game.menuState);
        press(Host.LEFT_SOFT, 1);
        assertEquals(15, Game.menuState);
        assertEquals(5, hero.stats[21]);
        assertEquals(2, hero.stats[31]);
        assertEquals(defence + 1, hero.stats[10]);
        assertEquals(speed + 1, hero.stats[11]);
        press(Host.RIGHT_SOFT, 1);
        assertEquals(1, Game.menuState);
        press(Host.RIGHT_SOFT, 1);
        assertEquals(21, Game.screenState);
    }

    @Test
    public void sheetAndSkillsLabelsNameTheirValuesAndCoverNone() throws Exception {
        Command hero = open(SHEET);
        hero.setGold(4321);
        hero.members[0][1] = 37; // the army limit, a number drawn nowhere else on the sheet
        Texts sheet = new Texts();
        Host.paintIdle(sheet);
        assertEquals("Xu", sheet.leftOf("4321"));
        assertEquals("Binh", sheet.leftOf("37"));
        assertEquals("T.l\u1ef1c", sheet.leftOf(hero.stats[3] + "/" + hero.stats[4])); // stamina
        sheet.assertNoneCovered();
        press(Host.RIGHT_SOFT, 1);
        option(SKILLS);
        assertEquals(11, Game.menuState);
        Texts skills = new Texts();
        Host.paintIdle(skills);
        skills.assertNoneCovered();
    }

    /** Records the strings a paint draws, as {text, x, y, width, height}, and draws nothing. */
    private static final class Texts extends javax.microedition.lcdui.Graphics {
        private final java.util.List<Object[]> drawn = new java.util.ArrayList<>();
        private javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();

        public void setFont(javax.microedition.lcdui.Font f) {
            font = f;
        }

        public void drawString(String s, int x, int y, int anchor) {
            drawn.add(new Object[] {s, x, y, font.stringWidth(s), font.getHeight()});
        }

        private static int at(Object[] t, int i) {
            return (Integer) t[i];
        }

        /** The text drawn nearest to the left of the text value, on its line. */
        String leftOf(String value) {
            Object[] v = drawn.stream().filter(t -> t[0].equals(value)).findFirst().orElseThrow();
            Object[] best = null;
            for (Object[] t : drawn) {
                if (at(t, 1) + at(t, 3) <= at(v, 1) && at(t, 2) < at(v, 2) + at(v, 4) && at(v, 2) < at(t, 2) + at(t, 4)
                        && (best == null || at(t, 1) > at(best, 1))) {
                    best = t;
                }
            }
            return best == null ? null : (String) best[0];
        }

        /** Fails when a text covers another (a text and its own shadow one pixel off aside). */
        void assertNoneCovered() {
            for (Object[] a : drawn) {
                for (Object[] b : drawn) {
                    boolean self = a[0].equals(b[0]) && Math.abs(at(a, 1) - at(b, 1)) <= 1 && Math.abs(at(a, 2) - at(b, 2)) <= 1;
                    assertFalse(a[0] + " covers " + b[0], !self && at(a, 1) < at(b, 1) + at(b, 3) && at(b, 1) < at(a, 1) + at(a, 3)
                            && at(a, 2) < at(b, 2) + at(b, 4) && at(b, 2) < at(a, 2) + at(a, 4));
                }
            }
        }
    }

    @Test
    public void skillPointRaisesTheSkillUnderTheCursor() throws Exception {
        Command hero = open(SKILLS);
        assertEquals(11, Game.menuState);
        hero.addExp(hero.maxExp()); // a level gained: 1 skill point
        press(Host.FIRE, 1); // skill 1 (row 0, col 0)
        assertEquals(112, Game.menuState);
        press(Host.LEFT_SOFT, 1);
        assertEquals(11, Game.menuState);
        assertEquals(1, hero.skills.getLevel(1));
        assertEquals(0, hero.stats[32]);
        press(Host.RIGHT_SOFT, 1);
        assertEquals(1, Game.menuState);
    }

    @Test
    public void bagUnequipsAndEquipsTheWeapon() throws Exception {
        Command hero = open(BAG);
        assertEquals(12, Game.menuState);
        int attack = hero.stats[8];
        pick(0, 0);
        assertEquals(122, Game.menuState);
        press(Host.LEFT_SOFT, 1);
        assertEquals(12, Game.menuState);
        assertEquals(0, hero.equipment.unitIdAt(0));
        assertEquals(attack - 3, hero.stats[8]);
        pickItem(hero, SWORD);
        assertEquals(124, Game.menuState);
        press(Host.FIRE, 1); // option 0: equip
        assertEquals(1241, Game.menuState);
        press(Host.LEFT_SOFT, 1);
        assertEquals(12, Game.menuState);
        assertEquals(SWORD, hero.equipment.unitIdAt(0));
        assertEquals(-1, rowOf(hero, SWORD));
        assertEquals(attack, hero.stats[8]);
    }

    @Test
    public void bagRidesAHorseAndUsesAPotion() throws Exception {
        Command hero = open(BAG);
        hero.bag.addUnit(HORSE, 1); // the stable sells it
        hero.bag.addUnit(POTION, 2); // the stable and the store sell it
        pickItem(hero, HORSE);
        assertEquals(125, Game.menuState);
        press(Host.FIRE, 1);
        assertEquals(1251, Game.menuState);
        press(Host.LEFT_SOFT, 1);
        assertEquals(HORSE, hero.equipment.unitIdAt(5));
        assertTrue(rowOf(hero, 80) >= 0); // the old horse back in the bag
        hero.damage(100);
        int hp = hero.stats[6];
        pickItem(hero, POTION);
        assertEquals(126, Game.menuState);
        press(Host.FIRE, 1);
        assertEquals(1261, Game.menuState);
        press(Host.LEFT_SOFT, 1);
        assertEquals(12, Game.menuState);
        assertEquals(hp + 50, hero.stats[6]);
        assertEquals(1, hero.bag.countOf(POTION));
    }

    @Test
    public void bagDismantlesIntoMaterialOrGold() throws Exception {
        Command hero = open(BAG);
        pick(0, 0);
        press(Host.LEFT_SOFT, 1);
        pick(0, 3);
        press(Host.LEFT_SOFT, 1);
        pickItem(hero, SWORD); // upgradable: its forging material
        option(1);
        assertEquals(1242, Game.menuState);
        press(Host.LEFT_SOFT, 1);
        assertEquals(-1, rowOf(hero, SWORD));
        assertEquals(1, hero.bag.countOf(IRON));
        int gold = hero.getGold();
        pickItem(hero, BOOTS); // no recipe: half its price in gold
        assertEquals(123, Game.menuState);
        option(1);
        assertEquals(1232, Game.menuState);
        press(Host.LEFT_SOFT, 1);
        assertEquals(-1, rowOf(hero, BOOTS));
        assertEquals(gold + 25, hero.getGold());
    }

    /** Forges the sword in the bag: menu 124 option 2, the recipe (1243), LSK, the bar (1245), back to 12. */
    private static void forge(Command hero) throws Exception {
        pickItem(hero, SWORD);
        assertEquals(124, Game.menuState);
        option(2);
        assertEquals(1243, Game.menuState);
        Host.press(Host.LEFT_SOFT);
        // the bar fills as the game draws its frames (one painter only: the forge runs in paint)
        assertTrue(Host.await(() -> Game.menuState != 1245, 15000));
        Host.paintIdle();
    }

    @Test
    public void forgingRaisesTheLevelForItsMaterials() throws Exception {
        Command hero = open(BAG);
        pick(0, 0);
        press(Host.LEFT_SOFT, 1);
        hero.bag.addUnit(IRON, 3); // the smithy sells them: 1 + 2 for levels 1 and 2
        hero.bag.addUnit(WOOD, 3);
        int row = rowOf(hero, SWORD);
        forge(hero);
        assertEquals(1, hero.bag.levelAt(row));
        assertEquals(5, hero.bag.valueAt(row));
        assertEquals(2, hero.bag.countOf(IRON));
        assertEquals(2, hero.bag.countOf(WOOD));
        forge(hero);
        assertEquals(2, hero.bag.levelAt(row));
        assertEquals(0, hero.bag.countOf(IRON));
    }

    @Test
    public void generalsBoardMovesPromotesAndDismisses() throws Exception {
        Command hero = open(BOARD);
        assertEquals(13, Game.menuState);
        int a = hero.generalAt(0, 0);
        assertEquals(16, hero.members[a][0]);
        pick(0, 0);
        assertEquals(131, Game.menuState);
        option(0); // move
        assertEquals(1311, Game.menuState);
        press(Host.RIGHT, 4);
        option(2); // to cell (4, 2)
        assertEquals(13, Game.menuState);
        assertEquals(a, hero.generalAt(4, 2));
        assertEquals(0, hero.generalAt(0, 0));
        assertEquals(4, hero.members[a][1]);
        hero.members[a][3] = hero.promotionCost(a); // the experience of a few battles
        pick(2, 4);
        option(1); // promote
        assertEquals(1312, Game.menuState);
        option(1); // the second choice
        assertEquals(13, Game.menuState);
        assertEquals(2, hero.members[a][0]);
        assertEquals(Scene.unitTemplates[2][4], hero.members[a][5]);
        int count = hero.members[0][0];
        pick(1, 0);
        option(2); // dismiss
        assertEquals(1313, Game.menuState);
        press(Host.LEFT_SOFT, 1);
        assertEquals(13, Game.menuState);
        assertEquals(count - 1, hero.members[0][0]);
        assertEquals(0, hero.countKind(16));
        assertEquals(1, hero.countKind(2));
        assertEquals(0, hero.generalAt(0, 1));
    }

    @Test
    public void questLogListsTheTakenQuest() throws Exception {
        Host.newGame();
        Host.walk(Host.RIGHT, 3); // into the town, then to the tavern door
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        Host.skipScripts();
        Host.walk(Host.UP, 8);
        Host.walk(Host.LEFT, 3);
        Host.walk(Host.UP, 1);
        assertTrue(Host.await(() -> Game.screenState == 25 && Game.menuState == 3, 5000));
        option(1); // tavern option 1: a quest
        Host.skipScripts();
        assertEquals(1, Command.questCount);
        int quest = Command.questIds[0];
        press(Host.RIGHT_SOFT, 1); // leave the tavern
        assertTrue(Host.await(() -> Game.screenState == 21, 3000));
        Host.press(Host.LEFT_SOFT);
        press(Host.DOWN, QUESTS);
        press(Host.FIRE, 1);
        assertEquals(14, Game.menuState);
        MissionTable list = Host.hero().stage.taskList;
        String summary = list.summary; // the first row's details
        list.loadMission(quest);
        assertEquals(list.title, draw().missionTitles[0]);
        assertEquals(list.summary, summary);
        press(Host.DOWN, 1); // an empty row: no details
        assertNull(list.summary);
        press(Host.RIGHT_SOFT, 1);
        assertEquals(1, Game.menuState);
    }

    @Test
    public void aNewGameStartsWithAnEmptyQuestLog() throws Exception {
        Host.newGame();
        Command.addQuest(1); // the tavern's quest, as its script (op 28) takes it
        open(QUESTS);
        assertEquals(0, Command.questCount);
        assertEquals(14, Game.menuState);
        assertNull(Host.hero().stage.taskList.summary);
    }

    @Test
    public void attributeNeedsAPoint() throws Exception {
        Command hero = open(SHEET);
        assertEquals(0, hero.stats[31]);
        press(Host.FIRE, 1);
        assertEquals(15, Game.menuState);
        said("kh\u00f4ng c\u00f3 thu\u1ed9c t\u00ednh \u0111i\u1ec3m");
        assertEquals(4, hero.stats[20]);
    }

    @Test
    public void skillNeedsAPointItsAttributeAndItsPrerequisite() throws Exception {
        Command hero = open(SKILLS);
        press(Host.FIRE, 1);
        assertEquals(11, Game.menuState);
        said("kh\u00f4ng c\u00f3 k\u1ef9 n\u0103ng \u0111i\u1ec3m");
        hero.addExp(hero.maxExp()); // a level gained: 1 skill point
        press(Host.DOWN, 1);
        press(Host.RIGHT, 1); // skill 7 needs skill 1 at level 1
        press(Host.FIRE, 1);
        assertEquals(11, Game.menuState);
        said("Ch\u01b0a th\u1ec3 th\u0103ng c\u1ea5p!");
        hero.skills.skills[1][10] = 2; // level 3 of skill 1 needs strength 6
        press(Host.UP, 1);
        press(Host.LEFT, 1);
        press(Host.FIRE, 1);
        assertEquals(11, Game.menuState);
        said("t\u01b0\u01a1ng quan thu\u1ed9c t\u00ednh c\u1ea5p b\u1eadc ch\u01b0a \u0111\u1ee7");
        assertEquals(1, hero.stats[32]);
        assertEquals(2, hero.skills.getLevel(1));
    }

    @Test
    public void equipAndRideNeedTheItemsSkill() throws Exception {
        Command hero = open(BAG);
        hero.bag.addUnit(6, 1); // the smithy's best sword: skill 1 at level 2
        hero.bag.addUnit(74, 1); // the stable's best horse: riding (skill 6) at level 2
        pickItem(hero, 6);
        press(Host.FIRE, 1);
        assertEquals(124, Game.menuState);
        said("Ch\u01b0a \u0111\u1ee7 k\u0129 n\u0103ng \u0111\u1ec3 trang b\u1ecb n\u00f3 \u0111\u00e2u!");
        assertEquals(SWORD, hero.equipment.unitIdAt(0));
        option(3); // back
        pickItem(hero, 74);
        press(Host.FIRE, 1);
        assertEquals(125, Game.menuState);
        said("K\u0129 thu\u1eadt c\u01b0\u1ee1i ng\u1ef1a ch\u01b0a \u0111\u1ee7!");
        assertEquals(80, hero.equipment.unitIdAt(5));
    }

    @Test
    public void unequipRefusedWhenTheBagIsFull() throws Exception {
        Command hero = open(BAG);
        hero.bag.addUnit(POTION, hero.bag.capacity - hero.bag.count);
        assertTrue(hero.bag.isFull());
        pick(0, 0);
        press(Host.LEFT_SOFT, 1);
        assertEquals(12, Game.menuState);
        said("Kh\u00f4ng \u0111\u1ee7 ch\u1ed7 ch\u1ee9a v\u1eadt ph\u1ea9m!");
        assertEquals(SWORD, hero.equipment.unitIdAt(0));
        assertEquals(-1, rowOf(hero, SWORD));
    }

    @Test
    public void forgingRefusedWithMaterialsShortOrAtTopLevel() throws Exception {
        Command hero = open(BAG);
        pick(0, 0);
        press(Host.LEFT_SOFT, 1);
        int row = rowOf(hero, SWORD);
        forge(hero); // stays on the recipe
        assertEquals(1243, Game.menuState);
        said("T\u00e0i li\u1ec7u c\u01b0\u1eddng ho\u00e1 kh\u00f4ng \u0111\u1ee7!");
        assertEquals(0, hero.bag.levelAt(row));
        press(Host.RIGHT_SOFT, 1);
        hero.bag.values[row][3] = hero.bag.maxLevelAt(row); // forged to the top before
        pickItem(hero, SWORD);
        option(2);
        assertEquals(124, Game.menuState);
        said("C\u01b0\u1eddng ho\u00e1 c\u1ea5p cao nh\u1ea5t r\u1ed3i \u0111\u00f3!");
    }

    @Test
    public void promotionNeedsExperienceAndOffersOnlyItsChoices() throws Exception {
        Command hero = open(BOARD);
        int a = hero.generalAt(0, 0);
        pick(0, 0);
        option(1);
        assertEquals(131, Game.menuState);
        said("Ch\u01b0a \u0111\u1ee7 kinh nghi\u1ec7m \u0111\u1ec3 th\u0103ng c\u1ea5p!");
        assertEquals(16, hero.members[a][0]);
        press(Host.UP, 1);
        hero.members[a][3] = hero.promotionCost(a); // the experience of a few battles
        option(1);
        assertEquals(1312, Game.menuState);
        option(3); // past the second choice
        assertEquals(13, Game.menuState);
        assertEquals(2, hero.members[a][0]);
        pick(3, 1); // the hero's cell
        option(1);
        assertEquals(131, Game.menuState);
        said("Kh\u00f4ng th\u1ec3 th\u0103ng c\u1ea5p t\u01b0\u1edbng...!");
        option(1);
        assertEquals(131, Game.menuState);
        said("Kh\u00f4ng th\u1ec3 gi\u1ea3i t\u00e1n ch\u1ee7 t\u01b0\u1edbng!");
        assertEquals(5, hero.members[1][0]);
    }
}
