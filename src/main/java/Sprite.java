import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation read from a .sprite file and drawn from one PNG. The position (x, y) is the feet
 * point. Each frame has a source rectangle in the PNG, a draw offset from the position, a body box
 * (box 0) and an attack box (box 1) relative to the position; a box 0 px wide or high never
 * collides.
 * <p>
 * File layout (DataInputStream): byte action count; per action a byte frame count; per frame 14
 * shorts: source x, y, w, h, draw offset x, y, body box x, y, w, h, attack box x, y, w, h.
 */
public final class Sprite {
    private static final int SOURCE_X = 0;
    private static final int SOURCE_Y = 1;
    private static final int WIDTH = 2;
    private static final int HEIGHT = 3;
    private static final int OFFSET_X = 4;
    private static final int OFFSET_Y = 5;
    /**
     * Index of box 0 in a frame; box n starts 4 values later for each n.
     */
    private static final int BOXES = 6;
    private static final int FRAME_VALUES = 14;

    public int x;
    public int y;
    private Image image;
    /**
     * frames[action][frame] holds the FRAME_VALUES numbers of that frame.
     */
    private short[][][] frames;
    private int action;
    private int frame;
    private boolean finished;

    public Sprite(final String dataFile, final String pngFile) {
        this.image = ImageLoader.loadImage(pngFile);
        final InputStream in = this.getClass().getResourceAsStream(dataFile);
        try {
            final DataInputStream data = new DataInputStream(in);
            this.frames = new short[data.readByte()][][];
            for (int a = 0; a < this.frames.length; ++a) {
                this.frames[a] = new short[data.readByte()][Sprite.FRAME_VALUES];
                for (int f = 0; f < this.frames[a].length; ++f) {
                    for (int v = 0; v < Sprite.FRAME_VALUES; ++v) {
                        this.frames[a][f][v] = data.readShort();
                    }
                }
            }
            in.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.setFrame(0);
    }

    /**
     * A copy that shares the frames and the image, with its own action, frame and position.
     */
    public Sprite(final Sprite other) {
        this.image = other.image;
        this.frames = other.frames;
        this.setFrame(0);
    }

    /**
     * Draws a region of img with a MIDP transform and anchor. An empty region draws nothing.
     */
    public static void drawRegion(final Graphics graphics, final Image img, final int sx, final int sy, final int w, final int h, final int transform, final int x, final int y, final int anchor) {
        if (w > 0 && h > 0) {
            graphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    /**
     * Starts action a at frame 0 when it differs from the current one.
     */
    public void setAction(final int a) {
        if (a != this.action) {
            this.action = a;
            this.setFrame(0);
        }
    }

    public int getAction() {
        return this.action;
    }

    /**
     * Jumps to frame n of the current action and starts it again.
     */
    public void setFrame(final int n) {
        this.frame = n;
        this.finished = n >= this.frames[this.action].length - 1;
    }

    public void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public void draw(final Graphics graphics) {
        final short[] f = this.frames[this.action][this.frame];
        Sprite.drawRegion(graphics, this.image, f[Sprite.SOURCE_X], f[Sprite.SOURCE_Y], f[Sprite.WIDTH], f[Sprite.HEIGHT], 0,
                this.x + f[Sprite.OFFSET_X], this.y + f[Sprite.OFFSET_Y], Graphics.TOP | Graphics.LEFT);
    }

    public void drawAt(final Graphics graphics, final int x, final int y) {
        this.setPosition(x, y);
        this.draw(graphics);
    }

    /**
     * Steps to the next frame, wrapping to 0 after the last. Reaching the last frame finishes the
     * action until setAction or setFrame starts it again.
     */
    public void nextFrame() {
        this.frame = (this.frame + 1) % this.frames[this.action].length;
        if (this.frame == this.frames[this.action].length - 1) {
            this.finished = true;
        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Width of the current frame.
     */
    public int getWidth() {
        return this.frames[this.action][this.frame][Sprite.WIDTH];
    }

    /**
     * Whether box otherBox of other's current frame and box myBox of this sprite's current frame
     * overlap, both at their positions. Boxes that lie within margin px of each other count as
     * touching (every caller passes 1, so boxes that meet edge to edge collide). A null other or an
     * empty box never collides.
     */
    public boolean collides(final Sprite other, final int otherBox, final int myBox, final int margin) {
        if (other == null) {
            return false;
        }
        final short[] a = other.frames[other.action][other.frame];
        final short[] b = this.frames[this.action][this.frame];
        final int ai = Sprite.BOXES + otherBox * 4;
        final int bi = Sprite.BOXES + myBox * 4;
        if (a[ai + 2] <= 0 || a[ai + 3] <= 0 || b[bi + 2] <= 0 || b[bi + 3] <= 0) {
            return false;
        }
        final int ax = other.x + a[ai];
        final int ay = other.y + a[ai + 1];
        final int bx = this.x + b[bi];
        final int by = this.y + b[bi + 1];
        return ax <= bx + b[bi + 2] - 1 + margin && bx <= ax + a[ai + 2] - 1 + margin
                && ay <= by + b[bi + 3] - 1 + margin && by <= ay + a[ai + 3] - 1 + margin;
    }

    /**
     * Drops the image and the frame data; a released sprite is loaded anew, never reused.
     */
    public void release() {
        this.image = null;
        this.frames = null;
    }
}
