import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SpriteSheet and Sprite on sheets the game loads from its packs (loadSpriteSheet), drawn into an
 * Image of the running MIDlet: the rules the game's callers rely on.
 */
public class SpriteSheetTest {
	private static final int W = 200, H = 60;
	private static Object font, ui, image, g;

	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu(); // loading is over, so the reader is free
		Game.call("beginAssetGroup", "/F");
		font = Game.call("loadSpriteSheet", 0, 0); // the game's main font (textRenderer)
		Game.call("beginAssetGroup", "/MM");
		ui = Game.call("loadSpriteSheet", 0, 0); // buttons, arrows and the selection cursor (buttonImage)
		Game.call("closePack");
		Class<?> images = Game.type.getClassLoader().loadClass("javax.microedition.lcdui.Image");
		image = images.getMethod("createImage", int.class, int.class).invoke(null, W, H);
		g = call(image, "getGraphics");
	}

	@Test
	public void textWrapsAtSpacesToFitTheWidthAndBreaksAtBars() throws Exception {
		int width = (Integer) call(font, "stringWidth", "AAA BBB");
		assertArrayEquals(new String[] { "AAA BBB", "CCC" }, (String[]) call(font, "wrapTextLines", "AAA BBB CCC", width));
		assertArrayEquals(new String[] { "AAA", "BBB", "CCC" },
				(String[]) call(font, "wrapTextLines", "AAA BBB CCC", width - 1));
		assertArrayEquals(new String[] { "AA", "BB" }, (String[]) call(font, "wrapTextLines", "AA|BB", 1000));
	}

	@Test
	public void anchorsPlaceTheTextAroundThePoint() throws Exception {
		int width = (Integer) call(font, "stringWidth", "AB");
		int height = (Integer) call(font, "getFontHeight");
		// left|top, right, hcenter, hcenter|vcenter: the anchors the game passes
		assertArrayEquals(new int[] { 100, 20 }, drawnAt("AB", 100, 20, 20));
		assertArrayEquals(new int[] { 100 - width, 20 }, drawnAt("AB", 100, 20, 8));
		assertArrayEquals(new int[] { 100 - width / 2, 20 }, drawnAt("AB", 100, 20, 1));
		assertArrayEquals(new int[] { 100 - width / 2, 30 - height / 2 }, drawnAt("AB", 100, 30, 3));
	}

	@Test
	public void thePaletteSwitchChangesTheColoursDrawn() throws Exception {
		assertTrue((Integer) font.getClass().getField("paletteCount").get(font) > 1);
		int first = colourOfA();
		call(font, "setPalette", 1);
		assertNotEquals(first, colourOfA());
		call(font, "setPalette", 0);
		assertEquals(first, colourOfA());
	}

	@Test
	public void anAnimationPlayedOnceFinishesAfterItsDurationsAndStaysFinished() throws Exception {
		Object sprite = Game.type.getClassLoader().loadClass("Sprite").getConstructor(font.getClass()).newInstance(ui);
		call(sprite, "release"); // out of the game's pool: this test ticks it
		int anim = 42; // the selection cursor, whose end lets a menu choice act
		int frames = (Integer) call(ui, "getAnimLength", anim), ticks = 0;
		for (int k = 0; k < frames; k++)
			ticks += (Integer) call(ui, "getDuration", anim, k);
		assertTrue(ticks > frames);

		call(sprite, "setAnimation", anim, 1);
		for (int t = 1; t < ticks; t++) {
			call(sprite, "update");
			assertFalse("tick " + t, (Boolean) call(sprite, "isFinished"));
		}
		call(sprite, "update");
		assertTrue((Boolean) call(sprite, "isFinished"));
		for (int t = 0; t < 10; t++) {
			call(sprite, "setAnimation", anim, 1); // as the menus' draw code does every frame
			call(sprite, "update");
		}
		assertTrue((Boolean) call(sprite, "isFinished"));
		assertEquals(frames - 1, sprite.getClass().getField("currentFrame").get(sprite));

		call(sprite, "reset"); // as a menu does after acting, so the next choice animates again
		call(sprite, "setAnimation", anim, 1);
		assertFalse((Boolean) call(sprite, "isFinished"));
		assertEquals(0, sprite.getClass().getField("currentFrame").get(sprite));
	}

	/** Draws text on black and returns the left and top of what was drawn. */
	private static int[] drawnAt(String text, int x, int y, int anchor) throws Exception {
		call(g, "setColor", 0);
		call(g, "fillRect", 0, 0, W, H);
		call(font, "drawString", g, text, x, y, anchor);
		int[] rgb = new int[W * H];
		call(image, "getRGB", rgb, 0, W, 0, 0, W, H);
		int left = W, top = H;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) != 0) {
				left = Math.min(left, i % W);
				top = Math.min(top, i / W);
			}
		}
		return new int[] { left, top };
	}

	/** The colour of the middle of the glyph of 'A' drawn at (10, 10). */
	private static int colourOfA() throws Exception {
		int[] at = drawnAt("A", 10, 10, 20);
		assertArrayEquals(new int[] { 10, 10 }, at);
		int[] rgb = new int[1];
		call(image, "getRGB", rgb, 0, 1, 12, 13, 1, 1);
		assertNotEquals(0, rgb[0] & 0xFFFFFF);
		return rgb[0];
	}

	/** Calls a method of a game object by name and argument count. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
