import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenge mode: the stage list, a stage's seats with their guesses, the stage result and the retry dialog. */
public class ChallengeTest {
	@Test
	public void aStageClearsWhenTheSumOfTheGuessesStaysUnderItsTarget() throws Exception {
		openList();
		int unlocked = Game.getInt("highestUnlockedStage");
		// stage 0 by touch: the first tap focuses its row, the second opens it
		int x = Game.getInt("listX") + Game.getInt("listRowWidth") / 2, y = 98 + Game.getInt("rowHeight") / 2;
		Game.tap(x, y);
		Game.tap(x, y);
		Game.waitUntil("the stage summary", 10000, () -> Game.state() == 9 && Game.getInt("subState") == 13);
		assertEquals(0, Game.getInt("stageIndex"));

		// 50,000 or more is above what the computer can ask after the first round (at most 48,607) and above
		// every box value, so each guess is taken
		int[] guesses = { 50000, 60000, 70000, 60000, 50000 };
		for (int seat = 0; seat < 5; seat++) {
			boolean touch = seat % 2 == 1;
			assertEquals(seat, Game.getInt("seat"));
			confirmUntil("the guess panel", touch, () -> Game.getInt("subState") == 10);
			guess(guesses[seat], touch);
			assertEquals(guesses[seat] * 100, Game.getInt("bidAmount"));
			confirmUntil("the seat result", touch, () -> Game.getInt("subState") == 12);
			assertEquals(guesses[seat] * 100, Game.getInt("lastScore"));
			int next = seat + 1;
			if (next < 5)
				confirmUntil("the next seat", touch, () -> Game.getInt("seat") == next && Game.getInt("subState") == 13);
		}
		confirmUntil("the stage result", false, () -> Game.getInt("subStage") == 1);
		// 290,000 is under stage 0's target of 320,000
		assertEquals(290000, (Integer) Game.call("totalScore") / 100);
		assertTrue((Boolean) Game.get("stageTargetMet"));
		Game.press(Game.FIRE);
		Game.waitUntil("the stage cleared page", 5000, () -> Game.getInt("subStage") == 2);
		int[] scores = (int[]) Game.get("scoreTable");
		for (int seat = 0; seat < 5; seat++)
			assertEquals(guesses[seat] * 100, scores[seat]);
		assertEquals(unlocked + 1, Game.getInt("highestUnlockedStage"));
		Game.press(Game.FIRE);
		Game.waitForState(32, 5000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(7, 5000);
	}

	@Test
	public void aGuessOverTheTargetFailsTheStageAndTheDialogRetriesItOrGoesBackToTheList() throws Exception {
		openList();
		Game.press(Game.FIRE);
		Game.waitUntil("the stage summary", 10000, () -> Game.state() == 9 && Game.getInt("subState") == 13);
		for (int round = 0; round < 2; round++) {
			boolean touch = round == 1;
			confirmUntil("the guess panel", touch, () -> Game.getInt("subState") == 10);
			guess(999999, touch);
			confirmUntil("the stage result", touch, () -> Game.getInt("subStage") == 1);
			assertEquals(0, Game.getInt("seat"));
			assertFalse((Boolean) Game.get("stageTargetMet"));
			confirmUntil("the retry dialog", touch, () -> Game.state() == 27);
			assertEquals(438, Game.getInt("dialogTextId"));
			if (!touch) {
				// "yes" (selected first) plays the stage again from its first seat
				assertEquals(0, Game.getInt("menuIndex"));
				Game.press(Game.FIRE);
				Game.waitUntil("the stage summary", 5000, () -> Game.state() == 9 && Game.getInt("subState") == 13);
				assertEquals(0, Game.getInt("seat"));
			} else {
				// "no" goes back to the stage list
				int[] no = (int[]) Game.get("noButtonRect");
				Game.tap(no[0] + no[2] / 2, no[1] + no[3] / 2);
				Game.tap(no[0] + no[2] / 2, no[1] + no[3] / 2);
				Game.waitForState(32, 5000);
			}
		}
		// the right soft key by touch leaves the list for the main menu
		Game.tap(Game.getInt("rightSoftKeyX") + Game.getInt("softKeyWidth") / 2, Game.getInt("softKeyY") + Game.getInt("softKeyHeight") / 2);
		Game.waitForState(7, 5000);
	}

	private static void openList() throws Exception {
		if (Game.canvas == null)
			Game.toMainMenu();
		else
			Game.backToMainMenu();
		while (((int[]) Game.get("activeMenu"))[Game.getInt("menuIndex")] != 2)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(32, 5000);
	}

	/** Confirms by the fire key or by a tap in the middle of the screen until done holds. */
	private static void confirmUntil(String what, boolean touch, Game.Check done) throws Exception {
		Game.waitUntil(what, 60000, () -> {
			if (done.ok())
				return true;
			if (touch)
				Game.tap(120, 150);
			else
				Game.press(Game.FIRE);
			return done.ok();
		});
	}

	/** Enters six digits, most significant first, then OK: by digit keys, or by taps on the digit panel. */
	private static void guess(int value, boolean touch) throws Exception {
		String digits = String.format("%06d", value);
		for (char c : digits.toCharArray()) {
			int d = c - '0';
			if (touch)
				Game.tap(Game.getInt("panelX") + 35 * (d % 5) + 17, Game.getInt("panelY") + 32 * (d / 5) + 15);
			else
				Game.press(c);
		}
		assertEquals(0, Game.getInt("bidCursor"));
		if (touch)
			Game.tap(190, 205);
		else
			Game.press(Game.FIRE);
		Game.waitUntil("the guess to be taken", 5000, () -> Game.getInt("subState") == 4);
	}
}
