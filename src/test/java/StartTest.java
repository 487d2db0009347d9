import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The game starts, runs its boot screens to the main menu, and each menu entry opens its screen. */
public class StartTest {
	@Test
	public void bootsThroughItsScreensToTheMainMenuAndOpensEveryEntry() throws Exception {
		Game.start("--rms", "memory");
		List<Integer> seen = new ArrayList<>();
		Game.waitUntil("the title screen", 40000, () -> {
			int s = Game.state();
			if (seen.isEmpty() || seen.get(seen.size() - 1) != s)
				seen.add(s);
			return s == 6;
		});
		assertEquals("[0, 1, 3, 2, 4, 6]", seen.toString());
		Game.press(Game.FIRE);
		Game.waitForState(7, 5000);

		// entry id -> the state it opens (career and quick game ask for a name first)
		int[][] entries = { { 1, 17 }, { 2, 32 }, { 3, 17 }, { 4, 14 }, { 8, 11 }, { 9, 24 }, { 10, 22 }, { 11, 15 },
				{ 12, 27 } };
		for (int[] entry : entries) {
			selectEntry(entry[0]);
			Game.press(Game.FIRE);
			Game.waitForState(entry[1], 5000);
			if (entry[0] != 12) {
				Game.call("setGameState", 7);
				Game.waitForState(7, 1000);
			}
		}
		// the exit dialog opens on "no"; "yes" ends the MIDlet
		assertEquals(1, Game.getInt("menuIndex"));
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitUntil("the MIDlet to end", 5000, () -> Game.midlet.getClass().getField("instance").get(null) == null);
	}

	@Test
	public void aTapOnAMenuRowOpensItsEntry() throws Exception {
		Game.toMainMenu();
		int x = Game.getInt("buttonAreaX") + Game.getInt("listWidth") / 2;
		int y = Game.getInt("buttonAreaY") + Game.getInt("itemHeight") / 2;
		int entry = ((int[]) Game.get("activeMenu"))[Game.getInt("pageStart")];
		Game.tap(x, y);
		Game.tap(x, y);
		Game.waitForState(entry == 1 ? 17 : 32, 5000);
	}

	private static void selectEntry(int id) throws Exception {
		for (int i = 0; i < 12 && ((int[]) Game.get("activeMenu"))[Game.getInt("menuIndex")] != id; i++)
			Game.press(Game.DOWN);
		assertEquals(id, ((int[]) Game.get("activeMenu"))[Game.getInt("menuIndex")]);
	}

	@Test
	public void aScreenOfAnotherSizeShowsTheSizeMessage() throws Exception {
		Game.start(176, 208, "--rms", "memory");
		Game.waitUntil("the size message's text", 10000, () -> Game.get("strings") != null);
		Game.frames(40);
		assertEquals(0, Game.state());
		assertTrue(((String[]) Game.get("strings"))[534].length() >= 39);
		assertNull(Game.get("textRenderer"));
	}
}
