/*
 * Plays the game end to end through Phone: each test boots a fresh game in the headless emulator,
 * presses keys, sets fields by dotted path, and asserts or waits on the game's own fields. press
 * returns only once the game has read and released each key, and waitFor polls for up to ten
 * seconds, so steps take effect in the order written. The static helpers do three jobs: place the
 * hero next to a tile, cross to map 1, or fight a battle to its end. RulesTest reuses stepInto.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test for each job of ../shared/JOBS.md, played with the keys a player presses. */
public class JobsTest {
	/**
	 * Index passed to saveData.getByte; once the in-game menu has saved, the byte there reads 1.
	 */
	private static final int SAVED = 268500992;
	/**
	 * Boxed so that assertEquals compares them as objects with the Integer a reflective getState
	 * call returns; they equal Sound's SOUND_PLAYING and SOUND_STOPPED.
	 */
	private static final Integer PLAYING = 0, STOPPED = 1;

	/** Puts the hero on the half-tile before the tile (x, y) that the key steps into. */
	static void stepInto(Phone phone, int x, int y, int key) throws Exception {
		// dx and dy point back against the key, to the tile the hero starts from: RIGHT gives dx =
		// -1, LEFT gives 1, and a key on the other axis gives 0.
		int dx = key == RIGHT ? -1 : key == LEFT ? 1 : 0;
		int dy = key == DOWN ? -1 : key == UP ? 1 : 0;
		// Positions count half-tiles, two per tile; a negative offset takes the far half (2t + 1)
		// and a positive one the near half (2t), so the hero stands on the half touching the
		// target. Example: (13, 2) with RIGHT gives posX 2*12+1 = 25 and posY 4.
		phone.set("menu.world.player.posX", 2 * (x + dx) + (dx < 0 ? 1 : 0));
		phone.set("menu.world.player.posY", 2 * (y + dy) + (dy < 0 ? 1 : 0));
		// One press then steps across into (x, y).
		phone.press(key);
	}

	/** Takes the map-change event on map 0 to map 1. */
	static void travelToMap1(Phone phone) throws Exception {
		// Tile (13, 2) of map 0 holds the change; currentLevel is polled until it reads 1.
		stepInto(phone, 13, 2, RIGHT);
		phone.waitFor("Constants.currentLevel", 1);
	}

	/** Attacks until the monster falls, then waits out the reward. */
	static void winBattle(Phone phone) throws Exception {
		// Twenty seconds for the whole fight; the assertion fails the test rather than looping
		// forever if state 11 never comes.
		long end = System.currentTimeMillis() + 20000;
		while (phone.getInt("menu.world.state") != 11) {
			assertTrue(System.currentTimeMillis() < end);
			// FIVE is sent only in state 5, where it attacks, as
			// battleWinPaysAndLevelsUpAndDefeatEndsTheGame shows; other states are left to run on
			// their own.
			if (phone.getInt("menu.world.state") == 5) {
				phone.press(FIVE);
			}
			Thread.sleep(5);
		}
		// States 11 and 12 follow a win, the gold roll and then the level check, so the helper
		// returns once the game has moved past both.
		while (phone.getInt("menu.world.state") == 11 || phone.getInt("menu.world.state") == 12) {
			Thread.sleep(5);
		}
	}

	@Test
	public void startUpShowsTheTitleAndAnyKeyOpensTheMenu() throws Exception {
		Phone phone = Phone.start();
		// The screen's own state field, apart from menu.state, reads -100 while the title shows.
		assertEquals(-100, phone.getInt("state"));
		assertNotNull(phone.get("menu.logo"));
		// Bit 1 marks a tick with animFrame below 4 and bit 2 one at 4 or more; over ten 75 ms
		// ticks both must be seen, making shown 3.
		int shown = 0;
		for (int i = 0; i < 10; i++) {
			shown |= phone.getInt("menu.animFrame") < 4 ? 1 : 2;
			phone.ticks(1);
		}
		assertEquals("the prompt blinks", 3, shown);
		// DOWN stands for any key; one press moves menu.state from the title's 0 to the menu's 1.
		phone.press(DOWN);
		assertEquals(1, phone.getInt("menu.state"));
	}

