import javax.microedition.lcdui.Font;

/**
 * Loads shared assets by name. The only asset the game asks for is "font", which sets
 * GameConfig.font.
 */
public final class AssetManager {
    private static AssetManager instance;

    private AssetManager() {
    }

    public static AssetManager getInstance() {
        if (AssetManager.instance == null) {
            AssetManager.instance = new AssetManager();
        }
        return AssetManager.instance;
    }

    /**
     * "font" sets GameConfig.font to the plain medium system font; any other name loads nothing.
     */
    public void load(final String name) {
        if ("font".equals(name)) {
            GameConfig.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
    }
}
