// The bitmap font read from resources 6, 7 and 8, and the soft keys' touch areas.

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PixelFontTest {
	static PixelFont font;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		// Drawing shares a row buffer with the canvas's painting: let that finish first.
		Core.canvas.serviceRepaints();
		// A pair of its own, so that the canvas's colours stay out of the cache under test.
		font = new PixelFont(true);
		new PixelFont(false);
	}

	@Test
	public void tableGivesAdvancesAndSpacing() throws Exception {
		// In resource 6, byte 4 is the spacing and byte 10 a width. The first advance is stored
		// less the spacing, and the second is that width plus byte 11.
		DataInputStream in = Core.openStream((byte) 6);
		in.skipBytes(4);
		assertEquals(in.readByte(), font.spacing);
		in.skipBytes(5);
		int width = in.readByte();
		assertEquals(width - font.spacing, font.advances[0]);
		assertEquals(width + in.readByte(), font.advances[1]);
		// 'H' is glyph 40, and each character takes its advance plus the spacing.
		assertEquals(2 * (font.advances[40] + font.spacing), font.stringWidth("HH"));
	}

	@Test
	public void glyphIndexMapsAsciiCyrillicUmlautsAndFallsBack() {
		// ASCII sits 32 below its code, so 'A' (65) gives 33 and 'H' gives 40. The code 0xE4 for ä
		// gives 228, and a character with no glyph falls back to 120.
		assertEquals(33, PixelFont.glyphIndex('A'));
		assertEquals(160, PixelFont.glyphIndex('\u0410'));
		assertEquals(228, PixelFont.glyphIndex('\u00e4'));
		assertEquals(120, PixelFont.glyphIndex('\u4e00'));
	}

	@Test
	public void drawCharPaintsInTheSelectedColours() {
		// drawChar returns the same width stringWidth counts per character. Host.colours lists
		// pixels in hex, so blue shows as " ff ".
		Image image = Image.createImage(9, 12);
		font.selectColors(0xFF0000, 0x0000FF);
		assertEquals(font.advances[40] + font.spacing, font.drawChar(image.getGraphics(), 'H', 0, 0));
		String colours = Host.colours(image, 0, 9, 12);
		assertTrue(colours.contains(" ff0000 ") && colours.contains(" ff "));
	}

	@Test
	public void selectColorsReusesAPairAndEvictsRoundRobin() throws Exception {
		// The field is private, so reflection reads which cached pair is selected.
		Field current = PixelFont.class.getDeclaredField("current");
		current.setAccessible(true);
		font.selectColors(1, 2);
		Object first = current.get(font);
		font.selectColors(3, 4);
		// Selecting a pair already cached gives back that same object and takes no new slot.
		font.selectColors(1, 2);
		assertSame(first, current.get(font));
		// Four slots: the fourth new pair after the first takes the first's slot.
		font.selectColors(5, 6);
		font.selectColors(7, 8);
		// (7, 8) fills the fourth slot, so a different pair is selected.
		assertNotSame(first, current.get(font));
		font.selectColors(9, 10);
		assertSame(first, current.get(font));
	}

	@Test
	public void softKeysTakeTouchesInsideTheirEdges() {
		// A touch counts only strictly inside a key: x 0, x equal to its width and y at the bar's
		// top all miss.
		int top = BrowserCanvas.screenHeight() - Core.canvas.softKeyHeight;
		TouchCommand menu = Core.menuCommand;
		assertTrue(menu.contains(1, top + 1));
		assertFalse(menu.contains(0, top + 1) || menu.contains(menu.width, top + 1) || menu.contains(1, top));
		assertTrue(Core.closeCommand.contains(BrowserCanvas.screenWidth() - 2, top + 1));
		assertFalse(Core.closeCommand.contains(1, top + 1));
		assertFalse(BrowserCanvas.centerCommand.contains(BrowserCanvas.screenWidth() / 2, top + 2));
		TouchCommand[] bar = Core.canvas.softKeyBar;
		// With no bar no key takes touches, and the bar is put back for later tests.
		Core.canvas.softKeyBar = null;
		assertFalse(menu.contains(1, top + 1));
		Core.canvas.softKeyBar = bar;
	}
}
