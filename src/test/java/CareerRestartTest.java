import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Career progress is saved in the record store "APOAL" and restored when the game starts again. MicroEmulator's
 * file record store keeps the store under user.home/.microemulator, here a temporary folder, so a second start
 * of the MIDlet in this JVM finds it.
 */
public class CareerRestartTest {
	@Test
	public void aContestantCreatedByTouchIsRestoredWithMoneyLevelsAndItemsAfterARestart() throws Exception {
		File home = Files.createTempDirectory("career-rms").toFile();
		System.setProperty("user.home", home.getPath());
		toMainMenu();

		// entry 1 by touch: name CAT on the on-screen keyboard, then the confirm row (select, confirm)
		int row = 0;
		while (((int[]) Game.get("activeMenu"))[Game.getInt("pageStart") + row] != 1)
			row++;
		int rowY = Game.getInt("buttonAreaY") + row * (Game.getInt("itemHeight") + Game.getInt("buttonGap"))
				+ Game.getInt("itemHeight") / 2;
		CareerTest.tapUntil("the name entry", new int[] { 120, rowY }, () -> Game.state() == 17);
		for (char c : "CAT".toCharArray())
			Game.tap(13 + (c - 'A') % 9 * 26, 153 + (c - 'A') / 9 * 26);
		assertEquals("CAT", Game.get("playerName"));
		CareerTest.tapUntil("the appearance editor", new int[] { 120, 285 }, () -> Game.state() == 31);

		// appearance: the right arrow of section 0 takes the next swatch; "done" (row 4) asks, "yes" saves
		Game.tap(225, 300);
		assertEquals(1, ((byte[]) Game.get("appearanceBytes"))[1]);
		CareerTest.tapUntil("the confirm dialog", new int[] { 215, 25 + 4 * 30 + 15 }, () -> Game.state() == 27);
		int[] yes = (int[]) Game.get("yesButtonRect");
		CareerTest.tapUntil("the hub", new int[] { yes[0] + yes[2] / 2, yes[1] + yes[3] / 2 }, () -> Game.state() == 28);

		// progress as a level and the shop leave it (covered by CareerTest), saved by a purchase in the shop
		((int[]) Game.get("levelScores"))[0] = 16000;
		Game.set("careerMoney", 20000L);
		CareerTest.tapUntil("the shop", CareerTest.hubRow(3), () -> Game.state() == 29);
		for (int i = 0; i < 3; i++) {
			Game.press(Game.LEFT);
			Game.waitUntil("the carousel to stop", 2000, () -> Game.getInt("scrollTicks") == 0);
		}
		Game.press(Game.FIRE);
		Game.waitForState(27, 5000);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitForState(29, 5000);

		// leave by the main menu's exit entry, then start the MIDlet again on the same store
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(28, 5000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(7, 5000);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitForState(27, 5000);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		MIDlet first = Game.midlet;
		Game.waitUntil("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != first);
		toMainMenu();
		assertNotSame(first, Game.midlet);

		CareerTest.openCareer();
		Game.waitForState(28, 5000);
		assertEquals("CAT", Game.get("playerName"));
		assertEquals(10000L, Game.get("careerMoney"));
		assertEquals(16000, ((int[]) Game.get("levelScores"))[0]);
		assertEquals(1, ((byte[]) Game.get("itemCounts"))[0]);
		assertEquals(1, ((byte[]) Game.get("appearanceBytes"))[1]);
		Game.set("quitFlag", true);
	}

	/** Starts the MIDlet with MicroEmulator's file record store and waits for the main menu. */
	private static void toMainMenu() throws Exception {
		Game.start("--rms", "file");
		Game.waitForState(6, 30000);
		Game.press(Game.FIRE);
		Game.waitUntil("the main menu", 5000, () -> Game.state() == 7 && Game.get("activeMenu") != null);
	}
}
