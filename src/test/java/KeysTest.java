// Keys, touch, the menu of actions and the key map.

import static org.junit.Assert.*;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

public class KeysTest {
	@Before
	public void start() throws Exception {
		// Runs before each test: the saved settings are reloaded and the canvas shown, so each
		// test starts from the last saved key map.
		Host.start();
		Core.restoreSettings();
		Core.show(Core.canvas);
		Host.waitFor(BrowserCanvas.class);
	}

	static List list;

	// Waits for a list with an entry that starts with the text; gives the entry's index.
	static int find(String entry) throws Exception {
		// Polls every 10 ms, up to 500 times, and rescans whatever List is current; on a timeout
		// it fails with the entry's text.
		for (int t = 0; t < 500; t++, Thread.sleep(10)) {
			if (Host.current() instanceof List) {
				list = (List) Host.current();
				for (int i = 0; i < list.size(); i++) {
					if (list.getString(i).startsWith(entry)) {
						return i;
					}
				}
			}
		}
		throw new AssertionError(entry);
	}

	static void select(String entry, CommandListener listener) throws Exception {
		int i = find(entry);
		list.setSelectedIndex(i, true);
		// Calls the listener as a device does when an entry of an IMPLICIT list is chosen.
		listener.commandAction(List.SELECT_COMMAND, list);
	}

	// Maps the key of the key list's entry to the action, as a user does.
	static void map(String entry, int action) throws Exception {
		select(entry, Core.menu);
		find(BrowserCanvas.actionName(action));
		// In the action list, an entry's index is its action.
		list.setSelectedIndex(action, true);
		Core.menu.commandAction(Core.canvas.selectCommand, list);
	}

	@Test
	public void digitsAndHashDigitsRunTheirActions() throws Exception {
		Core.canvas.keyPressed('1');
		Host.waitFor(TextBox.class);
		// Maps '#' then '2' to action 9, the list of actions.
		BrowserCanvas.hashKeyActions[2] = 9;
		Core.canvas.keyPressed('#');
		Core.canvas.keyPressed('2');
		find("Exit");
	}

	@Test
	public void menuAndItsSoftKeyAndTouchRunAChosenAction() throws Exception {
		Core.canvas.keyPressed(-6);
		select("Address", Core.canvas);
		Host.waitFor(TextBox.class);
		Core.show(Core.canvas);
		int y = BrowserCanvas.screenHeight() - 1;
		// x = 1 on the bottom row lies inside the Menu key, the leftmost key of the bar.
		Core.canvas.pointerPressed(1, y);
		assertTrue(Core.menuCommand.pressed);
		Core.canvas.pointerReleased(1, y);
		assertFalse(Core.menuCommand.pressed);
		find("Exit");
		assertEquals(BrowserCanvas.actions.length, list.size());
	}

	@Test
	public void keyMapOkKeepsTheNewActionsAndCancelDropsThem() throws Exception {
		Core.runAction(6);
		assertTrue(Core.canvas.keyMapOpen);
		find("#9");
		// In arrow-keys mode the list has five fewer entries than the 20 it shows with the mode
		// off.
		assertEquals(15, list.size());
		map("3:", 9);
		map("#3:", 1);
		find("#3: Address");
		assertEquals("3: Menu", list.getString(2));
		Core.menu.commandAction(Core.menu.okCommand, list);
		assertFalse(Core.canvas.keyMapOpen);
		// Reloading from the record shows that OK saved the new map.
		Core.restoreSettings();
		assertEquals(1, BrowserCanvas.hashKeyActions[3]);
		Core.canvas.keyPressed('3');
		find("Exit");

		Core.runAction(6);
		map("3:", 0);
		find("3: None");
		Core.menu.commandAction(Core.menu.cancelCommand, list);
		// After cancel, key 3 still runs action 9, not the 0 picked in the list.
		assertEquals(9, BrowserCanvas.keyActions[3]);
	}

	@Test
	public void arrowKeysStayOffTheListAndShutdownDropsAnOpenKeyMap() throws Exception {
		Core.arrowKeysMode = false;
		Core.runAction(6);
		find("#9");
		assertEquals(20, list.size());
		Core.arrowKeysMode = true;
		BrowserCanvas.keyActions[7] = 0;
		// keyMapOpen is still true here, so shutdown saves nothing, and the restore brings back 7.
		Core.canvas.shutdown();
		Core.restoreSettings();
		assertEquals(7, BrowserCanvas.keyActions[7]);
	}
}
