/*
 * MIDlet lifecycle entry that builds one shared GameCanvas on first start and forwards later
 * resume and pause events to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftAPL2 extends MIDlet {

	public static GloftAPL2 instance = null;
	public static GameCanvas canvas = null;

	public GloftAPL2() {

	}

	@Override
	public void startApp() {
		// A null canvas marks the first start; later calls are resumes after pauseApp.
		if (canvas == null) {
			instance = this;
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		} else {
			canvas.showNotify();
		}
	}

	@Override
	public void pauseApp() {
		if (canvas != null)
			canvas.hideNotify();
	}

	@Override
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
		instance = null;
		canvas = null;
	}
}
