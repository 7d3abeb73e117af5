/*
 * Checks a new game's opening figures and the save record's round trip. saveAndContinue saves from
 * the town's system menu, ends the MIDlet and starts it again without clearing the record stores,
 * then picks Continue. The canvas it returns belongs to the new MIDlet, so its figures can only
 * come from the record.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** A new game, and a saved one continued. */
class GameTest {
	@Test
	void newGameTellsItsStoryAndOpensTheTownAtTheMarket() {
		Phone phone = Phone.title(true);
		GameCanvas c = phone.canvas;
		phone.press("SELECT");
		phone.waitFor("the intro text", () -> c.screenState == 11);
		phone.press("SELECT");
		assertEquals(150, c.panelY);
		phone.press("SELECT");
		phone.waitFor("the story", () -> c.screenState == 18);
		phone.press("SELECT");
		assertTrue(c.confirmReady);
		phone.press("SELECT");
		phone.waitFor("the town", () -> c.screenState == 2);
		// A new game opens at the market (location 8) on day 30, with these figures, rank 1 and no
		// task.
		assertEquals(8, c.location);
		assertEquals(30, c.day);
		assertArrayEquals(new byte[] { 100, 20, 20, 28, 28, 20, 1 },
				new byte[] { c.stamina, c.command, c.strength, c.wisdom, c.virtue, c.merit, c.rank });
		assertEquals(0, c.taskType);
		assertTrue(c.noTask);
	}

	@Test
	void continueOpensTheSavedPlaceWithTheSavedFigures() throws Exception {
		Phone phone = Phone.town();
		// Destination 1 from the market is location 7, where study costs 30 stamina and raises
		// wisdom from 28 to 29.
		phone.moveTo(1);
		phone.act(3);
		phone.waitFor("the study line", () -> phone.canvas.dialogOpen);
		phone.dismiss();
		GameCanvas c = saveAndContinue(phone);
		assertEquals(7, c.location);
		assertEquals(70, c.stamina);
		assertEquals(29, c.wisdom);
		assertNotNull(c.portrait);
	}

	@Test
	void continueWithNoRecordStartsANewGameInTheTown() {
		Phone phone = Phone.title(true);
		GameCanvas c = phone.canvas;
		// DOWN and SELECT choose Continue; the stores were cleared, so a new game starts instead.
		phone.press("DOWN", "SELECT");
		phone.waitFor("the town", () -> c.screenState == 2);
		assertEquals(8, c.location);
		assertEquals(30, c.day);
		assertEquals(20, c.merit);
	}

	@Test
	void theSaveRecordLayoutIsReadBackByContinue() throws Exception {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		// Each field gets its own value, so each byte of the record points to its field.
		c.stamina = 55;
		c.command = 31;
		c.strength = 42;
		c.wisdom = 63;
		c.virtue = 74;
		c.merit = 85;
		c.rank = 2;
		c.day = 17;
		c.taskType = 3;
		c.taskProgress = 46;
		c.items = new byte[] { 1, 2, 3, 4 };
		c.noTask = false;
		c.sceneSlideIn = false;
		c.panelY = -133;
		c.enemyType = 2;
		GameCanvas d = saveAndContinue(phone);
		byte[] saved = Phone.record("sanguo");
		// The first eleven bytes follow the field order compared below, location first, and bytes
		// 11 to 14 hold the items.
		assertArrayEquals(new byte[] { 8, 55, 31, 42, 63, 74, 85, 2, 17, 3, 46, 1, 2, 3, 4, 1, -1, -33 },
				Arrays.copyOf(saved, 18));
		assertEquals(1, saved[22]);
		assertArrayEquals(new byte[] { 8, 55, 31, 42, 63, 74, 85, 2, 17, 3, 46 },
				new byte[] { d.location, d.stamina, d.command, d.strength, d.wisdom, d.virtue, d.merit, d.rank,
						d.day, d.taskType, d.taskProgress });
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, d.items);
		assertFalse(d.noTask);
		assertFalse(d.sceneSlideIn);
		assertEquals(-133, d.panelY);
		assertEquals(2, d.enemyType);
	}

	/** Saves from the system menu, ends the game, starts it again and continues the record. */
	private static GameCanvas saveAndContinue(Phone phone) {
		// SOFT2 opens the system menu, DOWN moves to save, and SOFT2 runs it.
		phone.press("SOFT2", "DOWN", "SOFT2");
		phone.waitFor("the save line", () -> phone.canvas.dialogOpen);
		phone.dismiss();
		phone.midlet.destroyApp(true);
		// false keeps the record stores the save just wrote.
		Phone again = Phone.title(false);
		again.press("DOWN", "SELECT");
		again.waitFor("the town", () -> again.canvas.screenState == 2);
		return again.canvas;
	}
}
