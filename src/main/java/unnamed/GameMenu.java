/*
 * Runs the screens that follow loading: the title splash, title menu, help pages, text and credits
 * screens, the in-game menu, and state 16, which passes ticks, keys and painting to GameScreen2.
 * GameScreen calls enterState, handleKey, handleGameKey and tick in that order once per frame,
 * then render. A state chosen with setNextState therefore takes effect at the start of the next
 * frame. loadResources must run before any state is entered, because it creates the world, map,
 * sound players and images that render and the key handlers use. Shared drawing helpers also live
 * here: clipped blits, index stepping and framed panels.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu
{
	public Image playerBackImage;
	public Image playerFrontImage;
	public Image actorBackImage;
	public Image actorFrontImage;
	public Image selectorImage;
	public Image logo;
	public int state;
	/**
	 * -1 means no pending change; enterState acts only when this is zero or more.
	 */
	public int nextState = -1;
	/**
	 * Per-state frame counter. enterState resets it to 0, state 0 cycles it from 0 to 7, and the
	 * credits screen uses it as the scroll distance.
	 */
	public int animFrame;
	public int stateTicks;
	private int menuIndex;
	private GameScreen game;
	private TextData credits;
	public GameScreen2 world;
	public Constants map;
	/**
	 * Shared by randomInt and created in the constructor, so randomInt needs a GameMenu to exist
	 * first.
	 */
	private static Random random;
	public ImageLoader loader;
	public ImageLoader mapLoader;
	private final int rowSpacing = 10;
	private String startPrompt = "\u6309\u4efb\u610f\u952e\u5f00\u59cb";
	/**
	 * Seven labels of four characters each. drawMainMenu shows slots 0 to 5 and swaps slot 6 in
	 * for slot 2 when the volume is 0.
	 */
	private String mainMenuText = "\u7ee7\u7eed\u6e38\u620f\u5b58\u50a8\u6e38\u620f\u97f3\u6548 \u5f00\u67e5\u770b\u72b6\u6001\u67e5\u770b\u7269\u54c1\u9000\u51fa\u6e38\u620f\u97f3\u6548 \u5173";
	private String titleMenuText = "\u5f00\u59cb\u6e38\u620f\u7ee7\u7eed\u6e38\u620f\u6e38\u620f\u8bf4\u660e\u5173  \u4e8e\u9000\u51fa\u6e38\u620f";
	public MusicPlayer soundPlayer;
	public MusicPlayer musicPlayer;

	public GameMenu(GameScreen game)
	{
		this.game = game;
		GameScreen.startFlash();
		// -1 matches no case in tick, handleKey or render, so nothing runs until GameScreen
		// requests state 0 after loading.
		this.state = -1;
		random = new Random(System.currentTimeMillis());
		random.setSeed(System.currentTimeMillis());
	}

	public static int randomInt(int min, int max)
	{
		// Reduces a random int modulo the span and shifts it by min; for min 3 and max 5 the span
		// is 3, so a draw of 7 gives 7 % 3 + 3 = 4.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	public void loadResources()
	{
		// Constants and GameScreen2 receive this menu at construction. The world's player gets a
		// fresh SaveData here, which reads the stored record at once.
		this.map = new Constants(this);
		this.world = new GameScreen2(this);
		this.world.player.saveData = new SaveData();
		// Prepends 12 characters to the text screen. With the first two line lengths set to 7 and
		// 5, drawText shows them as its first two rows.
		this.game.text = new StringBuffer().append("\u97e6\u5c0f\u5b9d\u7b11\u4f20II\u7cbe\u88c5\u8ffd\u5973\u4ed4").append(this.game.text).toString();
		this.game.lineLengths[0] = 7;
		this.game.lineLengths[1] = 5;
		// The order of the readFrame and nextStream calls below decides which item of this
		// resource each field receives, so moving or inserting one shifts every later assignment.
		this.loader = new ImageLoader('r', 10, 0);
		this.actorBackImage = this.loader.readFrame();
		this.actorFrontImage = this.loader.readFrame();
		this.playerBackImage = this.loader.readFrame();
		this.playerFrontImage = this.loader.readFrame();
		this.world.skillSprite = this.loader.readFrame();
		this.selectorImage = this.loader.readFrame();
		this.logo = this.loader.readFrame();
		Constants.tileSheet = this.loader.readFrame();
		this.map.sprite = this.loader.readFrame();
		this.soundPlayer = new MusicPlayer(this.loader);
		this.musicPlayer = new MusicPlayer(this.loader);
		this.credits = new TextData(this.loader.nextStream());
		this.game.textData = new TextData(this.loader.nextStream());
		this.map.readSpriteAnchors(this.loader.nextStream());
		this.world.player.readEvents(this.loader.nextStream());
		this.world.player.readMainData(this.loader.nextStream());
		// Help pages hold 8 lines each, so pageCount is the line count divided by 8, rounded up:
		// 17 lines give 2, plus 1 for the remainder, making 3 pages.
		this.game.textLength = this.game.textData.lineCount;
		this.game.pageCount = this.game.textData.lineCount / 8;
		if (this.game.textLength % 8 != 0)
		{
			this.game.pageCount += 1;
		}
		this.loader.closeStream();
	}

	public void loadMaps()
	{
		this.mapLoader = new ImageLoader('m', 37, 0);
		this.mapLoader.closeStream();
	}

	public static void drawClipped(Graphics graphics, Image image, int x, int y, int imgX, int imgY, int w, int h)
	{
		// Clips to the destination rectangle and draws the whole image shifted so its point (imgX,
		// imgY) lands on (x, y); with x 10 and imgX 32 the image starts at -22. The clip is then
		// reset to the full 128 by 128 screen, so no earlier clip survives the call.
		graphics.setClip(x, y, w, h);
		graphics.drawImage(image, x - imgX, y - imgY, 20);
		graphics.setClip(0, 0, 128, 128);
	}

	public static void drawClippedDirect(Graphics graphics, Image image, int x, int y, int imgX, int imgY, int w, int h)
	{
		// Same clip handling as drawClipped, but the image is drawn through DirectGraphics with a
		// horizontal flip.
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		graphics.setClip(x, y, w, h);
		directGraphics.drawImage(image, x - imgX, y - imgY, 20, DirectGraphics.FLIP_HORIZONTAL);
		graphics.setClip(0, 0, 128, 128);
	}

	public static int wrapIncrement(int index, int max, boolean wrap)
	{
		// Past the end the index wraps to 0 or sticks at max - 1. With max 6, index 5 becomes 6,
		// then 0 with wrap or 5 without.
		index += 1;
		if (index >= max)
		{
			index = wrap ? 0 : max - 1;
		}
		return index;
	}

	public static int wrapDecrement(int index, int max, boolean wrap)
	{
		// Below 0 the index wraps to max - 1 or sticks at 0.
		index -= 1;
		if (index < 0)
		{
			index = wrap ? max - 1 : 0;
		}
		return index;
	}

	private void handleMainKey(int keyCode)
	{
		// Six items with no wrap at either end. Key -6 or 53 activates the highlighted item, and
		// -7 resumes play in world state 0, the same as item 0.
		switch (keyCode)
		{
			case -2:
			case 56:
				this.menuIndex = wrapIncrement(this.menuIndex, 6, false);
				return;
			case -1:
			case 50:
				this.menuIndex = wrapDecrement(this.menuIndex, 6, false);
				return;
			case -6:
			case 53:
				// Every item except 2 moves this menu to state 16 and picks the world state; items
				// 1 and 5 set dialogType first.
				switch (this.menuIndex)
				{
					case 0:
						setNextState(16);
						this.world.setState(0);
						return;
					case 1:
						setNextState(16);
						this.world.dialogType = 13;
						this.world.setState(19);
						return;
					case 2:
						// Toggles the volume between 0 and 255, then plays the sound player so the
						// new setting is heard; drawMainMenu shows the matching label.
						MusicPlayer.stop();
						MusicPlayer.volume = ((MusicPlayer.volume != 0) ? 0 : 255);
						this.soundPlayer.play();
						return;
					case 3:
						setNextState(16);
						this.world.setState(3);
						return;
					case 4:
						setNextState(16);
						this.world.setState(18);
						return;
					case 5:
						setNextState(16);
						this.world.dialogType = 12;
						this.world.setState(19);
						return;
				}
				return;
			case -7:
				setNextState(16);
				this.world.setState(0);
				return;
		}
	}

	private void handleTitleMenuKey(int keyCode)
	{
		switch (keyCode)
		{
			case -2:
			case 56:
				// The item count is titleMenuText.length() / 4. Its 20 characters give 5 items,
				// matching cases 0 to 4, so every label must stay exactly four characters.
				this.menuIndex = wrapIncrement(this.menuIndex, this.titleMenuText.length() / 4, true);
				return;
			case -1:
			case 50:
				this.menuIndex = wrapDecrement(this.menuIndex, this.titleMenuText.length() / 4, true);
				return;
			case -6:
			case 53:
				switch (this.menuIndex)
				{
					case 0:
						// New game: resets the player, starts script section 0 and sends the world
						// to state 22.
						this.world.player.reset();
						setNextState(16);
						this.world.beginScriptSection(0);
						this.world.setState(22);
						return;
					case 1:
						// The press is ignored while this save byte is zero. drawTitleMenu greys
						// this item under the same test.
						if (this.world.player.saveData.getByte(268500992) != 0)
						{
							this.world.player.load();
							setNextState(16);
							return;
						}
						return;
					case 2:
						setNextState(4);
						return;
					case 3:
						setNextState(3);
						return;
					case 4:
						// Ends the GameScreen loop, which then calls notifyDestroyed.
						this.game.stop();
						return;
				}
				return;
		}
	}

	/**
	 * handleGameKey gets the held key every tick, while handleKey gets each press once. In world
	 * state 0 they split the keys: -6 goes only through handleKey, and every other key only
	 * through here.
	 */
	public void handleGameKey(int keyCode, int ticks)
	{
		switch (this.state)
		{
			case 16:
				if ((this.world.state == 0) && (keyCode != -6))
				{
					this.world.handleKeyPress(keyCode);
				}
				return;
		}
	}

	public void releaseKey(int keyCode)
	{}

	public void handleKey(int keyCode)
	{
		// keyCode is the key pressed since the last frame, or the no-key value 268435455; state 0
		// skips that value so only a real key leaves the splash.
		switch (this.state)
		{
			case 0:
				if (keyCode != 268435455)
				{
					setNextState(1);
				}
				break;
			case 20:
				handleMainKey(keyCode);
				break;
			case 1:
				handleTitleMenuKey(keyCode);
				break;
			case 4:
				handleHelpPageKey(keyCode);
				break;
			case 18:
				switch (keyCode)
				{
					case -7:
						setNextState(1);
						break;
				}
				break;
			case 3:
				switch (keyCode)
				{
					case -7:
						setNextState(1);
						break;
				}
				break;
			case 16:
				// In any world state other than 0, every code reaches the world each frame, the
				// no-key value included.
				if ((this.world.state == 0) && (keyCode != -6)) return;
				this.world.handleKeyPress(keyCode);
		}
	}

	public void tick()
	{
		switch (this.state)
		{
			case 0:
				// & 7 keeps the frame in 0..7; render shows the prompt while it is below 4, so the
				// prompt blinks 4 frames on and 4 off.
				this.animFrame += 1;
				this.animFrame &= 7;
				break;
			case 16:
				this.world.advanceFrame();
				break;
		}
	}

	public void enterState()
	{
		if (this.nextState < 0)
		{
			return;
		}
		// Applies the pending state and resets the per-state counters; the early return above
		// keeps the counters running on frames with no change.
		this.state = this.nextState;
		this.nextState = -1;
		this.animFrame = 0;
		this.stateTicks = 0;
		switch (this.state)
		{
			case 0:
				this.soundPlayer.play();
				break;
			case 4:
				this.game.page = 0;
				break;
			case 20:
				this.menuIndex = 0;
				break;
			case 1:
				this.menuIndex = 0;
				// The logo is drawn only in state 0, so it is dropped on reaching the title menu;
				// music stops and the backlight flash restarts.
				this.logo = null;
				MusicPlayer.stop();
				GameScreen.startFlash();
		}
	}

	public void setNextState(int state)
	{
		this.nextState = state;
	}

	public void clearScreen(Graphics graphics, int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 128);
	}

	public void render(Graphics graphics)
	{
		graphics.setFont(GameScreen.font);
		switch (this.state)
		{
			case 0:
				clearScreen(graphics, 0);
				// Anchor 17 is top plus horizontal centre, so the logo is centred on x 64.
				graphics.drawImage(this.logo, 64, 0, 17);
				if (this.animFrame < 4)
				{
					// Four black copies, offset by one pixel left, right, down and up, outline the
					// white prompt.
					graphics.setColor(0);
					graphics.drawString(this.startPrompt, (128 >> 1) - 1, 80, 17);
					graphics.drawString(this.startPrompt, (128 >> 1) + 1, 80, 17);
					graphics.drawString(this.startPrompt, 128 >> 1, 81, 17);
					graphics.drawString(this.startPrompt, 128 >> 1, 79, 17);
					graphics.setColor(16777215);
					graphics.drawString(this.startPrompt, 128 >> 1, 80, 17);
				}
				graphics.setColor(0);
				// Each footer line is drawn in black one pixel down and right, then in yellow on
				// top, giving a shadow; anchor 33 puts the bottom edge on the given y.
				graphics.drawString("\u6837\u4f8b\u7ad9", (128 >> 1) + 1, 128 - 13 + 1, 33);
				graphics.drawString("www.demo.example", (128 >> 1) + 1, 128, 33);
				graphics.setColor(16776960);
				graphics.drawString("\u6837\u4f8b\u7ad9", 128 >> 1, 128 - 13, 33);
				graphics.drawString("www.demo.example", 128 >> 1, 128 - 1, 33);
				return;
			case 1:
				clearScreen(graphics, 0);
				drawTitleMenu(graphics);
				return;
			case 3:
				this.game.drawText(graphics);
				return;
			case 18:
				drawScrollingText(graphics, this.credits);
				return;
			case 20:
				this.map.drawTiles(graphics);
				drawMainMenu(graphics);
				return;
			case 4:
				this.game.drawPage(graphics);
				return;
			case 16:
				this.world.paint(graphics);
				return;
		}
	}

	public void drawLeftSoftKey(Graphics graphics, String label, int color)
	{
		this.game.drawLeftSoftKey(graphics, label, color);
	}

	public void drawRightSoftKey(Graphics graphics, String label, int color)
	{
		this.game.drawRightSoftKey(graphics, label, color);
	}

	private void drawMainMenu(Graphics graphics)
	{
		int y = 30;
		int h = 96;
		int w = 96;
		// Shift binds weaker than minus, so this is (128 - 96) >> 1 = 16, which centres the panel.
		int x = 128 - w >> 1;
		drawFrame(graphics, x, y - 8, h, w);
		for (int i = 0; i < 6; i++)
		{
			graphics.setColor(0);
			if (this.menuIndex == i)
			{
				graphics.drawImage(this.selectorImage, x + 6, y, 20);
				graphics.setColor(255);
			}
			// Each label is four characters long, so item i starts at character 4i; item 3, for
			// example, starts at 12.
			int offset = i << 2;
			switch (i)
			{
				case 2:
					if (MusicPlayer.volume == 0)
					{
						// Slot 6, at character 24, holds the alternative label for item 2 while
						// the volume is 0.
						offset = 24;
					}
					break;
			}
			graphics.drawSubstring(this.mainMenuText, offset, 4, 128 >> 1, y, 17);
			// Rows are 13 pixels apart, so the six rows sit at y 30 to 95.
			y += 13;
		}
	}

	private void drawTitleMenu(Graphics graphics)
	{
		int y = 48;
		int h = 84;
		int w = 96;
		int x = 128 - w >> 1;
		drawFrame(graphics, x, y - 8, w, h);
		for (int i = 0; i < this.titleMenuText.length() / 4; i++)
		{
			graphics.setColor(0);
			if (this.menuIndex == i)
			{
				graphics.drawImage(this.selectorImage, x + 6, y, 20);
				graphics.setColor(255);
			}
			if ((i == 1) && (this.world.player.saveData.getByte(268500992) == 0))
			{
				// Greyed when the save byte is zero, the same test that makes handleTitleMenuKey
				// ignore this item.
				graphics.setColor(12434106);
			}
			graphics.drawSubstring(this.titleMenuText, i * 4, 4, 128 >> 1, y, 17);
			y += 13;
		}
	}

	private void handleHelpPageKey(int keyCode)
	{
		// Pages stop at both ends instead of wrapping; -7 returns to the title menu.
		switch (keyCode)
		{
			case -3:
			case 52:
				this.game.page = wrapDecrement(this.game.page, this.game.pageCount, false);
				return;
			case -4:
			case 54:
				this.game.page = wrapIncrement(this.game.page, this.game.pageCount, false);
				return;
			case -7:
				setNextState(1);
				return;
		}
	}

	public void drawFrame(Graphics graphics, int x, int y, int w, int h)
	{
		// Five nested rounded rectangles, inset by 0, 1, 2, 4 and 5 pixels, build a border from
		// the outer colour to the inner fill, so w and h must exceed 10 for the fill to show.
		graphics.setColor(0);
		graphics.fillRoundRect(x, y, w, h, 2, 2);
		graphics.setColor(8585216);
		graphics.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 2, 2);
		graphics.setColor(14432049);
		graphics.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 2, 2);
		graphics.setColor(16760512);
		graphics.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 2, 2);
		graphics.setColor(16775668);
		graphics.fillRoundRect(x + 5, y + 5, w - 10, h - 10, 2, 2);
	}

	public void drawSmallFrame(Graphics graphics, int x, int y, int w, int h)
	{
		// Three-layer version of drawFrame with insets 0, 1 and 2.
		graphics.setColor(0);
		graphics.fillRoundRect(x, y, w, h, 2, 2);
		graphics.setColor(8585216);
		graphics.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 2, 2);
		graphics.setColor(16775668);
		graphics.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 2, 2);
	}

	private void drawScrollingText(Graphics graphics, TextData data)
	{
		this.animFrame += 1;
		clearScreen(graphics, 0);
		int y = 128 - this.animFrame;
		// Lines are 15 pixels apart. bottom (113) is the top of the black strip kept for the soft
		// key label.
		int bottom = 128 - 13 - 2;
		for (int i = 0; i < data.lineCount; i++, y += 13 + 2)
		{
			// Lines above -8 are off screen and skipped; the first line past bottom ends the loop,
			// since every later line is lower still.
			if (y < -8)
			{
				continue;
			}
			if (y > bottom) break;
			if (y >= 24)
			{
				graphics.setColor(16777215);
				// Within 32 pixels of bottom the grey level is (bottom - y) / 2, from 0 at bottom
				// up to 15 at 31 pixels away; 1118481 is 0x111111, so level 15 gives white and 0
				// gives black. Near the top, (y + 8) / 2 fades the same way: y -8 is black and y
				// 23 is white.
				if (bottom - y < 32)
				{
					graphics.setColor(1118481 * ((bottom - y) / 2));
				}
			} else
			{
				graphics.setColor(1118481 * ((y + 8) / 2));
			}
			graphics.drawString(data.getLine(i), 128 >> 1, y, 17);
		}
		graphics.setColor(0);
		// Covers any text that scrolled into the bottom 15 pixels before the label is drawn.
		graphics.fillRect(0, 128 - 13 - 2, 128, 13 + 2);
		if (this.state == 18)
		{
			drawRightSoftKey(graphics, "\u7ED3\u675F", 16777215);
		}
	}
}