	@Test
	public void titleMenuWrapsAndIgnoresContinueWithoutASave() throws Exception {
		Phone phone = Phone.start();
		// FIVE opens the menu at index 0, and UP from there wraps to the last entry, 4.
		phone.press(FIVE, UP);
		assertEquals(4, phone.getInt("menu.menuIndex"));
		// DOWN from 4 wraps to 0, then reaches 1, the Continue entry.
		phone.press(DOWN, DOWN);
		assertEquals(1, phone.getInt("menu.menuIndex"));
		phone.press(FIVE);
		// Two ticks give the game time to act on the choice; with no save it stays in menu.state
		// 1.
		phone.ticks(2);
		assertEquals(1, phone.getInt("menu.state"));
	}

	@Test
	public void newGameLoadsMapZeroWithTheHero() throws Exception {
		Phone phone = Phone.start();
		// FIVE opens the menu and FIVE again picks entry 0, a new game.
		phone.press(FIVE, FIVE);
		// State 22 comes first while menu.state already reads 16; state 4, the dialogue state,
		// follows once the map is loaded.
		phone.waitFor("menu.world.state", 22);
		assertEquals(16, phone.getInt("menu.state"));
		phone.waitFor("menu.world.state", 4);
		assertEquals(37, phone.getInt("menu.map.stepIndex"));
		assertEquals(0, phone.getInt("Constants.currentLevel"));
		assertEquals(16, phone.getInt("menu.map.mapWidth"));
		// Half-tile units, so 12 and 12 put the hero on tile (6, 6) of the 16-wide map.
		assertEquals(12, phone.getInt("menu.world.player.posX"));
		assertEquals(12, phone.getInt("menu.world.player.posY"));
		assertEquals(60, phone.getInt("menu.world.player.hp"));
		assertEquals(10, phone.getInt("menu.world.player.gold"));
	}

	@Test
	public void walkingStopsAtBlockedTilesAndTheCameraFollows() throws Exception {
		Phone phone = Phone.newGame();
		int offsetX = phone.getInt("menu.map.offsetX");
		// Key '3' steps toward larger posX, and the camera offset must move with the hero.
		phone.press('3');
		assertTrue(phone.getInt("menu.world.player.posX") > 12);
		assertNotEquals(offsetX, phone.getInt("menu.map.offsetX"));
		// Back to column 6 (posX 12): two DOWN presses end at posY 13, the lower half of row 6,
		// because row 7 in that column is the pond.
		phone.set("menu.world.player.posX", 12);
		phone.press(DOWN, DOWN);
		assertEquals("the pond at (6, 7) stops him", 13, phone.getInt("menu.world.player.posY"));
		// At posX 0, key '7' would step past the left edge, so posX must not change.
		phone.set("menu.world.player.posX", 0);
		phone.press('7');
		assertEquals("the map's edge stops him", 0, phone.getInt("menu.world.player.posX"));
	}

	@Test
	public void storyOpensTheDialogueThatFiveTurnsAndTheRightSoftKeyLeaves() throws Exception {
		Phone phone = Phone.newGame();
		// The story event at (8, 6) has already opened dialogue state 4 when press returns, so no
		// wait is needed.
		stepInto(phone, 8, 6, RIGHT);
		assertEquals(4, phone.getInt("menu.world.state"));
		assertEquals("北边有药铺和兵器铺。知道了。", phone.get("menu.world.storyText"));
		phone.press(FIVE);
		// FIVE turns the page; the first page held exactly ten characters, so textRow advances to
		// 1.
		assertEquals("the ten characters of row 0 fill one page", 1, phone.getInt("menu.world.textRow"));
		phone.press(RIGHT_SOFT);
		assertEquals(0, phone.getInt("menu.world.state"));
		// Stepping right again from the same spot leaves the world in state 0: the story does not
		// reopen.
		phone.press(RIGHT);
		assertEquals("the story fires once", 0, phone.getInt("menu.world.state"));
	}

