// The page's text and source views and the commands of the page form.

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/**
 * Checks the page form's text, edit and source views, opened through numbered actions, and how the
 * form's commands follow the clipboard and feature switches. Each test starts from the same small
 * page with a five-character text limit, so cut and full views differ. It uses reflection into the
 * host's screen classes to read the offered commands and to set the caret.
 */
public class ViewTest {
	static final String SOURCE = "<title>T</title><p>alpha beta</p><p>gamma</p>";

	@Before
	public void page() throws Exception {
		Host.start();
		PageState page = new PageState();
		page.bytes.write(SOURCE.getBytes());
		Core.setPage(page);
		// Five characters cut the text view to alpha, while the source limit holds the whole
		// source.
		Core.maxTextSize = 5;
		Core.maxSourceSize = 4000;
		Core.fullEditor = Core.clipboardEnabled = Core.searchEnabled = Core.caseCommandsEnabled = true;
		PageForm.clipboard = "";
	}

	static PageForm open(int action) {
		Core.runAction(action);
		return Core.menu.form;
	}

	// The host keeps a screen's commands and the box's caret out of the MIDP API.
	static boolean offers(Command command) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return ((Vector) commands.invoke(Core.menu.form)).contains(command);
	}

	static void run(Command command, int caret) throws Exception {
		Method move = TextField.class.getDeclaredMethod("setCaretPosition", int.class);
		Field field = TextBox.class.getDeclaredField("tf");
		move.setAccessible(true);
		field.setAccessible(true);
		// The caret goes onto the box's inner text field, then the command reaches the canvas as
		// if picked on the form.
		move.invoke(field.get(Core.menu.form), caret);
		Core.canvas.commandAction(command, Core.menu.form);
	}

	@Test
	public void textViewIsCutToTheLimit_CommandsFollowTheSwitches() throws Exception {
		PageForm form = open(2);
		assertEquals("alpha", form.getString());
		assertEquals("T", form.getTitle());
		// With an empty clipboard Copy is offered and Paste is not; a non-empty clipboard swaps
		// them.
		assertTrue(offers(BrowserCanvas.saveCommand) && offers(BrowserCanvas.copyCommand));
		assertFalse(offers(BrowserCanvas.insertCommand) || offers(BrowserCanvas.pasteCommand));
		PageForm.clipboard = "x";
		open(2);
		assertTrue(offers(BrowserCanvas.pasteCommand) && !offers(BrowserCanvas.copyCommand));
		Core.clipboardEnabled = Core.searchEnabled = Core.caseCommandsEnabled = false;
		open(2);
		assertFalse(offers(BrowserCanvas.pasteCommand) || offers(BrowserCanvas.searchCommand) || offers(BrowserCanvas.upperCaseCommand));
		Core.page = null;
		// Core.menu.form is read before the action runs, so this checks that without a page the
		// action keeps the current form.
		assertSame(Core.menu.form, open(2));
	}

	@Test
	public void editViewHasTheFullTextAndTheEditorCommands() throws Exception {
		assertEquals("alpha beta\ngamma", open(3).getString());
		assertTrue(offers(BrowserCanvas.insertCommand));
		Core.fullEditor = false;
		assertEquals("alpha", open(3).getString());
		assertFalse(offers(BrowserCanvas.insertCommand));
	}

	@Test
	public void sourceViewsAndTheirToggle() throws Exception {
		assertEquals(SOURCE, open(4).getString());
		Core.canvas.commandAction(Core.sourceCommand, Core.menu.form);
		// The toggle jumps to the first text's offset, 19, just after <title>T</title><p>, and
		// records it in the document.
		assertEquals(SOURCE.substring(19), Core.menu.form.getString());
		assertEquals(19, Core.page.document.sourceOffset);
		Core.maxSourceSize = 4;
		// Action 5 starts at that stored offset and cuts to the four-character limit, giving alph.
		assertEquals("alph", open(5).getString());
		assertTrue(offers(Core.sourceCommand) && !offers(BrowserCanvas.saveCommand));
	}

	@Test
	public void formCommandsEditTheTextAndTheClipboard() throws Exception {
		PageForm form = open(3);
		run(BrowserCanvas.copyCommand, 0);
		run(BrowserCanvas.appendCommand, 0);
		assertEquals("alpha beta\ngammaalpha beta\ngamma", PageForm.clipboard);
		run(BrowserCanvas.clearClipboardCommand, 0);
		assertEquals("", PageForm.clipboard);
		PageForm.clipboard = "ga";
		run(BrowserCanvas.searchCommand, 1);
		// The title gives where ga was found: alpha beta plus its newline is 11 characters.
		assertEquals("11", form.getTitle());
		run(BrowserCanvas.pasteCommand, 5);
		run(BrowserCanvas.insertCommand, 2);
		run(BrowserCanvas.upperCaseCommand, 0);
		// Paste puts ga at caret 5, Insert adds a newline at caret 2, and the case command raises
		// everything.
		assertEquals("AL\nPHAGA BETA\nGAMMA", form.getString());
		run(BrowserCanvas.deleteCommand, 6);
		run(BrowserCanvas.lowerCaseCommand, 0);
		// Delete drops all from caret 6, leaving AL, newline, PHA; ga then no longer occurs, so
		// the next search alerts.
		assertEquals("al\npha", form.getString());
		run(BrowserCanvas.searchCommand, 0);
		Host.waitFor(Alert.class);
		run(BrowserCanvas.replaceCommand, 0);
		assertEquals("ga", form.getString());
		run(BrowserCanvas.clearCommand, 0);
		assertEquals("", form.getString());
		run(Core.closeCommand, 0);
		Host.waitFor(BrowserCanvas.class);
	}
}
