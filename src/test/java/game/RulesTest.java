/*
 * Checks single game rules on a running game: each test starts a new game through Phone.newGame,
 * then sets fields, calls the game's methods directly or presses keys, and asserts the numbers
 * that result. runScript swaps in a hand-built script so one opcode or condition runs alone, and
 * JobsTest.stepInto places the hero for the battles and shops.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on, each group on a game running in MicroEmulator. */
public class RulesTest {
	/**
	 * Path prefix of the hero's fields, joined with a field name.
	 */
	private static final String PLAYER = "menu.world.player.";

	/** Runs the given script records as a section of their own. */
	static void runScript(Phone phone, int[]... records) throws Exception {
		// Records are six bytes each; a shorter array leaves its tail zero and each value is cut
		// to a byte, so {24, 3, 7} becomes 24 3 7 0 0 0.
		byte[] bytes = new byte[records.length * 6];
		for (int i = 0; i < records.length; i++) {
			for (int j = 0; j < records[i].length; j++) {
				bytes[i * 6 + j] = (byte) records[i][j];
			}
		}
		// Replaces the loaded script with one section that starts at record 0 and holds every
		// given record; the counts must match the new arrays.
		phone.set(PLAYER + "scriptRecords", bytes);
		phone.set(PLAYER + "scriptSectionStarts", new short[] { 0 });
		phone.set(PLAYER + "scriptSectionCount", 1);
		phone.set(PLAYER + "scriptRecordCount", records.length);
		// The tests read their results as soon as this call returns.
		phone.call("menu.world.beginScriptSection", 0);
	}

	@Test
	public void damageHasAFloorOfOneAndASkillMultipliesIt() throws Exception {
		Phone phone = Phone.newGame();
		JobsTest.stepInto(phone, 11, 6, RIGHT);
		// Defense 50 against the hero's attack leaves the minimum hit of 1 (30 to 29); attack 2
		// against his defense also does 1 (60 to 59).
		phone.set("menu.world.monsterDefense", 50);
		phone.set("menu.world.monsterAttack", 2);
		phone.press(FIVE);
		phone.waitFor("menu.world.state", 8);
		assertEquals("attack below defense still hits for 1", 29, phone.getInt("menu.world.monsterHp"));
		phone.waitFor("menu.world.state", 5);
		assertEquals("the monster's weak hit too", 59, phone.getInt(PLAYER + "hp"));
		// DOWN, FIVE, FIVE use skill 0, which doubles the minimum: 29 to 27.
		phone.press(DOWN, FIVE, FIVE);
		phone.waitFor("menu.world.state", 8);
		assertEquals("skill 0 doubles the floor", 27, phone.getInt("menu.world.monsterHp"));
		// Changed mid-battle, these stats must carry the monster to a win: state 9, with hp at or
		// below 0.
		phone.set("menu.world.monsterDefense", 4);
		phone.set("menu.world.monsterAttack", 70);
		phone.waitFor("menu.world.state", 9);
		assertTrue(phone.getInt(PLAYER + "hp") <= 0);
	}

	@Test
	public void levelUpTakesLevelTimesTenExperience() throws Exception {
		Phone phone = Phone.newGame();
		// At level 1, 9 experience is not enough, so levelUp returns false.
		phone.set(PLAYER + "exp", 9);
		assertEquals(false, phone.call(PLAYER + "levelUp"));
		// From level 2 with 45 experience it climbs to level 4 with 5 left over, refilling hp to
		// the new maxHp, which gains at least 16.
		phone.set(PLAYER + "level", 2);
		phone.set(PLAYER + "exp", 45);
		phone.set(PLAYER + "hp", 1);
		assertEquals(true, phone.call(PLAYER + "levelUp"));
		assertEquals(4, phone.getInt(PLAYER + "level"));
		assertEquals(5, phone.getInt(PLAYER + "exp"));
		assertEquals(phone.getInt(PLAYER + "maxHp"), phone.getInt(PLAYER + "hp"));
		assertTrue(phone.getInt(PLAYER + "maxHp") >= 60 + 16);
	}

