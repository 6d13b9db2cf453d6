import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Settings and shared state that every screen reads. The layout's fixed numbers are for a 176 x
 * 208 screen.
 */
public final class GameConfig {
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Set by AssetManager.load("font").
     */
    public static Font font;
    /**
     * Digit strips, 0-9 side by side, for the floating numbers.
     */
    public static Image numberImage1;
    public static Image numberImage2;
    /**
     * Item ids in the bag; only the first bagCount entries are in use.
     */
    public static int[] bag = new int[20];
    public static int bagCount = 0;
    public static RecordStore recordStore;
    public static String recordStoreName = "rhythmsave";
    /**
     * Two rows of slots that the battle clears when a monster leaves the array.
     */
    public static int[][] enemySlots = new int[2][10];
    public static String moreGamesUrl = "http://example.com/";
    /**
     * Pixels the world moves per frame of a march or a retreat.
     */
    public static int scrollStep = 5;
    /**
     * Game loop frame in ms: loading takes 21 frames and a march 20, against a 520 ms beat.
     */
    public static int frameTime = 100;

    private GameConfig() {
    }
}
