/*
 * Exercises the menu screens from a freshly started MIDlet by pressing keys and reading canvas
 * fields, plus a direct round trip through SettingsStore. The tests run in name order on one
 * MIDlet, and each ends on the main screen so the next can call selectMainItem. t5 restarts the
 * MIDlet to check that options persist, and t7 ends it, so it must come last. Main items 2 to 5
 * open screens 3 to 6: records, options, help and authors.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start, the menu screens, the options across a restart, the record store and the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase
{
    @Test
    public void t1_startShowsTheMainMenuAndAResumeShowsTheSameCanvas()
    {
        // gameState 0 is the menu.
        assertEquals(0, game.gameState);
        assertEquals(1, game.menuScreen);
        assertEquals(1, game.menuItem);
        assertNotNull(game.logoImage);
        assertEquals("a first launch has music on", 1, settings().musicOn);
        assertEquals("and vibration on", 1, settings().soundOn);
        // A host resume calls startApp again, and it must keep the existing canvas rather than
        // build a new one.
        midlet.startApp();
        assertSame(game, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void t2_menuKeysMoveThePickAndGoBack()
    {
        press(KEY_NUM8);
        assertEquals(2, game.menuItem);
        press(KEY_NUM5);
        assertEquals(3, game.menuScreen);
        // Going back resets the cursor to the first item.
        press(RIGHT_SOFT, "the main screen", () -> game.menuScreen == 1);
        assertEquals(1, game.menuItem);
        press(KEY_NUM8);
        // With the cursor on item 2, the left soft key acts like 5 and opens the records screen.
        press(LEFT_SOFT, "the records screen", () -> game.menuScreen == 3);
        press(RIGHT_SOFT, "the main screen", () -> game.menuScreen == 1);
    }

    @Test
    public void t3_cursorWrapsOnTheMainAndOptionsScreensAndStopsOnTheRecordsScreen()
    {
        // The main screen has six items, and the options screen has two.
        assertCursorWraps(6);
        selectMainItem(3);
        assertEquals(4, game.menuScreen);
        assertCursorWraps(2);
        press(RIGHT_SOFT, "the main screen", () -> game.menuScreen == 1);
        selectMainItem(2);
        // The records screen does not wrap: 2 on item 1 stays put, and 8 stops at the fourteenth
        // line.
        press(KEY_NUM2);
        assertEquals(1, game.menuItem);
        assertEquals(14, cursorToTheEnd());
        press(RIGHT_SOFT, "the main screen", () -> game.menuScreen == 1);
    }

    /** Presses 8 until the cursor stops, and returns where it stopped. */
    private static int cursorToTheEnd()
    {
        // The 20-press cap makes a cursor that wraps or never stops fail instead of looping.
        for(int presses = 0; presses < 20; presses++)
        {
            final int last = game.menuItem;
            press(KEY_NUM8);
            if(game.menuItem == last)
                return last;
        }
        throw new AssertionError("the cursor did not stop");
    }

    @Test
    public void t4_helpAndAuthorsScrollTowardTheCursorAndStopAtTheirEnds()
    {
        // Indexed by screen - 5: help stops at 11 and authors at 15.
        final int[] lastItems = {11, 15};
        for(int screen = 5; screen <= 6; screen++)
        {
            selectMainItem(screen - 1);
            assertEquals(screen, game.menuScreen);
            assertEquals(lastItems[screen - 5], cursorToTheEnd());
            // menuScroll follows the cursor over later frames, so this is a wait, not an assert.
            waitFor("the list to show its last four lines", () -> (Integer) canvasField("menuScroll") == game.menuItem);
            while(game.menuItem > 1)
                press(KEY_NUM2);
            // One more 2 on item 1 checks that these lists stop rather than wrap.
            press(KEY_NUM2);
            assertEquals(1, game.menuItem);
            waitFor("the list to scroll back", () -> (Integer) canvasField("menuScroll") == 1);
            press(RIGHT_SOFT, "the main screen", () -> game.menuScreen == 1);
        }
    }

    @Test
    public void t5_optionsAreSavedAndKeptAcrossARestart()
    {
        selectMainItem(3);
        // 5 on the music item turns it from 1 to 0; 8 then 5 does the same for vibration.
        press(KEY_NUM5);
        assertEquals(0, settings().musicOn);
        press(KEY_NUM8);
        press(KEY_NUM5);
        assertEquals(0, settings().soundOn);
        // Each toggle is written through at once, as a fresh SettingsStore read from the store
        // shows.
        assertEquals(0, saved().musicOn);
        assertEquals(0, saved().soundOn);
        press(RIGHT_SOFT, "the main screen", () -> game.menuScreen == 1);
        restart();
        // The restarted canvas loads the store, so the zeros win over the first-launch defaults.
        assertEquals(0, settings().musicOn);
        assertEquals(0, settings().soundOn);
    }

    @Test
    public void t6_storeReadsBackWhatItWroteAndKeepsTheDefaultsWithoutAStore() throws Exception
    {
        // A separate store name keeps this round trip off the game's store.
        final SettingsStore written = new SettingsStore("RoundTrip");
        written.rankSlot = 2;
        written.level1 = 5;
        written.level2 = 6;
        written.level3 = 7;
        written.level4 = 8;
        written.score1 = 9;
        written.score2 = 10;
        written.score3 = 11;
        written.score4 = 12;
        written.saveScores();
        // saveScores has already created record 1, so save takes the setRecord path and must keep
        // the rows set before it.
        written.save(0, 1, 13, 14);
        final SettingsStore read = new SettingsStore("RoundTrip");
        read.load();
        assertEquals(0, read.musicOn);
        assertEquals(1, read.soundOn);
        assertEquals(13, read.savedScore);
        assertEquals(14, read.savedLevel);
        assertEquals(2, read.rankSlot);
        assertEquals(5, read.level1);
        assertEquals(6, read.level2);
        assertEquals(7, read.level3);
        assertEquals(8, read.level4);
        assertEquals(9, read.score1);
        assertEquals(10, read.score2);
        assertEquals(11, read.score3);
        assertEquals(12, read.score4);
        // load opens without creating, so this throws and the constructor's defaults stay.
        final SettingsStore none = new SettingsStore("NoSuchStore");
        try
        {
            none.load();
            fail("a store that was never written has nothing to load");
        }
        catch(Exception expected)
        {
            assertEquals(1, none.musicOn);
            assertEquals(1, none.soundOn);
            assertEquals(0, none.savedLevel);
        }
    }

    @Test
    public void t7_exitEndsTheFrameLoopAndTellsTheHost()
    {
        selectMainItem(6);
        waitFor("the host to be told", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // running is private and read by reflection; false means the frame loop has stopped.
        assertEquals(false, canvasField("running"));
    }
}
