/*
 * Runs the game canvas as a MIDlet. startApp builds FrogCanvas once, makes it full screen, starts
 * it and shows it. destroyApp stops it, and exit stops it and then reports the MIDlet destroyed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class froggy extends MIDlet
{

	private FrogCanvas game;

	public final void startApp()
	{
		if (game == null)
		{
			try
			{
				game = new FrogCanvas(this);
				game.setFullScreenMode(true);
				game.startGame();
			}
			catch (IOException e)
			{
				// If construction fails, the error is printed and game stays null, so the next
				// startApp tries again.
				System.out.println(e);
			}
		}
		Display.getDisplay(this).setCurrent(game);
	}

	public final void vibrate(final int duration)
	{
		Display.getDisplay(this).vibrate(duration);
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(final boolean unconditional)
	{
		if (game != null)
		{
			game.stopGame();
		}
	}

	public final void exit()
	{
		this.destroyApp(true);
		this.notifyDestroyed();
	}

}
