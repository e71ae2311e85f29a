// The page screen: draws the page and the soft-key bar, and runs keys, touches and the commands of
// the menu and the page form.

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Paints Core.page into a back buffer with a soft-key bar below it, and turns keys, touches and
 * commands into Core.runAction calls or edits of the attached PageForm.
 */
public final class BrowserCanvas extends Canvas implements Runnable, CommandListener {
	// Commands are built by Core.initCanvas, once the strings are loaded.
	static PixelFont softKeyFont;
	static TouchCommand centerCommand;
	static Command pasteCommand;
	static Command clearClipboardCommand;
	static Command copyCommand;
	static Command appendCommand;
	static Command saveCommand;
	static Command sendCommand;
	static Command insertCommand;
	static Command deleteCommand;
	static Command replaceCommand;
	static Command searchCommand;
	static Command upperCaseCommand;
	static Command lowerCaseCommand;
	static Command clearCommand;
	
	/** The string id of each action's name; the index is the action. */
	static final short[] actions = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
	/**
	 * Indexed by digit: keyActions[d] is the action run by key d, and hashKeyActions[d] is the one
	 * run by '#' then d. Core.initSystem and Core.loadConfig fill them.
	 */
	static short[] keyActions = new short[10];
	static short[] hashKeyActions = new short[10];
	
	// The game actions of the keys 2, 4, 5, 6 and 8 in arrow-keys mode
	private static final int[] joystick = {UP, LEFT, FIRE, RIGHT, DOWN};
	
	private static final int BAR_COLOR = 0x404040;
	
	public Display display;
	public Image backBuffer;
	/**
	 * Menu, centre and Close keys in that order; paint places entry i at the left, the centre or
	 * the right by its index.
	 */
	public TouchCommand[] softKeyBar;
	/**
	 * Height of the bar at the bottom of the screen; the page gets the rest of the height.
	 */
	int softKeyHeight;
	/**
	 * Set by Core.runAction(6) when the key map opens.
	 */
	boolean keyMapOpen;
	Command selectCommand;
	Command backCommand;
	
	private PageForm form;
	/**
	 * Set by '#' and cleared by the next digit, which then looks up hashKeyActions instead of
	 * keyActions.
	 */
	private boolean hashPressed;
	
	
	public BrowserCanvas(Browser midlet) {
		display = midlet.display;
	}
	
	static String actionName(int action) {
		// Gives null for an index outside actions, otherwise the action's string.
		return ((action < 0) || (action >= actions.length)) ? null : Core.text(actions[action]);
	}
	
	int actionForKey(int keyCode, boolean hash) {
		// keyCode must be '0' to '9': key '7' reads index 7.
		return (hash ? hashKeyActions : keyActions)[keyCode - '0'];
	}
	
	static int screenWidth() {
		return Core.canvas.getWidth();
	}
	
	static int screenHeight() {
		return Core.canvas.getHeight();
	}
	
	void attachForm(PageForm pageForm) {
		form = pageForm;
	}
	
	// An open key map's edits were neither confirmed nor cancelled: they are not saved.
	void shutdown() {
		if (!keyMapOpen) {
			Core.saveSettings();
		}
	}
	
	public void run() {
		// The record holds a writeUTF url followed by the raw page bytes, in the layout that
		// Core.runAction(7) writes.
		byte[] data = Core.readRecord("page");
		
		if (data != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				PageState state = new PageState();
				
				state.url = in.readUTF();
				// After readUTF, available() is the count of bytes left, so data.length minus it
				// is where they start. A url "a.b" takes 2 length bytes plus 3, so a 105-byte
				// record copies 100 bytes from offset 5.
				state.bytes.write(data, data.length - in.available(), in.available());
				Core.setPage(state);
			} catch (Exception e) {
			}
		}
		
