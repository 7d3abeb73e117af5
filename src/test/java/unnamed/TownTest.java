/*
 * Tests the town from Phone.town, which starts at the market (location 8). Moving picks from a
 * list of the other places, and the talk route's houses are locations 4 to 7. Rest, study, talk,
 * line paging and the system menu are checked through GameCanvas fields and the text in
 * dialogText.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.jupiter.api.Test;

import src.gameMidlet;

/** The town: moving, the pages and lines of each place, rest and the system menu. */
class TownTest {
	@Test
	void movingListsTheOtherPlacesAndLeavingAHouseSaysFarewell() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		// SELECT opens the action menu, and SOFT1 closes it.
		phone.press("SELECT");
		assertTrue(c.actionMenuOpen);
		phone.press("SOFT1");
		assertFalse(c.actionMenuOpen);
		// The action menu's first entry is move.
		phone.press("SELECT", "SELECT");
		assertTrue(c.locationMenuOpen);
		// Waits for the list to be rebuilt for the market, with the palace first.
		phone.waitFor("the destinations", () -> GameCanvas.menuItems.length == 6 && "王宫".equals(GameCanvas.menuItems[0]));
		assertArrayEquals(new String[] { "王宫", "军师府", "关府", "张府", "练兵场", "锻造所" }, GameCanvas.menuItems);
		phone.press("SOFT1");
		assertTrue(c.actionMenuOpen && !c.locationMenuOpen);
		// The fourth place, 张府, is location 4.
		phone.press("SELECT", "DOWN", "DOWN", "DOWN", "SELECT");
		assertEquals(4, c.location);
		assertNotNull(c.mapBackground);
		assertNotNull(c.portrait);

