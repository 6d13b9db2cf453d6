/*
 * Runs four play-throughs in name order on one game, each test leaving it for the next: continuing
 * with no save, loading stages 5 and 4, and starting a new game after returning to the menu. Stage
 * 4's hazards are timed against the 4000 ms cycle counted from GameCanvas.startTime. A freshly
 * loaded Stage is read directly to confirm that its script turns the hazards off.
 */
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Continue without a save, the fourth and fifth stages, and a new game after the battle was torn
 * down, each played in the running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesAndRestartTest {
    @BeforeClass
    public static void startHost() {
        GameHost.toMainMenu();
    }

    @Test
    public void test1ContinueWithoutASaveLeavesTheMenu() {
        // With no save, confirming cursor 1 must leave the game in state 2 after 300 ms.
        GameHost.set("menuCursor", Integer.valueOf(1));
        GameHost.key(-5);
        GameHost.sleep(300);
        Assert.assertEquals(2, GameHost.state());
        GameHost.paint();
    }

    @Test
    public void test2StageFiveLoadsWithTheFifthColour() {
        GameHost.newGame();
        // State 12 shows the stage's opening text. Once it is dismissed, the background must hold
        // stage 5's colour value.
        GameHost.canvas.loadStage(5);
        GameHost.waitState(12);
        GameHost.key(-5);
        Assert.assertEquals(1900497, GameHost.get("backgroundColor"));
        GameHost.paint();
        GameHost.closeText();
        GameHost.paint();
    }

    @Test
    public void test3StageFourHazardsHitStandingHeroesAndMissJumpingOnes() {
        GameHost.canvas.loadStage(4);
        GameHost.waitState(12);
        GameHost.key(-5);
        GameHost.closeText();
        GameHost.waitUntil(() -> Boolean.TRUE.equals(GameHost.get("hazardsOn")), 2000);
        // Each hazard hit costs 30 hp, so the loss since this snapshot divides by 30 even if
        // several hits landed.
        final int hp = GameCanvas.heroes[0].hp;
        GameHost.waitUntil(() -> GameCanvas.heroes[0].hp < hp, 10000);
        Assert.assertEquals(0, (hp - GameCanvas.heroes[0].hp) % 30);
        GameHost.paint();
        // Waits past 1500 ms into the cycle and then to 3960 ms or later, so the jump starts just
        // before the hazard at the end of the cycle. battleState 5 marks the jump, and hp must be
        // unchanged when it ends.
        GameHost.waitUntil(() -> (System.currentTimeMillis() - GameCanvas.startTime) % 4000 > 1500, 4000);
        GameHost.waitUntil(() -> (System.currentTimeMillis() - GameCanvas.startTime) % 4000 >= 3960, 4000);
        final int jumping = GameCanvas.heroes[0].hp;
        GameHost.command(GameHost.JUMP);
        GameHost.waitUntil(() -> GameCanvas.battleState == 5, 1000);
        GameHost.waitUntil(() -> GameCanvas.battleState != 5, 3000);
        Assert.assertEquals(jumping, GameCanvas.heroes[0].hp);
        final Stage script = new Stage();
        script.load(4);
        boolean off = false;
        // Scans event 4 of the stage 4 script for a HAZARDS command whose argument is 0.
        for (int c = 0; c < script.events[4].length; ++c) {
            off |= script.events[4][c][0] == Stage.HAZARDS && script.events[4][c][1] == 0;
        }
        Assert.assertTrue(off);
    }

    @Test
    public void test4AfterTheMenuANewGamesPotionsAndHealsDraw() {
        // Key -7, cursor 5 and two confirms return to the menu in state 2, so newGame then starts
        // over a torn-down battle.
        GameHost.key(-7);
        GameHost.set("menuCursor", Integer.valueOf(5));
        GameHost.keys(-5, -5);
        GameHost.waitState(2);
        GameHost.newGame();
        // A potion bullet with a copy of the loaded yao sprite and a hero healed from 1 hp must
        // both survive two paints, and heal(20) from 1 hp gives 21.
        final Bullet potion = new Bullet(100, GameCanvas.heroes[0].y, 20);
        potion.sprite = new Sprite((Sprite) GameHost.get("yaoSprite"));
        ((java.util.Vector) GameHost.get("bullets")).addElement(potion);
        GameCanvas.heroes[1].hp = 1;
        GameCanvas.heroes[1].heal(20);
        GameHost.paint();
        GameHost.paint();
        Assert.assertEquals(21, GameCanvas.heroes[1].hp);
    }
}
