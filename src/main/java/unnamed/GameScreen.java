/*
 * Full-screen Nokia canvas that drives the game: run repaints about every 70 ms on its own thread,
 * and each paint first advances the logic, then draws. While state is 0 or more, drawState runs a
 * loading sequence of one step per frame. Once it sets state to -100, every paint calls GameMenu's
 * enterState, key handlers and tick, then its render. Key callbacks only record codes in fields,
 * which handleInput consumes on the next frame; 268435455 means no key. The static light fields
 * keep the backlight cycling from the loop.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable
{
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final long frameDelay = 70L;
	public int lastKey;
	public int pendingKey;
	public int releasedKey;
	public int idleTicks;
	private GameMenu menu;
	private boolean stopped;
	private int state;
	private Image stateImage;
	/**
	 * Character counts for the eight rows drawText cuts from text, in order.
	 */
	public byte[] lineLengths = { 4, 8, 7, 7, 10, 1, 13, 16 };
	public String text;
	public TextData textData;
	public int page;
	public int pageCount;
	public int textLength;
	/**
	 * lightStart and lightEnd bound the current on or off phase. lightMode 1 toggles at each phase
	 * end, 2 re-lights every 1000 ms, and any other value leaves the lights alone.
	 */
	private static long lightStart;
	private static long lightEnd;
	private static boolean lightOn;
	private static int lightMode;
	public static boolean enabled = true;

	public GameScreen()
	{
		this.state = 0;
		this.text = "\u7248\u672c\uFF1AV1.0\u4E2D\u56FD\u5927\u9646\u5730\u533A\u7531\u793A\u4F8B\u4F20\u5A92\u516C\u53F8\u72EC\u5BB6\u53D1\u884C (C) \u6837\u4F8B\u8F6F\u4EF6 2004Power by EXAMPLE";
		this.menu = new GameMenu(this);
		this.lastKey = 268435455; //无按键
		this.pendingKey = 268435455;
		this.releasedKey = 268435455;
		this.idleTicks = 0;
		this.stopped = false;
	}

	public void stop()
	{
		this.stopped = true;
	}

	public void run()
	{
		try
		{
			while (!this.stopped)
			{
				updateLight();
				// The deadline is taken before painting, so the 70 ms includes paint time and a
				// slow frame gets no extra wait.
				long frameEnd = System.currentTimeMillis() + this.frameDelay;
				repaint();
				serviceRepaints();
				MusicPlayer.replayCurrent();
				while (frameEnd > System.currentTimeMillis()) Thread.yield();
			}
		} catch (Exception ex)
		{}
		// Reached after stop or after any exception ends the loop; either way the MIDlet is asked
		// to exit.
		Gamelet.instance.notifyDestroyed();
	}

	private void tick()
	{
		if (this.state < 0)
		{
			// enterState runs before input, so a state requested last frame is current when keys
			// are handled.
			this.menu.enterState();
			handleInput();
			this.menu.tick();
		}
		System.gc();
	}

	private void handleInput()
	{
		// lastKey is delivered once. pendingKey stays set until a release, so handleGameKey sees a
		// held key every frame, with idleTicks counting frames since the press.
		this.menu.handleKey(this.lastKey);
		this.lastKey = 268435455;
		this.idleTicks += 1;
		this.menu.handleGameKey(this.pendingKey, this.idleTicks);
		if (this.releasedKey != 268435455)
		{
			this.menu.releaseKey(this.releasedKey);
			this.releasedKey = 268435455;
			// A release clears the held key as well.
			this.pendingKey = 268435455;
		}
	}

	public void paint(Graphics graphics)
	{
		graphics.setClip(0, 0, 128, 128);
		if (this.menu == null)
		{
			return;
		}
		// Logic advances inside paint, so it runs once per repaint and stays in step with drawing.
		tick();
		if (this.state < 0)
		{
			this.menu.render(graphics);
		} else
		{
			drawState(graphics);
		}
	}

	/**
	 * This is the loading sequence, one step per frame. 0 shows the splash. 10 loads resources. 1
	 * slides the image in. 20 loads the maps. 2 holds for 10 frames and then hands over to the
	 * menu.
	 */
	private void drawState(Graphics graphics)
	{
		switch (this.state)
		{
			case 0:
				ImageLoader loader = new ImageLoader('l', 0, 0);
				// The first frame is drawn at (5, 5); the second is kept in stateImage for the
				// sliding steps.
				this.stateImage = loader.readFrame();
				this.menu.clearScreen(graphics, 16777215);
				loader.loadCachedFrame(0);
				graphics.drawImage(this.stateImage, 5, 5, 20);
				this.stateImage = null;
				this.stateImage = loader.readFrame();
				loader.closeStream();
				loader.clearCache();
				this.state = 10;
				break;
			case 10:
				this.menu.animFrame = 0;
				this.menu.stateTicks = 0;
				this.menu.loadResources();
				this.state = 1;
				break;
			case 1:
				graphics.setColor(16777215);
				graphics.fillRect(0, 77, 128, 51);
				// Phase one (stateTicks 0) moves the image 26 pixels per frame, from x -22 up to
				// 82; phase two moves it back one pixel per frame, 81 to 77, before state 20.
				// Anchor 36 puts its bottom-left corner at y 128.
				if (this.menu.stateTicks == 0)
				{
					this.menu.animFrame += 1;
					if (this.menu.animFrame > 5)
					{
						this.menu.stateTicks = 1;
						this.menu.animFrame = 0;
					}
					graphics.drawImage(this.stateImage, this.menu.animFrame * 26 - 48, 128, 36);
				} else
				{
					this.menu.animFrame += 1;
					if (this.menu.animFrame > 5)
					{
						this.state = 20;
					}
					graphics.drawImage(this.stateImage, 82 - this.menu.animFrame, 128, 36);
				}
				break;
			case 20:
				this.menu.loadMaps();
				this.state = 2;
				break;
			case 2:
				graphics.setColor(16777215);
				graphics.fillRect(0, 77, 128, 51);
				graphics.drawImage(this.stateImage, 77, 128, 36);
				this.menu.stateTicks += 1;
				// On the 10th frame, hands over to GameMenu state 0 and discards keys pressed
				// during loading; -100 sends tick and paint down the menu path.
				if (this.menu.stateTicks == 10)
				{
					System.gc();
					this.menu.setNextState(0);
					this.state = -100;
					this.lastKey = 268435455;
					this.pendingKey = 268435455;
					this.releasedKey = 268435455;
					this.idleTicks = 0;
				}
				break;
		}
	}

	public void drawText(Graphics graphics)
	{
		this.menu.drawFrame(graphics, 0, 0, 128, 128);
		graphics.setColor(0);
		int y = 10;
		int offset = 0;
		for (int i = 0; i < this.lineLengths.length; i++)
		{
			// Each row draws the next lineLengths[i] characters, and offset sums the earlier
			// lengths, so after loadResources row 2 starts at 7 + 5 = 12.
			graphics.drawSubstring(this.text, offset, this.lineLengths[i], 5, y, 20);
			y += 13;
			offset += this.lineLengths[i];
		}
		drawRightSoftKey(graphics, "\u8FD4\u56DE", 0);
	}

	public void drawLeftSoftKey(Graphics graphics, String label, int color)
	{
		graphics.setColor(color);
		graphics.drawString(label, 6, 125, 36);
	}

	public void drawRightSoftKey(Graphics graphics, String label, int color)
	{
		graphics.setColor(color);
		graphics.drawString(label, 122, 125, 40);
	}

	public void drawPage(Graphics graphics)
	{
		this.menu.drawFrame(graphics, 0, 0, 128, 128);
		graphics.setColor(0);
		// A left arrow appears when an earlier page exists, a right arrow when a later one does.
		if (this.page > 0)
		{
			graphics.drawLine(6, 64, 6, 58);
			graphics.drawLine(5, 64, 2, 61);
			graphics.drawLine(2, 61, 5, 58);
		}
		if (this.page < this.pageCount - 1)
		{
			graphics.drawLine(121, 64, 121, 58);
			graphics.drawLine(122, 64, 125, 61);
			graphics.drawLine(125, 61, 122, 58);
		}
		int i = 7;
		int index = this.page * 8;
		for (int j = 0; (j < 8) && (index < this.textLength); j++, index++)
		{
			graphics.drawString(this.textData.getLine(index), 10, i, 20);
			i += 13;
		}
		graphics.drawString(new StringBuffer().append("- ").append(this.page + 1).append("/").append(this.pageCount).append(" -").toString(), 64, 125, 33);
		drawRightSoftKey(graphics, "\u8FD4\u56DE", 0);
	}

	public void keyPressed(int keyCode)
	{
		// Only records the code; handling waits for the next frame's handleInput.
		this.lastKey = keyCode;
		this.pendingKey = keyCode;
		this.idleTicks = 0;
	}

	public void keyReleased(int keyCode)
	{
		this.releasedKey = keyCode;
	}

	public static void flashOn(long duration)
	{
		lightStart = System.currentTimeMillis();
		lightEnd = lightStart + duration;
		lightOn = true;
		// Light 0 is set to level 100 here and to 0 in flashOff.
		DeviceControl.setLights(0, 100);
	}

	public static void flashOff(long duration)
	{
		lightStart = System.currentTimeMillis();
		lightEnd = lightStart + duration;
		lightOn = false;
		DeviceControl.setLights(0, 0);
	}

	private static void updateLight()
	{
		switch (lightMode)
		{
			case 1:
				// Mode 1 alternates on and off, each phase lasting as long as the one before.
				if (lightEnd <= System.currentTimeMillis())
				{
					if (lightOn)
					{
						flashOff(lightEnd - lightStart);
					} else
					{
						flashOn(lightEnd - lightStart);
					}
				}
				break;
			case 2:
				if (lightEnd <= System.currentTimeMillis())
				{
					// Mode 2 re-lights for another 1000 ms whenever the current period expires, so
					// the lights stay on.
					flashOn(1000L);
				}
				break;
		}
	}

	public static void startFlash()
	{
		lightMode = 2;
		flashOn(1000L);
	}
}
