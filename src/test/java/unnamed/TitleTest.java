/*
 * Tests the splash, the title menu and its entries outside the game. The title entries by index
 * are 0 new game, 1 Continue, 2 settings, 3 help, 4 about and 5 exit, and the index wraps at both
 * ends. Exit writes the music setting as byte 0 of record store Set, 1 for on and 0 for off, and
 * the next start reads it back.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import src.gameMidlet;

/** The splash, the title menu and the entries that stay outside the game. */
class TitleTest {
	@Test
	void splashLeadsToTheLogoAndATitleMenuThatWraps() {
		Phone phone = Phone.start(true);
		GameCanvas c = phone.canvas;
		// The splash is screen 0; the logo (screen 1) comes first, and the menu takes keys only
		// later.
		assertEquals(0, c.screenState);
		phone.waitFor("the logo", () -> c.screenState == 1);
		assertFalse(c.menuActive);
		phone.waitFor("the menu", () -> c.menuActive);
		// UP from entry 0 wraps to 5; DOWN twice from 5 gives 0 and then 1.
		phone.press("UP");
		assertEquals(5, c.menuIndex);
		phone.press("DOWN", "DOWN");
		assertEquals(1, c.menuIndex);
	}

	@Test
	void settingsToggleMusicAndTheSettingIsKeptInSet() throws Exception {
		Phone phone = Phone.title(true);
		assertTrue(gameMidlet.musicOn);
		phone.press("DOWN", "DOWN", "SELECT");
		phone.waitFor("the settings", () -> phone.canvas.screenState == 10);
		phone.press("SOFT2");
		assertFalse(gameMidlet.musicOn);
		phone.press("SOFT1");
		phone.waitFor("the title", () -> phone.canvas.screenState == 1);
		// Back on the title at entry 2, three DOWNs reach exit.
		phone.press("DOWN", "DOWN", "DOWN", "SELECT");
		phone.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertEquals(0, Phone.record("Set")[0]);

		// Setting it to true first shows that the next start reads off from Set.
		gameMidlet.musicOn = true;
		Phone.title(false);
		assertFalse(gameMidlet.musicOn);
	}

	@Test
	void helpScrollsWithinItsTextAndBackReturnsToTheTitle() {
		Phone phone = Phone.title(true);
		GameCanvas c = phone.canvas;
		phone.press("UP", "UP", "UP", "SELECT");
		phone.waitFor("the help", () -> c.screenState == 9);
		// The scroll stops at 0 going up, and from 20 it stops at 21 going down.
		phone.press("UP");
		assertEquals(0, c.helpScroll);
		phone.press("DOWN");
		assertEquals(1, c.helpScroll);
		c.helpScroll = 20;
		phone.press("DOWN", "DOWN");
		assertEquals(21, c.helpScroll);
		phone.press("SOFT1");
		phone.waitFor("the title", () -> c.screenState == 1);
	}

	@Test
	void aboutShowsItsPictureAndBackReturns() {
		Phone phone = Phone.title(true);
		phone.press("UP", "UP", "SELECT");
		phone.waitFor("the about page", () -> phone.canvas.screenState == 20);
		assertTrue(phone.canvas.aboutImage != null);
		phone.press("SOFT1");
		phone.waitFor("the title", () -> phone.canvas.screenState == 1);
	}

	@Test
	void exitFromTheTitleOrTheSystemMenuSavesTheSettingAndEnds() throws Exception {
		Phone phone = Phone.title(true);
		phone.press("UP", "SELECT");
		phone.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertEquals(1, Phone.record("Set")[0]);

		Phone again = Phone.town();
		// Town starts a new MIDlet, so the system menu exit is checked on its own.
		assertNotSame(phone.midlet, again.midlet);
		again.press("SOFT2");
		again.waitFor("the system menu", () -> again.canvas.screenState == 15);
		// UP from the system menu's first entry reaches its exit entry.
		again.press("UP", "SOFT2");
		again.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != again.midlet);
	}
}
