// One cached colour pair of a PixelFont: its eight-step palette and the glyph rows drawn in it.

import javax.microedition.lcdui.Image;

/**
 * foreground and background are the colour pair this entry serves.
 */
public final class CacheEntry {
	int foreground;
	int background;
	int[] palette;
	Image[] rowImages;
	
	CacheEntry(Image[] rowImages) {
		this.rowImages = rowImages;
	}
}