	@Test
	public void pickupsEquipOrDiscardAndGoldAddsOnce() throws Exception {
		Phone phone = Phone.newGame();
		// The iron sword at (6, 9) is better than the starting gear, so it is worn at once,
		// raising attack to 30.
		stepInto(phone, 6, 9, LEFT);
		assertEquals("得到铁剑   ", phone.get("menu.world.messageText"));
		assertEquals(30, phone.getInt("menu.world.player.attack"));
		// Each pickup's message must close back to state 0 before the next step is taken.
		phone.waitFor("menu.world.state", 0);
		stepInto(phone, 2, 14, DOWN);
		// The wooden sword is no better, so it is discarded and slot 0 keeps the iron sword's 1.
		assertEquals("得到木剑   无用,已丢弃。", phone.get("menu.world.messageText"));
		assertEquals(1, ((int[]) phone.get("menu.world.player.equipSlots"))[0]);
		phone.waitFor("menu.world.state", 0);
		// The silver at (3, 8) adds 50 to the starting 10.
		stepInto(phone, 3, 8, DOWN);
		assertEquals("得到50 两银子", phone.get("menu.world.messageText"));
		phone.waitFor("menu.world.state", 0);
		// stepInto resets the position, so the same tile can be entered again; this time there is
		// no message and gold stays 60.
		stepInto(phone, 3, 8, DOWN);
		assertEquals(0, phone.getInt("menu.world.state"));
		assertEquals(60, phone.getInt("menu.world.player.gold"));
	}

	@Test
	public void battleWinPaysAndLevelsUpAndDefeatEndsTheGame() throws Exception {
		Phone phone = Phone.newGame();
		// Nine experience is one short of the ten level 1 needs, so this win must raise the level.
		phone.set("menu.world.player.exp", 9);
		stepInto(phone, 11, 6, RIGHT);
		assertEquals(5, phone.getInt("menu.world.state"));
		assertEquals(30, phone.getInt("menu.world.monsterHp"));
		// One attack takes the monster from 30 to 14, a hit of 16; its answer takes the hero from
		// 60 to 53.
		phone.press(FIVE);
		phone.waitFor("menu.world.state", 8);
		assertEquals(14, phone.getInt("menu.world.monsterHp"));
		phone.waitFor("menu.world.state", 5);
		assertEquals(53, phone.getInt("menu.world.player.hp"));
		phone.press(FIVE);
		phone.waitFor("menu.world.state", 11);
		// Only a lower bound is asserted for the rolled gold.
		assertTrue(phone.getInt("menu.world.player.rolledGold") >= 4);
		phone.waitFor("menu.world.state", 12);
		assertEquals(2, phone.getInt("menu.world.player.level"));
		phone.waitFor("menu.world.state", 0);
		assertEquals(1, phone.getInt("menu.world.player.battleCount"));

		// The monster at (13, 13) beats the new hero: one FIVE leads to defeat state 9, and
		// RIGHT_SOFT from there returns to the title menu.
		stepInto(phone, 13, 13, RIGHT);
		phone.press(FIVE);
		phone.waitFor("menu.world.state", 9);
		phone.press(RIGHT_SOFT);
		assertEquals(1, phone.getInt("menu.state"));
	}

