/*
 * Drives the start-up screens in name order on one shared canvas: the music prompt, loading and
 * title, main menu wrapping, help, about, settings and the exit screen, plus
 * ImageLoader.splitLines. Tests 1 to 5 each end on the main menu, state 2, where the next one
 * starts; the exit test ends the MIDlet, and the last test uses no canvas.
 */
import java.util.Vector;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * Start, main menu, help, about and settings, on the canvas that GameMIDlet put on the display.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startHost() {
        // Only starts the host, so test1 finds the music prompt, state 1.
        GameHost.start();
    }

    @Test
    public void test1StartShowsMusicPromptThenLoadingTitleAndMenu() {
        Assert.assertEquals(1, GameHost.state());
        GameHost.paint();
        // Key -6 answers the prompt with music enabled and goes to loading, state 7, then to the
        // title on the main menu; key 52 clears the title.
        GameHost.key(-6);
        Assert.assertEquals(7, GameHost.state());
        Assert.assertEquals(1, GameCanvas.music.enabled);
        GameHost.waitState(2);
        Assert.assertEquals(Boolean.TRUE, GameHost.get("titleScreen"));
        GameHost.paint();
        GameHost.key(52);
        Assert.assertEquals(Boolean.FALSE, GameHost.get("titleScreen"));
        GameHost.paint();
    }

    @Test
    public void test2MainMenuWrapsAtBothEnds() {
        GameHost.set("menuCursor", Integer.valueOf(0));
        // -1 from 0 wraps to 6 and -2 from 6 wraps to 0, so the menu has entries 0 to 6.
        GameHost.key(-1);
        Assert.assertEquals(6, GameHost.get("menuCursor"));
        GameHost.key(-2);
        Assert.assertEquals(0, GameHost.get("menuCursor"));
        GameHost.key(56);
        Assert.assertEquals(1, GameHost.get("menuCursor"));
        GameHost.paint();
    }

    @Test
    public void test3HelpScrollsAtMostTwoPagesAndGoesBack() {
        GameHost.set("menuCursor", Integer.valueOf(4));
        GameHost.key(-5);
        Assert.assertEquals(3, GameHost.state());
        Assert.assertTrue(((String[]) GameHost.get("textLines")).length > 8);
        // Three -2 presses stop at offset 2, the scroll limit for help.
        GameHost.keys(-2, -2, -2);
        Assert.assertEquals(2, GameHost.get("scrollOffset"));
        GameHost.paint();
        GameHost.key(-1);
        Assert.assertEquals(1, GameHost.get("scrollOffset"));
        GameHost.key(-7);
        Assert.assertEquals(2, GameHost.state());
    }

    @Test
    public void test4AboutShowsItsTextAndGoesBack() {
        GameHost.set("menuCursor", Integer.valueOf(5));
        // Key 53 selects as -5 does.
        GameHost.key(53);
        Assert.assertEquals(4, GameHost.state());
        Assert.assertTrue(((String[]) GameHost.get("textLines"))[0].startsWith("开发商"));
        GameHost.key(56);
        Assert.assertEquals(1, GameHost.get("scrollOffset"));
        GameHost.paint();
        GameHost.key(-7);
        Assert.assertEquals(2, GameHost.state());
    }

    @Test
    public void test5SettingsSetTheSoundLevelWithinZeroToSeven() {
        GameHost.set("menuCursor", Integer.valueOf(3));
        GameHost.key(-5);
        Assert.assertEquals(5, GameHost.state());
        // The level stops at 7 with volume 100 and, after nine -3 presses, at 0 with volume 0; key
        // 54 then raises it from 0 to a volume of 30.
        GameHost.keys(-4, -4, -4, -4);
        Assert.assertEquals(7, GameHost.get("soundLevel"));
        Assert.assertEquals(100, GameCanvas.music.volume);
        GameHost.paint();
        for (int i = 0; i < 9; ++i) {
            GameHost.key(-3);
        }
        Assert.assertEquals(0, GameHost.get("soundLevel"));
        Assert.assertEquals(0, GameCanvas.music.volume);
        GameHost.paint();
        GameHost.key(54);
        Assert.assertEquals(30, GameCanvas.music.volume);
        GameHost.key(-7);
        Assert.assertEquals(2, GameHost.state());
    }

    @Test
    public void test6ExitScreenSelectReturnsThenSoftKeysQuit() {
        final Vector messages = new Vector();
        // Collects the host's message texts, where ending the MIDlet from the exit screen posts
        // moreGamesUrl.
        Message.addListener((level, title, text, throwable) -> messages.addElement(text));
        final GameMIDlet midlet = (GameMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet();
        GameHost.set("menuCursor", Integer.valueOf(6));
        GameHost.key(-5);
        Assert.assertEquals(13, GameHost.state());
        GameHost.paint();
        // On the exit screen, -5 returns to the menu; after a second -5, key -7 moves it to step
        // 1, where -5 ends the MIDlet.
        GameHost.key(-5);
        Assert.assertEquals(2, GameHost.state());
        GameHost.key(-5);
        GameHost.key(-7);
        Assert.assertEquals((byte) 1, GameHost.get("exitStep"));
        GameHost.paint();
        GameHost.key(-5);
        GameHost.waitUntil(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        GameHost.waitUntil(() -> messages.toString().indexOf(GameConfig.moreGamesUrl) >= 0, 5000);
    }

    @Test
    public void test7SplitLinesBreaksAtNewlinesAndWrapsAnyCharacterToTheWidth() {
        final int w = GameConfig.font.charWidth('游');
        // At a width of two glyphs the text wraps after every two, the empty line between the
        // newlines is kept, and a width below one glyph still puts that glyph on its own line.
        final String[] lines = ImageLoader.splitLines("游戏游戏游\n\nab", 2 * w);
        Assert.assertArrayEquals(new String[] {"游戏", "游戏", "游", "", "ab"}, lines);
        Assert.assertArrayEquals(new String[] {"游"}, ImageLoader.splitLines("游", 1));
    }
}
