/*
 * Plays the stage scripts through the running canvas in name order, so each test starts from the
 * state the earlier ones leave, including the save made in test1. playUntil acts as a player
 * would, choosing from the game state, battleState, the hazard cycle and scriptRunning whether to
 * close a text, wait, jump, attack or march. run types one command and waits until it is done. The
 * remaining tests cover rhythm mode, a goal that fires once, dialog paging, and that every script
 * event moves the story on.
 */
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The stage scripts, played through the running canvas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @BeforeClass
    public static void startHost() {
        GameHost.toMainMenu();
    }

    /**
     * Casting to Number reads the private stageNumber whatever boxed integer type GameHost
     * returns.
     */
    static int stageNumber() {
        return ((Number) GameHost.get("stageNumber")).intValue();
    }

    /**
     * Plays as a player would: closes each text, attacks a monster in reach, else marches on,
     * until the condition holds.
     */
    static void playUntil(final java.util.function.BooleanSupplier done) {
        // A four-minute limit turns a stalled run into a failure that reports scrollX.
        final long end = System.currentTimeMillis() + 240000;
        while (!done.getAsBoolean()) {
            Assert.assertTrue("stuck at " + GameCanvas.scrollX, System.currentTimeMillis() < end);
            // State 12 holds a text that a confirm key closes. Any state other than 8 is not
            // playable, so the loop only waits a frame.
            if (GameHost.state() == 12) {
                GameHost.key(-5);
            }
            else if (GameHost.state() != 8) {
                GameHost.sleep(GameConfig.frameTime);
            }
            else if (GameCanvas.battleState == 6) {
                GameHost.key(-5);
                GameHost.sleep(GameConfig.frameTime);
            }
            else if (GameCanvas.battleState != 0 || GameCanvas.heroes[0].dead || StoryTest.scriptRunning()) {
                GameHost.sleep(GameConfig.frameTime);
            }
            else {
                boolean near = false;
                // A living monster counts as near when its x plus scrollX is below 170.
                for (int i = 0; i < GameCanvas.monsters.length; ++i) {
                    near |= !GameCanvas.monsters[i].dead && GameCanvas.monsters[i].x + GameCanvas.scrollX < 170;
                }
                // The timed hazards come every 4 s from the beat's zero: jump over them, and
                // start no march that would still run when they come.
                final long hazard = (System.currentTimeMillis() - GameCanvas.startTime) % 4000;
                // Within the hazard window the march is held back. For example, at 3500 ms into
                // the cycle the loop waits to 3960 and jumps, while at 2000 it attacks a near
                // monster or else waits a frame.
                if (Boolean.TRUE.equals(GameHost.get("hazardsOn")) && hazard >= 1500) {
                    if (hazard >= 3000) {
                        GameHost.waitUntil(() -> (System.currentTimeMillis() - GameCanvas.startTime) % 4000 >= 3960, 1000);
                        StoryTest.run(GameHost.JUMP);
                    }
                    else if (near) {
                        StoryTest.run(GameHost.ATTACK);
                    }
                    else {
                        GameHost.sleep(GameConfig.frameTime);
                    }
                    continue;
                }
                // Outside the hazard window, or with hazards off, it attacks when a monster is
                // near and otherwise marches.
                StoryTest.run(near ? GameHost.ATTACK : GameHost.MARCH);
            }
        }
    }

    /**
     * Whether the stage script runs and has commands left in its event. A command typed while it
     * runs can be judged under the dialog that it opens next, which leaves the script held.
     */
    static boolean scriptRunning() {
        try {
            final Stage stage = (Stage) GameHost.get("stage");
            // event and command are private, so reflection reads them.
            final java.lang.reflect.Field event = Stage.class.getDeclaredField("event");
            final java.lang.reflect.Field command = Stage.class.getDeclaredField("command");
            event.setAccessible(true);
            command.setAccessible(true);
            final int e = event.getInt(stage);
            // Returns true only while no action is pending, event is 0 or more, and command is
            // still within that event's command list. For example, event 2 with command 3 of 5
            // counts as running.
            return GameCanvas.pendingAction == 0 && e >= 0 && command.getInt(stage) < stage.events[e].length;
        }
        catch (ReflectiveOperationException ex) {
            // A reflection failure becomes a test failure instead of a checked exception.
            throw new AssertionError(ex);
        }
    }

    /**
     * Types a command and waits until it has run or a text holds the battle.
     */
    static void run(final int[] keys) {
        GameHost.command(keys);
        // Waits until the typed input is consumed or the battle screen is left, allows two frames
        // for the action to begin, then waits until battleState is 0 or 6.
        GameHost.waitUntil(() -> ((Number) GameHost.get("inputCount")).intValue() == 0 || GameHost.state() != 8, 2000);
        GameHost.sleep(GameConfig.frameTime * 2);
        GameHost.waitUntil(() -> GameCanvas.battleState == 0 || GameCanvas.battleState == 6, 10000);
    }

    @Test
    public void test1TheStoryPlaysThroughAllFiveStagesToTheEnding() {
        GameHost.newGame();
        GameHost.playTutorial();
        // For stages 1 to 4 in turn, joined gives the hero count after leaving the stage and
        // reward gives the last bag entry. For example, after stage 1 there are 2 heroes and the
        // last bag entry is 21.
        final int[] joined = {2, 3, 4, 4};
        final int[] reward = {21, 14, 22, 29};
        for (int n = 1; n <= 4; ++n) {
            final int next = n + 1;
            StoryTest.playUntil(() -> StoryTest.stageNumber() == next);
            Assert.assertEquals(joined[n - 1], GameCanvas.heroes.length);
            Assert.assertEquals(reward[n - 1], GameConfig.bag[GameConfig.bagCount - 1]);
            if (next == 2) {
                // Saved with stage 2's first trigger armed; test2 continues from here.
                GameHost.waitState(12);
                // Confirms the opening text, closes the dialogs and waits for input to drain. Key
                // -7 then opens the state 10 menu, whose entry 0 saves, and the two final keys
                // close the save notice and the menu.
                GameHost.key(-5);
                GameHost.waitUntil(() -> GameCanvas.battleState == 6, 10000);
                GameHost.closeTexts();
                GameHost.waitUntil(() -> GameCanvas.battleState == 0 && ((Number) GameHost.get("inputCount")).intValue() == 0, 5000);
                GameHost.key(-7);
                Assert.assertEquals(10, GameHost.state());
                GameHost.set("menuCursor", Integer.valueOf(0));
                GameHost.key(-5);
                Assert.assertEquals(Boolean.TRUE, GameHost.get("saveDoneOpen"));
                GameHost.keys(-5, -7);
            }
        }
        // After stage 5 the ending returns to state 2 with heroes set to null.
        StoryTest.playUntil(() -> GameHost.state() == 2);
        Assert.assertNull(GameCanvas.heroes);
    }

    @Test
    public void test2AGameSavedMidStageGoesOnToTheEndOfTheStage() {
        // Continue loads the save from test1, which must resume in stage 2 and play it through to
        // stage 3 with three heroes.
        GameHost.set("menuCursor", Integer.valueOf(1));
        GameHost.key(-5);
        GameHost.waitState(12);
        Assert.assertEquals(2, StoryTest.stageNumber());
        StoryTest.playUntil(() -> StoryTest.stageNumber() == 3);
        GameHost.waitState(12);
        Assert.assertEquals(3, GameCanvas.heroes.length);
        GameHost.key(-5);
        GameHost.closeText();
        GameHost.closeTexts();
    }

    @Test
    public void test3RhythmModeAcceptsOnlyItsOwnCommand() {
        // In rhythm mode 0, ATTACK is only held as pendingAction 2 while battleState stays 0.
        // MARCH starts battleState 1, and once the rhythm ends pendingAction is 0 and beatWindow
        // is 250.
        GameHost.canvas.startBattleRhythm(0);
        GameHost.command(GameHost.ATTACK);
        GameHost.sleep(3 * GameConfig.frameTime);
        Assert.assertEquals(0, GameCanvas.battleState);
        Assert.assertEquals(2, GameCanvas.pendingAction);
        GameHost.command(GameHost.MARCH);
        GameHost.waitUntil(() -> GameCanvas.battleState == 1, 1000);
        GameHost.waitUntil(() -> Boolean.FALSE.equals(GameHost.get("rhythmActive")), 5000);
        Assert.assertEquals(0, GameCanvas.pendingAction);
        Assert.assertEquals(250, GameHost.get("beatWindow"));
    }

    @Test
    public void test4TheGoalFiresOnce() {
        // Places the goal 100 ahead of the current scroll with event 0, so one march reaches it
        // and opens a dialog. goalEvent then reads -1, and a second march ends back at battleState
        // 0 with no dialog.
        GameCanvas.setGoal(100 - GameCanvas.scrollX);
        GameCanvas.setGoalEvent((byte) 0);
        GameHost.command(GameHost.MARCH);
        GameHost.waitUntil(() -> GameCanvas.battleState == 6, 5000);
        Assert.assertEquals(-1, ((Number) GameHost.get("goalEvent")).intValue());
        GameHost.closeTexts();
        GameHost.command(GameHost.MARCH);
        GameHost.waitUntil(() -> GameCanvas.battleState == 1, 1000);
        GameHost.waitUntil(() -> GameCanvas.battleState != 1, 5000);
        GameHost.sleep(500);
        Assert.assertEquals(0, GameCanvas.battleState);
    }

    @Test
    public void test5ADialogsLastPageReleasesTheScript() {
        final Dialog dialog = new Dialog();
        final String text = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        // With a text longer than one page, keys -4 and -5 keep battleState 6 and pendingAction 2,
        // and key 53 clears both to 0. A narration closed with key -6 also returns battleState to
        // 0.
        GameCanvas.battleState = 6;
        GameCanvas.pendingAction = 2;
        dialog.show((byte) 0, 1, 0, "唐三藏", text);
        dialog.handleKey(-4);
        dialog.handleKey(-5);
        Assert.assertEquals(6, GameCanvas.battleState);
        Assert.assertEquals(2, GameCanvas.pendingAction);
        dialog.handleKey(53);
        Assert.assertEquals(0, GameCanvas.battleState);
        Assert.assertEquals(0, GameCanvas.pendingAction);
        GameCanvas.battleState = 6;
        dialog.showText("短句", true);
        dialog.handleNarrationKey(-6);
        Assert.assertEquals(0, GameCanvas.battleState);
    }

    @Test
    public void test6EveryScriptLoadsAndEachEventArmsATriggerOrChangesStage() {
        // Each of the five scripts must have more than one event. Each event must contain at least
        // one GOAL_EVENT, DISTANCE, KILL, LOAD_STAGE or END command, and a failure names the stage
        // and event.
        for (int n = 1; n <= 5; ++n) {
            final Stage stage = new Stage();
            stage.load(n);
            Assert.assertTrue(stage.events.length > 1);
            for (int e = 0; e < stage.events.length; ++e) {
                boolean goesOn = false;
                for (int c = 0; c < stage.events[e].length; ++c) {
                    final int op = stage.events[e][c][0];
                    goesOn |= op == Stage.GOAL_EVENT || op == Stage.DISTANCE || op == Stage.KILL || op == Stage.LOAD_STAGE || op == Stage.END;
                }
                Assert.assertTrue("stage " + n + " event " + e, goesOn);
            }
        }
    }
}
