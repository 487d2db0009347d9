import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the "more games" promotion module, an ad service that is not part of this project.
 * It only lets the game's calls run: it reports itself available, shows a plain screen with the
 * text it was started with, and hands control back to the game on select, back or a tap.
 */
public final class DeviceInfo {
	private static final int ACTION_SELECT = 25;
	private static final int ACTION_BACK = 26;

	private static int width;
	private static int height;
	private static String title = "";
	private static boolean paused;
	private static boolean tapReleased;
	private static boolean tapSeen;

	public static void init(MIDlet midlet, Canvas canvas, int screenWidth, int screenHeight) {
		width = screenWidth;
		height = screenHeight;
	}

	public static boolean isAvailable() {
		return true;
	}

	public static void start(String text, int mode) {
		title = text == null ? "" : text;
		paused = false;
		tapReleased = false;
		tapSeen = false;
	}

	public static void setPaused(boolean pause) {
		paused = pause;
	}

	/** Called once a frame with the newly pressed action; true sends the game back to its menu. */
	public static boolean onFrame(int action) {
		if (paused) {
			return false;
		}
		// A tap closes the screen one frame after its release: the game keeps the release point for
		// one frame, and the menu underneath would take it as a tap of its own.
		boolean done = action == ACTION_SELECT || action == ACTION_BACK || tapSeen;
		tapSeen = tapReleased;
		tapReleased = false;
		return done;
	}

	public static void draw(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.setFont(Font.getDefaultFont());
		g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
	}

	public static void onPointerPressed(int x, int y) {
	}

	public static void onPointerReleased(int x, int y) {
		tapReleased = true;
	}

	public static void onPointerDragged(int x, int y) {
	}
}
