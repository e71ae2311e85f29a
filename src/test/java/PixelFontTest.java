import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bitmap font read from resources 6, 7 and 8, and the soft keys' touch areas.
 */
public class PixelFontTest {
	static PixelFont regular;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		// A fresh pair, so that the canvas's colours do not share the cache under test.
		regular = new PixelFont(true);
		new PixelFont(false);
	}

	@Test
	public void tableIsReadIntoAdvancesAndSpacing() throws Exception {
		DataInputStream in = Core.openStream((byte) 6);
		assertEquals(231, in.readShort());
		in.skipBytes(8);
		int width = 0;
		for (int i = 0; i < 231; i++) {
			width += in.readByte();
			assertEquals(i == 0 ? width - regular.spacing : width, regular.advances[i]);
		}
		assertEquals(1, regular.spacing);
		assertEquals(12, regular.glyphHeight);
		assertEquals(2 * (regular.advances['H' - 32] + 1), regular.stringWidth("HH"));
	}

	@Test
	public void glyphIndexMapsAsciiCyrillicUmlautsAndFallsBack() {
		assertEquals(33, PixelFont.glyphIndex('A'));
		assertEquals(160, PixelFont.glyphIndex('\u0410'));
		assertEquals(136, PixelFont.glyphIndex('\u0401'));
		assertEquals(228, PixelFont.glyphIndex('\u00e4'));
		assertEquals('x', PixelFont.glyphIndex('\u4e00'));
	}

	@Test
	public void drawCharPaintsTheGlyphInTheSelectedColours() {
		Image image = Image.createImage(20, 20);
		regular.selectColors(0xFF0000, 0x0000FF);
		assertEquals(regular.advances['H' - 32] + 1, regular.drawChar(image.getGraphics(), 'H', 0, 0));
		int[] pixels = new int[20 * 12];
		image.getRGB(pixels, 0, 20, 0, 0, 20, 12);
		int red = 0;
		int blue = 0;
		for (int i = 0; i < pixels.length; i++) {
			red += ((pixels[i] & 0xFFFFFF) == 0xFF0000) ? 1 : 0;
			blue += ((pixels[i] & 0xFFFFFF) == 0x0000FF) ? 1 : 0;
		}
		assertTrue(red > 5 && blue > 5);
	}

	@Test
	public void selectColorsReusesACachedPairAndEvictsRoundRobin() throws Exception {
		Field field = PixelFont.class.getDeclaredField("current");
		field.setAccessible(true);
		regular.selectColors(1, 2);
		Object first = field.get(regular);
		regular.selectColors(3, 4);
		regular.selectColors(1, 2);
		assertSame(first, field.get(regular));
		// Four slots: three more pairs fill them, the next takes the oldest slot.
		for (int i = 5; i < 9; i += 2) {
			regular.selectColors(i, i + 1);
		}
		assertNotSame(first, field.get(regular));
		regular.selectColors(9, 10);
		assertSame(first, field.get(regular));
		assertEquals(9, ((CacheEntry) first).foreground);
	}

	@Test
	public void softKeysTakeTouchesInsideTheirEdges() {
		int top = BrowserCanvas.screenHeight() - Core.canvas.softKeyHeight;
		int right = BrowserCanvas.screenWidth() - Core.closeCommand.width;
		TouchCommand menu = Core.menuCommand;
		assertTrue(menu.contains(1, top + 1));
		assertFalse(menu.contains(0, top + 1));
		assertFalse(menu.contains(menu.width, top + 1));
		assertFalse(menu.contains(1, top));
		assertTrue(Core.closeCommand.contains(right + 1, top + 1));
		assertFalse(Core.closeCommand.contains(1, top + 1));
		assertFalse(BrowserCanvas.centerCommand.contains(BrowserCanvas.screenWidth() / 2, top + 2));
		TouchCommand[] bar = Core.canvas.softKeyBar;
		Core.canvas.softKeyBar = null;
		assertFalse(menu.contains(1, top + 1));
		Core.canvas.softKeyBar = bar;
	}
}
