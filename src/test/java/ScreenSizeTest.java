import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** On a screen that is not 240x400 the game shows its size message instead of the game. */
public class ScreenSizeTest {
	@Test
	public void aScreenOfAnotherSizeShowsTheSizeMessage() throws Exception {
		Game.start(176, 208, "--rms", "memory");
		Game.waitUntil("the size message's text", 10000, () -> Game.get("strings") != null);
		Thread.sleep(2000);
		assertEquals(0, Game.state());
		assertNull(Game.get("textRenderer"));
	}
}
