import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The game starts, runs its boot screens to the main menu, and each menu entry opens its screen. */
public class StartTest {
	@Test
	public void bootsToTheMainMenuWhoseEntriesOpenTheirScreensByKeyAndTap() throws Exception {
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
		Game.waitUntil("the main menu", 5000, () -> Game.state() == 7 && Game.get("activeMenu") != null);

		// a tap on the first row of the page selects it, a second tap opens it
		int x = Game.getInt("buttonAreaX") + Game.getInt("listWidth") / 2;
		int y = Game.getInt("buttonAreaY") + Game.getInt("itemHeight") / 2;
		int first = ((int[]) Game.get("activeMenu"))[Game.getInt("pageStart")];
		Game.tap(x, y);
		Game.tap(x, y);
		Game.waitForState(first == 1 ? 17 : 32, 5000);
		Game.backToMainMenu();

		// entry id -> the state it opens (career and quick game ask for a name first)
		int[][] entries = { { 1, 17 }, { 2, 32 }, { 3, 17 }, { 4, 14 }, { 8, 11 }, { 9, 24 }, { 10, 22 }, { 11, 15 },
				{ 12, 27 } };
		for (int[] entry : entries) {
			for (int i = 0; i < 12 && selected() != entry[0]; i++)
				Game.press(Game.DOWN);
			assertEquals(entry[0], selected());
			Game.press(Game.FIRE);
			Game.waitForState(entry[1], 5000);
			if (entry[0] != 12)
				Game.backToMainMenu();
		}
		// the exit dialog opens on "no"; "yes" ends the MIDlet
		assertEquals(1, Game.getInt("menuIndex"));
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitUntil("the MIDlet to end", 5000, () -> Game.midlet.getClass().getField("instance").get(null) == null);
	}

	private static int selected() throws Exception {
		return ((int[]) Game.get("activeMenu"))[Game.getInt("menuIndex")];
	}
}
