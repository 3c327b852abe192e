/*
 * MIDlet entry point: the first startApp stores the static instance, sets full volume, shows a new
 * GameScreen and starts its loop thread; later startApp calls do nothing.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.MusicPlayer;

public class Gamelet extends MIDlet
{
	public static Gamelet instance;
	public GameScreen screen;

	public void startApp()
	{
		if (this.screen == null)
		{
			instance = this;
			MusicPlayer.volume = 255;
			this.screen = new GameScreen();
			Display.getDisplay(this).setCurrent(this.screen);
			new Thread(this.screen).start();
		}
	}

	public void pauseApp()
	{}

	public void destroyApp(boolean unconditional)
	{
		instance = null;
	}
}