		// Reached with or without a restored page; any read or parse error is dropped, and
		// Core.page stays as it was.
		Core.show(this);
	}
	
	protected void paint(Graphics g) {
		Graphics buffer = backBuffer.getGraphics();
		int width = screenWidth();
		int height = screenHeight() - softKeyHeight;
		PageState page = Core.page;
		
		buffer.setColor(0xFFFFFF);
		buffer.fillRect(0, 0, width, height);
		
		if (page != null) {
			for (int i = 0; i < page.chunks.length; i++) {
				TextChunk chunk = page.chunks[i];
				// Chunk y is relative to the page, so subtracting the scroll gives the screen row.
				// Only lines that overlap 0 to height are drawn.
				int y = chunk.y - page.scroll;
				
				if ((y > -Core.fonts[chunk.style].glyphHeight) && (y < height)) {
					Core.selectFont(Core.fonts[chunk.style], true);
					Core.drawText(buffer, chunk.text, 2, y, 0x000000, 0xFFFFFF);
				}
			}
		}
		
		// The bar: Menu on the left, the centre key, Close on the right; a pressed key inverted.
		buffer.setColor(BAR_COLOR);
		buffer.fillRect(0, height, width, softKeyHeight);
		Core.selectFont(softKeyFont, true);
		
		for (int i = 0; i < softKeyBar.length; i++) {
			TouchCommand command = softKeyBar[i];
			// Each key takes i / 2 of the free width: with width 240 and a key 60 wide, keys 0, 1
			// and 2 start at 0, 90 and 180.
			int x = (width - command.width) * i / 2;
			int foreground = command.pressed ? BAR_COLOR : 0xFFFFFF;
			int background = command.pressed ? 0xFFFFFF : BAR_COLOR;
			
			buffer.setColor(background);
			buffer.fillRect(x, height, command.width, softKeyHeight);
			Core.drawText(buffer, command.getLabel(), x + 2, height + 2, foreground, background);
		}
		
		// Everything is drawn into backBuffer first, then copied to the screen in one call.
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	// Up and down scroll a line, left and right a screen.
	protected void keyPressed(int keyCode) {
		// Gives the key's index among '2', '4', '5', '6' and '8', or -1; the index picks the
		// matching entry of joystick.
		int game = "24568".indexOf(keyCode);
		
		// In arrow-keys mode those digits scroll, unless '#' came first; they then fall through to
		// the digit branch and run a hash action.
		if (Core.arrowKeysMode && !hashPressed && (game != -1)) {
			game = joystick[game];
		} else if (keyCode == '#') {
			hashPressed = true;
			return;
		} else if ((keyCode >= '0') && (keyCode <= '9')) {
			int action = actionForKey(keyCode, hashPressed);
			
			hashPressed = false;
			Core.runAction(action);
			return;
		} else if ((keyCode == -6) || (keyCode == -7)) {
			// -6 acts as the Menu key of the bar, and -7 as Close.
			commandAction((keyCode == -6) ? Core.menuCommand : Core.closeCommand, this);
			return;
		} else {
			game = getGameAction(keyCode);
		}
		
		int visible = screenHeight() - softKeyHeight;
		// One line step is the regular font's glyphHeight + 1, the same height Core.addLine gives
		// each line.
		int step = Core.fonts[0].glyphHeight + 1;
		
		if (game == FIRE) {
			commandAction(centerCommand, this);
			return;
		} else if ((game == LEFT) || (game == RIGHT)) {
			step = visible;
		} else if ((game != UP) && (game != DOWN)) {
			return;
		}
		
		PageState page = Core.page;
		
		if (page != null) {
			// The scroll is clamped to 0 to height - visible, and a page shorter than the screen
			// gives a negative bound that max turns into 0. Example: height 500, visible 300,
			// scroll 195 plus a step of 13 gives min(208, 200) = 200.
			page.scroll = Math.max(0, Math.min(page.scroll + (((game == UP) || (game == LEFT)) ? -step : step), page.height - visible));
			repaint();
		}
	}
	
	protected void pointerPressed(int x, int y) {
		for (int i = 0; i < softKeyBar.length; i++) {
			// Marks only the key under the touch; pointerReleased fires it.
			softKeyBar[i].pressed = softKeyBar[i].contains(x, y);
		}
		
		repaint();
	}
	
	protected void pointerReleased(int x, int y) {
		TouchCommand hit = null;
		
		for (int i = 0; i < softKeyBar.length; i++) {
			// A key fires only when the release lands on the key marked at the press, so sliding
			// off a key cancels it.
			if (softKeyBar[i].pressed && softKeyBar[i].contains(x, y)) {
				hit = softKeyBar[i];
			}
			
			softKeyBar[i].pressed = false;
		}
		
		repaint();
		
		if (hit != null) {
			commandAction(hit, this);
		}
	}
	
	// Hidden while still current: an interruption, after which startApp shows the canvas.
	protected void hideNotify() {
		if (display.getCurrent() == this) {
			Core.reshowCanvas = true;
		}
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if (command == Core.menuCommand) {
			// Action 9 builds the list of actions with this canvas as its listener.
			Core.runAction(9);
		} else if (command == Core.closeCommand) {
			// Close on the canvas runs action 10, which ends the MIDlet; from any other screen it
			// only returns to the canvas.
			if (displayable == this) {
				Core.runAction(10);
			} else {
				Core.show(this);
			}
		} else if (command == centerCommand) {
			Core.runAction(1);
		} else if (command == List.SELECT_COMMAND) {
			// The list has one entry per action, in order, so the selected index is the action.
			// The canvas is shown first so that an action which shows its own screen replaces it.
			Core.show(this);
			Core.runAction(((List) displayable).getSelectedIndex());
		} else if (command == backCommand) {
			Core.show(this);
		} else if (command == saveCommand) {
			Core.runAction(7);
		} else if (command == Core.sourceCommand) {
			// Whole source <-> source from the content
			Document document = Core.page.document;
			
			Core.menu.showPage(document, false, true, document.sourceOffset == -1);
		} else {
			// Any other command is taken as an edit of the attached form, so attachForm must have
			// been called.
			editForm(command);
		}
	}
	
	private void editForm(Command command) {
		// Text and caret are read once, and every branch works on these copies.
		String text = form.getString();
		int caret = form.getCaretPosition();
		
		if (command == copyCommand) {
			PageForm.clipboard = text;
		} else if (command == appendCommand) {
			PageForm.clipboard += text;
		} else if (command == clearClipboardCommand) {
			PageForm.clipboard = "";
		} else if (command == searchCommand) {
			// Searches for the clipboard from the caret on. A hit's index becomes the form's
			// title, and a miss raises an alert over the form.
			int found = text.indexOf(PageForm.clipboard, caret);
			
			if (found == -1) {
				Core.alert(Core.text(28), form);
			} else {
				form.setTitle(String.valueOf(found));
			}
		} else {
			if ((command == pasteCommand) || (command == insertCommand)) {
				// Splices at the caret: text "abcdef", caret 2 and clipboard "XY" give "abXYcdef".
				// Insert puts "\n" there instead.
				text = text.substring(0, caret) + ((command == pasteCommand) ? PageForm.clipboard : "\n") + text.substring(caret);
			} else if (command == deleteCommand) {
				// Keeps only the text before the caret: "abcdef" with caret 2 becomes "ab".
				text = text.substring(0, caret);
			} else if (command == replaceCommand) {
				text = PageForm.clipboard;
			} else if (command == upperCaseCommand) {
				text = text.toUpperCase();
			} else if (command == lowerCaseCommand) {
				text = text.toLowerCase();
			} else if (command == clearCommand) {
				text = "";
			}
			
			// Every remaining command, including one that no branch matches, reloads the text and
			// grows the form's size when needed.
			form.loadText(text);
		}
	}
}
