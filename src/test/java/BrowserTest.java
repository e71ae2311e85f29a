import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, pause and resume, settings and exit of the MIDlet in its host.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
	@Test
	public void a_startShowsTheCanvasWithTheSoftKeyBar() throws Exception {
		Host.start();
		BrowserCanvas canvas = Core.canvas;
		assertNull(Core.page);
		assertEquals(3000, Core.maxTextSize);

		canvas.paint(Image.createImage(10, 10).getGraphics());
		// The Menu label is drawn in white glyph pixels on the dark bar.
		int[] bar = new int[Core.menuCommand.width * canvas.softKeyHeight];
		canvas.backBuffer.getRGB(bar, 0, Core.menuCommand.width, 0, BrowserCanvas.screenHeight() - canvas.softKeyHeight, Core.menuCommand.width, canvas.softKeyHeight);
		int white = 0;
		int dark = 0;
		for (int i = 0; i < bar.length; i++) {
			white += ((bar[i] & 0xFFFFFF) == 0xFFFFFF) ? 1 : 0;
			dark += ((bar[i] & 0xFFFFFF) == 0x404040) ? 1 : 0;
		}
		assertTrue(white > 10 && dark > 10);
	}

	@Test
	public void b_resumeReshowsTheCanvas() throws Exception {
		Host.start();
		// An Alert on top is replaced by the canvas.
		Alert alert = new Alert("x");
		alert.setTimeout(Alert.FOREVER);
		Core.midlet.display.setCurrent(alert, Core.canvas);
		Core.midlet.pauseApp();
		Core.midlet.startApp();
		Host.waitFor(BrowserCanvas.class);

		// Hidden while current, as on an interruption: the next start shows the canvas again.
		Core.canvas.hideNotify();
		assertTrue(Core.reshowCanvas);
		Core.midlet.pauseApp();
		Core.midlet.startApp();
		assertFalse(Core.reshowCanvas);
	}

	@Test
	public void c_settingsAreSavedAndRestored() throws Exception {
		Host.start();
		Core.restoreSettings();
		assertEquals(4000, Core.maxSourceSize);
		Core.addressFirst = "a";
		BrowserCanvas.keyActions[3] = 9;
		Core.maxTextSize = 100;
		Core.saveSettings();
		Core.addressFirst = "b";
		BrowserCanvas.hashKeyActions[3] = 9;
		Core.maxTextSize = 200;
		Core.restoreSettings();
		assertEquals("a", Core.addressFirst);
		assertEquals(9, BrowserCanvas.keyActions[3]);
		assertEquals(0, BrowserCanvas.hashKeyActions[3]);
		assertEquals(100, Core.maxTextSize);
	}

	@Test
	public void d_closeSoftKeyExits() throws Exception {
		Host.start();
		Core.canvas.keyPressed(-7);
		assertNull(Core.canvas);
	}
}
