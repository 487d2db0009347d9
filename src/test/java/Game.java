import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs the MIDlet in MicroEmulator in this JVM and drives
 * GameCanvas the way the host does, through its key and pointer events. The game's classes live in
 * MicroEmulator's MIDlet class loader, so they are reached by reflection.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final long FRAME = 40;

	static MIDlet midlet;
	static Object canvas;
	static Class<?> type;

	private Game() {
	}

	/** Starts the MIDlet on a 240x400 screen (extra MicroEmulator options first) and waits for its canvas. */
	static void start(String... options) throws Exception {
		start(240, 400, options);
	}

	static void start(int width, int height, String... options) throws Exception {
		String[] device = { "--resizableDevice", "" + width, "" + height, "--propertiesjad", "GloftAPL2.jad",
				"GloftAPL2" };
		final String[] launch = new String[options.length + device.length];
		System.arraycopy(options, 0, launch, 0, options.length);
		System.arraycopy(device, 0, launch, options.length, device.length);
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Thread host = new Thread(() -> Headless.main(launch), "host");
		host.setDaemon(true);
		host.start();
		waitUntil("the MIDlet's canvas", 20000, () -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m == null || m == before)
				return false;
			Object c = m.getClass().getField("canvas").get(null);
			if (c == null)
				return false;
			midlet = m;
			canvas = c;
			type = c.getClass();
			return true;
		});
	}

	/** Starts the game with a memory record store and waits for the main menu. */
	static void toMainMenu() throws Exception {
		start("--rms", "memory");
		waitForState(6, 30000);
		press(FIRE);
		waitUntil("the main menu", 5000, () -> state() == 7 && get("activeMenu") != null);
	}

	/** Goes back to the main menu from wherever the game is. */
	static void backToMainMenu() throws Exception {
		call("setGameState", 7);
		waitUntil("the main menu", 5000, () -> state() == 7 && get("activeMenu") != null);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitUntil(String what, long millis, Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", sub-state "
						+ (type == null ? "-" : get("subState")) + ")");
			Thread.sleep(10);
		}
	}

	static void waitForState(int state, long millis) throws Exception {
		waitUntil("game state " + state, millis, () -> state() == state);
	}

	static int state() throws Exception {
		return type == null ? -1 : (Integer) get("gameState");
	}

	static Object get(String field) throws Exception {
		return field(field).get(canvas);
	}

	static int getInt(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	static void set(String field, Object value) throws Exception {
		field(field).set(canvas, value);
	}

	private static Field field(String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls a static or instance method of GameCanvas with int or boolean arguments. */
	static Object call(String name, Object... args) throws Exception {
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Waits until the game has drawn n more frames. */
	static void frames(int n) throws Exception {
		int start = getInt("blinkTick");
		waitUntil(n + " frames", 2000 + FRAME * 4 * n, () -> getInt("blinkTick") - start >= n);
	}

	/** Presses a key, waits until the game has latched it, then releases it. */
	static void press(int key) throws Exception {
		int mask = (Integer) call("keyToMask", key);
		call("keyPressed", key);
		waitUntil("key " + key + " latched", 3000, () -> (getInt("keysHeld") & mask) != 0);
		call("keyReleased", key);
		frames(2);
	}

	static void tap(int x, int y) throws Exception {
		call("pointerPressed", x, y);
		frames(2);
		call("pointerReleased", x, y);
		frames(2);
	}
}
