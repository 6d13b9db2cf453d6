/*
 * Checks, through the running game, that the music track follows the screens and that showing the
 * canvas again after hiding it resumes the same track and moves GameCanvas.startTime. It also
 * checks that play sets startTime to the moment of the call. The tests share one started host and
 * run in name order, so each one begins where the previous one left the game.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The music follows the screens, a pause plays the same track again, and each track moves the
 * beat's zero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    @BeforeClass
    public static void startHost() {
        GameHost.start();
    }

    /**
     * Reads the private player field of the shared GameCanvas.music by reflection, so test1 can
     * require null while music is disabled.
     */
    static Object player() throws ReflectiveOperationException {
        final Field field = Aura.class.getDeclaredField("player");
        field.setAccessible(true);
        return field.get(GameCanvas.music);
    }

    @Test
    public void test1TheTrackFollowsTheScreensAndNoStartsSilent() throws ReflectiveOperationException {
        // The first key leaves enabled at 0, yet current still records track 0 for the menu, with
        // no player behind it.
        GameHost.key(-7);
        Assert.assertEquals(0, GameCanvas.music.enabled);
        GameHost.waitState(2);
        Assert.assertEquals(0, GameCanvas.music.current);
        Assert.assertNull(MusicTest.player());
        GameHost.key(-5);
        // With cursor 3 confirmed, a key -4 must leave the volume at 70; only the resulting value
        // is checked.
        GameHost.set("menuCursor", Integer.valueOf(3));
        GameHost.key(-5);
        GameHost.key(-4);
        Assert.assertEquals(70, GameCanvas.music.volume);
        GameHost.key(-7);
        GameHost.newGame();
        Assert.assertEquals(3, GameCanvas.music.current);
        // Calling hurt with hp already 0 must switch to track 2 by the time battleState reaches 6.
        GameCanvas.heroes[0].hp = 0;
        GameCanvas.heroes[0].hurt();
        GameHost.waitUntil(() -> GameCanvas.music.current == 2 && GameCanvas.battleState == 6, 2000);
        GameHost.key(-5);
        GameHost.waitState(2);
        Assert.assertEquals(0, GameCanvas.music.current);
        // resetToMap picks track 1 before the test waits for the menu state again.
        GameCanvas.resetToMap();
        Assert.assertEquals(1, GameCanvas.music.current);
        GameHost.waitState(2);
    }

    @Test
    public void test2AHiddenCanvasPausesAndTheNextKeyPlaysTheSameTrack() {
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        final int track = GameCanvas.music.current;
        // Showing another Displayable hides the canvas, which must set paused before the canvas is
        // shown again.
        display.setCurrent(new Form("other"));
        GameHost.waitUntil(() -> Boolean.TRUE.equals(GameHost.get("paused")), 2000);
        GameHost.paint();
        display.setCurrent(GameHost.canvas);
        // The 20 ms sleep makes a later startTime measurable. The resuming key clears paused and
        // keeps the track, and it is not passed to the menu, because menuCursor stays 0 although
        // key -2 moves it elsewhere.
        final long before = GameCanvas.startTime;
        GameHost.sleep(20);
        GameHost.key(-2);
        Assert.assertEquals(Boolean.FALSE, GameHost.get("paused"));
        Assert.assertEquals(track, GameCanvas.music.current);
        Assert.assertTrue(GameCanvas.startTime > before);
        Assert.assertEquals(0, GameHost.get("menuCursor"));
    }

    @Test
    public void test3StartingATrackMovesTheBeatsZeroToThatMoment() {
        final long before = System.currentTimeMillis();
        GameCanvas.music.play(3);
        Assert.assertTrue(GameCanvas.startTime >= before);
        Assert.assertTrue(GameCanvas.startTime <= System.currentTimeMillis());
        // stop leaves current unchanged, so the stopped track is still recorded.
        GameCanvas.music.stop();
        Assert.assertEquals(3, GameCanvas.music.current);
    }
}
