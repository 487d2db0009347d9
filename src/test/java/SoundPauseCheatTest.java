/*
 * Checks sound, the sound switch, host pause and resume, and the cheat codes on the running game,
 * driving it only through the Game helper: it presses keys, reads fields by name and waits for
 * state numbers such as 7 for the main menu, 24 for the options and 27 for a confirm dialog. The
 * class reaches the main menu once at start, and every test begins with backToMainMenu so it runs
 * from there. Music checks look at the Player held in musicPlayer, and sound-off checks look at
 * soundPlayCount, which must stay unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Sound through MMAPI (this machine has no audio line, so players open without one), the sound switch,
 * pause and resume through the host's pauseApp/startApp, and the cheat codes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundPauseCheatTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu();
	}

	@Test
	public void a_theOptionsSwitchStopsThePlayerAndStartsNoneUntilTurnedOnAgain() throws Exception {
		Game.backToMainMenu();
		assertTrue("the boot turns sound on", (Boolean) Game.get("soundEnabled"));
		// Music 0 counts as playing only once currentSound is 0 and its Player is STARTED; the
		// boot's music may still be starting, hence the wait.
		Game.waitUntil("the menu's music", 3000, () -> Game.getInt("currentSound") == 0 && started());
		openOptions();
		Game.press(Game.FIRE);
		Game.waitUntil("sound off", 3000, () -> !(Boolean) Game.get("soundEnabled"));
		// The player is kept so later asserts can show that sound off neither replaced nor
		// restarted it, and that turning sound on builds a new one.
		Object player = Game.get("musicPlayer");
		assertFalse(started());
		int plays = Game.getInt("soundPlayCount");
		Game.press(Game.SOFT_RIGHT); // back to the main menu, which would play effect 25
		Game.waitForState(7, 3000);
		Game.press(Game.DOWN); // effect 23
		// Neither the return to the menu nor the cursor move may raise the play count while sound
		// is off.
		assertEquals(plays, Game.getInt("soundPlayCount"));
		assertSame(player, Game.get("musicPlayer"));
		assertFalse(started());

		openOptions();
		Game.press(Game.FIRE);
		Game.waitUntil("sound on", 3000, () -> (Boolean) Game.get("soundEnabled"));
		Game.waitUntil("music 0 started", 3000, () -> Game.getInt("currentSound") == 0 && started());
		assertNotSame(player, Game.get("musicPlayer"));
	}

	@Test
	public void b_theEnableSoundQuestionTurnsSoundOffAndOn() throws Exception {
		// No state of the boot leads to state 5 (state 4 turns sound on and goes to 6), so the
		// question's dialog is opened as state 5 opens it.
		Game.backToMainMenu();
		Game.call("openConfirmDialog", 5, 27);
		Game.waitForState(27, 3000);
		// FIRE here answers no; the second round presses UP first to answer yes.
		assertEquals("the question opens on no", 1, Game.getInt("menuIndex"));
		Game.press(Game.FIRE);
		// Both answers lead to state 6, and one more FIRE there reaches the main menu.
		Game.waitForState(6, 3000);
		assertFalse((Boolean) Game.get("soundEnabled"));
		Game.press(Game.FIRE);
		Game.waitForState(7, 3000);
		int plays = Game.getInt("soundPlayCount");
		Game.press(Game.DOWN);
		assertEquals("no sound is played", plays, Game.getInt("soundPlayCount"));

		Game.call("openConfirmDialog", 5, 27);
		Game.waitForState(27, 3000);
		Game.press(Game.UP); // to yes
		Game.press(Game.FIRE);
		Game.waitForState(6, 3000);
		assertTrue((Boolean) Game.get("soundEnabled"));
		Game.press(Game.FIRE);
		Game.waitForState(7, 3000);
		plays = Game.getInt("soundPlayCount");
		Game.press(Game.DOWN);
		assertEquals("effect 23 is played", plays + 1, Game.getInt("soundPlayCount"));
	}

	@Test
	public void c_aSoundWhosePlayerCannotStartLeavesTheGameRunning() throws Exception {
		Game.backToMainMenu();
		openOptions();
		Game.press(Game.FIRE);
		Game.waitUntil("sound off", 3000, () -> !(Boolean) Game.get("soundEnabled"));
		byte[][] sounds = (byte[][]) Game.get("soundData");
		byte[] music = sounds[0];
		// Only the music slot is swapped, and the finally block puts the real data back so later
		// tests play the real music.
		sounds[0] = new byte[] { 1, 2, 3, 4 }; // neither MIDI nor WAV
		try {
			Game.press(Game.FIRE); // sound on: effect 24, then music 0
			Game.waitUntil("sound on", 3000, () -> (Boolean) Game.get("soundEnabled"));
			Game.frames(2);
			// The broken music must not be the started sound, yet the game keeps running, as the
			// effect 23 that starts afterwards shows.
			assertFalse(Game.getInt("currentSound") == 0 && started());
		} finally {
			sounds[0] = music;
		}
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(7, 3000);
		Game.press(Game.DOWN);
		Game.waitUntil("effect 23 started", 3000, () -> Game.getInt("currentSound") == 23 && started());
	}

	@Test
	public void d_pauseInPlayOpensThePauseMenuAndResumeContinues() throws Exception {
		// the quick game: main menu entry 3 (the header row), a name, then the game's intro
		Game.backToMainMenu();
		assertEquals(3, ((int[]) Game.get("activeMenu"))[Game.getInt("menuIndex")]);
		Game.press(Game.FIRE);
		Game.waitForState(17, 5000);
		Game.press('2'); // multi-tap letters: A, D, G
		Game.press('3');
		Game.press('4');
		Game.press(Game.DOWN); // commits the last letter
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals("the confirm row", 3, Game.getInt("menuIndex"));
		Game.press(Game.FIRE);
		Game.waitForState(9, 20000);
		Game.waitUntil("the presenter's text", 10000, () -> Game.getInt("introStep") == 2);

		// pauseApp runs on the test thread, so the pause menu and the silence are checked at once,
		// without waiting for a frame.
		MIDletBridge.getMIDletAccess(Game.midlet).pauseApp();
		assertEquals("the pause menu", 5, Game.get("subState"));
		assertEquals(-1, Game.getInt("currentSound"));
		assertFalse(started());
		Thread.sleep(200); // a paint already under way when the pause came may still finish
		// blinkTick serves as a frame counter: if it stays the same for half a second, no frames
		// ran.
		int tick = Game.getInt("blinkTick");
		Thread.sleep(500);
		assertEquals("no frames while paused", tick, Game.getInt("blinkTick"));

		MIDletBridge.getMIDletAccess(Game.midlet).startApp();
		// After startApp the game stays in the pause menu with item 20, continue, selected.
		Game.frames(3);
		assertEquals(5, Game.get("subState"));
		assertEquals("continue", 20, ((int[]) Game.get("settingsItems"))[Game.getInt("menuIndex")]);
		Game.press(Game.FIRE);
		Game.waitUntil("the intro again", 3000, () -> (Integer) Game.get("subState") == 0);
		assertEquals(9, Game.state());
		assertEquals(2, Game.getInt("introStep"));
	}

	@Test
	public void e_aCheatCodeTogglesItsFlagAndAWrongCodeDoesNothing() throws Exception {
		Game.backToMainMenu();
		// Each code is typed as key characters ending in '*' while on the main menu.
		type("77997*");
		assertTrue((Boolean) Game.get("skipRoundCheat"));
		// An unknown code leaves every flag as it was.
		type("37973*");
		assertTrue((Boolean) Game.get("skipRoundCheat"));
		assertFalse((Boolean) Game.get("lastRoundHighCheat") || (Boolean) Game.get("lastRoundLowCheat") || (Boolean) Game.get("acceptBidsCheat"));
		type("99779*");
		assertTrue((Boolean) Game.get("lastRoundHighCheat"));
		assertFalse("lastRoundHighCheat turns skipRoundCheat off", (Boolean) Game.get("skipRoundCheat"));
		// The same code a second time turns its flag off again, and no code leaves the main menu.
		type("99779*");
		assertFalse((Boolean) Game.get("lastRoundHighCheat"));
		assertEquals(7, Game.state());
	}

	private static void type(String keys) throws Exception {
		for (char c : keys.toCharArray())
			Game.press(c);
	}

	private static void openOptions() throws Exception {
		// Moves down until the selected entry has id 9, the options; the cap of 12 presses ends
		// the loop if the entry is never found, and the wait below then fails.
		for (int i = 0; i < 12 && ((int[]) Game.get("activeMenu"))[Game.getInt("menuIndex")] != 9; i++)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(24, 3000);
		// The cursor opens on row 13, the sound switch, so a FIRE right after toggles sound.
		assertEquals("the sound row", 13, Game.getInt("menuIndex"));
	}

	private static boolean started() throws Exception {
		// A null player, or one in any state other than STARTED, counts as not playing.
		Player p = (Player) Game.get("musicPlayer");
		return p != null && p.getState() == Player.STARTED;
	}
}
