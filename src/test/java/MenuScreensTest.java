import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The statistics, options, help and about screens, opened from the main menu and driven by keys and touch.
 * One MIDlet runs for the class and the tests run in name order, so options still finds no saved game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
	@Test
	public void aboutScrollsAndShowsTheVersionFromTheDescriptor() throws Exception {
		openEntry(11);
		Game.waitForState(15, 5000);
		assertEquals("1.0.0", Game.get("MIDLET_VERSION"));
		// the text's last line, the version, is drawn whole: its glyphs fill the line below the first
		Image image = Image.createImage(240, 400);
		Object font = Game.get("textRenderer");
		int line = font.getClass().getField("lineHeight").getInt(font);
		int top = 200 + line + (Integer) font.getClass().getMethod("getLeading").invoke(font);
		synchronized (Game.canvas) {
			Game.set("aboutScrollY", 0);
			Game.call("drawAboutScreen", image.getGraphics());
		}
		int[] band = new int[240 * line];
		image.getRGB(band, 0, 240, 0, top, 240, line);
		int columns = 0;
		for (int x = 0; x < 240; x++) {
			boolean drawn = false;
			for (int y = 0; y < line; y++)
				drawn |= band[y * 240 + x] != band[y * 240];
			columns += drawn ? 1 : 0;
		}
		int width = (Integer) font.getClass().getMethod("stringWidth", String.class).invoke(font, "1.0.0");
		assertTrue(columns + " of " + width, columns >= width - 5);
		int y = Game.getInt("aboutScrollY");
		Game.frames(5);
		assertTrue(Game.getInt("aboutScrollY") > y);
		tapRightSoftKey();
		Game.waitForState(7, 5000);
	}

	@Test
	public void helpPagesTurnForwardAndBackByKeysAndTouch() throws Exception {
		openEntry(10);
		Game.waitForState(22, 5000);
		assertEquals(0, Game.getInt("menuIndex"));
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertEquals(2, Game.getInt("menuIndex"));
		Game.press(Game.LEFT);
		assertEquals(1, Game.getInt("menuIndex"));
		Game.tap(180, 20);
		assertEquals(2, Game.getInt("menuIndex"));
		Game.tap(60, 20);
		Game.tap(60, 20);
		Game.tap(60, 20);
		// five pages, wrapping round
		assertEquals(4, Game.getInt("menuIndex"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(7, 5000);
	}

	@Test
	public void optionsToggleSoundAndResetASavedGameAfterItsConfirmDialog() throws Exception {
		openEntry(9);
		Game.waitForState(24, 5000);
		assertEquals(13, Game.getInt("menuIndex"));
		boolean sound = (Boolean) Game.get("soundEnabled");
		Game.press(Game.FIRE);
		Game.waitUntil("sound toggled by key", 3000, () -> (Boolean) Game.get("soundEnabled") != sound);
		Game.tap(120, 138);
		Game.waitUntil("sound toggled by touch", 3000, () -> (Boolean) Game.get("soundEnabled") == sound);
		// nothing saved yet: the reset entry is off for keys and touch
		Game.press(Game.DOWN);
		Game.tap(120, 173);
		assertEquals(13, Game.getInt("menuIndex"));

		// a contestant's name entry saves the game
		openEntry(3);
		Game.waitForState(17, 5000);
		enterName();
		Game.backToMainMenu();
		openEntry(9);
		Game.waitForState(24, 5000);
		Game.press(Game.DOWN);
		assertEquals(14, Game.getInt("menuIndex"));
		Game.press(Game.FIRE);
		Game.waitForState(27, 5000);
		assertEquals(334, Game.getInt("dialogTextId"));
		// the dialog opens on "no", which keeps the save
		Game.press(Game.FIRE);
		Game.waitForState(24, 5000);
		assertTrue((Boolean) Game.get("hasSave"));
		// "yes" by touch wipes it on the reset screen
		Game.tap(120, 173);
		Game.waitForState(27, 5000);
		int[] yes = (int[]) Game.get("yesButtonRect");
		Game.tap(yes[0] + yes[2] / 2, yes[1] + yes[3] / 2);
		Game.tap(yes[0] + yes[2] / 2, yes[1] + yes[3] / 2);
		Game.waitForState(25, 5000);
		Game.waitForState(24, 5000);
		assertFalse((Boolean) Game.get("hasSave"));
		assertEquals("", Game.get("nameText"));
		// the stored record is wiped too
		Game.call("persistRecords", false);
		assertFalse((Boolean) Game.get("hasSave"));
		assertEquals("", Game.get("nameText"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(7, 5000);
	}

	@Test
	public void statisticsShowThePlayedQuickGame() throws Exception {
		openEntry(3);
		Game.waitForState(17, 5000);
		enterName();
		// take the computer's first offer
		Game.waitUntil("the first offer", 120000, () -> {
			if (Game.state() == 9 && Game.getInt("subState") == 4 && Game.getInt("page") == 7)
				return true;
			Game.press(Game.FIRE);
			return false;
		});
		Game.waitUntil("the offer taken", 10000, () -> {
			if (!(Boolean) Game.get("declineSelected"))
				return true;
			Game.press(Game.LEFT);
			return false;
		});
		Game.waitUntil("the game's result", 60000, () -> {
			if (Game.state() == 12)
				return true;
			Game.press(Game.FIRE);
			return false;
		});
		int result = Game.getInt("lastScore") / 100;
		Game.press(Game.FIRE);
		Game.waitForState(7, 10000);

		// statistics, quick game row by keys: the score page shows the total and the best taken offer
		openEntry(8);
		Game.waitForState(11, 5000);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(12, 5000);
		assertFalse((Boolean) Game.get("showCareerStats"));
		assertEquals(result, ((Number) Game.get("quickGameMoney")).intValue());
		assertEquals(result, Game.getInt("quickBestDeal") / 100);
		// right turns to the histogram of the last games, whose newest bar is this game
		Game.press(Game.RIGHT);
		assertEquals(1, Game.getInt("statsPage"));
		assertEquals(result, ((int[]) Game.get("quickScoreHistory"))[19]);
		Game.tap(20, 20);
		assertEquals(0, Game.getInt("statsPage"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(11, 5000);

		// career row by touch: a first tap selects it, a second opens it
		Game.tap(120, 138);
		Game.tap(120, 138);
		Game.waitForState(12, 5000);
		assertTrue((Boolean) Game.get("showCareerStats"));
		tapRightSoftKey();
		Game.waitForState(11, 5000);
		tapRightSoftKey();
		Game.waitForState(7, 5000);
	}

	private static void openEntry(int id) throws Exception {
		if (Game.canvas == null)
			Game.toMainMenu();
		else if (Game.state() != 7)
			Game.backToMainMenu();
		while (((int[]) Game.get("activeMenu"))[Game.getInt("menuIndex")] != id)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
	}

	/** Types "AAA" on the name keyboard by touch and confirms it by keys. */
	private static void enterName() throws Exception {
		int x = 4 + Game.getInt("keyWidth") / 2, y = Game.getInt("keyboardTop") + Game.getInt("keyHeight") / 2;
		for (int i = 0; i < 3; i++)
			Game.tap(x, y);
		for (int i = 0; i < 3; i++)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(16, 5000);
	}

	private static void tapRightSoftKey() throws Exception {
		Game.tap(Game.getInt("rightSoftKeyX") + Game.getInt("softKeyWidth") / 2,
				Game.getInt("softKeyY") + Game.getInt("softKeyHeight") / 2);
	}
}
