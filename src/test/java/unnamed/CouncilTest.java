/*
 * Plays the monthly council and task work with the phone's keys and checks GameCanvas fields.
 * openCouncil sets the day to 30 and rests at the market, so the council opens at screen 19 once
 * the rest line is closed. toTasks and finishCouncil then step through the council one round at a
 * time, choosing a key from dialogOpen, subState and missionStage, and fail after a set number of
 * rounds. work opens a task with full stamina and works it once at the current place, checking the
 * animation screen 17 and the line that follows.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

/** The monthly council, the tasks it hands out, the work on them and handing them in. */
class CouncilTest {
	@Test
	void theCouncilOpensWithASpeechAndHandsOutTheChosenTask() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		openCouncil(phone);
		phone.waitFor("the speech", () -> c.dialogOpen);
		assertEquals("~本月会议开始，这个~月我们需要做下面的~事情，诸公请看：~", c.dialogText);
		toTasks(phone);
		phone.waitFor("the tasks", () -> GameCanvas.menuItems.length == 4);
		// The cursor on the third of the four tasks picks task type 3.
		phone.press("DOWN", "DOWN", "SELECT");
		assertEquals(3, c.taskType);
		phone.dismiss();
		// At missionStage 2 the choice awaits acceptance; SOFT1 declines and goes back to the list
		// at stage 0.
		assertEquals(2, c.missionStage);
		phone.press("SOFT1");
		assertEquals(0, c.missionStage);
		phone.press("SELECT");
		phone.dismiss();
		// SOFT2 accepts, and the general's answer is shown before the town returns.
		phone.press("SOFT2");
		assertEquals("~蜀子：~末将愿往！~", c.dialogText);
		phone.dismiss();
		phone.waitFor("the town", () -> c.screenState == 2);
		assertEquals(3, c.taskType);
		assertFalse(c.noTask);
		assertEquals(0, c.taskProgress);
	}

	@Test
	void theReportRebukesAnUnfinishedTaskAndPaysAFinishedOneBeforeTheReviewAndTheSpeech() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		c.taskType = 3;
		c.noTask = false;
		openCouncil(phone);
		phone.waitFor("the report", () -> c.dialogOpen);
		assertTrue(c.dialogText.startsWith("~蜀子将军没有完成任"));
		// The rebuke for an unfinished task leaves merit at the new game's 20.
		assertEquals(20, c.merit);
		finishCouncil(phone);

		// Finished task: merit 90 + 1 = 91 reaches the top band, so rank 2 becomes 3 after the
		// report.
		c.noTask = true;
		c.taskProgress = 100;
		c.merit = 90;
		c.rank = 2;
		openCouncil(phone);
		phone.waitFor("the report", () -> c.dialogOpen);
		assertEquals("~有劳蜀子将军了。~~蜀子完成任务功勋上~升1点。~", c.dialogText);
		assertEquals(91, c.merit);
		assertEquals(0, c.taskType);
		// Each line waits to be closed: the report, then the promotion it earned, then the speech.
		for (String line : new String[] { "~蜀子将军屡立战功，~擢升为大将军~", "~本月会议开始，这个~月我们需要做下面的~事情，诸公请看：~" }) {
			phone.dismiss();
			phone.waitFor("the next line", () -> c.dialogOpen);
			assertEquals(line, c.dialogText);
		}
		assertEquals(3, c.rank);
		phone.dismiss();
		// subState 4 with no line open is the task list.
		phone.waitFor("the tasks", () -> c.subState == 4 && !c.dialogOpen);
		finishCouncil(phone);
	}

	@Test
	void theRankReviewDemotesFirstThenPromotesByMeritBands() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		// merit, rank before, rank after
		int[][] cases = { { 17, 1, 0 }, { 18, 0, 1 }, { 51, 2, 1 }, { 52, 1, 2 }, { 90, 3, 2 }, { 91, 2, 3 },
				{ 55, 0, 2 }, { 30, 1, 1 } };
		for (int[] review : cases) {
			c.noTask = true;
			c.merit = (byte) review[0];
			c.rank = (byte) review[1];
			openCouncil(phone);
			// The review is over once subState reaches 3, or while subState 1 shows a line.
			phone.waitFor("the review", () -> c.subState >= 3 || c.subState == 1 && c.dialogOpen);
			assertEquals(review[2], c.rank, "merit " + review[0] + " at rank " + review[1]);
			finishCouncil(phone);
		}
	}

	@Test
	void rankZeroIsOfferedTwoTasks() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		// Merit 10 is under 18, so the review drops the new game's rank 1 to 0 before the task
		// list.
		c.merit = 10;
		openCouncil(phone);
		toTasks(phone);
		phone.waitFor("the tasks", () -> GameCanvas.menuItems.length == 2);
		assertArrayEquals(new String[] { "战地勘察", "制造武器" }, GameCanvas.menuItems);
		// The two-entry list wraps both ways.
		phone.press("UP");
		assertEquals(1, c.cursor);
		phone.press("DOWN");
		assertEquals(0, c.cursor);
	}

	@Test
	void taskWorkCostsNinetyStaminaAndAddsItsStatToTheProgress() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		// Survey, weapon and training work are expected to add 5, 6 and 8 progress with virtue 40,
		// wisdom 50 and command 70.
		c.virtue = 40;
		c.wisdom = 50;
		c.command = 70;
		work(phone, 1, "~勘察工作进展顺利，~完成了对局部地区的~勘察。~");
		assertEquals(5, c.taskProgress);
		// Each work costs 90 stamina, so 100 becomes 10.
		assertEquals(10, c.stamina);
		// 10 stamina is short of 90, so only the shortage line opens and progress stays at 5.
		phone.act(2);
		assertEquals("~体力不足……~~", c.dialogText);
		assertEquals(5, c.taskProgress);
		phone.dismiss();
		// From the market, destination 5 is the forge.
		phone.moveTo(5);
		c.taskProgress = 0;
		work(phone, 2, "~铸造工作进展顺利，~武器制造任务尚未完~成~");
		assertEquals(6, c.taskProgress);
		phone.moveTo(4);
		c.taskProgress = 0;
		work(phone, 3, "~蜀子治军严明，练兵~有方，士兵训练度增~加。~");
		assertEquals(8, c.taskProgress);
	}

	@Test
	void progressStopsAtOneHundredWhichFinishesTheTask() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		c.virtue = 40;
		// 90 + 5 = 95; the next work would reach 100, and progress stops there.
		c.taskProgress = 90;
		work(phone, 1, "~勘察工作进展顺利，~完成了对局部地区的~勘察。~");
		assertEquals(95, c.taskProgress);
		assertFalse(c.noTask);
		c.stamina = 100;
		phone.act(2);
		phone.waitFor("the line", () -> c.dialogOpen);
		assertEquals("~勘察任务已完成，可~以去王宫交任务了~", c.dialogText);
		assertEquals(100, c.taskProgress);
		// Reaching 100 marks the task as done and points the player to the palace.
		assertTrue(c.noTask);
		phone.dismiss();
	}

	@Test
	void aFinishedTaskHandedInAtThePalaceEarnsMeritAndItsItem() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		// Day 10 is before day 21, so the reward includes an item.
		c.day = 10;
		c.taskType = 2;
		c.taskProgress = 100;
		// Arriving at the palace with a finished task pays 1 merit (20 becomes 21) and puts the
		// item for task 2 in slot 1.
		phone.moveTo(0);
		phone.waitFor("the reward", () -> c.dialogOpen);
		assertTrue(c.dialogText.startsWith("~蜀子将军果然不负本~王重托！赏！~蜀子得到了宝物紫锦"));
		assertEquals(21, c.merit);
		assertArrayEquals(new byte[] { 0, 1, 0, 0 }, c.items);
		assertEquals(0, c.taskType);
		assertEquals(0, c.taskProgress);
	}

	@Test
	void eachTaskKindEarnsItsOwnItemBeforeDayTwentyOneAndOnlyMeritAfter() {
		Phone phone = Phone.town();
		GameCanvas c = phone.canvas;
		// Once at the palace, setting a finished task is enough to open the reward line without
		// any key.
		phone.moveTo(0);
		c.day = 20;
		// Task n fills slot n - 1, and merit grows from 20 to 24.
		for (int task = 1; task <= 4; task++) {
			c.taskType = (byte) task;
			c.taskProgress = 100;
			phone.waitFor("the reward", () -> c.dialogOpen);
			phone.dismiss();
		}
		assertArrayEquals(new byte[] { 1, 1, 1, 1 }, c.items);
		assertEquals(24, c.merit);
		// From day 21 the reward is merit only.
		c.day = 21;
		c.taskType = 1;
		c.taskProgress = 100;
		phone.waitFor("the thanks", () -> c.dialogOpen);
		assertEquals("~有劳蜀子将军了。~~蜀子完成任务功勋上~升1点。~", c.dialogText);
		assertEquals(25, c.merit);
		assertArrayEquals(new byte[] { 1, 1, 1, 1 }, c.items);
		assertEquals(0, c.taskType);
	}

	/** Takes on the task at the place it is worked, with full stamina, and works it once. */
	private static void work(Phone phone, int task, String line) {
		GameCanvas c = phone.canvas;
		// An open task with full stamina makes the place's third action entry do the work.
		c.taskType = (byte) task;
		c.noTask = false;
		c.stamina = 100;
		phone.act(2);
		phone.waitFor("the animation", () -> c.screenState == 17);
		phone.waitFor("the line", () -> c.dialogOpen);
		assertEquals(line, c.dialogText);
		phone.dismiss();
	}

	/** Rests at the market on the last day of the month, with no survey or campaign on, and waits for the council. */
	private static void openCouncil(Phone phone) {
		GameCanvas c = phone.canvas;
		// Day 30 is the last day of the month: the rest moves it to day 1, and the council
		// follows.
		c.day = 30;
		phone.act(2);
		phone.waitFor("the rest line", () -> c.dialogOpen);
		phone.dismiss();
		phone.waitFor("the council", () -> c.screenState == 19);
	}

	/** Pages through the council's lines up to the task choice. */
	private static void toTasks(Phone phone) {
		GameCanvas c = phone.canvas;
		// Closes lines until subState 4 shows with no line open, failing after 200 rounds.
		for (int i = 0; c.subState != 4 || c.dialogOpen; i++) {
			if (i == 200) {
				fail("no task choice");
			}
			phone.dismiss();
			Phone.pause(30);
		}
	}

	/** Plays the council through: each line dismissed, the task under the cursor chosen and accepted. */
	private static void finishCouncil(Phone phone) {
		GameCanvas c = phone.canvas;
		// Up to 20 rounds until the town returns: SELECT closes lines and, at stage 0, picks the
		// task under the cursor; SOFT2 accepts at stage 2; otherwise it waits for the next step.
		for (int i = 0; c.screenState != 2; i++) {
			if (i == 20) {
				fail("the council did not end");
			}
			if (c.dialogOpen || c.subState == 4 && c.missionStage == 0) {
				phone.press("SELECT");
			} else if (c.missionStage == 2) {
				phone.press("SOFT2");
			} else {
				Phone.pause(30);
			}
		}
	}
}
