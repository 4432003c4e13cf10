import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs froggy as the host does: MicroEmulator's headless host (no window, an in-memory record
 * store) starts the MIDlet, and the tests press its keys. One MIDlet per JVM, so each test class
 * runs in a fork of its own and its tests run in name order, one job after another.
 */
public abstract class GameTestBase
{
    /**
     * Soft key codes as the emulator's canvas receives them. They are passed straight to
     * keyPressed.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static froggy midlet;
    static FrogCanvas game;

    @BeforeClass
    public static void startHost()
    {
        // With the system class loader, the froggy and FrogCanvas the host runs are the same
        // classes the tests cast to; otherwise the instanceof checks below would never hold.
        final Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "froggy"}));
        // A daemon thread, so the host does not keep the forked JVM alive after the last test.
        host.setDaemon(true);
        host.start();
        awaitMenu();
    }

    /** Waits for a new froggy's canvas to reach the main menu (the splash screens take about 9 s). */
    static void awaitMenu()
    {
        // Remembered so that after a restart the wait only ends on a new instance, not the one
        // that just ended.
        final MIDlet before = midlet;
        waitFor("the main menu", () -> {
            final MIDlet current = MIDletBridge.getCurrentMIDlet();
            if(!(current instanceof froggy) || current == before || !(Display.getDisplay(current).getCurrent() instanceof FrogCanvas))
                return false;
            midlet = (froggy) current;
            game = (FrogCanvas) Display.getDisplay(current).getCurrent();
            // A non-null footerImage marks the menu as drawn after the splash screens.
            return game.footerImage != null;
        });
    }

    /** Ends the MIDlet by main menu item 6, then has the host start froggy again. */
    static void restart()
    {
        selectMainItem(6);
        // The host has to drop the old MIDlet before it can start froggy again.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitMenu();
    }

    static void waitFor(final String what, final BooleanSupplier condition)
    {
        // 90 s leaves a wide margin over the 9 s of splash screens on a slow build machine.
        final long deadline = System.currentTimeMillis() + 90000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            pause(20);
        }
    }

    static void pause(final long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Presses a key and waits until the frame loop has taken it. */
    static void press(final int keyCode)
    {
        // The key comes in on the test thread, and the frame loop clears the pressed flags when it
        // takes the key. Waiting for that keeps the next press from merging with this one.
        game.keyPressed(keyCode);
        waitFor("key " + keyCode + " to be taken", () -> !(game.upPressed || game.downPressed || game.leftPressed || game.rightPressed
                || game.firePressed || game.leftSoftPressed || game.rightSoftPressed));
    }

    /** Presses a key whose effect the frame loop may apply after taking it, and waits for that effect. */
    static void press(final int keyCode, final String what, final BooleanSupplier effect)
    {
        // For keys whose effect comes some frames after the flags clear, such as the soft keys
        // changing screens.
        game.keyPressed(keyCode);
        waitFor(what, effect);
    }

    /** From the main menu, moves the cursor down to the item and picks it with 5. */
    static void selectMainItem(final int item)
    {
        assertEquals(1, game.menuScreen);
        // This relies on the main cursor wrapping, so only moving down reaches any item.
        while(game.menuItem != item)
            press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
    }

    /** On a screen whose cursor wraps: 2 on the first item goes to the last, and 8 there back to the first. */
    static void assertCursorWraps(final int lastItem)
    {
        assertEquals(1, game.menuItem);
        press(Canvas.KEY_NUM2);
        assertEquals(lastItem, game.menuItem);
        press(Canvas.KEY_NUM8);
        assertEquals(1, game.menuItem);
    }

    /** A key as pressed on the unmirrored layout, turned the way layoutVariant mirrored the level. */
    static int mirrored(final int keyCode)
    {
        // Bit 0 of layoutVariant flips rows, so 2 and 8 swap. Bit 1 flips columns, so 4 and 6
        // swap. Both bits can be set.
        if((game.layoutVariant & 1) != 0 && (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8))
            return keyCode == Canvas.KEY_NUM2 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2;
        if((game.layoutVariant & 2) != 0 && (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6))
            return keyCode == Canvas.KEY_NUM4 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
        return keyCode;
    }

    static int row(final int row)
    {
        // Rows run 0 to 10, so row 1 mirrors to 9.
        return (game.layoutVariant & 1) != 0 ? 10 - row : row;
    }

    static int col(final int col)
    {
        // Columns run 0 to 11, so column 1 mirrors to 10.
        return (game.layoutVariant & 2) != 0 ? 11 - col : col;
    }

    /** The board cell at an unmirrored layout position. */
    static int cell(final int row, final int col)
    {
        return game.board[row(row)][col(col)];
    }

    /** Jumps by a key of the unmirrored layout and waits until the frog is at rest. */
    static void jump(final int keyCode)
    {
        press(mirrored(keyCode));
        awaitRest();
    }

    /** The frog is at rest once it has neither moved nor landed for 300 ms: chained jumps are over. */
    static void awaitRest()
    {
        // A one-element array, because the lambda cannot assign a local.
        final long[] restSince = {0};
        waitFor("the frog to come to rest", () -> {
            // A landing (moveDone) also resets the timer, so a landing that sets off another jump
            // does not count as rest.
            if(game.frog.moving || game.frog.moveDone)
                restSince[0] = 0;
            else if(restSince[0] == 0)
                restSince[0] = System.currentTimeMillis();
            return restSince[0] != 0 && System.currentTimeMillis() - restSince[0] >= 300;
        });
    }

    /** Waits until level n has been started, saved and shown with its entry animation. */
    static void awaitLevel(final int level)
    {
        waitFor("level " + level, () -> game.level == level && !game.objectsAnimating);
    }

    static void assertFrogAt(final int row, final int col)
    {
        // The frog's fields hold board coordinates, so the expected position is mirrored first.
        assertEquals("frog row", row(row), game.frogRow);
        assertEquals("frog column", col(col), game.frogCol);
    }

    /** What the record store "FroggySettings" holds now. */
    static SettingsStore saved()
    {
        final SettingsStore saved = new SettingsStore("FroggySettings");
        try
        {
            // The store exists once the game has saved. A missing or short record fails the test
            // here.
            saved.load();
        }
        catch(Exception e)
        {
            throw new AssertionError(e);
        }
        return saved;
    }

    /** A private field of the canvas, for what the screen shows but no public field holds. */
    static Object canvasField(final String name)
    {
        try
        {
            final Field field = FrogCanvas.class.getDeclaredField(name);
            // The fields are private, so reflection has to open them before reading.
            field.setAccessible(true);
            return field.get(game);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The canvas's SettingsStore, the state that the record store keeps. */
    static SettingsStore settings()
    {
        return (SettingsStore) canvasField("settings");
    }
}
