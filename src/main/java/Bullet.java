/**
 * A potion dropped by a monster at world x. A marching hero who touches it heals every hero by
 * value.
 */
public final class Bullet {
    public int x;
    public int y;
    public int value;
    public Sprite sprite;

    public Bullet(final int x, final int y, final int value) {
        this.x = x;
        this.y = y;
        this.value = value;
    }
}