		phone.act(0);
		// From location 4, destination 5 is the market. The farewell line must be closed before
		// the move happens.
		for (int i = 0; i < 5; i++) {
			phone.press("DOWN");
		}
		phone.press("SELECT");
		assertEquals("~蜀子：末将告退！~~", c.dialogText);
		assertEquals(4, c.location);
		phone.dismiss();
		phone.waitFor("the market", () -> c.location == 8);
		assertNotNull(c.mapBackground);
	}

	@Test
	void statusOpensFromTheActionMenuAndBackOrSelectReturns() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		phone.act(1);
		assertEquals(3, c.screenState);
		phone.press("SOFT1");
		assertEquals(2, c.screenState);
		phone.press("SELECT");
		assertEquals(3, c.screenState);
		phone.press("SELECT");
		assertEquals(2, c.screenState);
	}

	@Test
	void talkAtEachHouseSaysOneOfItsLines() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		String[][] lines = {
				{ "~来！蜀子！", "~想在沙场上" },
				{ "~统御力对于", "~训练兵马要" },
				{ "~本王一生征战", "~德高才能望重", "~每月一日都是" },
				{ "~当今三分天下", "~智将在战场上", "~吾夜观天象" } };
		// From the market, destination 3 reaches location 4; from each house, destinations 2, 0
		// and 0 lead on to 5, 6 and 7.
		int[] route = { 3, 2, 0, 0 };
		for (int house = 0; house < 4; house++) {
			phone.moveTo(route[house]);
			assertEquals(4 + house, c.location);
			phone.act(2);
			assertTrue(c.dialogOpen);
			boolean known = false;
			for (String line : lines[house]) {
				// Any of the house's lines passes, matched by its opening.
				known |= c.dialogText.startsWith(line);
			}
			assertTrue(known, c.dialogText);
			phone.dismiss();
		}
	}

	@Test
	void studyAtEachHouseTrainsItsStatForThirtyStamina() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		// Locations 4, 5, 6 and 7 train strength, command, virtue and wisdom. Each study costs 30,
		// so three studies leave 100 - 90 = 10.
		phone.moveTo(3);
		study(phone, "~蜀子经张飞将军指点~武艺，武力增加1点~");
		assertEquals(21, c.strength);
		assertEquals(70, c.stamina);
		phone.moveTo(2);
		study(phone, "~蜀子向关羽将军研习~统兵之道，统御力上~升1点.~");
		assertEquals(21, c.command);
		phone.moveTo(0);
		study(phone, "~蜀子与主公进行一番~深谈，如沐春风，德~望加1点~");
		assertEquals(29, c.virtue);
		assertEquals(10, c.stamina);
		c.stamina = 100;
		phone.moveTo(0);
		study(phone, "~蜀子听诸葛丞相讲解~兵法，智力上升1点~");
		assertEquals(29, c.wisdom);
		assertEquals(70, c.stamina);
	}

	private static void study(Phone phone, String line) {
		phone.act(3);
		phone.waitFor("the animation", () -> phone.canvas.screenState == 17);
		phone.waitFor("the line", () -> phone.canvas.dialogOpen);
		assertEquals(line, phone.canvas.dialogText);
		phone.dismiss();
	}

	@Test
	void studyNeedsThirtyStaminaAndStopsAtOneHundred() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		phone.moveTo(3);
		// 29 is one short of the 30 a study needs.
		c.stamina = 29;
		phone.act(3);
		assertEquals("~体力不足……~~", c.dialogText);
		assertEquals(29, c.stamina);
		assertEquals(20, c.strength);
		phone.dismiss();
		c.stamina = 100;
		// At the cap of 100 the study is refused before any stamina is spent, and no animation
		// screen opens.
		c.strength = 100;
		phone.act(3);
		assertEquals("~武力已达上限，无须~修炼~", c.dialogText);
		assertEquals(100, c.stamina);
		assertEquals(100, c.strength);
		assertEquals(2, c.screenState);
	}

	@Test
	void restOnTheLastDayOfTheMonthOpensTheCouncilAfterItsLine() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		// The new game's day is 30, so this rest refills 40 stamina to 100, moves the day to 1 and
		// then opens the council.
		c.stamina = 40;
		phone.act(2);
		// The fade starts as soon as rest is chosen.
		assertTrue(c.fading);
		phone.waitFor("the rest line", () -> c.dialogOpen);
		assertEquals("~休息一夜，蜀子的体~力恢复了~", c.dialogText);
		assertEquals(100, c.stamina);
		assertEquals(1, c.day);
		assertEquals(2, c.screenState);
		phone.dismiss();
		phone.waitFor("the council", () -> c.screenState == 19);
	}

	@Test
	void restAddsEightyStaminaAtTwentyOrLessElseRefillsAndMovesOnOneDay() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		// Stamina before and after: 5 is at most 20 and gains 80, giving 85; 50 is refilled to
		// 100.
		int[][] cases = { { 5, 85 }, { 50, 100 } };
		// Two rests from day 12 make it day 14.
		c.day = 12;
		for (int[] rest : cases) {
			c.stamina = (byte) rest[0];
			phone.act(2);
			phone.waitFor("the rest line", () -> c.dialogOpen);
			assertEquals(rest[1], c.stamina);
			phone.dismiss();
		}
		assertEquals(14, c.day);
		// With a survey on, rest is the fourth entry of the market's menu.
		c.taskType = 1;
		c.noTask = false;
		c.stamina = 10;
		phone.act(3);
		phone.waitFor("the rest line", () -> c.dialogOpen);
		assertEquals(90, c.stamina);
		assertEquals(15, c.day);
		phone.dismiss();
		assertEquals(2, c.screenState);
	}

	@Test
	void aLinePagesTwoRowsASelectAndClosesAfterItsLastTilde() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		phone.moveTo(2);
		phone.act(3);
		phone.waitFor("the study line", () -> c.dialogOpen);
		// The line opens on row index 1, and each SELECT moves on two rows: 1 becomes 3, and the
		// next SELECT closes it.
		assertEquals(1, c.dialogScrollIndex);
		phone.press("SELECT");
		assertTrue(c.dialogOpen);
		assertEquals(3, c.dialogScrollIndex);
		phone.press("SELECT");
		assertFalse(c.dialogOpen);
		// A line opened by a key press lands on its first row while the key is held.
		c.stamina = 0;
		phone.act(3);
		assertEquals(1, c.dialogScrollIndex);
		phone.press("SELECT");
		assertFalse(c.dialogOpen);
	}

	@Test
	void systemMenuContinuesSavesOpensHelpTogglesMusicAndReturnsToTheTitle() throws Exception {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		// SOFT2 opens the system menu (screen 15); SOFT2 on its first entry goes back to the town.
		phone.press("SOFT2");
		assertEquals(15, c.screenState);
		phone.press("SOFT2");
		assertEquals(2, c.screenState);
		phone.press("SOFT2", "DOWN", "SOFT2");
		assertEquals("~      保存成功~~", c.dialogText);
		// Byte 0 of the record is the location, 8 for the market.
		assertEquals(8, Phone.record("sanguo")[0]);
		phone.dismiss();
		// Record IDs in a record store are not reused, so after this the store has no record 1 and
		// the next save is expected to open no line.
		RecordStore store = RecordStore.openRecordStore("sanguo", false);
		store.addRecord(new byte[1], 0, 1);
		store.deleteRecord(1);
		store.closeRecordStore();
		phone.press("SOFT2", "DOWN", "SOFT2");
		assertEquals(2, c.screenState);
		assertFalse(c.dialogOpen, "a save that could not be written is no success");
		// Two DOWNs reach help (screen 9), and SOFT1 returns to the system menu.
		phone.press("SOFT2", "DOWN", "DOWN", "SOFT2");
		assertEquals(9, c.screenState);
		phone.press("SOFT1");
		assertEquals(15, c.screenState);
		// The next entry toggles music, and each SOFT2 flips it.
		phone.press("DOWN", "SOFT2");
		assertFalse(gameMidlet.musicOn);
		phone.press("SOFT2");
		assertTrue(gameMidlet.musicOn);
		// The last entry returns to the title, which loads its background.
		phone.press("DOWN", "SOFT2");
		phone.waitFor("the title", () -> c.screenState == 1 && c.menuActive);
		assertNotNull(c.menuBackground);
	}

	@Test
	void hidingTheGameInTheTownOpensTheSystemMenuAndStopsTheMusic() {
		Phone phone = Phone.town();
		assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());
		// Showing another Displayable hides the canvas; the game opens the system menu and stops
		// the player, which leaves it PREFETCHED.
		phone.midlet.display.setCurrent(new Form("call"));
		phone.waitFor("the system menu", () -> phone.canvas.screenState == 15);
		assertEquals(Player.PREFETCHED, GameCanvas.musicPlayer.getState());
	}

	@Test
	void musicPlaysTheMidiFileWhileTheSettingIsOn() throws Exception {
		// The music resource must parse as a standard MIDI sequence.
		assertNotNull(MidiSystem.getSequence(new BufferedInputStream(GameCanvas.class.getResourceAsStream("/res/1.mid"))));
		Phone phone = Phone.town();
		assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());
		phone.press("SOFT2");
		assertEquals(Player.PREFETCHED, GameCanvas.musicPlayer.getState());
		// Three DOWNs reach the music entry to turn it off, and three UPs return to the first
		// entry to go back to the town; the music stays stopped.
		phone.press("DOWN", "DOWN", "DOWN", "SOFT2", "UP", "UP", "UP", "SOFT2");
		assertFalse(gameMidlet.musicOn);
		assertEquals(2, phone.canvas.screenState);
		assertEquals(Player.PREFETCHED, GameCanvas.musicPlayer.getState());
	}
}
