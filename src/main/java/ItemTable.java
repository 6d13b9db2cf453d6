/**
 * All items, read by GameCanvas.initGame.
 */
public final class ItemTable {
    public Item[] items;

    /**
     * The item with that id, or null when there is none (id 0 is an empty slot).
     */
    public Item getItem(final int id) {
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null && this.items[i].id == id) {
                return this.items[i];
            }
        }
        return null;
    }
}
