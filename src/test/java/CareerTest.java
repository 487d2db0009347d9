import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career mode from main-menu entry 1: a new contestant, the hub, a level played to its result, the shop, the
 * pause menu before a level. The tests share one MIDlet and run in name order: the first creates the contestant
 * the others use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu();
	}

	@AfterClass
	public static void quit() throws Exception {
		Game.set("quitFlag", true);
	}

	@Test
	public void a_aNewContestantPlaysTheFirstLevelByKeysAndWinsItsPrize() throws Exception {
		openCareer();
		Game.waitForState(17, 5000);
		// multi-tap: 2 gives A, 3 gives D (committing A), 4 gives G; leaving the name row commits G
		Game.press(50);
		Game.press(51);
		Game.press(52);
		Game.press(Game.DOWN);
		assertEquals("ADG", Game.get("playerName"));
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);

		// appearance editor: one swatch to the right in section 0, then down to "done" and confirm
		Game.waitForState(31, 5000);
		Game.press(Game.RIGHT);
		assertEquals(1, ((byte[]) Game.get("appearanceBytes"))[1]);
		while (Game.getInt("currentSection") != 4)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitUntil("the confirm dialog", 5000, () -> Game.state() == 27 && Game.getInt("dialogTextId") == 331);
		Game.press(Game.FIRE);
		Game.waitForState(28, 5000);
		assertEquals(0L, Game.get("careerMoney"));

		// hub entry 0 opens the board: its intro first, then the 4x5 grid on the first level
		Game.press(Game.FIRE);
		Game.waitUntil("the board", 5000, () -> Game.state() == 8 && Game.getInt("careerScreen") == 1);
		Game.press(Game.FIRE);
		assertTrue((Boolean) Game.get("boardOpen"));
		assertEquals(0, Game.getInt("gridRow") * 5 + Game.getInt("gridCol"));
		Game.press(Game.FIRE);

		int prize = playLevel();
		assertTrue("prize " + prize, prize >= 15000);
		// the low part is shown as two decimals after the total, 0 before this level
		assertTrue(resultText, resultText.replace(" ", "").contains("T2240,15}"));
		// the scores page, then back to the board
		fireUntil("the board", 30000, () -> Game.state() == 8 && Game.getInt("careerScreen") == 1);
		assertEquals(prize, ((int[]) Game.get("levelScores"))[0]);
		assertEquals((long) prize, Game.get("careerMoney"));
		// the cursor moves on to level 2
		assertEquals(1, Game.getInt("gridRow") * 5 + Game.getInt("gridCol"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(28, 5000);
	}

	@Test
	public void b_theShopSellsAnItemForMoneyByTouch() throws Exception {
		// with a saved contestant, entry 1 goes straight to the hub
		Game.backToMainMenu();
		openCareer();
		Game.waitForState(28, 5000);
		long money = (Long) Game.get("careerMoney");
		tapUntil("the shop", hubRow(3), () -> Game.state() == 29);

		// the right arrow turns the carousel back: centre items 3, 2, 1, 0 (the cheapest, 10000)
		for (int i = 0; i < 3; i++) {
			Game.waitUntil("the carousel to stop", 2000, () -> Game.getInt("scrollTicks") == 0);
			Game.tap(222, 258);
		}
		Game.waitUntil("the carousel to stop", 2000, () -> Game.getInt("scrollTicks") == 0);
		assertEquals(10000, ((int[]) Game.get("slotPrice"))[3]);
		Game.tap(32, 385); // left soft key: buy
		Game.waitUntil("the purchase dialog", 5000, () -> Game.state() == 27 && Game.getInt("dialogTextId") == 172);
		// the dialog opens on "no": the first tap on "yes" selects it, the second confirms
		int[] yes = (int[]) Game.get("yesButtonRect");
		tapUntil("the shop", new int[] { yes[0] + yes[2] / 2, yes[1] + yes[3] / 2 }, () -> Game.state() == 29);
		assertEquals(money - 10000, Game.get("careerMoney"));
		assertEquals(10000L, Game.get("totalSpent"));
		assertEquals(1, ((byte[]) Game.get("itemCounts"))[0]);

		// the most expensive item (6,000,000) is not for sale with this money: select opens no dialog
		Game.press(Game.LEFT);
		Game.waitUntil("the carousel to stop", 2000, () -> Game.getInt("scrollTicks") == 0);
		assertEquals(6000000, ((int[]) Game.get("slotPrice"))[3]);
		Game.press(Game.FIRE);
		Game.frames(5);
		assertEquals(29, Game.state());
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(28, 5000);
	}

	@Test
	public void c_statisticsAndThePauseMenuBeforeALevelLeadBackToHubAndMainMenu() throws Exception {
		Game.backToMainMenu();
		openCareer();
		Game.waitForState(28, 5000);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(11, 5000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(28, 5000);

		// back on the hub's first entry, the board; it opens on level 2; the presenter's pages before the
		// level have a pause menu
		assertEquals(0, Game.getInt("menuIndex"));
		Game.press(Game.FIRE);
		Game.waitUntil("the board", 5000, () -> Game.state() == 8 && Game.getInt("careerScreen") == 1);
		assertEquals(1, Game.getInt("gridRow") * 5 + Game.getInt("gridCol"));
		Game.tap(8 + 45 + 21, 88 + 21); // a tap on the selected cell starts its level
		Game.waitUntil("the presenter", 5000, () -> Game.getInt("careerScreen") != 1);
		fireUntil("the presenter's pages", 30000, () -> Game.getInt("careerScreen") == 2 && Game.getInt("levelIntroStep") >= 4);
		Game.press(Game.SOFT_LEFT);
		Game.waitForState(19, 5000);
		// "quit" asks first; "yes" loads the main menu
		for (int i = 0; i < 3; i++)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitUntil("the quit dialog", 5000, () -> Game.state() == 27 && Game.getInt("dialogTextId") == 28);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitUntil("the main menu", 10000, () -> Game.state() == 7 && Game.get("activeMenu") != null);
	}

	/** Taps a point until the check holds: a first tap selects, a second confirms. */
	static void tapUntil(String what, int[] point, Game.Check check) throws Exception {
		for (int i = 0; i < 3 && !check.ok(); i++) {
			Game.tap(point[0], point[1]);
			Game.frames(10);
		}
		Game.waitUntil(what, 5000, check);
	}

	/** The centre of hub row i. */
	static int[] hubRow(int i) throws Exception {
		return new int[] { Game.getInt("buttonAreaX") + Game.getInt("listWidth") / 2,
				Game.getInt("listY") + i * (Game.getInt("itemSpacing") + Game.getInt("itemHeight")) + Game.getInt("itemHeight") / 2 };
	}

	/** The first text of the level's result, as playLevel saw it. */
	private static String resultText;

	/**
	 * Plays the level that is starting by keys: every page is confirmed, boxes are picked among the lower values
	 * and the first offer that reaches the level's target is taken. Returns that prize.
	 */
	private static int playLevel() throws Exception {
		fireUntil("the level", 60000, () -> Game.state() == 9);
		Game.set("careerMoneyCents", 15);
		int target = ((int[]) Game.get("levelGoals"))[Game.getInt("currentLevel") - 1];
		int offer = -1;
		long end = System.currentTimeMillis() + 300000;
		while (Game.state() == 9 && System.currentTimeMillis() < end) {
			int sub = Game.getInt("subState");
			if (sub == 2 && Game.getInt("phase") == 1) {
				for (int i = 0; i < 12 && boxValue() >= 18; i++)
					Game.press(i % 6 < 5 ? Game.RIGHT : Game.DOWN);
				// after each pick the cursor moves on to a box still closed
				int[][] grid = (int[][]) Game.get("gridLayout");
				int box = grid[Game.getInt("boxCursorRow")][Game.getInt("boxCursorCol")] - 1;
				assertFalse("the cursor is on an opened box", ((boolean[]) Game.get("boxTaken"))[box]);
			} else if (Game.getInt("messageIndex") == 224 && resultText == null) {
				// a paint sets the index before the text: read the text once that paint is over
				synchronized (Game.canvas) {
					resultText = String.join(" ", (String[]) Game.get("textLines"));
				}
			} else if (sub == 4 && Game.getInt("page") == 7 && !(Boolean) Game.get("sliding")
					&& Game.getInt("currentOffer") / 100 >= target && (Boolean) Game.get("declineSelected")) {
				offer = Game.getInt("currentOffer");
				Game.press(Game.LEFT); // "deal"
			}
			Game.press(Game.FIRE);
		}
		assertTrue("an offer reached the target", offer >= 0);
		return offer / 100;
	}

	/** Presses fire until the check holds (pages of text, animations). */
	static void fireUntil(String what, long millis, Game.Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + Game.state() + ")");
			Game.press(Game.FIRE);
		}
	}

	/** The value rank (0..23) of the box under the cursor. */
	private static int boxValue() throws Exception {
		int[][] grid = (int[][]) Game.get("gridLayout");
		return ((int[]) Game.get("slotValues"))[grid[Game.getInt("boxCursorRow")][Game.getInt("boxCursorCol")] - 1];
	}

	/** Selects main-menu entry 1 by keys and opens it. */
	static void openCareer() throws Exception {
		for (int i = 0; i < 12 && selected() != 1; i++)
			Game.press(Game.DOWN);
		assertEquals(1, selected());
		Game.press(Game.FIRE);
	}

	private static int selected() throws Exception {
		return ((int[]) Game.get("activeMenu"))[Game.getInt("menuIndex")];
	}
}
