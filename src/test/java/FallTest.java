/*
 * Drives level 1 through falls and the end of a run, checking canvas fields and the saved record
 * store after each step. The tests run in name order on one running MIDlet, so each starts where
 * the last stopped. t1 starts a game from the main menu, t2 goes on in the level t1 restarted, and
 * t3 starts from the records screen where t2's lost game ends.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Falls, the lost game, and the order of the records table. Positions and keys are those of the
 * unmirrored level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FallTest extends GameTestBase
{
    @Test
    public void t1_fallCostsATryAndRestartsTheLevel()
    {
        // A new game starts at score 3, which counts the tries left.
        selectMainItem(1);
        jump(KEY_NUM6);
        jump(KEY_NUM6);
        // Leaving (5,5) for (5,9) sank the cell at (5,5).
        assertEquals(0, cell(5, 5));
        // Nothing lies to the right of (5,9), so this jump is a fall: 3 becomes 2.
        jump(KEY_NUM6);
        assertEquals(2, game.score);
        assertEquals("the level's bonus is lost", 0, game.bonus);
        // The frog goes back to the level's start, and the sunk cell is restored.
        assertFrogAt(5, 1);
        assertEquals("the sunk cell is back", 1, cell(5, 5));
    }

    @Test
    public void t2_fallOnTheLastTryLosesTheGame()
    {
        // Jumping up from the start is a fall on this layout: 2 becomes 1.
        jump(KEY_NUM2);
        assertEquals(1, game.score);
        // A fall with one try left ends the game.
        jump(KEY_NUM2);
        assertTrue(game.titleMode);
        assertTrue("the lost card, not the end card", !game.gameOverMode);
        waitFor("the menu", () -> game.gameState == 0);
        assertEquals(3, game.menuScreen);
        assertEquals("the saved level is reset", 0, saved().savedLevel);
    }

    @Test
    public void t3_recordsRankByLevelThenScoreAndAFullTableTakesARunOnlyWhenItRanks() throws Exception
    {
        // Seeds a full table: (2,1), then (1,5), (1,4), (1,3), ranked by level and then by score.
        final SettingsStore seed = saved();
        seed.level1 = 2;
        seed.score1 = 1;
        seed.level2 = 1;
        seed.score2 = 5;
        seed.level3 = 1;
        seed.score3 = 4;
        seed.level4 = 1;
        seed.score4 = 3;
        seed.saveScores();
        // Leaves the records screen and restarts, so the canvas loads the seeded store.
        press(RIGHT_SOFT, "the main screen", () -> game.menuScreen == 1);
        restart();
        selectMainItem(1);
        assertEquals("a full table", 5, settings().rankSlot);
        clearLevelOne();
        SettingsStore saved = saved();
        assertEquals(2, saved.level1);
        assertEquals(1, saved.score1);
        assertEquals(1, saved.level2);
        assertEquals(5, saved.score2);
        // Clearing level 1 scores 3 + 1 bonus = 4. (1,4) is below (1,5) and ties (1,4), so it
        // takes row 3, pushes the old row 3 down to row 4 and drops (1,3).
        assertEquals("the run ties the old third row and goes above it", 3, saved.rankSlot);
        assertEquals(1, saved.level3);
        assertEquals(4, saved.score3);
        assertEquals(1, saved.level4);
        assertEquals(4, saved.score4);

        press(RIGHT_SOFT, "the menu", () -> game.gameState == 0);
        selectMainItem(1);
        // On the continue screen, 8 then 5 picks the second item, which starts a fresh run at
        // level 1 with 3 tries.
        press(KEY_NUM8);
        press(KEY_NUM5);
        assertEquals(5, settings().rankSlot);
        jump(KEY_NUM2);
        // After one fall, clearing gives (1, 2 + 1 = 3), below the fourth row (1,4).
        assertEquals(2, game.score);
        clearLevelOne();
        saved = saved();
        assertEquals("a run below the fourth row stays out", 5, saved.rankSlot);
        assertEquals(4, saved.score3);
        assertEquals(1, saved.level4);
        assertEquals(4, saved.score4);
    }

    /**
     * The route from (5,1): right to (5,5), right to (5,9), up to (2,9), left onto the exit. It is
     * the route PlayTest follows.
     */
    private static void clearLevelOne()
    {
        jump(KEY_NUM6);
        jump(KEY_NUM6);
        jump(KEY_NUM2);
        jump(KEY_NUM4);
        awaitLevel(2);
    }
}