	@Test
	public void aLearnedSkillCostsMpAndHitsHarder() throws Exception {
		Phone phone = Phone.newGame();
		// The scene at (5, 11) opens a dialogue; RIGHT_SOFT closes it and the script goes on to
		// teach a skill, making learnedSkills 2.
		stepInto(phone, 5, 11, LEFT);
		phone.waitFor("menu.world.state", 4);
		phone.press(RIGHT_SOFT);
		phone.waitFor("menu.world.messageText", "悟得龙爪手 ");
		assertEquals(2, phone.getInt("menu.world.player.learnedSkills"));
		// The script has to end before the next step can reach the battle.
		phone.waitFor("menu.world.scriptRunning", false);

		stepInto(phone, 11, 6, RIGHT);
		// With 9 MP, DOWN and FIVE open the skill list (state 6) and DOWN picks the second skill.
		phone.set("menu.world.player.mp", 9);
		phone.press(DOWN, FIVE, DOWN);
		assertEquals(6, phone.getInt("menu.world.state"));
		phone.press(FIVE);
		assertEquals("without enough MP the key does nothing", 6, phone.getInt("menu.world.state"));
		phone.set("menu.world.player.mp", 20);
		// With 20 MP the skill fires: state 10, and 10 MP are spent.
		phone.press(FIVE);
		assertEquals(10, phone.getInt("menu.world.state"));
		assertEquals(10, phone.getInt("menu.world.player.mp"));
		phone.waitFor("menu.world.state", 11);
		// The skill deals three times the 16-point attack: 30 - 48 leaves the monster's HP field
		// at -18, not clamped at 0.
		assertEquals(30 - 16 * 3, phone.getInt("menu.world.monsterHp"));
	}

	@Test
	public void drugShopSellsForSilver() throws Exception {
		Phone phone = Phone.newGame();
		// The shopkeeper at (4, 3) opens dialogType 3; LEFT_SOFT enters the shop as world.state
		// 16.
		stepInto(phone, 4, 3, UP);
		assertEquals(3, phone.getInt("menu.world.dialogType"));
		phone.press(LEFT_SOFT);
		assertEquals(16, phone.getInt("menu.world.state"));
		// Buying row 0 costs 4 silver (10 to 6) and raises itemCounts[0] to 2; dialogType 7
		// confirms it.
		phone.press(FIVE);
		assertEquals(7, phone.getInt("menu.world.dialogType"));
		assertEquals(2, ((int[]) phone.get("menu.world.player.itemCounts"))[0]);
		assertEquals(6, phone.getInt("menu.world.player.gold"));
		// UP moves to a row priced above the 6 silver left, so the purchase is refused with
		// dialogType 8.
		phone.press(LEFT_SOFT, UP, FIVE);
		assertEquals("too little silver", 8, phone.getInt("menu.world.dialogType"));
		// Each RIGHT_SOFT backs out one level: from the refusal to dialogType 4, then to the map.
		phone.press(RIGHT_SOFT);
		assertEquals(4, phone.getInt("menu.world.dialogType"));
		phone.press(RIGHT_SOFT);
		assertEquals(0, phone.getInt("menu.world.state"));
	}

	@Test
	public void weaponShopSellsUnlockedRowsAndEquips() throws Exception {
		Phone phone = Phone.newGame();
		stepInto(phone, 8, 3, UP);
		assertEquals(5, phone.getInt("menu.world.dialogType"));
		// With no battles won, only row 0 is open, so DOWN leaves the cursor at 0.
		phone.press(LEFT_SOFT, DOWN);
		assertEquals("row 1 is locked", 0, phone.getInt("menu.world.menuCursor"));
		phone.press(FIVE);
		assertEquals("too little silver", 10, phone.getInt("menu.world.dialogType"));
		// With 100 silver, row 0 costs 12 (down to 88) and adds 6 to the base attack of 20.
		phone.set("menu.world.player.gold", 100);
		phone.press(LEFT_SOFT, FIVE);
		assertEquals(11, phone.getInt("menu.world.dialogType"));
		assertEquals(26, phone.getInt("menu.world.player.attack"));
		assertEquals(88, phone.getInt("menu.world.player.gold"));
		// A second copy is no better than the one worn, so dialogType 9 refuses it.
		phone.press(LEFT_SOFT, FIVE);
		assertEquals("no better than worn", 9, phone.getInt("menu.world.dialogType"));
		// Three battles open row 1; RIGHT moves to the list whose row 1 adds 6 to the base defense
		// of 5, again for 12 silver.
		phone.set("menu.world.player.battleCount", 3);
		phone.press(LEFT_SOFT, RIGHT, DOWN, FIVE);
		assertEquals(11, phone.getInt("menu.world.dialogType"));
		assertEquals(5 + 6, phone.getInt("menu.world.player.defense"));
		assertEquals(76, phone.getInt("menu.world.player.gold"));
	}

