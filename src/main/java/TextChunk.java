// One laid-out line of a page: its text, its top y on the page and its style (0 regular, 1 bold).
public final class TextChunk {
	String text;
	/**
	 * In page pixels; paint subtracts the scroll.
	 */
	int y;
	int style;
	
	TextChunk(String text, int y, int style) {
		this.text = text;
		this.y = y;
		this.style = style;
	}
}
