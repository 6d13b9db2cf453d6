import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New Game, the commands, combat, game over, the in-game menu and Continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void startHost() {
        GameHost.toMainMenu();
    }

    @Test
    public void test1NewGameGoesThroughDifficultyAndStageIntroToTheBattle() {
        GameHost.set("menuCursor", Integer.valueOf(0));
        GameHost.key(-5);
        Assert.assertEquals(6, GameHost.state());
        GameHost.key(-2);
        Assert.assertEquals(225, GameHost.get("beatWindow"));
        GameHost.keys(-2, -2);
        Assert.assertEquals(3, GameHost.get("difficulty"));
        Assert.assertEquals(200, GameHost.get("beatWindow"));
        GameHost.keys(-1, -1, -1, -1);
        Assert.assertEquals(0, GameHost.get("difficulty"));
        Assert.assertEquals(260, GameHost.get("beatWindow"));
        Assert.assertEquals("体验、熟悉指令的最好选择！", String.join("", (String[]) GameHost.get("textLines")));
        GameHost.key(-2);
        Assert.assertEquals(250, GameHost.get("beatWindow"));
        GameHost.paint();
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
        GameHost.playTutorial();
        Assert.assertEquals(0, GameHost.get("comboCount"));
        GameHost.command(GameHost.MARCH);
        GameHost.waitUntil(() -> GameCanvas.battleState == 1, 2000);
        GameHost.paint();
        GameHost.waitUntil(() -> GameCanvas.battleState == 0, 5000);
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
}
