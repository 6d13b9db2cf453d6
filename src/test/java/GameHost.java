import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's Headless host inside this JVM (one per test class) and
 * drives the canvas that the MIDlet put on the display.
 */
final class GameHost {
    static GameCanvas canvas;

    private GameHost() {
    }

    /**
     * Starts the host once; the canvas then shows the music prompt.
     */
    static GameCanvas start() {
        if (GameHost.canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            GameHost.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas, 10000);
            GameHost.canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return GameHost.canvas;
    }

    static void key(final int key) {
        GameHost.canvas.keyPressed(key);
    }

    static void keys(final int... keys) {
        for (int i = 0; i < keys.length; ++i) {
            GameHost.key(keys[i]);
        }
    }

    static Object get(final String name) {
        try {
            final Field field = GameHost.field(name);
            return field.get(GameHost.canvas);
        }
        catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static void set(final String name, final Object value) {
        try {
            GameHost.field(name).set(GameHost.canvas, value);
        }
        catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Field field(final String name) throws NoSuchFieldException {
        final Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static int state() {
        return ((Number) GameHost.get("state")).intValue();
    }

    static void waitUntil(final BooleanSupplier condition, final long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out in state " + (GameHost.canvas == null ? "none" : GameHost.state() + " battle "
                        + GameCanvas.battleState + " hold " + GameCanvas.pendingAction));
            }
            GameHost.sleep(10);
        }
    }

    static void waitState(final int state) {
        GameHost.waitUntil(() -> GameHost.state() == state, 10000);
    }

    static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Paints the current screen into an image of the layout's size, so that a fault in paint
     * fails the test.
     */
    static Image paint() {
        final Image image = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        final Graphics graphics = image.getGraphics();
        GameHost.canvas.paint(graphics);
        return image;
    }

    /**
     * From the music prompt: music on, through loading and the title to the main menu.
     */
    static void toMainMenu() {
        GameHost.start();
        GameHost.key(-5);
        GameHost.waitState(2);
        GameHost.key(-5);
    }

    /**
     * From the main menu on New Game: difficulty, loading and the stage intro, to the battle.
     */
    static void newGame() {
        GameHost.set("menuCursor", Integer.valueOf(0));
        GameHost.key(-5);
        GameHost.waitState(6);
        GameHost.key(-5);
        GameHost.waitState(12);
        GameHost.key(-5);
        GameHost.waitState(8);
    }

    /**
     * The beat phase that keyPressed gives a key pressed now.
     */
    static int phase() {
        return (int) ((System.currentTimeMillis() - 20 - GameCanvas.startTime) % 520);
    }

    /**
     * Waits until the battle is idle and the beat is near, then types the four keys of a command.
     */
    static void command(final int... keys) {
        GameHost.waitUntil(() -> GameCanvas.battleState == 0 && ((Number) GameHost.get("inputCount")).intValue() == 0, 20000);
        final int window = ((Number) GameHost.get("beatWindow")).intValue();
        GameHost.waitUntil(() -> GameHost.phase() < window - 10 || GameHost.phase() > 530 - window, 1000);
        GameHost.keys(keys);
    }

    /**
     * Waits for the dialog or message that holds the battle and closes it.
     */
    static void closeText() {
        GameHost.waitUntil(() -> GameCanvas.battleState == 6, 10000);
        GameHost.key(-5);
    }

    /**
     * Waits for a narration message, checks that it is still shown after the 15 frames of a
     * command's bubble, and closes it.
     */
    static void closeMessage() {
        GameHost.waitUntil(() -> GameCanvas.battleState == 6, 10000);
        GameHost.sleep(GameConfig.frameTime * 18);
        try {
            final Field visible = Dialog.class.getDeclaredField("visible");
            visible.setAccessible(true);
            Assert.assertTrue("message hidden at " + GameCanvas.scrollX, visible.getBoolean(GameHost.get("dialog")));
        }
        catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        GameHost.closeText();
    }

    /**
     * Types a command, waits until it has run, and closes the dialogs and messages that it set
     * off.
     */
    static void act(final int[] keys) {
        GameHost.command(keys);
        GameHost.waitUntil(() -> ((Number) GameHost.get("inputCount")).intValue() == 0, 2000);
        GameHost.sleep(GameConfig.frameTime * 2);
        GameHost.waitUntil(() -> GameCanvas.battleState == 0 || GameCanvas.battleState == 6, 10000);
        GameHost.closeTexts();
    }

    /**
     * Closes dialogs and messages until none has come for 0.3 s.
     */
    static void closeTexts() {
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < 300) {
            if (GameCanvas.battleState == 6) {
                GameHost.key(-5);
                quiet = System.currentTimeMillis();
            }
            GameHost.sleep(GameConfig.frameTime);
        }
    }

    /**
     * Waits for rhythm mode and types its command; returns once the command has run.
     */
    static void rhythm(final int[] keys) {
        GameHost.waitUntil(() -> Boolean.TRUE.equals(GameHost.get("rhythmActive")), 10000);
        GameHost.command(keys);
        GameHost.waitUntil(() -> Boolean.FALSE.equals(GameHost.get("rhythmActive")), 10000);
    }

    /**
     * Stage 1's opening: two dialogs, then each command taught in rhythm mode after its message.
     */
    static void playTutorial() {
        GameHost.closeText();
        GameHost.closeText();
        final int[][] taught = {GameHost.MARCH, GameHost.ATTACK, GameHost.RETREAT, GameHost.JUMP, GameHost.CHARGE};
        for (int i = 0; i < taught.length; ++i) {
            GameHost.closeMessage();
            GameHost.rhythm(taught[i]);
        }
        GameHost.closeMessage();
        GameHost.waitUntil(() -> GameCanvas.battleState == 0 && GameCanvas.pendingAction == 0, 5000);
    }

    static final int[] MARCH = {-3, -3, -3, -4};
    static final int[] ATTACK = {-4, -4, -3, -4};
    static final int[] RETREAT = {-4, -3, -4, -3};
    static final int[] JUMP = {-3, -3, -1, -1};
    static final int[] CHARGE = {-3, -3, -4, -4};
}
