/*
 * Plays one game from New Game through combat, the in-game menu, game over and Continue, driving
 * the shared GameCanvas through GameHost's key presses, reflective field access and polling waits.
 * The tests run in name order and each starts where the previous one left the canvas: test1 enters
 * the battle, test2 plays the tutorial, test5 writes the save that test7 loads, and test6 ends on
 * the main menu that test7 and test8 start from. Each paint call renders the current screen so
 * that a drawing fault fails the test.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * New Game, the commands, combat, game over, the in-game menu and Continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Runs once before the first test: starts the host if it is not running, answers the music
     * prompt and leaves the canvas on the main menu, state 2.
     */
    @BeforeClass
    public static void startHost() {
        GameHost.toMainMenu();
    }

    @Test
    public void test1NewGameGoesThroughDifficultyAndStageIntroToTheBattle() {
        // Cursor 0 is New Game, as in GameHost.newGame; selecting it opens state 6, the difficulty
        // screen.
        GameHost.set("menuCursor", Integer.valueOf(0));
        GameHost.key(-5);
        Assert.assertEquals(6, GameHost.state());
        GameHost.key(-2);
        // beatWindow is in the same milliseconds as GameHost.phase and follows the difficulty: 260
        // at difficulty 0 and 200 at difficulty 3 below, so a harder setting leaves a narrower
        // window around each beat.
        Assert.assertEquals(230, GameHost.get("beatWindow"));
        GameHost.keys(-2, -2);
        Assert.assertEquals(3, GameHost.get("difficulty"));
        Assert.assertEquals(200, GameHost.get("beatWindow"));
        // Four -1 presses from difficulty 3 stop at 0, and the description for difficulty 0 is
        // compared with its wrapped lines joined.
        GameHost.keys(-1, -1, -1, -1);
        Assert.assertEquals(0, GameHost.get("difficulty"));
        Assert.assertEquals(260, GameHost.get("beatWindow"));
        Assert.assertEquals("体验、熟悉指令的最好选择！", String.join("", (String[]) GameHost.get("textLines")));
        GameHost.key(-2);
        Assert.assertEquals(250, GameHost.get("beatWindow"));
        GameHost.paint();
        // Confirming the difficulty goes through loading to state 12, the stage intro; one more
        // key -5 enters the battle, state 8, with the two starting heroes, ids 1 and 2.
        GameHost.key(-5);
        GameHost.waitState(12);
        GameHost.paint();
        GameHost.key(-5);
        Assert.assertEquals(8, GameHost.state());
        Assert.assertEquals(2, GameCanvas.heroes.length);
        Assert.assertEquals(1, GameCanvas.heroes[0].id);
        Assert.assertEquals(2, GameCanvas.heroes[1].id);
        GameHost.paint();
    }

    @Test
    public void test2CommandsRunOnTheBeatAndFillTheJars() {
        // After playTutorial has closed the opening dialogs and run each taught command in rhythm
        // mode, the combo count starts at 0.
        GameHost.playTutorial();
        Assert.assertEquals(0, GameHost.get("comboCount"));
        GameHost.command(GameHost.MARCH);
        // While a command runs, battleState is off 0 (march 1, attack 2, retreat 3, charge 4, jump
        // 5); waiting for it to come back to 0 keeps the next command from being typed before the
        // field is idle.
        GameHost.waitUntil(() -> GameCanvas.battleState == 1, 2000);
        GameHost.paint();
        GameHost.waitUntil(() -> GameCanvas.battleState == 0, 5000);
        // One march scrolls 20 steps of scrollStep to the left, and the retreat below brings
        // scrollX back to exactly 0.
        Assert.assertEquals(-20 * GameConfig.scrollStep, GameCanvas.scrollX);
        Assert.assertEquals(1, GameHost.get("comboCount"));
        GameHost.command(GameHost.ATTACK);
        GameHost.waitUntil(() -> GameCanvas.battleState == 2, 2000);
        Assert.assertEquals(4, GameCanvas.heroes[1].sprite.getAction());
        GameHost.command(GameHost.RETREAT);
        GameHost.waitUntil(() -> GameCanvas.battleState == 3, 2000);
        GameHost.waitUntil(() -> GameCanvas.battleState == 0, 5000);
        Assert.assertEquals(0, GameCanvas.scrollX);
        GameHost.command(GameHost.CHARGE);
        // This charge opens a dialog and leaves battleState at 0 with comboCount 3; the jump
        // raises it to 4, and the charge after the jump runs as state 4 and sets the combo back to
        // 0.
        GameHost.waitUntil(() -> GameCanvas.dialogOpen, 2000);
        Assert.assertEquals(0, GameCanvas.battleState);
        Assert.assertEquals(3, GameHost.get("comboCount"));
        GameHost.command(GameHost.JUMP);
        GameHost.waitUntil(() -> GameCanvas.battleState == 5, 2000);
        Assert.assertEquals(9, GameCanvas.heroes[0].sprite.getAction());
        Assert.assertEquals(4, GameHost.get("comboCount"));
        GameHost.command(GameHost.CHARGE);
        GameHost.waitUntil(() -> GameCanvas.battleState == 4, 2000);
        Assert.assertEquals(0, GameHost.get("comboCount"));
        GameHost.paint();
        GameHost.waitUntil(() -> GameCanvas.battleState == 0, 10000);
    }

    /**
     * A monster of that kind standing just in front of the heroes, alone on the field.
     */
    static Monster placeMonster(final int kind, final int screenX) {
        final EnemyFactory factory = (EnemyFactory) GameHost.get("enemyFactory");
        // Monster takes a world x, so subtracting the zero or negative scrollX puts it at screenX
        // on screen; replacing the array takes every other monster off the field.
        final Monster monster = new Monster(factory.getTemplate(kind), screenX - GameCanvas.scrollX);
        GameCanvas.monsters = new Monster[] {monster};
        return monster;
    }

    @Test
    public void test3MonstersApproachAndHitAndDieToAttacksDroppingItems() {
        // Marching scrolls the field until the first monster spawns, a kind 1 monster in stage 1.
        while (GameCanvas.monsters.length == 0) {
            GameHost.act(GameHost.MARCH);
        }
        final Monster monster = GameCanvas.monsters[0];
        Assert.assertEquals(1, monster.typeId);
        final int bag = GameConfig.bagCount;
        int x = monster.x;
        // The monster first walks left toward the heroes, then hurts hero 1 and leaves hit
        // effects.
        GameHost.waitUntil(() -> monster.x < x, 3000);
        GameHost.waitUntil(() -> GameCanvas.heroes[1].hp < GameCanvas.heroes[1].maxHp, 30000);
        Assert.assertTrue(GameCanvas.effectCount > 0);
        GameHost.paint();
        while (!monster.dead) {
            GameHost.act(GameHost.ATTACK);
        }
        // Killing it puts its drop, item 9, into the next free bag slot.
        Assert.assertEquals(bag + 1, GameConfig.bagCount);
        Assert.assertEquals(9, GameConfig.bag[bag]);
        GameHost.paint();
        GameHost.waitUntil(() -> GameCanvas.monsters.length == 0, 5000);
        for (int i = 0; i < GameCanvas.heroes.length; ++i) {
            GameCanvas.heroes[i].hp = 10;
        }
        // A bullet built with 40 and the potion sprite acts as a pickup: one march later it is
        // gone and both heroes went from 10 to 50 hp, so it heals every hero by 40.
        final Bullet potion = new Bullet(GameCanvas.heroes[1].x - GameCanvas.scrollX + 10, GameCanvas.heroes[1].y, 40);
        potion.sprite = new Sprite((Sprite) GameHost.get("yaoSprite"));
        final java.util.Vector bullets = (java.util.Vector) GameHost.get("bullets");
        bullets.removeAllElements();
        bullets.addElement(potion);
        GameHost.act(GameHost.MARCH);
        Assert.assertTrue(bullets.isEmpty());
        Assert.assertEquals(50, GameCanvas.heroes[0].hp);
        Assert.assertEquals(50, GameCanvas.heroes[1].hp);
        GameHost.paint();
    }

    @Test
    public void test4RulesOfDamageDeathRevivalDropsAndDodging() {
        final Hero hero = GameCanvas.heroes[1];
        // hurt clamps hp at 0 and marks the hero dead with a revive countdown; heal does nothing
        // while dead, and revival restores full hp.
        hero.hp -= 100000;
        hero.hurt();
        Assert.assertEquals(0, hero.hp);
        Assert.assertTrue(hero.dead);
        Assert.assertTrue(hero.reviveTime > 0);
        GameHost.paint();
        hero.heal(50);
        Assert.assertEquals(0, hero.hp);
        GameHost.waitUntil(() -> !hero.dead, 10000);
        Assert.assertEquals(hero.maxHp, hero.hp);

        final EnemyFactory factory = (EnemyFactory) GameHost.get("enemyFactory");
        final Monster dropper = new Monster(factory.getTemplate(1), 0);
        final int bag = GameConfig.bagCount;
        // checkDeath is false while hp is above 0; at 0 it starts dying with a 20 frame display of
        // drop item 9, and by its second call the item is in the bag.
        Assert.assertFalse(dropper.checkDeath());
        dropper.hp = 0;
        Assert.assertTrue(dropper.checkDeath());
        Assert.assertTrue(dropper.dying && dropper.showDrop);
        Assert.assertEquals(20, dropper.dropTimer);
        Assert.assertEquals(9, dropper.drop.id);
        Assert.assertTrue(dropper.checkDeath());
        Assert.assertEquals(bag + 1, GameConfig.bagCount);

        final Monster walker = BattleTest.placeMonster(2, 150);
        // Showing another Form hides the canvas and pauses the game, so the walker's x stays
        // fixed; after the canvas is shown again, a key press resumes it.
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("other"));
        GameHost.waitUntil(() -> Boolean.TRUE.equals(GameHost.get("paused")), 2000);
        GameHost.sleep(GameConfig.frameTime * 2);
        final int held = walker.x;
        GameHost.sleep(500);
        Assert.assertEquals(held, walker.x);
        display.setCurrent(GameHost.canvas);
        GameHost.key(-2);
        GameHost.waitUntil(() -> walker.x < held, 2000);
        GameHost.waitUntil(() -> walker.sprite.getAction() == 1, 15000);
        final int stopped = walker.x;
        final int hp = GameCanvas.heroes[1].hp;
        GameHost.waitUntil(() -> GameCanvas.heroes[1].hp < hp, 5000);
        Assert.assertEquals(stopped, walker.x);
        // Once in action 1 the walker stops moving and each hit costs max(1, attack minus hero
        // defense): attack 12 against defense 5 takes 7, attack 3 against defense 5 takes 1.
        // Heroes held in action 9, the jump pose, take no hit for 2.5 s.
        Assert.assertEquals(hp - Math.max(1, walker.attack - GameCanvas.heroes[1].defense), GameCanvas.heroes[1].hp);
        for (int i = 0; i < GameCanvas.heroes.length; ++i) {
            GameCanvas.heroes[i].sprite.setAction(9);
        }
        final int jumping = GameCanvas.heroes[1].hp;
        GameHost.sleep(2500);
        Assert.assertEquals(jumping, GameCanvas.heroes[1].hp);
        for (int i = 0; i < GameCanvas.heroes.length; ++i) {
            GameCanvas.heroes[i].sprite.setAction(0);
        }

        final Monster boss = BattleTest.placeMonster(11, 90);
        GameHost.act(GameHost.ATTACK);
        // Kind 11 takes no damage until markEnemies; after it even a huge defense still loses 1 to
        // 8 hp, and at defense 0 a hit takes at least hero 1's attack.
        Assert.assertEquals(boss.maxHp, boss.hp);
        GameCanvas.markEnemies();
        boss.defense = 100000;
        GameHost.act(GameHost.ATTACK);
        final int minimum = boss.maxHp - boss.hp;
        Assert.assertTrue(minimum > 0 && minimum <= 8);
        boss.defense = 0;
        GameHost.act(GameHost.ATTACK);
        Assert.assertTrue(boss.maxHp - minimum - boss.hp >= GameCanvas.heroes[1].attack);
        GameCanvas.monsters = new Monster[0];
        for (int i = 0; i < GameCanvas.heroes.length; ++i) {
            GameCanvas.heroes[i].hp = GameCanvas.heroes[i].maxHp;
        }
    }

    @Test
    public void test5InGameMenuSavesLoadsAndOpensSettingsHelpAndBag() {
        // The in-game menu, state 10, releases hero sprites; the save is written here and the
        // battle then changed, so the load below must restore scroll, hp, bag and monsters.
        GameHost.key(-7);
        Assert.assertEquals(10, GameHost.state());
        Assert.assertNull(GameCanvas.heroes[0].sprite);
        GameHost.paint();
        GameHost.key(-5);
        Assert.assertEquals(Boolean.TRUE, GameHost.get("saveDoneOpen"));
        GameHost.paint();
        GameHost.key(-5);
        final int scroll = GameCanvas.scrollX;
        final int hp = GameCanvas.heroes[1].hp;
        GameCanvas.heroes[1].hp = hp - 7;
        final int bag = GameConfig.bagCount;
        final int monsters = GameCanvas.monsters.length;
        GameHost.key(-7);
        Assert.assertEquals(8, GameHost.state());
        Assert.assertNotNull(GameCanvas.heroes[0].sprite);
        GameHost.act(GameHost.MARCH);
        Assert.assertTrue(GameCanvas.scrollX < scroll);
        GameHost.key(-7);
        GameHost.key(-2);
        GameHost.key(-5);
        GameHost.paint();
        Assert.assertEquals(Boolean.TRUE, GameHost.get("loadConfirmOpen"));
        GameHost.key(-5);
        Assert.assertEquals(8, GameHost.state());
        Assert.assertEquals(scroll, GameCanvas.scrollX);
        Assert.assertEquals(hp, GameCanvas.heroes[1].hp);
        Assert.assertEquals(bag, GameConfig.bagCount);
        Assert.assertEquals(monsters, GameCanvas.monsters.length);
        GameHost.paint();
        GameHost.key(-7);
        // Menu entries 2, 3 and 4 open the bag (11), settings (5) and help (3), and key -7 returns
        // to the menu each time.
        for (int entry = 2; entry <= 4; ++entry) {
            GameHost.set("menuCursor", Integer.valueOf(entry));
            GameHost.key(-5);
            Assert.assertEquals(entry == 2 ? 11 : entry == 3 ? 5 : 3, GameHost.state());
            GameHost.paint();
            GameHost.key(-7);
            Assert.assertEquals(10, GameHost.state());
        }
        GameHost.key(-7);
        Assert.assertEquals(8, GameHost.state());
    }

    @Test
    public void test6GameOverWhenTangSanzangDiesLeadsToTheMainMenu() {
        // Hero 0 dying holds the battle in state 6 with music track 2; closing it returns to the
        // main menu with no heroes.
        GameCanvas.heroes[0].hp = 0;
        GameCanvas.heroes[0].hurt();
        GameHost.waitUntil(() -> GameCanvas.battleState == 6, 2000);
        Assert.assertEquals(2, GameCanvas.music.current);
        GameHost.paint();
        GameHost.key(-5);
        GameHost.waitState(2);
        Assert.assertNull(GameCanvas.heroes);
        GameHost.paint();
    }

    @Test
    public void test7ContinueLoadsTheSaveAndGoesOnWhereItWasSaved() {
        // With titleScreen set, the first -5 only dismisses the title, leaving the cursor on 1;
        // the second loads the save through states 7 and 12 to the battle, scrolled as it was
        // saved.
        GameHost.set("titleScreen", Boolean.TRUE);
        GameHost.key(-5);
        Assert.assertEquals(1, GameHost.get("menuCursor"));
        GameHost.key(-5);
        Assert.assertEquals(7, GameHost.state());
        GameHost.waitState(12);
        GameHost.paint();
        GameHost.key(-5);
        Assert.assertEquals(8, GameHost.state());
        Assert.assertTrue(GameCanvas.scrollX < 0);
        Assert.assertEquals(2, GameCanvas.heroes.length);
        GameHost.paint();
        GameHost.act(GameHost.MARCH);
        GameHost.paint();
    }

    @Test
    public void test8ASecondNewGameAfterTheMenuStartsClean() {
        // Menu entry 5 and its confirmation leave for the main menu; the new game after it must
        // start with no scroll, bag or monsters.
        GameHost.key(-7);
        GameHost.set("menuCursor", Integer.valueOf(5));
        GameHost.key(-5);
        GameHost.key(-5);
        GameHost.waitState(2);
        GameHost.newGame();
        Assert.assertEquals(0, GameCanvas.scrollX);
        Assert.assertEquals(0, GameConfig.bagCount);
        Assert.assertEquals(2, GameCanvas.heroes.length);
        Assert.assertEquals(0, GameCanvas.monsters.length);
        GameHost.paint();
        GameHost.closeText();
        GameHost.paint();
    }
}
