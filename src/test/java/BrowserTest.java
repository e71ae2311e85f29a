// Start, pause and resume, settings and exit of the MIDlet in its host.

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * All tests share one started MIDlet, so the name order matters: a starts it and d exits last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
	@Test
	public void a_startShowsTheCanvasWithTheSoftKeysInTheBitmapFont() throws Exception {
		Host.start();
		assertNull(Core.page);
		// Paint draws into backBuffer; the 1x1 target only receives the copy.
		Core.canvas.paint(Image.createImage(1, 1).getGraphics());
		// The Menu label: white glyph pixels on the dark bar
		String colours = Host.colours(Core.canvas.backBuffer, BrowserCanvas.screenHeight() - 10, 20, 1);
		assertTrue(colours.contains(" ffffff ") && colours.contains(" 404040 "));
	}

	@Test
	public void b_resumeReshowsTheCanvas() throws Exception {
		// Hidden while current, as on an interruption
		Core.canvas.hideNotify();
		Core.show(Core.menu.addressBox);
		Host.waitFor(TextBox.class);
		Core.midlet.pauseApp();
		Core.midlet.startApp();
		Host.waitFor(BrowserCanvas.class);
		// An Alert on top
		Alert alert = new Alert("x");
		alert.setTimeout(Alert.FOREVER);
		Core.midlet.display.setCurrent(alert, Core.canvas);
		Core.midlet.pauseApp();
		Core.midlet.startApp();
		Host.waitFor(BrowserCanvas.class);
	}

	@Test
	public void c_settingsAreSavedAndRestored() {
		Core.addressFirst = "a";
		Core.maxTextSize = 100;
		Core.saveSettings();
		Core.addressFirst = "b";
		Core.maxTextSize = 200;
		BrowserCanvas.hashKeyActions[3] = 9;
		Core.restoreSettings();
		assertEquals("a", Core.addressFirst);
		assertEquals(100, Core.maxTextSize);
		// The saved record holds the earlier value, so restoring undoes the 9.
		assertEquals(0, BrowserCanvas.hashKeyActions[3]);
	}

	@Test
	public void d_closeSoftKeyExits() {
		Core.canvas.keyPressed(-7);
		// The test expects Close to leave Core.canvas null.
		assertNull(Core.canvas);
	}
}
