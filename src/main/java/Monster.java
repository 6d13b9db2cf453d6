/**
 * A monster standing at world x on the ground line. EnemyFactory holds one template of each kind;
 * the battle uses copies. bossType 0 is a common monster, 1..7 a boss with its own bar.
 * <p>
 * Sprite actions: 0 walk, 1 attack. Every frame of the attack carries the attack box.
 */
public final class Monster {
    /**
     * World px a monster walks per battle frame.
     */
    private static final int SPEED = 1;
    private static final int WALK = 0;
    private static final int ATTACK = 1;
    /**
     * The hero action that dodges attacks.
     */
    private static final int JUMP = 9;

    public int typeId;
    public int spawnX;
    public int x;
    public int y;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public boolean dead;
    public boolean dying;
    public boolean vulnerable;
    public int bossType;
    public int barOffset;
    public boolean showDrop;
    public int dropTimer;
    public Item drop;
    public boolean canMove;
    public Sprite sprite;
    /**
     * Id of the item this kind drops, 0 for none.
     */
    int dropItemId;

    /**
     * A template, filled in by EnemyFactory.
     */
    Monster() {
    }

    /**
     * A copy of the template at full hp with a sprite of its own, standing at world x.
     */
    public Monster(final Monster template, final int x) {
        this.typeId = template.typeId;
        this.spawnX = x;
        this.x = x;
        this.y = GameConfig.screenHeight - GameCanvas.groundOffset;
        this.maxHp = template.maxHp;
        this.hp = this.maxHp;
        this.attack = template.attack;
        this.defense = template.defense;
        this.bossType = template.bossType;
        this.canMove = template.canMove;
        this.dropItemId = template.dropItemId;
        this.sprite = new Sprite(template.sprite);
    }

    /**
     * While its body touches a living hero the monster attacks; each finished attack hits every
     * living hero, except those jumping, that its attack box touches, for attack - defense but at
     * least 1. Otherwise a monster that can move walks left.
     */
    public void update() {
        this.sprite.setPosition(this.x + GameCanvas.scrollX, this.y + GameCanvas.scrollY);
        boolean touching = false;
        for (int i = 0; i < GameCanvas.heroes.length; ++i) {
            if (!GameCanvas.heroes[i].dead && GameCanvas.heroes[i].sprite.collides(this.sprite, 0, 0, 1)) {
                touching = true;
            }
        }
        if (!touching) {
            this.sprite.setAction(Monster.WALK);
            if (this.canMove) {
                this.x -= Monster.SPEED;
            }
            return;
        }
        if (this.sprite.getAction() != Monster.ATTACK) {
            this.sprite.setAction(Monster.ATTACK);
            return;
        }
        if (this.sprite.isFinished()) {
            for (int i = 0; i < GameCanvas.heroes.length; ++i) {
                final Hero hero = GameCanvas.heroes[i];
                if (!hero.dead && hero.sprite.getAction() != Monster.JUMP && hero.sprite.collides(this.sprite, 1, 0, 1)) {
                    final int damage = Math.max(1, this.attack - hero.defense);
                    hero.hp -= damage;
                    GameCanvas.addEffect(damage, hero.x - GameCanvas.scrollX, hero.y, 1);
                    hero.hurt();
                }
            }
            this.sprite.setFrame(0);
        }
    }

    /**
     * The first time hp is 0 or less the monster dies: the shared death effect starts again, and a
     * kind that drops an item puts it into the bag and shows its name. Returns dead.
     */
    public boolean checkDeath() {
        if (!this.dead && this.hp <= 0) {
            this.dead = true;
            this.dying = true;
            GameCanvas.dieSprite.setFrame(0);
            if (this.dropItemId > 0) {
                this.drop = GameCanvas.itemTable.getItem(this.dropItemId);
                GameCanvas.addToBag(this.dropItemId);
                this.showDrop = true;
                this.dropTimer = 20;
            }
        }
        return this.dead;
    }
}
