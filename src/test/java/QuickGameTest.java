import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Main-menu entry 3, the quick game: name entry, one game by keys (two offers refused, a box swap, the
 * third offer taken), the pause menu, and one game by taps. The methods run in name order, each going on
 * from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickGameTest {
	private static final int KEY_2 = 50, KEY_3 = 51;

	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu();
	}

	@Test
	public void a_nameEntryTakesLettersByKeyAndTapThenLoadsTheGame() throws Exception {
		assertEquals(3, ((int[]) Game.get("activeMenu"))[Game.getInt("menuIndex")]);
		Game.press(Game.FIRE);
		Game.waitForState(17, 5000);
		// without a name the confirm row is skipped both ways, and back returns to the menu
		assertEquals("", Game.get("playerName"));
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(0, Game.getInt("menuIndex"));
		Game.press(Game.UP);
		assertEquals(2, Game.getInt("menuIndex"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(7, 5000);
		assertFalse((Boolean) Game.get("hasSave"));
		Game.press(Game.FIRE);
		Game.waitForState(17, 5000);

		// multi-tap: 2 2 gives B, a new digit commits it, a second later the pending D is committed
		Game.press(KEY_2);
		Game.press(KEY_2);
		Game.press(KEY_3);
		assertEquals("B", Game.get("playerName"));
		Game.waitUntil("the pending letter", 3000, () -> "BD".equals(Game.get("playerName")));
		Game.press(Game.SOFT_LEFT);
		assertEquals("B", Game.get("playerName"));
		// the on-screen keyboard: 9 keys of 26 px a row from y 140; '-' deletes
		tapKey('O');
		tapKey('A');
		tapKey('-');
		tapKey('B');
		assertEquals("BOB", Game.get("playerName"));

		// character type by key and by the row's left arrow, option wraps both ways
		Game.press(Game.DOWN);
		int characterType = Game.getInt("playerCharacterType");
		Game.press(Game.RIGHT);
		assertEquals(1 - characterType, Game.getInt("playerCharacterType"));
		Game.tap(10, 65);
		assertEquals(characterType, Game.getInt("playerCharacterType"));
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertEquals(1, Game.getInt("chosenOptionIndex"));
		Game.tap(10, 105);
		Game.tap(10, 105);
		assertEquals(((int[]) Game.get("optionIds")).length - 1, Game.getInt("chosenOptionIndex"));

		Game.press(Game.DOWN);
		assertEquals(3, Game.getInt("menuIndex"));
		Game.press(Game.FIRE);
		Game.waitForState(16, 5000);
		assertEquals("BOB", Game.get("nameText"));
		assertTrue((Boolean) Game.get("hasSave"));
		Game.waitForState(9, 30000);
		assertEquals(0, sub());
	}

	@Test
	public void b_gamePlaysThroughByKeysRefusingTwoOffersSwappingAndTakingTheThird() throws Exception {
		// the audience plays first, then the presenter talks
		Game.waitUntil("the presenter", 10000, () -> Game.getInt("introStep") == 2);
		long before = (Long) Game.get("quickGameMoney");
		for (int i = 0; i < 2; i++) {
			playTo(false, "an offer", QuickGameTest::atOffer);
			assertOfferFitsTheBoard(Game.getInt("currentOffer"));
			assertTrue("no deal is preselected", (Boolean) Game.get("declineSelected"));
			Game.press(Game.FIRE);
			Game.waitUntil("the refusal", 10000, () -> page() == 8);
			assertFalse((Boolean) Game.get("dealTaken"));
		}

		// after round 3 the swap offer; the swap board opens on a free box
		playTo(false, "the swap offer", () -> sub() == 4 && page() == 9);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.waitUntil("the swap board", 10000, () -> sub() == 8);
		Game.press(Game.RIGHT);
		int[][] grid = (int[][]) Game.get("gridLayout");
		int box = grid[Game.getInt("boxCursorRow")][Game.getInt("boxCursorCol")] - 1;
		int held = Game.getInt("chosenIndex");
		assertFalse(((boolean[]) Game.get("boxTaken"))[box]);
		Game.press(Game.FIRE);
		assertEquals(box, Game.getInt("chosenIndex"));
		assertEquals(((int[]) Game.get("slotValues"))[box], Game.getInt("heldValue"));
		assertFalse("the old box is back on the board", ((boolean[]) Game.get("boxTaken"))[held]);

		playTo(false, "the third offer", QuickGameTest::atOffer);
		int offer = Game.getInt("currentOffer");
		assertOfferFitsTheBoard(offer);
		Game.press(Game.LEFT);
		assertFalse((Boolean) Game.get("declineSelected"));
		Game.press(Game.FIRE);
		Game.waitUntil("the deal", 10000, () -> (Boolean) Game.get("dealTaken"));
		assertEquals(offer, Game.getInt("lastScore"));

		// the own box is revealed, then the texts, then the score pages
		playTo(false, "the reveal", () -> sub() == 7);
		playTo(false, "the score pages", () -> Game.state() == 12);
		assertEquals(offer, Game.getInt("lastScore"));
		assertEquals(before + offer / 100, (long) (Long) Game.get("quickGameMoney"));
		assertEquals(offer, Game.getInt("quickBestDeal"));
		Game.press(Game.RIGHT);
		assertEquals(1, Game.getInt("statsPage"));
		Game.press(Game.LEFT);
		assertEquals(0, Game.getInt("statsPage"));
		Game.press(Game.FIRE);
		Game.waitForState(7, 20000);
	}

	@Test
	public void c_pauseMenuResumesTogglesSoundAndConfirmsTheWayOut() throws Exception {
		// with a saved contestant the game loads at once
		Game.press(Game.FIRE);
		Game.waitUntil("game loading", 5000, () -> Game.state() != 7);
		assertEquals(16, Game.state());
		Game.waitForState(9, 30000);
		Game.waitUntil("the presenter", 10000, () -> Game.getInt("introStep") == 2);

		// the left soft key by tap opens the pause; a second tap on a row takes it
		Game.tap(30, 385);
		Game.waitUntil("the pause", 3000, () -> sub() == 5);
		assertEquals(0, Game.getInt("menuIndex"));
		boolean sound = (Boolean) Game.get("soundEnabled");
		Game.press(Game.DOWN);
		// down between the confirm and the end of its cursor animation does not change the row taken
		Game.call("keyPressed", Game.FIRE);
		Game.waitUntil("the confirm", 3000, () -> (Boolean) Game.get("selectionConfirmed"));
		synchronized (Game.canvas) {
			assertTrue((Boolean) Game.get("selectionConfirmed"));
			Game.call("keyReleased", Game.FIRE);
			Game.call("keyPressed", Game.DOWN);
		}
		Game.waitUntil("sound off", 3000, () -> (Boolean) Game.get("soundEnabled") != sound);
		Game.call("keyReleased", Game.DOWN);
		assertEquals(1, Game.getInt("menuIndex"));
		assertEquals(5, sub());
		Game.press(Game.FIRE);
		Game.waitUntil("sound on", 3000, () -> (Boolean) Game.get("soundEnabled") == sound);
		Game.tap(120, 133);
		Game.tap(120, 133);
		Game.waitUntil("the game again", 3000, () -> sub() == 0);

		// main menu asks first; "no" is preselected and returns to the pause
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals(3, Game.getInt("menuIndex"));
		Game.press(Game.FIRE);
		Game.waitForState(27, 3000);
		assertEquals(1, Game.getInt("menuIndex"));
		Game.press(Game.FIRE);
		Game.waitForState(9, 3000);
		assertEquals(5, sub());
		Game.press(Game.FIRE);
		Game.waitForState(27, 3000);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitForState(7, 20000);
		assertFalse((Boolean) Game.get("careerMode"));
	}

	@Test
	public void d_gamePlaysByTapsTakingTheFirstOffer() throws Exception {
		int[] headerItem = (int[]) Game.get("headerItemRect");
		Game.tap(headerItem[0] + headerItem[2] / 2, headerItem[1] + headerItem[3] / 2);
		Game.waitForState(9, 30000);
		long before = (Long) Game.get("quickGameMoney");
		playTo(true, "an offer", QuickGameTest::atOffer);
		int offer = Game.getInt("currentOffer");
		assertOfferFitsTheBoard(offer);
		Game.tap(50, 292);
		assertFalse((Boolean) Game.get("declineSelected"));
		Game.tap(50, 292);
		Game.waitUntil("the deal", 10000, () -> (Boolean) Game.get("dealTaken"));
		assertEquals(offer, Game.getInt("lastScore"));
		playTo(true, "the score pages", () -> Game.state() == 12);
		assertEquals(before + offer / 100, (long) (Long) Game.get("quickGameMoney"));
		Game.tap(60, 20);
		assertEquals(1, Game.getInt("statsPage"));
		Game.tap(120, 200);
		Game.waitForState(7, 20000);
	}

	/** Plays on until stop: opens the box under the cursor (taps: the last free box) and confirms texts. */
	private static void playTo(boolean touch, String what, Game.Check stop) throws Exception {
		long end = System.currentTimeMillis() + 300000;
		while (!stop.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out playing to " + what + " (sub-state " + sub() + ")");
			int sub = Game.state() == 9 ? sub() : -1;
			if (sub == 2 && Game.getInt("phase") == 1)
				openBox(touch);
			else if (sub == 0 || sub == 11 || sub == 4 && page() != 3 && page() != 4 && page() != 7 && page() != 9
					|| sub == 3 && Game.getInt("revealProgress") == 105 || sub == 7 && Game.getInt("finalRevealPhase") == 2
					|| sub == 8 && Game.getInt("swapPhase") == 2 && Game.getInt("slideX") == 129) {
				if (touch)
					Game.tap(120, 100);
				else
					Game.press(Game.FIRE);
			} else
				Game.frames(1);
		}
	}

	private static void openBox(boolean touch) throws Exception {
		int[][] grid = (int[][]) Game.get("gridLayout");
		boolean[] taken = (boolean[]) Game.get("boxTaken");
		int row = Game.getInt("boxCursorRow"), col = Game.getInt("boxCursorCol");
		assertFalse("the cursor rests on a free box", taken[grid[row][col] - 1]);
		if (touch) {
			for (int r = 0; r < grid.length; r++)
				for (int c = 0; c < grid[r].length; c++)
					if (!taken[grid[r][c] - 1]) {
						row = r;
						col = c;
					}
			// rows of 30 px from y 171; even rows from x 9, odd rows from x 30, boxes 44 px apart
			int x = (row % 2 == 0 ? 9 : 30) + col * 44 + 22, y = 171 + row * 30 + 15;
			boolean selected = row == Game.getInt("boxCursorRow") && col == Game.getInt("boxCursorCol");
			Game.tap(x, y);
			if (!selected) {
				assertEquals(row, Game.getInt("boxCursorRow"));
				Game.tap(x, y);
			}
		} else
			Game.press(Game.FIRE);
		int box = grid[row][col] - 1;
		Game.waitUntil("box " + (box + 1) + " to open", 20000, () -> ((boolean[]) Game.get("boxTaken"))[box]);
		int value = ((int[]) Game.get("slotValues"))[box];
		assertTrue("its value is off the board", ((boolean[]) Game.get("prizeTaken"))[value]);
		assertFalse(value == Game.getInt("heldValue"));
	}

	private static boolean atOffer() throws Exception {
		return sub() == 4 && page() == 7 && (Boolean) Game.get("cursorShown") && !(Boolean) Game.get("sliding");
	}

	/** The offer is below the mean of the values in play (the held box and those left on the board). */
	private static void assertOfferFitsTheBoard(int offer) throws Exception {
		int[] targets = (int[]) Game.get("prizeValues");
		boolean[] gone = (boolean[]) Game.get("prizeTaken");
		int held = Game.getInt("heldValue");
		long sum = 0;
		int count = 0;
		for (int v = 0; v < 24; v++) {
			if (!gone[v] || v == held) {
				sum += v == 0 ? targets[0] : targets[v] * 100L;
				count++;
			}
		}
		assertEquals((Integer) Game.call("countUnsolved") + 1, count);
		long mean = sum / count;
		assertTrue("offer " + offer + " for a mean of " + mean, offer <= mean && offer > mean * 45 / 100 - 100000);
	}

	private static void tapKey(char key) throws Exception {
		int i = new String((char[]) Game.get("NAME_CHARS")).indexOf(key);
		Game.tap(i % 9 * 26 + 13, 140 + i / 9 * 26 + 13);
	}

	private static int sub() throws Exception {
		return Game.getInt("subState");
	}

	private static int page() throws Exception {
		return Game.getInt("page");
	}
}
