/*
 * Runs the app lifecycle: the first startApp creates the display and canvas, later calls clear the
 * static GameCanvas pause flag, set running and show the canvas again, and pauseApp sets that
 * flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Init extends MIDlet {

	private Display display;
	private GameCanvas canvas;

	public void startApp() {
		// Resuming after pauseApp takes this branch, because both fields are kept while paused.
		if (this.display != null && this.canvas != null) {
			GameCanvas.paused = false;
			GameCanvas.running = true;
			Display.getDisplay(this).setCurrent(this.canvas);
		} else {
			this.display = Display.getDisplay(this);
			this.canvas = new GameCanvas(this, this.display);
		}
	}

	public void pauseApp() {
		if (this.canvas != null) {
			GameCanvas.paused = true;
		}
	}

	public void destroyApp(boolean unconditional) {
		this.canvas = null;
		this.display = null;
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
}
