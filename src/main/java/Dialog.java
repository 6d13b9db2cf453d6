import javax.microedition.lcdui.Graphics;

/**
 * The battle's text boxes. Type 3 is the timed bubble over GameCanvas.heroes[who]; any other
 * type is the speaker dialog, a panel with the speaker's name and the text in pages. showText
 * opens the narration box. The speaker dialog and the narration box wait for select (-5, -6, 53)
 * to turn each page; after the last page they hide and give the battle back (battleState 0) and
 * release the stage script (pendingAction 0).
 */
public final class Dialog {
    private static final int BUBBLE = 3;
    private static final int LINE_HEIGHT = 17;
    private static final int SPEAKER_LINES = 3;
    private static final int NARRATION_LINES = 4;

    private boolean visible;
    private byte type;
    private int who;
    private int side;
    private String name;
    private String[] lines = new String[0];
    private int page;
    private boolean framed;

    /**
     * side 0 puts the speaker's name on the left, any other on the right.
     */
    public void show(final byte type, final int who, final int side, final String name, final String text) {
        this.type = type;
        this.who = who;
        this.side = side;
        this.name = name;
        this.lines = ImageLoader.splitLines(text, type == Dialog.BUBBLE ? 100 : GameConfig.screenWidth - 30);
        this.page = 0;
        this.visible = true;
    }

    /**
     * Opens the narration box; framed draws it as a panel, else as a plain black box.
     */
    public void showText(final String text, final boolean framed) {
        this.lines = ImageLoader.splitLines(text, GameConfig.screenWidth - 30);
        this.framed = framed;
        this.page = 0;
        this.visible = true;
    }

    public void draw(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        graphics.setFont(GameConfig.font);
        if (this.type == Dialog.BUBBLE) {
            final Hero hero = GameCanvas.heroes[this.who];
            int width = 0;
            for (int i = 0; i < this.lines.length; ++i) {
                width = Math.max(width, GameConfig.font.stringWidth(this.lines[i]));
            }
            width += 8;
            final int height = this.lines.length * Dialog.LINE_HEIGHT + 4;
            final int left = Math.max(0, Math.min(GameConfig.screenWidth - width, hero.x - width / 2));
            final int top = hero.y - 50 - height;
            graphics.setColor(16777215);
            graphics.fillRoundRect(left, top, width, height, 8, 8);
            graphics.setColor(0);
            this.drawLines(graphics, 0, this.lines.length, left + 4, top + 2);
            return;
        }
        final int top = GameConfig.screenHeight - 88;
        GameCanvas.drawPanel(graphics, 0, top, GameConfig.screenWidth, 88);
        graphics.setColor(16776960);
        if (this.side == 0) {
            ImageLoader.drawString(graphics, this.name, 12, top + 6, Graphics.TOP | Graphics.LEFT);
        }
        else {
            ImageLoader.drawString(graphics, this.name, GameConfig.screenWidth - 12, top + 6, Graphics.TOP | Graphics.RIGHT);
        }
        graphics.setColor(16777215);
        this.drawLines(graphics, this.page * Dialog.SPEAKER_LINES, Dialog.SPEAKER_LINES, 15, top + 6 + Dialog.LINE_HEIGHT);
    }

    public void drawNarration(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        graphics.setFont(GameConfig.font);
        final int top = 40;
        final int height = Dialog.NARRATION_LINES * Dialog.LINE_HEIGHT + 16;
        if (this.framed) {
            GameCanvas.drawPanel(graphics, 0, top, GameConfig.screenWidth, height);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, top, GameConfig.screenWidth, height);
        }
        graphics.setColor(16777215);
        this.drawLines(graphics, this.page * Dialog.NARRATION_LINES, Dialog.NARRATION_LINES, 15, top + 8);
    }

    private void drawLines(final Graphics graphics, final int first, final int count, final int x, final int y) {
        for (int i = first; i < this.lines.length && i < first + count; ++i) {
            ImageLoader.drawString(graphics, this.lines[i], x, y + (i - first) * Dialog.LINE_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void handleKey(final int key) {
        this.turnPage(key, Dialog.SPEAKER_LINES);
    }

    public void handleNarrationKey(final int key) {
        this.turnPage(key, Dialog.NARRATION_LINES);
    }

    private void turnPage(final int key, final int pageLines) {
        if (key == -5 || key == -6 || key == 53) {
            ++this.page;
            if (this.page * pageLines >= this.lines.length) {
                this.hide();
                GameCanvas.battleState = 0;
                GameCanvas.pendingAction = 0;
            }
        }
    }

    public void hide() {
        this.visible = false;
    }

    /**
     * Clears the text and starts again at the first page.
     */
    public void reset() {
        this.lines = new String[0];
        this.page = 0;
    }
}
