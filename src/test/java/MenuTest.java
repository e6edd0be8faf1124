/*
 * Drives the emulated game from its start through the splash, the sound prompt and the main menu
 * (screen 2), and checks the screen number each menu entry opens and that the right soft key leads
 * back to 2. One Game is started before all tests and kept in a static field. Each test reaches
 * the menu through toMenu, so the tests do not depend on the order they run in.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Splash, sound prompt, main menu and the screens it opens, from the MIDlet's start. */
public class MenuTest {
    private static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Host.start();
        assertNotNull("GTS shows the Game canvas", game);
    }

    /**
     * Skips the splash and sound prompt only when the game is not already on screen 2: it waits up
     * to 10 s for screen 0, then answers the prompt with the left soft key.
     */
    private static void toMenu() throws Exception {
        if (Game.screenState != 2) {
            assertTrue("splash then sound prompt", Host.waitScreen(0, 10000));
            Host.paintIdle();
            Host.press(Host.LEFT_SOFT);
        }
        assertEquals(2, Game.screenState);
    }

    /** Picks main menu entry n (0 to 6) with the right key and confirms it with fire. */
    private static void choose(int n) throws Exception {
        toMenu();
        game.setScreenState((short) 2);
        // The loop paints before each press and breaks once n right presses are made, so each key
        // lands on a painted menu. For n = 2 it paints, presses, paints, presses, paints and then
        // breaks before fire.
        for (int i = 0; i < 7; i++) {
            Host.paintIdle();
            if (i >= n) {
                break;
            }
            Host.press(Host.RIGHT);
        }
        Host.press(Host.FIRE);
        Host.paintIdle();
    }

    @Test
    public void splashMovesToSoundPromptAndMenu() throws Exception {
        toMenu();
        Host.paintIdle();
    }

    @Test
    public void volumeScreenOpensFromMenuAndReturns() throws Exception {
        choose(2);
        assertEquals(6, Game.screenState);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, Game.screenState);
    }

    @Test
    public void helpAndAboutPagesOpenAndScroll() throws Exception {
        choose(3);
        assertEquals(4, Game.screenState);
        Host.press(Host.DOWN);
        Host.paintIdle();
        Host.press(Host.RIGHT_SOFT);
        choose(4);
        assertEquals(5, Game.screenState);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, Game.screenState);
    }

    @Test
    public void quitScreenAsksAndGoesBack() throws Exception {
        choose(6);
        assertEquals(19, Game.screenState);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, Game.screenState);
    }
}
