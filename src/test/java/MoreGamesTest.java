/*
 * Drives the main menu's cursor to entry 2 and confirms it. It then waits up to five seconds for
 * the current MIDlet to change, and up to five more for a reported message to contain the expected
 * URL.
 */
import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * 更多精彩 on the main menu.
 */
public class MoreGamesTest {
    @Test
    public void moreGamesOpensTheUrlAndQuits() {
        final Vector messages = new Vector();
        Message.addListener((level, title, text, throwable) -> messages.addElement(text));
        GameHost.toMainMenu();
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        GameHost.key(-2);
        GameHost.key(-2);
        Assert.assertEquals(2, GameHost.get("menuCursor"));
        GameHost.key(-5);
        GameHost.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        GameHost.waitUntil(() -> messages.toString().indexOf("http://example.com/") >= 0, 5000);
    }
}