	@Test
	public void equippingTakesOnlyBetterGearAndReplacesItsBonus() throws Exception {
		Phone phone = Phone.newGame();
		// Item 1 beats the starting gear; 0 is worse and 1 again only equal, so both are refused.
		assertEquals(true, phone.call(PLAYER + "tryEquip", 1));
		assertEquals(false, phone.call(PLAYER + "tryEquip", 0));
		assertEquals(false, phone.call(PLAYER + "tryEquip", 1));
		assertEquals(true, phone.call(PLAYER + "tryEquip", 2));
		// Item 2 replaces item 1: attack is the base 20 plus its 15, not plus both bonuses.
		assertEquals(20 + 15, phone.getInt(PLAYER + "attack"));
		// Items 7 and 6 go to the defense side: 7 is taken, 6 refused, leaving the base 5 plus 6.
		assertEquals(true, phone.call(PLAYER + "tryEquip", 7));
		assertEquals(false, phone.call(PLAYER + "tryEquip", 6));
		assertEquals(5 + 6, phone.getInt(PLAYER + "defense"));
		// Ids 12 and -1 are refused as well.
		assertEquals(false, phone.call(PLAYER + "tryEquip", 12));
		assertEquals(false, phone.call(PLAYER + "tryEquip", -1));
	}

	@Test
	public void itemsRestoreUpToTheMaximumAndRunOut() throws Exception {
		Phone phone = Phone.newGame();
		// get returns the game's own array, so writes to counts change the hero's stock directly.
		int[] counts = (int[]) phone.get(PLAYER + "itemCounts");
		counts[0] = 1;
		counts[2] = 1;
		counts[4] = 1;
		phone.set(PLAYER + "hp", 50);
		// Item 0 heals but stops at maxHp 60; its count drops to 0, and a second use changes
		// nothing.
		phone.call(PLAYER + "useItem", 0);
		assertEquals(60, phone.getInt(PLAYER + "hp"));
		assertEquals(0, counts[0]);
		phone.set(PLAYER + "hp", 1);
		phone.call(PLAYER + "useItem", 0);
		assertEquals("none left", 1, phone.getInt(PLAYER + "hp"));
		assertEquals(0, counts[0]);
		// Item 2 takes hp from 1 to 60, and item 4 refills mp from 0 to 20.
		phone.call(PLAYER + "useItem", 2);
		assertEquals(60, phone.getInt(PLAYER + "hp"));
		phone.set(PLAYER + "mp", 0);
		phone.call(PLAYER + "useItem", 4);
		assertEquals(20, phone.getInt(PLAYER + "mp"));
	}

	@Test
	public void shopsChargeTheirPricesAndUnlockRowsEveryThreeBattles() throws Exception {
		Phone phone = Phone.newGame();
		JobsTest.stepInto(phone, 4, 3, UP);
		// Row 3 of the drug shop costs 15, and a purchase with exactly the price goes through.
		phone.set(PLAYER + "gold", 15);
		phone.press(LEFT_SOFT, DOWN, DOWN, DOWN, FIVE);
		assertEquals("exactly the price", 0, phone.getInt(PLAYER + "gold"));
		assertEquals(2, ((int[]) phone.get(PLAYER + "itemCounts"))[3]);
		// Two RIGHT_SOFT presses leave the shop for the map.
		phone.press(RIGHT_SOFT, RIGHT_SOFT);
		JobsTest.stepInto(phone, 8, 3, UP);
		// Rows unlock every three battles: at 5, DOWN twice stops on row 1; at 6, row 2 opens,
		// since battleCount is read again on the next move.
		phone.set(PLAYER + "battleCount", 5);
		phone.set(PLAYER + "gold", 30);
		phone.press(LEFT_SOFT, DOWN, DOWN);
		assertEquals(1, phone.getInt("menu.world.menuCursor"));
		phone.set(PLAYER + "battleCount", 6);
		phone.press(DOWN, FIVE);
		assertEquals(11, phone.getInt("menu.world.dialogType"));
		assertEquals("钢剑 costs twice its value", 0, phone.getInt(PLAYER + "gold"));
	}

