import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A floating number at world x: drawn with GameConfig.numberImage1 (type 1) or numberImage2
 * (other types), rising 3 px a paint, and no longer alive after 8 paints.
 */
public final class Effect {
    private static final int LIFE = 8;
    private static final int RISE = 3;
    /**
     * Height above the feet point where the number starts.
     */
    private static final int START_HEIGHT = 45;

    public boolean alive = true;
    private final String digits;
    private final int x;
    private final int y;
    private final int type;
    private int age;

    public Effect(final int value, final int x, final int y, final int type) {
        this.digits = String.valueOf(value);
        this.x = x;
        this.y = y;
        this.type = type;
    }

    public void draw(final Graphics graphics) {
        final Image image = this.type == 1 ? GameConfig.numberImage1 : GameConfig.numberImage2;
        final int w = image.getWidth() / 10;
        final int left = this.x + GameCanvas.scrollX - w * this.digits.length() / 2;
        for (int i = 0; i < this.digits.length(); ++i) {
            Sprite.drawRegion(graphics, image, (this.digits.charAt(i) - '0') * w, 0, w, image.getHeight(), 0,
                    left + i * w, this.y - Effect.START_HEIGHT - this.age * Effect.RISE, Graphics.TOP | Graphics.LEFT);
        }
        if (++this.age >= Effect.LIFE) {
            this.alive = false;
        }
    }
}
