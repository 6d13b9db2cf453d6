import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading, text drawing and random numbers for every screen. Text lines are 17 px apart.
 */
public final class ImageLoader {
    private static final int LINE_HEIGHT = 17;
    private static final Random RANDOM = new Random();

    private ImageLoader() {
    }

    /**
     * The image at path, or null when it is missing or unreadable.
     */
    public static Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (IOException ex) {
            System.out.println("no image " + path);
            return null;
        }
    }

    public static void drawString(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Wraps s at w px and draws the lines 17 px apart from (x, y); only the lines that fit in h
     * are drawn.
     */
    public static void drawTextBox(final Graphics graphics, final String s, final int x, final int y, final int w, final int h) {
        final String[] lines = ImageLoader.splitLines(s, w);
        for (int i = 0; i < lines.length && (i + 1) * ImageLoader.LINE_HEIGHT <= h; ++i) {
            graphics.drawString(lines[i], x, y + i * ImageLoader.LINE_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws s in the box from (x, y) to (x + w, bottom): the text starts inset px right of x, wraps
     * at w - inset, and only the lines that end above bottom are drawn. The equipment screen
     * passes its black strip: inset 5 or 10, x 15, y 173, w 110, bottom 193, one line.
     */
    public static void drawTextRect(final Graphics graphics, final String s, final int inset, final int x, final int y, final int w, final int bottom) {
        ImageLoader.drawTextBox(graphics, s, x + inset, y, w - inset, bottom - y);
    }

    /**
     * Splits text at '\n' and wraps each part to width px of GameConfig.font. A line breaks
     * between any two characters, as Chinese text does; an empty part gives an empty line.
     */
    public static String[] splitLines(final String text, final int width) {
        final Font font = GameConfig.font;
        final Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            final int charWidth = font.charWidth(c);
            if (lineWidth + charWidth > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += charWidth;
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * 0..n - 1.
     */
    public static int random(final int n) {
        return ImageLoader.RANDOM.nextInt(n);
    }

    /**
     * a..b, both included.
     */
    public static int randomRange(final int a, final int b) {
        return a + ImageLoader.random(b - a + 1);
    }

    /**
     * True with the given chance in percent.
     */
    public static boolean chance(final int percent) {
        return ImageLoader.random(100) < percent;
    }
}