	@Test
	public void theSaveRecordRoundTripsEveryField() throws Exception {
		Phone phone = Phone.newGame();
		// Values beyond 255 and 32767 would fail if a field were kept in a byte or a signed short.
		int[] values = { 300, 290, 500, 480, 1000, 700, 40000, 9999 };
		String[] fields = { "maxHp", "hp", "maxMp", "mp", "attack", "defense", "gold", "exp" };
		for (int i = 0; i < fields.length; i++) {
			phone.set(PLAYER + fields[i], values[i]);
		}
		phone.set(PLAYER + "level", 9);
		phone.set(PLAYER + "battleCount", 33);
		phone.set(PLAYER + "moveCount", 2);
		phone.set(PLAYER + "actionCount", 3);
		phone.set(PLAYER + "turnCount", 4);
		phone.set(PLAYER + "learnedSkills", 2);
		((int[]) phone.get(PLAYER + "equipSlots"))[1] = 8;
		((int[]) phone.get(PLAYER + "itemCounts"))[5] = 7;
		((int[]) phone.get(PLAYER + "skillLevels"))[3] = 6;
		((byte[]) phone.get(PLAYER + "eventDone"))[12] = 1;
		// After save, reset and a newly constructed saveData, load has to bring back every value
		// set above.
		phone.call(PLAYER + "save");
		phone.call(PLAYER + "reset");
		phone.set(PLAYER + "saveData", phone.gameClass("SaveData").getConstructor().newInstance());
		phone.call(PLAYER + "load");
		for (int i = 0; i < fields.length; i++) {
			assertEquals(fields[i], values[i], phone.getInt(PLAYER + fields[i]));
		}
		assertEquals(9, phone.getInt(PLAYER + "level"));
		assertEquals(33, phone.getInt(PLAYER + "battleCount"));
		// Only the sum of the three counters, 9, is compared.
		assertEquals(2 + 3 + 4, phone.getInt(PLAYER + "moveCount") + phone.getInt(PLAYER + "actionCount") + phone.getInt(PLAYER + "turnCount"));
		assertEquals(2, phone.getInt(PLAYER + "learnedSkills"));
		assertEquals(8, ((int[]) phone.get(PLAYER + "equipSlots"))[1]);
		assertEquals(7, ((int[]) phone.get(PLAYER + "itemCounts"))[5]);
		assertEquals(6, ((int[]) phone.get(PLAYER + "skillLevels"))[3]);
		assertEquals(1, ((byte[]) phone.get(PLAYER + "eventDone"))[12]);
	}

	@Test
	public void scriptConditionsPickTheirBranchAndCountersCount() throws Exception {
		Phone phone = Phone.newGame();
		// value, operator, target, whether the "then" record runs
		int[][] cases = { { 5, 0, 4, 1 }, { 4, 0, 4, 0 }, { 4, 1, 4, 1 }, { 3, 1, 4, 0 }, { 3, 2, 4, 1 }, { 4, 2, 4, 0 }, { 9, 7, 4, 1 } };
		// Operator 0 passes 5 against 4 but not 4 against 4, operator 1 passes 4 but not 3,
		// operator 2 passes 3 but not 4, and operator 7 passes 9.
		for (int[] c : cases) {
			phone.set(PLAYER + "moveCount", 0);
			phone.set(PLAYER + "actionCount", 0);
			phone.set(PLAYER + "turnCount", 0);
			// Counter 3 is set to v + 2 and lowered by 2, so the condition compares v with the
			// target; when it holds, actionCount becomes 1 and 14 skips the turnCount record,
			// otherwise only turnCount becomes 1.
			runScript(phone, new int[] { 24, 3, c[0] + 2 }, new int[] { 25, 3, 2 }, new int[] { 13, 3, c[1], c[2] },
					new int[] { 24, 4, 1 }, new int[] { 14 }, new int[] { 24, 5, 1 });
			String which = c[0] + " op " + c[1] + " " + c[2];
			assertEquals(which, c[3], phone.getInt(PLAYER + "actionCount"));
			assertEquals(which, 1 - c[3], phone.getInt(PLAYER + "turnCount"));
		}
		// Operand 2 reads the battle tier: with 30 battles, operator 1 against 2 holds and the
		// then record sets actionCount.
		phone.set(PLAYER + "battleCount", 30);
		phone.set(PLAYER + "actionCount", 0);
		runScript(phone, new int[] { 13, 2, 1, 2 }, new int[] { 24, 4, 1 });
		assertEquals("30 battles are tier 2", 1, phone.getInt(PLAYER + "actionCount"));
	}

	@Test
	public void scriptEventFlagsMarkAndClearEvents() throws Exception {
		Phone phone = Phone.newGame();
		// The live eventDone array; records 15 and 20 with operands 0, 11, 6 set and clear its
		// entry 4.
		byte[] done = (byte[]) phone.get(PLAYER + "eventDone");
		runScript(phone, new int[] { 15, 0, 11, 6 });
		assertEquals(1, done[4]);
		runScript(phone, new int[] { 20, 0, 11, 6 });
		assertEquals(0, done[4]);
		// posX 21 is tile 10 and posY 12 is tile 6, so moveDir 1 puts (11, 6) in front; record 26
		// marks that event done.
		phone.set(PLAYER + "posX", 21);
		phone.set(PLAYER + "posY", 12);
		phone.set(PLAYER + "moveDir", 1);
		runScript(phone, new int[] { 26 });
		assertEquals("the event in front of the hero", 1, done[4]);
		// (11, 6) holds the battle the other tests start; marked done, stepping into it leaves the
		// world in state 0.
		phone.press(RIGHT);
		assertEquals(0, phone.getInt("menu.world.state"));
	}
}
