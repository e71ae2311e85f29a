import javax.microedition.lcdui.TextBox;

/**
 * The page's text or source in a TextBox, with the clipboard that all page forms share.
 */
public final class PageForm extends TextBox {
	static String clipboard = "";
	
	// The room the device granted at the last loadText
	static int maxCapacity;
	
	/**
	 * The room starts at the larger limit. The last parameter is null at every call.
	 */
	public PageForm(String title, String text, int maxTextSize, int maxSourceSize, int constraints, Object unused) {
		super(title, text, Math.max(maxTextSize, maxSourceSize), constraints);
	}
	
	/**
	 * Asks for room for the text, at least the room the form has, and sets the text; throws when
	 * the granted room is too small.
	 */
	void loadText(String text) {
		maxCapacity = setMaxSize(Math.max(text.length(), getMaxSize()));
		setString(text);
	}
}
