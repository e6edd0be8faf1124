import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quitting from the main menu ends the MIDlet (its own JVM: the game is gone afterwards). */
public class QuitTest {

    @Test
    public void leftKeyOnTheQuitPromptEndsTheMidlet() throws Exception {
        Game game = Host.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(Host.waitScreen(0, 10000));
        Host.press(Host.LEFT_SOFT);
        for (int i = 0; i < 6; i++) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.FIRE);
        assertEquals(19, Game.screenState);
        Host.paintIdle();
        game.keyPressed(Host.LEFT_SOFT);
        assertTrue("the host takes the MIDlet back", Host.await(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000));
    }
}
