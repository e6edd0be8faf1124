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
            Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GTS", "--propertiesjad", "GTS.jad"}));
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 600 && game == null; i++) {
                Thread.sleep(100);
                if (MIDletBridge.getCurrentMIDlet() instanceof GTS midlet && Display.getDisplay(midlet).getCurrent() instanceof Game shown) {
                    game = shown;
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

    /** Waits until cond holds or the time runs out; returns cond. */
    static boolean await(java.util.function.BooleanSupplier cond, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    /** Starts a new game from the main menu and plays through the opening scripts to the map. */
    static Command newGame() throws Exception {
        start();
        // a battle result left by a failed test would swallow the menu's fire key
        StageScreen.resultState = 0;
        mainMenu();
        press(FIRE);
        if (!waitScreen(21, 15000)) {
            throw new AssertionError("no map after a new game: screen " + Game.screenState);
        }
        skipScripts();
        return hero();
    }

    /** Opens the main menu, first parking the game loop on the ending screen (nothing there reads the stage) before the menu drops it. */
    static void mainMenu() throws Exception {
        Game.screenState = 17;
        Thread.sleep(150);
        start().setScreenState((short) 2);
    }

    static Command hero() {
        return game.stage.currentScene.hero;
    }

    /**
     * Presses fire until no script runs and none has started for 10 frames after any loading screen (a stage's
     * entry script starts some frames after the stage changes), for at most 40 seconds.
     */
    static void skipScripts() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        int calm = Game.frameTick;
        while (System.currentTimeMillis() < end && (game.stage.dialog.scriptId != 0 || Game.frameTick - calm < 10)) {
            if (game.stage.dialog.scriptId != 0) {
                press(FIRE);
                paintIdle();
            } else {
                Thread.sleep(20);
            }
            if (game.stage.dialog.scriptId != 0 || Game.screenState == 20 || Game.frameTick < calm) calm = Game.frameTick;
        }
        if (game.stage.dialog.scriptId != 0) {
            throw new AssertionError("script " + game.stage.dialog.scriptId + " does not end");
        }
    }

    /** Holds a direction key until the hero leaves his cell (or the stage changes), n times. */
    static void walk(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Command h = hero();
            int x = h.stats[1], y = h.stats[2], stage = h.stageId;
            game.keyPressed(key);
            boolean moved = await(() -> hero() != h || h.stats[1] != x || h.stats[2] != y || h.stageId != stage, 3000);
            game.keyReleased(key);
            Thread.sleep(400);
            if (!moved) {
                throw new AssertionError("hero cannot step from (" + x + "," + y + ") on stage " + stage);
            }
        }
    }

    /**
     * Starts the MIDlet again in the same host, as after switching the phone off and on: the host
     * hides the old game, makes GTS anew and it shows a new Game. The record stores stay (memory RMS).
     */
    static Game restart() throws Exception {
        Game old = game;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await(() -> {
            Object shown = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            return shown instanceof Game && shown != old;
        }, 10000);
        game = (Game) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        return game;
    }

    /**
     * Draws the current screen on a 240x320 image (a drawing fault throws), only while the game thread waits
     * between two frames, so a screen is never drawn half loaded (the game's own thread nulls and reloads
     * images while it changes stages).
     */
    static void paintIdle() throws Exception {
        paintIdle(Image.createImage(240, 320).getGraphics());
    }

    static void paintIdle(javax.microedition.lcdui.Graphics g) throws Exception {
        java.lang.reflect.Field f = Game.class.getDeclaredField("gameThread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(game);
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            synchronized (game) {
                if (t == null || t.getState() == Thread.State.TIMED_WAITING) {
                    game.paint(g);
                    return;
                }
            }
            Thread.sleep(1);
        }
        throw new AssertionError("the game thread does not wait between frames");
    }
}