	@Test
	public void travelGoesToMapOneAndBack() throws Exception {
		Phone phone = Phone.newGame();
		// Map 1 is 30 tiles wide and the hero arrives on tile row 28; posY >> 1 turns half-tiles
		// into tiles.
		travelToMap1(phone);
		assertEquals(30, phone.getInt("menu.map.mapWidth"));
		assertEquals(28, phone.getInt("menu.world.player.posY") >> 1);
		// Stepping up into (28, 26) takes him back to map 0, at posX 12 again.
		stepInto(phone, 28, 26, UP);
		phone.waitFor("Constants.currentLevel", 0);
		assertEquals(16, phone.getInt("menu.map.mapWidth"));
		assertEquals(12, phone.getInt("menu.world.player.posX"));
	}

	@Test
	public void inGameMenuServesEveryEntry() throws Exception {
		Phone phone = Phone.newGame();
		// LEFT_SOFT opens the in-game menu (menu.state 20), and FIVE on entry 0 returns to play
		// (16).
		phone.press(LEFT_SOFT);
		assertEquals(20, phone.getInt("menu.state"));
		phone.press(FIVE);
		assertEquals(16, phone.getInt("menu.state"));
		// Entry 2 toggles sound, first to volume 0 and then back to 255; the menu stays open
		// between the presses.
		phone.press(LEFT_SOFT, DOWN, DOWN, FIVE);
		assertEquals(0, phone.getInt("MusicPlayer.volume"));
		phone.press(FIVE);
		assertEquals(255, phone.getInt("MusicPlayer.volume"));
		// Entry 3 opens world.state 3, and RIGHT_SOFT returns to the menu.
		phone.press(DOWN, FIVE);
		assertEquals(3, phone.getInt("menu.world.state"));
		phone.press(RIGHT_SOFT);
		assertEquals(20, phone.getInt("menu.state"));
		phone.set("menu.world.player.hp", 10);
		// With hp set to 10, the entry four rows on opens state 18, where FIVE brings hp to 50.
		phone.press(DOWN, DOWN, DOWN, DOWN, FIVE);
		assertEquals(18, phone.getInt("menu.world.state"));
		phone.press(FIVE);
		assertEquals(50, phone.getInt("menu.world.player.hp"));
		// Five rows further is the entry that asks with dialogType 12; LEFT_SOFT confirms and
		// drops to the title menu.
		phone.press(RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, FIVE);
		assertEquals(12, phone.getInt("menu.world.dialogType"));
		phone.press(LEFT_SOFT);
		assertEquals(1, phone.getInt("menu.state"));
	}

