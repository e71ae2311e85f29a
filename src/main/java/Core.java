// Shared state of the browser: settings, resources, strings, text drawing, the page and the
// actions.

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. initCanvas needs canvas set, loadStrings done (it reads text ids) and
 * loadResources done (it sizes the bar from the soft-key font).
 */
public final class Core {
	static BrowserCanvas canvas;
	/**
	 * Set by BrowserCanvas.hideNotify when the canvas is hidden while still current.
	 */
	static boolean reshowCanvas;
	static boolean firstStart = true;
	static MenuController menu;
	/**
	 * null when no page is shown; painting and scrolling then skip the page.
	 */
	static PageState page;
	
	static Browser midlet;
	
	// 0 is the regular font (A), 1 the bold one (B); a text style indexes it.
	static PixelFont[] fonts;
	/**
	 * The font drawText draws with; selectFont must set it first.
	 */
	private static PixelFont font;
	/**
	 * String ids index this array, one entry per line of resource 5.
	 */
	private static String[] strings;
	
	static TouchCommand menuCommand;
	static TouchCommand closeCommand;
	static Command sourceCommand;
	
	static boolean capsSentence = false;
	static boolean predictiveText = true;
	static boolean fullEditor = true;
	static boolean clipboardEnabled = true;
	static boolean clipboardAppendEnabled = true;
	static boolean searchEnabled = true;
	static boolean caseCommandsEnabled = true;
	static boolean arrowKeysMode = true;
	
	/**
	 * Defaults come from initSystem; loadConfig replaces them from the settings record.
	 */
	static int maxTextSize;
	static int maxSourceSize;
	
	/**
	 * The three parts of the address, joined with dots by applyAddress and by action 1.
	 */
	static String addressFirst = "";
	static String addressSecond = "";
	static String addressThird = "";
	
	// Digit d runs action d, every '#'-digit action 0 (None).
	static void initSystem() {
		maxTextSize = 3000;
		maxSourceSize = 4000;
		
		for (int i = 0; i < 10; i++) {
			BrowserCanvas.keyActions[i] = (short) i;
			BrowserCanvas.hashKeyActions[i] = 0;
		}
	}
	
	static void loadConfig() {
		byte[] data = readRecord("settings");
		
		if (data == null) {
			// With no record, the current values stay.
			return;
		}
		
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		
		try {
			// Read in the same order saveSettings writes: two ints, three UTF strings, then ten
			// (key, hash key) pairs of shorts. A record that ends early leaves the fields after
			// that point unchanged.
			maxTextSize = in.readInt();
			maxSourceSize = in.readInt();
			addressFirst = in.readUTF();
			addressSecond = in.readUTF();
			addressThird = in.readUTF();
			
			for (int i = 0; i < 10; i++) {
				BrowserCanvas.keyActions[i] = in.readShort();
				BrowserCanvas.hashKeyActions[i] = in.readShort();
			}
		} catch (IOException e) {
		}
	}
	
