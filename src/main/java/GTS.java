import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet khởi động trò chơi: tạo Game, hiển thị và chạy luồng của nó.
 */
public final class GTS extends MIDlet {
    private Game game;

    protected void startApp() {
        if (game == null) {
            game = new Game(this);
            Display.getDisplay(this).setCurrent(game);
            game.startThread();
        } else {
            Display.getDisplay(this).setCurrent(game);
            game.resume();
        }
    }

    protected void pauseApp() {
        if (game != null) {
            game.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**thoát trò chơi*/
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**mở địa chỉ web bằng trình duyệt của máy*/
    public void openUrl(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
        }
    }
}
