import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/** The main menu's more-games entry (id 4) opens the promotion module's screen, state 14. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu();
	}

	@Test
	public void a_aTapOnTheEntryOpensTheModuleScreenAndATapOnItReturns() throws Exception {
		int[] menu = (int[]) Game.get("activeMenu");
		int row = 0;
		while (menu[Game.getInt("pageStart") + row] != 4)
			row++;
		int x = Game.getInt("buttonAreaX") + Game.getInt("listWidth") / 2;
		int y = Game.getInt("buttonAreaY") + row * (Game.getInt("itemHeight") + Game.getInt("buttonGap"))
				+ Game.getInt("itemHeight") / 2;
		Game.tap(x, y);
		Game.waitForState(14, 5000);
		Game.frames(5);
		assertEquals("the tap that opened the screen does not close it", 14, Game.state());

		// the module's plain screen: black, with its text in white across the middle
		int[] screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getData();
		assertEquals(0, screen[0] & 0xFFFFFF);
		assertEquals(0, screen[screen.length - 1] & 0xFFFFFF);
		boolean text = false;
		for (int i = 180 * 240; i < 205 * 240; i++)
			text |= (screen[i] & 0xFFFFFF) == 0xFFFFFF;
		assertTrue("white text in the middle", text);

		// a tap on the spot of the menu's selected entry closes the screen and does not open that entry
		int[] selected = (int[]) Game.get("headerItemRect");
		Game.tap(selected[0] + selected[2] / 2, selected[1] + selected[3] / 2);
		Game.waitForState(7, 3000);
		Game.frames(10);
		assertEquals(7, Game.state());
		assertFalse((Boolean) Game.get("selectionConfirmed"));
	}

	@Test
	public void b_selectOrBackReturnsOtherKeysDoNot() throws Exception {
		for (int key : new int[] { Game.FIRE, Game.SOFT_RIGHT }) {
			openByKeys();
			Game.press(Game.DOWN);
			assertEquals(14, Game.state());
			Game.press(key);
			Game.waitForState(7, 3000);
		}
	}

	@Test
	public void c_pauseAndResumeOnTheScreenPauseAndResumeTheModule() throws Exception {
		openByKeys();
		MIDletBridge.getMIDletAccess(Game.midlet).pauseApp();
		assertTrue(modulePaused());
		MIDletBridge.getMIDletAccess(Game.midlet).startApp();
		assertFalse(modulePaused());
		Game.frames(2);
		assertEquals(14, Game.state());
		Game.press(Game.FIRE);
		Game.waitForState(7, 3000);
	}

	private static void openByKeys() throws Exception {
		// every case ends on the main menu; setting the menu from outside here would let a pointer
		// selection left from the last tap confirm the changed index
		assertEquals(7, Game.state());
		for (int i = 0; i < 12 && ((int[]) Game.get("activeMenu"))[Game.getInt("menuIndex")] != 4; i++)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(14, 5000);
	}

	private static boolean modulePaused() throws Exception {
		Field f = Game.type.getClassLoader().loadClass("DeviceInfo").getDeclaredField("paused");
		f.setAccessible(true);
		return f.getBoolean(null);
	}
}
