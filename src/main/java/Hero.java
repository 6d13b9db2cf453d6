import javax.microedition.lcdui.Graphics;

/**
 * One of the four heroes, by id: 1 唐三藏 (the game ends when he dies), 2 孙悟空, 3 猪八戒, 4 沙僧.
 * x is the hero's fixed screen x; the world scrolls past.
 */
public final class Hero {
    /**
     * Base hp, attack and defense by id - 1, before the worn items' bonuses.
     */
    private static final int[] BASE_HP = {300, 250, 350, 300};
    private static final int[] BASE_ATTACK = {15, 35, 25, 20};
    private static final int[] BASE_DEFENSE = {5, 10, 15, 12};
    /**
     * Battle frames a dead hero waits before it revives.
     */
    private static final int REVIVE_FRAMES = 50;
    /**
     * Paints that the heal effect shows after heal().
     */
    private static final int HEAL_SHOW = 8;

    public int id;
    public int x;
    public int y;
    public int level;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int exp;
    public int weaponId;
    public int armorId;
    public boolean dead;
    public int reviveTime;
    public Sprite sprite;
    private int healTimer;

    /**
     * A hero at full hp wearing its own quality-0 weapon and armour, items 2 * id - 1 and 2 * id.
     */
    public Hero(final int id, final int x, final int y, final int level) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.level = level;
        this.maxHp = Hero.BASE_HP[id - 1];
        this.hp = this.maxHp;
        this.weaponId = 2 * id - 1;
        this.armorId = 2 * id;
        this.updateStats();
    }

    /**
     * Attack and defense are the base plus both worn items' bonuses.
     */
    public void updateStats() {
        this.attack = Hero.BASE_ATTACK[this.id - 1];
        this.defense = Hero.BASE_DEFENSE[this.id - 1];
        final int[] worn = {this.weaponId, this.armorId};
        for (int i = 0; i < worn.length; ++i) {
            final Item item = GameCanvas.itemTable.getItem(worn[i]);
            if (item != null) {
                this.attack += item.attackBonus;
                this.defense += item.defenseBonus;
            }
        }
    }

    public void loadSprite() {
        this.sprite = new Sprite("/spx/hero" + this.id + ".sprite", "/spx/hero" + this.id + ".png");
    }

    /**
     * Draws a living hero at (x, y), and the heal effect over it for a while after a heal. The
     * animation steps on for dead heroes too, so commands that wait for it still end.
     */
    public void draw(final Graphics graphics) {
        this.sprite.setPosition(this.x, this.y);
        if (!this.dead) {
            this.sprite.draw(graphics);
            if (this.healTimer > 0) {
                --this.healTimer;
                GameCanvas.add2Sprite.drawAt(graphics, this.x, this.y);
                GameCanvas.add2Sprite.nextFrame();
            }
        }
        this.sprite.nextFrame();
    }

    /**
     * Called after hp was lowered: hp stops at 0, and at 0 the hero is dead until reviveTime has
     * counted down.
     */
    public void hurt() {
        if (this.hp <= 0) {
            this.hp = 0;
            this.dead = true;
            this.reviveTime = Hero.REVIVE_FRAMES;
        }
    }

    /**
     * A living hero gains v hp, up to maxHp.
     */
    public void heal(final int v) {
        if (!this.dead) {
            this.hp = Math.min(this.maxHp, this.hp + v);
            this.healTimer = Hero.HEAL_SHOW;
        }
    }
}
