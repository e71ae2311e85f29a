import javax.microedition.lcdui.Image;

/**
 * One cached colour pair of a PixelFont: its eight-step palette and the glyph rows drawn in it.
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
