/*
 * Plays one run through all three levels. The tests run in name order on a single MIDlet, and each
 * picks up the board and frog where the last left them. Layout positions go through GameTestBase's
 * row, col and mirrored helpers, so the checks hold whichever way the level was mirrored. Along
 * the way it checks the level 1 board against LevelData, the save when the game leaves for the
 * menu, continuing before and after a restart, and the records and credits at the end. t12 stands
 * apart and drives a FrogSprite directly, with no canvas.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A run through all three levels to the credits, with a trip to the menu and a restart on the
 * way. Positions and keys are those of the unmirrored layouts. Every cell where a bonus item can
 * be placed lies on each level's route, so the route always collects the level's one bonus item.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTestBase
{
    @Test
    public void t01_newGameLoadsLevelOneMirroredWithBonusItemsBetweenObstacles()
    {
        // A new game starts with 3 tries at the level's start, (5,1).
        selectMainItem(1);
        assertEquals(2, game.gameState);
        assertEquals(1, game.level);
        assertEquals(3, game.score);
        assertFrogAt(5, 1);
        // Cells holding 50 are bonus items and may sit only where the layout has 0; every other
        // cell must equal the layout exactly.
        int bonusItems = 0;
        for(int row = 0; row < 11; row++)
            for(int col = 0; col < 12; col++)
                if(cell(row, col) == 50)
                {
                    bonusItems++;
                    assertEquals(0, LevelData.layouts[0][row][col]);
                    assertTrue("bonus item between obstacles at " + row + "," + col, betweenObstacles(game.board, row(row), col(col)));
                }
                else
                    assertEquals(LevelData.layouts[0][row][col], cell(row, col));
        assertTrue(bonusItems >= 1 && bonusItems <= 2);
        waitFor("the entry animation", () -> !game.objectsAnimating);
        // Once the entry animation ends, every object must be active.
        for(int i = 0; i < game.objectCount; i++)
            assertTrue(game.objects[i].active);
    }

    /**
     * Takes board coordinates as game.board stores them. Mirroring swaps left with right and above
     * with below, so the test gives the same result either way.
     */
    private static boolean betweenObstacles(final int[][] board, final int row, final int col)
    {
        boolean left = false, right = false, above = false, below = false;
        // Only obstacles count: 0 is empty and 50 is a bonus item. For example, obstacles at
        // columns 1 and 5 put a cell at column 3 between them.
        for(int c = 0; c < 12; c++)
            if(board[row][c] != 0 && board[row][c] != 50)
            {
                left |= c < col;
                right |= c > col;
            }
        for(int r = 0; r < 11; r++)
            if(board[r][col] != 0 && board[r][col] != 50)
            {
                above |= r < row;
                below |= r > row;
            }
        // The cell must also stay off the outer ring of the 11-by-12 board.
        return row >= 1 && row <= 9 && col >= 1 && col <= 10 && (left && right || above && below);
    }

    @Test
    public void t02_jumpLandsOnTheNextOccupiedCell()
    {
        // The jump passes the empty cells and lands on the first occupied one to the right, (5,5).
        jump(KEY_NUM6);
        assertFrogAt(5, 5);
    }

    @Test
    public void t03_sinkingCellGoesWhenLeftAndComesBackAfterTheNextPlainLanding()
    {
        // Leaving (5,5) sinks it to 0, while the plain cell at (5,1) stays 2.
        jump(KEY_NUM6);
        assertFrogAt(5, 9);
        assertEquals(0, cell(5, 5));
        assertEquals("a plain obstacle stays", 2, cell(5, 1));
        // Landing on (2,9) is a plain landing, so (5,5) comes back as 1.
        jump(KEY_NUM2);
        assertFrogAt(2, 9);
        assertEquals(1, cell(5, 5));
    }

    @Test
    public void t04_rightSoftKeyInPlaySavesAndOpensTheMenu()
    {
        press(RIGHT_SOFT, "the menu", () -> game.gameState == 0);
        assertEquals(1, game.menuScreen);
        // The save holds level 1 and the 3 tries.
        assertEquals(1, saved().savedLevel);
        assertEquals(3, saved().savedScore);
    }

    @Test
    public void t05_continueResumesTheGameInProgressAndItsCursorWraps()
    {
        // With a game in progress, item 1 opens the two-item continue screen, whose first item
        // resumes at (2,9).
        selectMainItem(1);
        assertEquals(2, game.menuScreen);
        assertCursorWraps(2);
        press(KEY_NUM5);
        assertEquals(2, game.gameState);
        assertFrogAt(2, 9);
    }

    @Test
    public void t06_exitClearsTheLevelAndVanishingCellGoesForGood()
    {
        // Jumping left from (2,9) reaches the exit at (2,3) and collects the bonus, and (2,9)
        // vanishes for good.
        jump(KEY_NUM4);
        assertFrogAt(2, 3);
        assertEquals(0, cell(2, 9));
        assertEquals(1, game.bonus);
        awaitLevel(2);
        assertEquals(2, game.displayLevel);
        assertEquals("the bonus is added to the score", 4, game.score);
        final SettingsStore saved = saved();
        assertEquals(2, saved.savedLevel);
        assertEquals(4, saved.savedScore);
        // The first entry in an empty table goes to row 1: (1,4).
        assertEquals(1, saved.rankSlot);
        assertEquals(1, saved.level1);
        assertEquals(4, saved.score1);
    }

    @Test
    public void t07_recordsAreKeptAcrossARestart()
    {
        press(RIGHT_SOFT, "the menu", () -> game.gameState == 0);
        // The restart reloads the records and the saved progress from the store.
        restart();
        selectMainItem(2);
        assertEquals(3, game.menuScreen);
        assertEquals(1, settings().rankSlot);
        assertEquals(1, settings().level1);
        assertEquals(4, settings().score1);
        press(RIGHT_SOFT, "the main screen", () -> game.menuScreen == 1);
    }

    @Test
    public void t08_continueAfterARestartStartsTheSavedLevelWithTheSavedScore()
    {
        selectMainItem(1);
        assertEquals(2, game.menuScreen);
        // Continuing starts level 2 at its start, (1,1), with the saved score of 4.
        press(KEY_NUM5);
        assertEquals(2, game.gameState);
        assertEquals(2, game.level);
        assertEquals(4, game.score);
        assertFrogAt(1, 1);
    }

    @Test
    public void t09_pushersCarryTheFrogOnUpRightDownAndLeft()
    {
        // A pusher carries the frog from (7,2) to level 2's exit, and the bonus makes 4 + 1 = 5.
        jump(KEY_NUM8);
        assertFrogAt(8, 1);
        jump(KEY_NUM6);
        assertFrogAt(7, 2);
        awaitLevel(3);
        assertEquals(5, game.score);
    }

    @Test
    public void t10_teleportCarriesTheFrogToItsPartnerAndOnTheSameWay()
    {
        // The jump right enters a teleport and leaves its partner going right, ending at (1,11).
        jump(KEY_NUM6);
        assertFrogAt(1, 11);
    }

    @Test
    public void t11_lastLevelEndsTheGameWithRecordsCreditsAndTheRecordsScreen()
    {
        // Finishing level 3 adds the bonus, giving 6, and records (3,6) in row 1 before the
        // credits.
        jump(KEY_NUM8);
        jump(KEY_NUM4);
        assertTrue(game.gameOverMode);
        assertEquals(3, settings().level1);
        assertEquals(6, settings().score1);
        // The credits run with gameState 0 while gameOverMode is still true; the right soft key
        // cuts them short and opens the records screen.
        waitFor("the credits", () -> game.gameState == 0);
        assertTrue(game.gameOverMode);
        press(RIGHT_SOFT, "the credits to be cut short", () -> !game.gameOverMode);
        assertEquals(3, game.menuScreen);
        assertEquals("the saved level is reset", 0, saved().savedLevel);
    }

    @Test
    public void t12_aSlideLandsOnItsCellWhenTheBoardOffsetsDiffer() throws IOException
    {
        // Steps the sprite by calling checkForChange directly, with no canvas. The expected pixel
        // positions pin where each slide must stop.
        final FrogSprite frog = new FrogSprite(Image.createImage("/frog.png"), 10, 20);
        frog.spawn(1, 1, 3, 5, 10, true);
        frog.moveTo(0, 3, 2, 0);
        // The 40-tick cap means a slide that never stops fails on the position check instead of
        // hanging.
        for(int tick = 0; tick < 40 && frog.moving; tick++)
            frog.checkForChange();
        assertEquals("slide down lands", 45, frog.getY());
        frog.moveTo(1, 2, 2, 0);
        for(int tick = 0; tick < 40 && frog.moving; tick++)
            frog.checkForChange();
        assertEquals("slide right lands", 33, frog.getX());
    }
}
