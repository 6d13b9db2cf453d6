import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The monster templates, one per kind, read from /bin/enemy.bin: int count, then per kind int
 * kind id, int maxHp, int attack, int defense, byte bossType, boolean canMove, int id of the item
 * it drops (0 none), UTF sprite name (its /spx/NAME.sprite and /spx/NAME.png).
 */
public final class EnemyFactory {
    private Monster[] templates;

    public void load() {
        final InputStream in = this.getClass().getResourceAsStream("/bin/enemy.bin");
        try {
            final DataInputStream data = new DataInputStream(in);
            this.templates = new Monster[data.readInt()];
            for (int i = 0; i < this.templates.length; ++i) {
                final Monster template = new Monster();
                template.typeId = data.readInt();
                template.maxHp = data.readInt();
                template.attack = data.readInt();
                template.defense = data.readInt();
                template.bossType = data.readByte();
                template.canMove = data.readBoolean();
                template.dropItemId = data.readInt();
                final String name = data.readUTF();
                template.sprite = new Sprite("/spx/" + name + ".sprite", "/spx/" + name + ".png");
                this.templates[i] = template;
            }
            in.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The template of that kind, or null when there is none.
     */
    public Monster getTemplate(final int kind) {
        for (int i = 0; i < this.templates.length; ++i) {
            if (this.templates[i].typeId == kind) {
                return this.templates[i];
            }
        }
        return null;
    }
}
