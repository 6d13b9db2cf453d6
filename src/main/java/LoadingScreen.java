import javax.microedition.lcdui.Display;

/**
 * Runs once in the canvas constructor, before the game thread starts, and puts the game canvas on
 * the MIDlet's display.
 */
public final class LoadingScreen implements Runnable {
    private final GameMIDlet midlet;
    private final GameCanvas canvas;

    public LoadingScreen(final GameMIDlet midlet, final GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    public void run() {
        Display.getDisplay(this.midlet).setCurrent(this.canvas);
    }
}
