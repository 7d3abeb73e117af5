/*
 * Drives the campaign battle with the phone's keys and checks the figures of the battle menu and
 * the canvas. In b.state, 0 is the battle menu, 4 the enemy's turn, 3 victory, 5 the end by flight
 * or defeat, 10 the item list and 11 the skill list. Each test first calls campaign, which opens a
 * campaign task and chooses its action at the market, then waits for screen 16.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/** The campaign's battle: attack, skills, items, flight, the enemy's turn and how it ends. */
class BattleTest {
	@Test
	void attacksTradeBlowsWithTheEnemyUntilVictoryReturnsToTheTown() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		// With strength 100, the first attack is expected to take the enemy from 30 hp to 19.
		c.strength = 100;
		// Starting a campaign adds 3 progress, capped at 100: 95 becomes 100 here, and 50 becomes
		// 53 in the flight test.
		c.taskProgress = 95;
		BattleMenu b = campaign(phone);
		// Starting the campaign costs 90 stamina, so the new game's 100 drops to 10.
		assertEquals(10, c.stamina);
		assertEquals(100, c.taskProgress);
		assertFalse(c.noTask);
		assertEquals("土匪", b.enemyName);
		assertEquals(30, b.enemyStats[3]);
		phone.press("SELECT");
		phone.waitFor("the enemy's turn", () -> b.state == 4);
		assertEquals(19, b.enemyStats[3]);
		phone.waitFor("the battle menu", () -> b.state == 0);
		assertEquals(32, b.hp);
		// Up to four more attacks, each waiting until the turn returns to the menu or ends in
		// victory.
		for (int i = 0; b.state != 3 && i < 4; i++) {
			phone.press("SELECT");
			phone.waitFor("the turn's end", () -> b.state == 0 || b.state == 3);
		}
		assertEquals(3, b.state);
		// The win marks the task as done before the next SELECT leaves the battle for the town.
		phone.waitFor("the task done", () -> c.noTask);
		phone.press("SELECT");
		phone.waitFor("the town", () -> c.screenState == 2);
		// The town's music is playing again after the battle.
		assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());
	}

	@Test
	void skillsComeWithRankHitByStrengthAndCostAShareOfMp() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		c.rank = 3;
		c.strength = 30;
		// Enemy type 2 starts with 100 hp, where the default bandit has 30.
		c.enemyType = 2;
		BattleMenu b = campaign(phone);
		assertEquals(3, b.skillNames.length);
		assertEquals(100, b.enemyStats[3]);
		// Enemy hp and mp after each cast: hits of 9, 13 and 18, and each cast costs 7 mp.
		int[][] casts = { { 91, 28 }, { 78, 21 }, { 60, 14 } };
		for (int skill = 0; skill < 3; skill++) {
			// DOWN and SELECT open the skill list from the menu, and the inner loop steps down to
			// this round's skill.
			phone.press("DOWN", "SELECT");
			assertEquals(11, b.state);
			for (int i = 0; i < skill; i++) {
				phone.press("DOWN");
			}
			phone.press("SELECT");
			phone.waitFor("the enemy's turn", () -> b.state == 4);
			assertEquals(casts[skill][0], b.enemyStats[3]);
			assertEquals(casts[skill][1], b.mp);
			phone.waitFor("the battle menu", () -> b.state == 0);
		}
		// Three enemy turns, each hitting for 13, taken from 48 hp.
		assertEquals(48 - 3 * 13, b.hp);
	}

	@Test
	void theLastDirectionPressedMovesTheCursorAndItemsHealByTheirRulesAndAnEmptyOneCostsNoTurn() {
		Phone phone = Phone.town();
		BattleMenu b = campaign(phone);
		// With two directions held, the one pressed last moves the cursor: RIGHT then LEFT lands
		// on 6, LEFT then RIGHT on 8.
		phone.pressWhileHolding("RIGHT", "LEFT");
		assertEquals(6, b.menuCursor);
		phone.pressWhileHolding("LEFT", "RIGHT");
		assertEquals(8, b.menuCursor);
		phone.press("RIGHT", "SELECT");
		assertEquals(10, b.state);
		// All the new game's item slots are empty, so the list closes at once; the pause confirms
		// no enemy turn follows, because hp stays at 36.
		phone.press("SELECT");
		assertEquals(0, b.state);
		Phone.pause(300);
		assertEquals(36, b.hp);
		// item slot, hp, mp before, hp, mp after the enemy's blow of 4
		int[][] uses = { { 0, 20, 25, 30, 25 }, { 0, 30, 25, 32, 25 }, { 1, 36, 10, 32, 20 }, { 1, 36, 20, 32, 25 },
				{ 2, 5, 25, 32, 25 }, { 3, 36, 3, 32, 25 } };
		// Against the blow of 4, slot 0 raises hp with a cap of 36 (20 becomes 34), slot 1 raises
		// mp with a cap of 25 (10 becomes 20), and slots 2 and 3 refill hp and mp.
		for (int[] use : uses) {
			phone.canvas.items[use[0]] = 1;
			b.hp = use[1];
			b.mp = use[2];
			// Each earlier row used up its item, so only this row's slot is held and the same keys
			// choose it.
			phone.press("RIGHT", "SELECT", "SELECT");
			phone.waitFor("the enemy's turn", () -> b.state == 4);
			phone.waitFor("the battle menu", () -> b.state == 0);
			assertEquals(use[3], b.hp);
			assertEquals(use[4], b.mp);
			assertEquals(0, phone.canvas.items[use[0]]);
		}
	}

	@Test
	void flightOrDefeatCostsAMeritAndProgressDownToZero() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		c.taskProgress = 50;
		BattleMenu b = campaign(phone);
		assertEquals(53, c.taskProgress);
		// RIGHT, DOWN and SELECT choose flight, which ends the battle at state 5 with no enemy
		// turn.
		phone.press("RIGHT", "DOWN", "SELECT");
		assertEquals(5, b.state);
		phone.press("SELECT");
		phone.waitFor("the town", () -> c.screenState == 2);
		// Flight takes 1 merit (20 becomes 19) and the 3 progress the start added (53 becomes 50).
		assertEquals(19, c.merit);
		assertEquals(50, c.taskProgress);

		// The first campaign left 10 stamina, too little to start another.
		c.stamina = 100;
		campaign(phone);
		// Defeat would take 1 merit and 3 progress here, but both stop at zero.
		c.merit = 0;
		c.taskProgress = 2;
		// With 1 hp, the enemy's reply to the next attack ends in defeat.
		b.hp = 1;
		phone.press("SELECT");
		phone.waitFor("the defeat", () -> b.state == 5);
		phone.press("SELECT");
		phone.waitFor("the town", () -> c.screenState == 2);
		assertEquals(0, c.merit);
		assertEquals(0, c.taskProgress);
	}

	/** Takes on a campaign and starts it from the market. */
	private static BattleMenu campaign(Phone phone) {
		GameCanvas c = phone.canvas;
		// Task type 4 with a task open makes the market's third action entry start the campaign.
		c.taskType = 4;
		c.noTask = false;
		phone.act(2);
		phone.waitFor("the battle", () -> c.screenState == 16);
		return c.battleMenu;
	}
}
