/*
 * A full-screen GameCanvas that hands visibility changes and key presses to Main's static
 * handlers. On repaintScreen it lets Main.render draw into the canvas's off-screen buffer at the
 * current size, and flushGraphics then shows that buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    private Graphics graphics;

    public GameScreen() {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        this.graphics = getGraphics();
    }

    public final void showNotify() {
        Main.onShow();
    }

    public final void hideNotify() {
        Main.onHide();
    }

    public final void keyPressed(int keyCode) {
        Main.onKeyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        Main.onKeyReleased(keyCode);
    }

    public final void repaintScreen() {
        if (this.graphics == null) {
            this.graphics = getGraphics();
        }
        Main.render(this.graphics, getWidth(), getHeight());
        flushGraphics();
    }
}
