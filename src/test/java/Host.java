import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the GTS MIDlet once in MicroEmulator's headless host and plays the game through its keys.
 */
final class Host {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static Game game;

    static synchronized Game start() throws Exception {
        if (game == null) {
            Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GTS"}));
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 100 && game == null; i++) {
                Thread.sleep(100);
                GTS midlet = (GTS) MIDletBridge.getCurrentMIDlet();
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof Game) {
                    game = (Game) Display.getDisplay(midlet).getCurrent();
                }
            }
        }
        return game;
    }

    /** Presses and releases a key as the phone would. */
    static void press(int key) throws Exception {
        game.keyPressed(key);
        game.keyReleased(key);
        Thread.sleep(120);
    }

    /** Waits until the game shows the screen, pressing nothing. */
    static boolean waitScreen(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (Game.screenState != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return Game.screenState == screen;
    }

    /** Draws the current screen on a 240x320 image; a drawing fault throws. */
    static void paint() {
        Image image = Image.createImage(240, 320);
        synchronized (game) {
            game.paint(image.getGraphics());
        }
    }
}
