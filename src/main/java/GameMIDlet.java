import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The class the host starts. The first startApp creates the game canvas; later ones put it back
 * on the display and resume it.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() throws MIDletStateChangeException {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            return;
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.resume();
    }

    protected void pauseApp() {
        if (this.canvas != null) {
            this.canvas.pause();
        }
    }

    /**
     * Frees the music player.
     */
    protected void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        if (GameCanvas.music != null) {
            GameCanvas.music.close();
        }
    }
}