	@Test
	public void saveAndContinueRestoreTheGame() throws Exception {
		Phone phone = Phone.newGame();
		// The sword pickup gives the save something to carry: attack 30 and a flag in eventDone.
		stepInto(phone, 6, 9, LEFT);
		phone.waitFor("menu.world.state", 0);
		travelToMap1(phone);
		int posX = phone.getInt("menu.world.player.posX");
		// Opening the menu, choosing entry 1 and pressing LEFT_SOFT saves the game.
		phone.press(LEFT_SOFT, DOWN, FIVE, LEFT_SOFT);
		assertEquals(1, ((Number) phone.call("menu.world.player.saveData.getByte", SAVED)).intValue());
		// These presses leave for the title menu; reset is then called, so the values checked
		// after Continue (DOWN, FIVE) must come from the save.
		phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, FIVE, LEFT_SOFT);
		phone.call("menu.world.player.reset");
		phone.press(DOWN, FIVE);
		phone.waitFor("menu.world.state", 0);
		// Continue brings back the level, attack, event flag and the exact half-tile posX.
		assertEquals(1, phone.getInt("Constants.currentLevel"));
		assertEquals(30, phone.getInt("menu.world.player.attack"));
		assertEquals(1, ((byte[]) phone.get("menu.world.player.eventDone"))[6]);
		assertEquals(posX, phone.getInt("menu.world.player.posX"));
	}

	@Test
	public void aSaveOutlivesARestart() throws Exception {
		// --rms file keeps the record store in files, so it outlives each Phone.start.
		Phone phone = Phone.start("--rms", "file");
		RecordStore.deleteRecordStore("heroes_v11");
		RecordStore store = RecordStore.openRecordStore("heroes_v11", true);
		// Record ids start at 1, so deleting record 1 leaves a store whose only record is 2, of
		// 189 zero bytes.
		store.addRecord(new byte[189], 0, 189);
		store.addRecord(new byte[189], 0, 189);
		store.deleteRecord(1);
		store.closeRecordStore();
		phone = Phone.start("--rms", "file");
		phone.press(FIVE, DOWN, FIVE);
		phone.ticks(2);
		assertEquals("a store without record 1 holds no game to continue", 1, phone.getInt("menu.state"));

		// From an empty store: new game, close the opening dialogue, set gold to 77, save, then
		// reboot and Continue.
		RecordStore.deleteRecordStore("heroes_v11");
		phone = Phone.start("--rms", "file");
		phone.press(FIVE, FIVE);
		phone.waitFor("menu.world.state", 4);
		phone.press(RIGHT_SOFT);
		phone.set("menu.world.player.gold", 77);
		phone.press(LEFT_SOFT, DOWN, FIVE, LEFT_SOFT);
		phone = Phone.start("--rms", "file");
		phone.press(FIVE, DOWN, FIVE);
		phone.waitFor("menu.world.state", 0);
		assertEquals(77, phone.getInt("menu.world.player.gold"));
	}

	@Test
	public void instructionsTurnPagesAndReturn() throws Exception {
		Phone phone = Phone.start();
		// Entry 2 of the title menu opens the instructions (menu.state 4), with two pages.
		phone.press(FIVE, DOWN, DOWN, FIVE);
		assertEquals(4, phone.getInt("menu.state"));
		assertEquals(2, phone.getInt("pageCount"));
		// Two RIGHT presses stop at the last page, 1; key '4' turns back to 0.
		phone.press(RIGHT, RIGHT);
		assertEquals(1, phone.getInt("page"));
		phone.press('4');
		assertEquals(0, phone.getInt("page"));
		phone.press(RIGHT_SOFT);
		assertEquals(1, phone.getInt("menu.state"));
	}

	@Test
	public void aboutShowsTheVersionPage() throws Exception {
		Phone phone = Phone.start();
		// UP twice from 0 wraps to entry 3, the about page, shown as menu.state 3.
		phone.press(FIVE, UP, UP, FIVE);
		assertEquals(3, phone.getInt("menu.state"));
		phone.press(RIGHT_SOFT);
		assertEquals(1, phone.getInt("menu.state"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone phone = Phone.start();
		// UP from 0 wraps to entry 4, exit.
		phone.press(FIVE, UP, FIVE);
		// destroyed is a private field of Gamelet's superclass; it is polled for up to two
		// seconds.
		Field destroyed = phone.midlet.getClass().getSuperclass().getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		long end = System.currentTimeMillis() + 2000;
		while (!destroyed.getBoolean(phone.midlet) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertTrue("the MIDlet told the phone it is destroyed", destroyed.getBoolean(phone.midlet));
	}

	@Test
	public void scriptedScenesRunTheirOpcodes() throws Exception {
		Phone phone = Phone.newGame();
		// The first step into the guard's tile at (2, 12) plays a scene that leaves moveCount at
		// 1.
		stepInto(phone, 2, 12, DOWN);
		phone.waitFor("menu.world.messageText", "站住!再来一次。");
		phone.waitFor("menu.world.scriptRunning", false);
		assertEquals(1, phone.getInt("menu.world.player.moveCount"));
		// The second try runs further: once tick reaches 4 and the script ends, moveCount is 0 and
		// the hero stands on tile row 13, past the guard.
		stepInto(phone, 2, 12, DOWN);
		phone.waitFor("menu.world.player.tick", 4);
		phone.waitFor("menu.world.scriptRunning", false);
		assertEquals(0, phone.getInt("menu.world.player.moveCount"));
		assertEquals("walked through the guard's tile", 13, phone.getInt("menu.world.player.posY") >> 1);

		travelToMap1(phone);
		// At 1 hp, stepping into (22, 28) on map 1 rests him back to 60.
		phone.set("menu.world.player.hp", 1);
		stepInto(phone, 22, 28, DOWN);
		phone.waitFor("menu.world.scriptRunning", false);
		assertEquals("rested", 60, phone.getInt("menu.world.player.hp"));
		// (20, 20) opens a dialogue whose RIGHT_SOFT starts two fights in a row, with 40 and then
		// 30 monster HP.
		stepInto(phone, 20, 20, DOWN);
		phone.press(RIGHT_SOFT);
		assertEquals(40, phone.getInt("menu.world.monsterHp"));
		winBattle(phone);
		phone.waitFor("menu.world.monsterHp", 30);
		winBattle(phone);
		phone.waitFor("menu.world.scriptRunning", false);
		// With the bandit gone, DOWN walks on to posY 40 or more.
		phone.press(DOWN);
		assertTrue("the bandit is gone", phone.getInt("menu.world.player.posY") >= 40);
	}

	@Test
	public void theEndingRollsTheCredits() throws Exception {
		Phone phone = Phone.newGame();
		travelToMap1(phone);
		// On map 1 the event at (3, 3) ends the game; RIGHT_SOFT moves on to the credits,
		// menu.state 18.
		stepInto(phone, 3, 3, LEFT);
		phone.press(RIGHT_SOFT);
		phone.waitFor("menu.state", 18);
		// credits exposes lineCount and getLine, as TextData does.
		assertTrue(phone.getInt("menu.credits.lineCount") > 0);
		assertEquals("制作人员", phone.call("menu.credits.getLine", 0));
		phone.press(RIGHT_SOFT);
		assertEquals(1, phone.getInt("menu.state"));
	}

	@Test
	public void soundAndBacklightReachTheirStandIns() throws Exception {
		Phone phone = Phone.newGame();
		// gameClass keeps a dotted name as it is and loads it through the game's class loader;
		// lightLevel is private and static, hence getInt(null).
		Field light = phone.gameClass("com.nokia.mid.ui.DeviceControl").getDeclaredField("lightLevel");
		light.setAccessible(true);
		assertEquals("the backlight is on", 100, light.getInt(null));
		// _sound's state changes only through play and stop.
		assertEquals("section 0 plays the tune", PLAYING, phone.call("menu.soundPlayer._sound.getState"));
		phone.press(LEFT_SOFT, DOWN, DOWN, FIVE);
		assertEquals("sound off stops it", STOPPED, phone.call("menu.soundPlayer._sound.getState"));
		// Calling play directly while sound is off must not start the tune.
		phone.call("menu.soundPlayer.play");
		assertEquals("and mutes the next", STOPPED, phone.call("menu.soundPlayer._sound.getState"));
		// FIVE on the same menu entry turns sound back on, and the tune plays again.
		phone.press(FIVE);
		assertEquals(PLAYING, phone.call("menu.soundPlayer._sound.getState"));
	}
}
