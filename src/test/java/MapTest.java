import static org.junit.Assert.*;

import org.junit.Test;

/** A new game, walking the world map and entering the town. */
public class MapTest {

    @Test
    public void newGameStartsOnTheWorldMapAndWalksIntoTown() throws Exception {
        Command hero = Host.newGame();
        assertEquals(1, hero.stageId);
        assertEquals(7, hero.stats[1]);
        assertEquals(7, hero.stats[2]);
        assertEquals(200, hero.getGold());
        Host.paint();
        Host.walk(Host.RIGHT, 3);
        assertTrue(Host.await(() -> Host.hero().stageId == 2, 5000));
        Host.skipScripts();
        assertEquals(10, Host.hero().stats[1]);
        assertEquals(12, Host.hero().stats[2]);
        Host.paint();
    }

    @Test
    public void explore() throws Exception {
        Host.newGame();
        Game game = Host.start();
        StageScreen s = game.game;
        Host.walk(Host.DOWN, 7);
        Host.walk(Host.RIGHT, 12);
        for (int i = 0; i < 10 && s.stageId == 1; i++) {
            Command h = Host.hero();
            System.out.println("hero " + h.stats[1] + "," + h.stats[2]);
            try { Host.walk(Host.RIGHT, 1); } catch (AssertionError e) { System.out.println(e); Thread.sleep(500);}
        }
        System.out.println("stage " + s.stageId + " screen " + Game.screenState);
        long t0 = System.currentTimeMillis();
        while (StageScreen.resultState <= 1 && System.currentTimeMillis() - t0 < 120000) {
            Scene sc = s.currentScene;
            int alive0 = 0, alive1 = 0;
            for (int i = 1; i < sc.unitCount; i++) if (sc.units[i].isAlive()) { if (sc.units[i].kind == 0) alive0++; else alive1++; }
            System.out.println("t=" + sc.tick + " hero hp " + sc.hero.stats[6] + " leader hp " + sc.enemyLeader.stats[6] + " alive " + alive0 + "/" + alive1);
            Host.paint();
            Thread.sleep(2000);
        }
        System.out.println("result " + StageScreen.resultState + " screen " + Game.screenState + " stage " + s.stageId);
        Thread.sleep(3000);
        System.out.println("result " + StageScreen.resultState + " screen " + Game.screenState + " stage " + s.stageId);
    }
}
