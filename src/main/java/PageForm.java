// The page's text or source in a TextBox, with the clipboard that all page forms share.

import javax.microedition.lcdui.TextBox;

public final class PageForm extends TextBox {
	static String clipboard = "";
	
	// The room the device granted at the last loadText
	static int maxCapacity;
	
	// The room starts at the larger limit; every call passes null last.
	public PageForm(String title, String text, int maxTextSize, int maxSourceSize, int constraints, Object unused) {
		super(title, text, Math.max(maxTextSize, maxSourceSize), constraints);
	}
	
	// Asks for room (at least the form's) and sets the text, which throws when it does not fit.
	void loadText(String text) {
		// setMaxSize returns the size granted, which can be less than asked. The room never
		// shrinks below the current one.
		maxCapacity = setMaxSize(Math.max(text.length(), getMaxSize()));
		setString(text);
	}
}