	static void saveSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		
		try {
			out.writeInt(maxTextSize);
			out.writeInt(maxSourceSize);
			out.writeUTF(addressFirst);
			out.writeUTF(addressSecond);
			out.writeUTF(addressThird);
			
			for (int i = 0; i < 10; i++) {
				out.writeShort(BrowserCanvas.keyActions[i]);
				out.writeShort(BrowserCanvas.hashKeyActions[i]);
			}
			
			// Any failure, in writing or in storing, is dropped silently.
			writeRecord("settings", bytes.toByteArray());
		} catch (Exception e) {
		}
	}
	
	static void restoreSettings() {
		// Defaults first, then the saved record on top, so a setting the record lacks keeps its
		// default.
		initSystem();
		loadConfig();
	}
	
	static byte[] readRecord(String name) {
		try {
			// With false, a store that does not exist throws, and the method gives null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			
			try {
				// Each store keeps its single record under id 1, the first id a new store hands
				// out.
				return store.getRecord(1);
			} finally {
				// The store is closed even when getRecord throws.
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	static void writeRecord(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		
		// A new store gets the record added; later writes replace record 1.
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		
		store.closeRecordStore();
	}
	
	static void setMidlet(Browser browser) {
		midlet = browser;
	}
	
	static void loadResources() {
		// fonts[0] draws style 0 and fonts[1] style 1; the soft keys use fonts[1].
		fonts = new PixelFont[] {new PixelFont(true), new PixelFont(false)};
		BrowserCanvas.softKeyFont = fonts[1];
	}
	
	// Resource 5: one UTF-8 string a line, line n is string n.
	static void loadStrings() {
		Vector lines = new Vector();
		DataInputStream in = openStream((byte) 5);
		
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			
			readAll(in, bytes);
			
			String all = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			int end;
			
			// Each '\n' ends one string, so line n lands at index n. On a read error, strings ends
			// up empty.
			while ((end = all.indexOf('\n', start)) != -1) {
				lines.addElement(all.substring(start, end));
				start = end + 1;
			}
		} catch (IOException e) {
		} finally {
			close(in);
		}
		
		strings = new String[lines.size()];
		lines.copyInto(strings);
	}
	
	static String text(int id) {
		return strings[id];
	}
	
	static void initCanvas() {
		// The three TouchCommands of the bar; their order in softKeyBar below sets their places.
		menuCommand = new TouchCommand(text(11), 0);
		BrowserCanvas.centerCommand = new TouchCommand(text(3), 1);
		closeCommand = new TouchCommand(text(13), 2);
		sourceCommand = command(6);
		
		BrowserCanvas.pasteCommand = command(14);
		BrowserCanvas.clearClipboardCommand = command(15);
		BrowserCanvas.copyCommand = command(16);
		BrowserCanvas.appendCommand = command(17);
		BrowserCanvas.saveCommand = command(9);
		BrowserCanvas.sendCommand = command(10);
		BrowserCanvas.insertCommand = command(19);
		BrowserCanvas.deleteCommand = command(20);
		BrowserCanvas.replaceCommand = command(21);
		BrowserCanvas.searchCommand = command(22);
		BrowserCanvas.upperCaseCommand = command(23);
		BrowserCanvas.lowerCaseCommand = command(24);
		BrowserCanvas.clearCommand = command(25);
		canvas.selectCommand = new Command(text(26), Command.OK, 1);
		canvas.backCommand = new Command(text(27), Command.BACK, 0);
		
		menu = new MenuController(canvas);
		menu.addressBox = new TextBox(text(3), null, 256, TextField.URL);
		menu.addressBox.addCommand(menu.okCommand);
		menu.addressBox.addCommand(menu.cancelCommand);
		menu.addressBox.addCommand(BrowserCanvas.saveCommand);
		menu.addressBox.addCommand(BrowserCanvas.sendCommand);
		menu.addressBox.setCommandListener(menu);
		
		// Full-screen mode is set before the back buffer is sized, as it can change the canvas
		// height.
		canvas.setFullScreenMode(true);
		// Two pixels above and two below the glyphs, matching the height + 2 at which paint draws
		// the labels.
		canvas.softKeyHeight = BrowserCanvas.softKeyFont.glyphHeight + 4;
		canvas.softKeyBar = new TouchCommand[] {menuCommand, BrowserCanvas.centerCommand, closeCommand};
		canvas.backBuffer = Image.createImage(BrowserCanvas.screenWidth(), BrowserCanvas.screenHeight());
	}
	
	private static Command command(int textId) {
		// Every screen command has the SCREEN type and priority 1.
		return new Command(text(textId), Command.SCREEN, 1);
	}
	
	static void freeMemory() {
		System.gc();
	}
	
	static void show(Displayable displayable) {
		canvas.display.setCurrent(displayable);
	}
	
	static void alert(String text, Displayable next) {
		// An ERROR alert, after which next is shown once the alert is dismissed.
		canvas.display.setCurrent(new Alert(null, text, null, AlertType.ERROR), next);
	}
	
	static int toInt(String string, int defaultValue) {
		try {
			// Example: "1" gives 1, while null or "" throw and give the default.
			return Integer.parseInt(string);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	static boolean startsWith(String string, char character) {
		// An empty string gives false without reaching charAt.
		return (string.length() != 0) && (string.charAt(0) == character);
	}
	
	static DataInputStream openStream(byte id) {
		// Resources are named by their id: id 5 opens "/5".
		return new DataInputStream(Core.class.getResourceAsStream("/" + id));
	}
	
	static Image loadImage(byte id) {
		try {
			return Image.createImage("/" + id);
		} catch (Exception e) {
			return null;
		}
	}
	
	static void close(InputStream in) {
		try {
			in.close();
		} catch (Exception e) {
		}
	}
	
	static void readAll(InputStream in, ByteArrayOutputStream into) throws IOException {
		byte[] buffer = new byte[1024];
		int count;
		
		// Copies 1024-byte blocks until the end of the stream; in is left open.
		while ((count = in.read(buffer)) != -1) {
			into.write(buffer, 0, count);
		}
	}
	
	// The flags of textWidth and selectFont: every caller passes true.
	static int textWidth(PixelFont font, String text, boolean flag) {
		return font.stringWidth(text);
	}
	
	static void selectFont(PixelFont selected, boolean flag) {
		font = selected;
	}
	
	static void drawText(Graphics g, String text, int x, int y, int foreground, int background) {
		font.selectColors(foreground, background);
		
		for (int i = 0; i < text.length(); i++) {
			// Each drawChar returns the glyph's advance, which moves x for the next character.
			x += font.drawChar(g, text.charAt(i), x, y);
		}
	}
	
	static void applyAddress() {
		if (addressFirst.length() == 0) {
			page = null;
			canvas.repaint();
		} else {
			load("http://" + addressFirst + "." + addressSecond + "." + addressThird, null);
		}
	}
	
	/**
	 * Fetches the url on its own thread (a POST of the text unless it is null) and shows the reply
	 * as the page; on an error the old page stays and an Alert tells the error.
	 */
	static void load(final String url, final String post) {
		// On a failure the thread's run executes twice: first on the new thread with error null to
		// make the request, then on the display thread, through callSerially, with error set.
		new Thread() {
			private String error;
			
			public void run() {
				// The alert is shown on the display thread, after the command that started the
				// load has set its screen.
				if (error != null) {
					alert(error, canvas);
					return;
				}
				
				HttpConnection connection = null;
				InputStream in = null;
				
				try {
					connection = (HttpConnection) Connector.open(url);
					
					if (post != null) {
						// The body is sent as UTF-8 before the response code is asked for.
						connection.setRequestMethod(HttpConnection.POST);
						
						OutputStream out = connection.openOutputStream();
						
						out.write(post.getBytes("UTF-8"));
						out.close();
					}
					
					if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
						// Any status but 200 is reported in the alert as url, code and message.
						throw new IOException(url + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
					}
					
					PageState state = new PageState();
					
					state.url = url;
					readAll(in = connection.openInputStream(), state.bytes);
					// The canvas is shown before the page is set, so the reply replaces whatever
					// screen started the load.
					show(canvas);
					setPage(state);
				} catch (Exception e) {
					error = e.toString();
					canvas.display.callSerially(this);
				} finally {
					// close swallows the failure when in is still null; connection.close sits in
					// its own try for the same case.
					close(in);
					
					try {
						connection.close();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}
	
	static void setPage(PageState state) throws IOException {
		// The bytes are decoded as UTF-8 and parsed. page is set only after layout, so paint never
		// sees a page without chunks.
		state.document = new Document(new String(state.bytes.toByteArray(), "UTF-8").toCharArray());
		state.title = state.document.element.getLabel(false);
		layout(state);
		page = state;
		canvas.repaint();
	}
	
	// Lines as wide as the screen, one style a line: a block break or a new style starts one.
	static void layout(PageState state) {
		Vector lines = new Vector();
		Vector children = state.document.element.children;
		StringBuffer line = new StringBuffer();
		int y = 0;
		int style = 0;
		
		// Lines are drawn at x = 2, leaving 2 pixels on each side.
		state.width = BrowserCanvas.screenWidth() - 4;
		
		for (int i = 0; i < children.size(); i++) {
			Element element = (Element) children.elementAt(i);
			String text = element.getLabel(false);
			// An element value of "1" gives style 1 (bold); null parses to the default 0.
			int next = toInt(element.value, 0);
			
			// A label that starts with a line break (a block tag came before it) or a change of
			// style ends the current line.
			if (startsWith(text, '\n') || (next != style)) {
				y = addLine(lines, line, y, style);
				style = next;
			}
			
			// Words keep the space before them, which a line's first word drops.
			int start = 0;
			
			while (start < text.length()) {
				// Searching from start + 1 makes each word keep its leading space: "\nHello big
				// world" splits into "\nHello", " big" and " world".
				int end = text.indexOf(' ', start + 1);
				
				if (end == -1) {
					end = text.length();
				}
				
				String word = text.substring(start, end);
				
				// Example: with width 100, a line "Hello big" 90 wide becomes 140 wide with "
				// world", so the line is emitted and "world" starts the next one. A single word
				// wider than a line is still placed, since addLine does nothing on an empty line.
				if (fonts[style].stringWidth(line + word) > state.width) {
					y = addLine(lines, line, y, style);
				}
				
				// trim removes both the leading space and the '\n' of a block start.
				line.append((line.length() == 0) ? word.trim() : word);
				start = end;
			}
		}
		
		// The y after the last line is the page height that the scroll clamp uses.
		state.height = addLine(lines, line, y, style);
		state.chunks = new TextChunk[lines.size()];
		lines.copyInto(state.chunks);
	}
	
	private static int addLine(Vector lines, StringBuffer line, int y, int style) {
		if (line.length() == 0) {
			// An empty line adds no chunk and no height, so back-to-back breaks never leave blank
			// lines.
			return y;
		}
		
		lines.addElement(new TextChunk(line.toString(), y, style));
		line.setLength(0);
		
		// The next line's top: one glyph height of this line's style plus a one-pixel gap.
		return y + fonts[style].glyphHeight + 1;
	}
	
	/**
	 * Text mode: the children's text, a string a child, up to limit characters. Offset mode: the
	 * first child's source offset. Every caller fixes the other parameters.
	 */
	static Vector collectText(int style, Element element, boolean text, int limit, Vector into, boolean a, boolean b, boolean offset) {
		Vector strings = new Vector();
		Vector children = element.children;
		
		if (text) {
			int length = 0;
			
			// The limit is checked before each child, so the last child can pass it: limit 10 with
			// labels of 6 and 6 collects both, 12 characters.
			for (int i = 0; (i < children.size()) && (length < limit); i++) {
				String label = ((Element) children.elementAt(i)).getLabel(true);
				
				strings.addElement(label);
				length += label.length();
			}
		} else if (offset && (children.size() != 0)) {
			// Only the first child's offset is given, as a string.
			strings.addElement(String.valueOf(((Element) children.elementAt(0)).offset));
		}
		
		return strings;
	}
	
	static void runAction(int action) {
		// Action 0 and any value outside 1 to 10 match no case and do nothing.
		switch (action) {
		case 1:
			// The address box starts with the joined address, or empty when none is set.
			menu.addressBox.setString((addressFirst.length() == 0) ? "" : addressFirst + "." + addressSecond + "." + addressThird);
			show(menu.addressBox);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			// Without a page showPage gets null; the three flags are action == 3, action > 3 and
			// action == 5.
			menu.showPage((page == null) ? null : page.document, action == 3, action > 3, action == 5);
			break;
		case 6:
			// Marked open before the list shows, so BrowserCanvas.shutdown skips saving the
			// settings until the key map is closed.
			canvas.keyMapOpen = true;
			menu.showKeyList();
			break;
		case 7:
			if (page != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				
				try {
					// The layout that BrowserCanvas.run reads back: the url by writeUTF, then the
					// raw reply bytes.
					out.writeUTF(page.url);
					page.bytes.writeTo(out);
					writeRecord("page", bytes.toByteArray());
				} catch (Exception e) {
				}
			}
			break;
		case 8:
			if (page == null) {
				alert(text(29), canvas);
			} else {
				// Posts the clipboard to the current page's url, and the reply becomes the new
				// page.
				load(page.url, PageForm.clipboard);
			}
			break;
		case 9:
			List list = new List(text(11), List.IMPLICIT);
			
			// One entry per action, in index order, so a selected index is the action that
			// BrowserCanvas.commandAction runs.
			for (int i = 0; i < BrowserCanvas.actions.length; i++) {
				list.append(BrowserCanvas.actionName(i), null);
			}
			
			list.addCommand(canvas.backCommand);
			list.setCommandListener(canvas);
			show(list);
			break;
		case 10:
			// destroyApp runs first, then notifyDestroyed tells the platform that the MIDlet has
			// ended.
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			break;
		}
	}
}
