import javax.microedition.lcdui.Command;

public final class TouchCommand extends Command {
	private int align;
	private int padding = 2;
	
	public int width;
	public boolean pressed = false;
	
	public TouchCommand(String label, int align) {
		this(label, 1, align, 1);
	}
	
	public TouchCommand(String label, int priority, int align) {
		this(label, priority, align, 1);
	}

	/**
	 * align is 0 left, 1 centre, 2 right; the Command itself always gets type SCREEN. The width
	 * is the label width plus padding on both sides: a 30-pixel label gives 34.
	 */
	private TouchCommand(String label, int priority, int align, int layout) {
		super(label, priority, SCREEN);
		
		this.align = align;
		this.width = Core.textWidth(BrowserCanvas.softKeyFont, label, true) + (padding << 1);
		
		Core.selectFont(BrowserCanvas.softKeyFont, true);
	}

	public final boolean contains(int x, int y) {
		int y0 = BrowserCanvas.screenHeight() - Core.canvas.softKeyHeight;
		int x0 = 0;
		
		// The center command and a missing soft-key bar never register a hit.
		if ((Core.canvas.softKeyBar == null)
				|| (this == BrowserCanvas.centerCommand)) {
					
			return false;
		}
		
		// Right-aligned soft key
		if (this.align == 2) {
			x0 = BrowserCanvas.screenWidth() - this.width;
		}
		
		// All bounds are exclusive, so a touch on the key's edge misses.
		if ((x <= x0) || (x >= x0 + this.width) || (y <= y0) || (y >= y0 + Core.canvas.softKeyHeight)) {
			return false;
		}
				
		return true;
	}
}
