/*
 * Runs the MIDlet lifecycle: on the first start it initialises the shared Core state and creates
 * the canvas, on later starts it can reshow that canvas, and on destroy it shuts the canvas down
 * and drops its buffers.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
	private boolean paused;
	public Display display;
	
	public void startApp() {
		display = Display.getDisplay(this);
		if (Core.canvas != null && (Core.reshowCanvas || (display.getCurrent() instanceof Alert))) {
			Core.canvas.display = display;
			Core.reshowCanvas = false;
			Core.canvas.repaint();
			display.setCurrent(Core.canvas);
		}
		
		// A resume after pauseApp clears the flag and returns, and Core.firstStart also guards the
		// setup, so initialisation runs only once.
		if (paused) {
			paused = false;
			return;
		}
		if (!Core.firstStart) {
			return;
		}
		Core.firstStart = false;
		Core.initSystem();
		Core.loadConfig();
		Core.setMidlet(this);
		Core.loadResources();
		Core.loadStrings();
		Core.canvas = new BrowserCanvas(this);
		Core.initCanvas();
		Core.reshowCanvas = false;
		display.callSerially(Core.canvas);
	}
	
	public void destroyApp(boolean unconditional) {
		if (Core.canvas != null) {
			Core.canvas.shutdown();
			Core.canvas.backBuffer = null;
			Core.canvas.softKeyBar = null;
			Core.canvas = null;
		}
		Core.freeMemory();
	}
	
	public void pauseApp() {
		paused = true;
	}
}
