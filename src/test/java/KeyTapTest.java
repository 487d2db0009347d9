import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A key pressed and released between two frames counts once, as a press, and is not left held. */
public class KeyTapTest {
	@Test
	public void quickTapsOfOneKeyEachMoveTheMainMenuSelectionOnce() throws Exception {
		Game.toMainMenu();
		int down = (Integer) Game.call("keyToMask", Game.DOWN);
		int start = Game.getInt("menuIndex");
		quickTap(Game.DOWN);
		assertEquals(start + 1, Game.getInt("menuIndex"));
		assertEquals(0, Game.getInt("keysHeld") & down);
		quickTap(Game.DOWN);
		assertEquals(start + 2, Game.getInt("menuIndex"));
	}

	/** Presses and releases a key just after a frame, so that the next frame latches both. */
	private static void quickTap(int key) throws Exception {
		Game.frames(1);
		Game.call("keyPressed", key);
		Game.call("keyReleased", key);
		Game.frames(3);
	}
}
