/*
 * Loads sprites from the bundled .sprite and .png resources and checks collides and isFinished
 * against their frame data. The collides results depend on both sprites' positions, actions and
 * frames and on its three int arguments, and a null other sprite gives false.
 */
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The collision and isFinished rules, on sprites read from the shipped files.
 */
public class SpriteTest {
    @BeforeClass
    public static void startHost() {
        GameHost.start();
    }

    @Test
    public void boxesCollideByTheirCurrentFramesAtTheirPositions() {
        final Sprite hero = new Sprite("/spx/hero1.sprite", "/spx/hero1.png");
        final Sprite monster = new Sprite("/spx/mon1.sprite", "/spx/mon1.png");
        // With the hero at x 50, the monster is hit at x 75 but not at 76, so for these frames the
        // reach ends exactly at 75. A last argument of 0 gives false even at 75.
        hero.setPosition(50, 100);
        monster.setPosition(75, 100);
        Assert.assertTrue(hero.collides(monster, 0, 0, 1));
        Assert.assertFalse(hero.collides(monster, 0, 0, 0));
        monster.setPosition(76, 100);
        Assert.assertFalse(hero.collides(monster, 0, 0, 1));
        Assert.assertFalse(hero.collides(null, 0, 0, 1));
        monster.setPosition(60, 100);
        Assert.assertFalse(hero.collides(monster, 0, 1, 1));
        // Action 4 at frame 2 reaches the monster at x 60, which the default frame misses when the
        // second argument is 1.
        hero.setAction(4);
        hero.setFrame(2);
        Assert.assertTrue(hero.collides(monster, 0, 1, 1));
        final Sprite burst = new Sprite("/spx/fx1.sprite", "/spx/fx1.png");
        burst.setPosition(40, 100);
        burst.setFrame(2);
        // Against the effect sprite, with first argument 1, action 9 at frame 2 hits, while frame
        // 5, and action 0 with the effect at frame 0, miss.
        hero.setAction(9);
        Assert.assertTrue(hero.collides(burst, 1, 0, 1));
        hero.setFrame(5);
        Assert.assertFalse(hero.collides(burst, 1, 0, 1));
        burst.setFrame(0);
        hero.setAction(0);
        Assert.assertFalse(hero.collides(burst, 1, 0, 1));
    }

    @Test
    public void anActionStaysFinishedFromItsLastFrameUntilItIsStartedAgain() {
        final Sprite die = new Sprite("/spx/die.sprite", "/spx/die.png");
        final Sprite copy = new Sprite(die);
        // The first three advances stay unfinished, the fourth is the first to report finished,
        // and further advances keep it finished.
        for (int i = 0; i < 3; ++i) {
            die.nextFrame();
            Assert.assertFalse(die.isFinished());
        }
        die.nextFrame();
        Assert.assertTrue(die.isFinished());
        die.nextFrame();
        Assert.assertTrue(die.isFinished());
        // setAction(0) leaves it finished and only setFrame(0) clears it. The copy, made before
        // any advance, keeps its own unfinished state and a width of 30.
        die.setAction(0);
        Assert.assertTrue(die.isFinished());
        die.setFrame(0);
        Assert.assertFalse(die.isFinished());
        Assert.assertFalse(copy.isFinished());
        Assert.assertEquals(30, copy.getWidth());
        // The yao sprite reports finished as soon as it is loaded.
        Assert.assertTrue(new Sprite("/spx/yao.sprite", "/spx/yao.png").isFinished());
    }
}
