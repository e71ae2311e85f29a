/*
 * Holds the saved state of one displayed page: its size, scroll position, text chunks, links,
 * images, title, address, depth and document.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

public final class PageState {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	
	int width;
	int height;
	int scroll;
	
	TextChunk[] chunks;
	Object[] links;
	Image icon;
	Image image;
	String title;
	String url;
	int depth;
	Document document;
}
