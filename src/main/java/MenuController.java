/*
 * Drives the secondary screens of the browser: it builds the text form for a page or its source,
 * the list of digit keys with their actions, and the per-key action chooser, and it handles their
 * commands. The key-map flow goes from showKeyList to keyMapList when a key is selected; picking
 * an action writes it into BrowserCanvas.keyActions or hashKeyActions and returns to showKeyList.
 * OK on the key list saves settings and Cancel restores them, so the edits made in between are
 * kept or dropped together. The address box splits a dotted string into the three Core address
 * parts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MenuController implements CommandListener {
	Command okCommand;
	Command cancelCommand;
	
	private List numberList;
	private List keyMapList;
	
	/**
	 * Digit offset (0..9) of the key being remapped, set when a key is chosen; -1 until then.
	 */
	private int selectedKey = -1;
	/**
	 * True when the chosen entry began with '#', so the mapping goes to hashKeyActions instead of
	 * keyActions.
	 */
	private boolean hashMode = false;
	
	private BrowserCanvas canvas;
	public TextBox addressBox;
	public PageForm form;
	
	
	public MenuController(BrowserCanvas canvas) {
		okCommand = new Command(Core.text(18), Command.OK, 1);
		cancelCommand = new Command(Core.text(1), Command.BACK, 0);
		this.canvas = canvas;
	}
		
	
	/**
	 * Builds a PageForm holding the page text, or with viewSource its source, and shows it with a
	 * command set chosen by the Core flags; returns at once when the document or its element is
	 * null.
	 */
	public final void showPage(Document document, boolean fresh, boolean viewSource, boolean fromContent) {
		if (document == null || document.element == null) {
			return;
		}

		Core.freeMemory();
		document.title = document.element.getLabel(false);

		int textLimit = Core.maxTextSize;
		int sourceLimit = Core.maxSourceSize;
		int formType = 0;

		if (Core.capsSentence) {
			formType |= TextField.INITIAL_CAPS_SENTENCE;
		}

		if (!Core.predictiveText) {
			formType |= TextField.NON_PREDICTIVE;
		}

		form = new PageForm(document.title, null, textLimit, sourceLimit, formType, null);

		if (!viewSource) {
			Vector strings = null;

			// A fresh page uses style 0; otherwise the style is parsed from the element value,
			// with 0 as the fallback.
			int fontStyle = (fresh) ? 0 : Core.toInt(document.element.value, 0x00);

			strings = Core.collectText(fontStyle, document.element, true, fresh ? Integer.MAX_VALUE : textLimit, null, false, false, false);

			int limit = strings.size();

			StringBuffer sb = new StringBuffer(0);

			for (int i = 0; i < limit; i++) {
				sb.append((String)strings.elementAt(i));
			}

			// Text is cut to textLimit characters unless the page is fresh and the full editor is
			// on. For example, 5000 characters with a limit of 3000 keep 3000.
			if (!fresh || !Core.fullEditor) {
				if (sb.length() > textLimit) {
					sb.setLength(textLimit);
				}
			}

			// If loading fails, both size limits drop to half of PageForm.maxCapacity and are
			// saved, and no form is shown; a capacity of 8000 gives limits of 4000.
			try {
				form.loadText(sb.toString());
			} catch (Throwable error) {
				Core.maxSourceSize = Core.maxTextSize = PageForm.maxCapacity >> 1;

				Core.saveSettings();
				return;
			}
		} else {
			Vector strings = null;

			// When collectText returns exactly one string, that string is parsed as an integer
			// offset into sourceChars.
			if (fromContent) {
				strings = Core.collectText(Core.toInt(document.element.value, 0x00), document.element, false, Integer.MAX_VALUE, null, false, false, true);
			}

			if (fromContent && strings != null && strings.size() == 1) {
				int offset = Integer.valueOf((String) strings.elementAt(0)).intValue();

				document.sourceOffset = offset;

				// At most maxSourceSize characters from the offset are loaded: with 10000
				// characters, offset 2000 and limit 3000, characters 2000..4999 are shown; near
				// the end only the rest is taken.
				form.loadText(new String(document.sourceChars, offset, (document.sourceChars.length > (offset + Core.maxSourceSize)) ? Core.maxSourceSize : document.sourceChars.length - offset));
			} else if (document.sourceChars != null) {
				// -1 marks that the whole source is shown rather than a slice.
				document.sourceOffset = -1;

				form.loadText(new String(document.sourceChars));
			}
		}

		// Paste and clear-clipboard are offered only when the clipboard holds text; otherwise copy
		// is offered.
		if (Core.clipboardEnabled) {
			if (PageForm.clipboard.length() != 0) {
				form.addCommand(BrowserCanvas.pasteCommand);
				form.addCommand(BrowserCanvas.clearClipboardCommand);
			} else {
				form.addCommand(BrowserCanvas.copyCommand);
			}

			if (Core.clipboardAppendEnabled) {
				form.addCommand(BrowserCanvas.appendCommand);
			}
		}

		if (viewSource) {
			form.addCommand(Core.sourceCommand);
		} else {
			form.addCommand(BrowserCanvas.saveCommand);
		}

		// Editing commands appear only in the one case where the text was not cut to the limit.
		if (fresh && Core.fullEditor) {
			form.addCommand(BrowserCanvas.insertCommand);
			form.addCommand(BrowserCanvas.deleteCommand);
			form.addCommand(BrowserCanvas.replaceCommand);
		}

		if (Core.searchEnabled) {
			form.addCommand(BrowserCanvas.searchCommand);
		}

		if (Core.caseCommandsEnabled) {
			form.addCommand(BrowserCanvas.upperCaseCommand);
			form.addCommand(BrowserCanvas.lowerCaseCommand);
		}

		form.addCommand(BrowserCanvas.clearCommand);
		form.addCommand(Core.menuCommand);
		form.addCommand(Core.closeCommand);
		// The canvas, not this controller, handles the form's commands.
		form.setCommandListener(canvas);

		canvas.attachForm(form);
		Core.show(form);
	}
	
	
	
	public final void showKeyList() {
		// i runs over the character codes of '0'..'9' (48..57).
		int i = 48;
		
		numberList = new List(Core.text(30), List.IMPLICIT);
		
		StringBuffer tStr = new StringBuffer();
		
		for (; i < 58; i++) {
			// In arrow-keys mode the navigation digits are not remappable
			if (Core.arrowKeysMode && ("24568".indexOf(i) != -1)) {
				continue;
			}
			
			// Plain digits whose action name is null are left out of the list.
			String label = BrowserCanvas.actionName(canvas.actionForKey(i, false));
			
			if (label != null) {
				tStr.setLength(0);
				numberList.append(tStr.append((char)i).append(": ").append(label).toString(), null);
			}
		}
		
		for (i = 48; i < 58; i++) {
			String label = BrowserCanvas.actionName(canvas.actionForKey(i, true));
			
			// Hash entries also skip empty names and are listed as '#n: name'.
			if ((label != null) && (label.length() != 0)) {
				tStr.setLength(0);
				numberList.append(tStr.append('#').append((char)i).append(": ").append(label).toString(), null);
			}
		}
		
		numberList.addCommand(okCommand);
		numberList.addCommand(cancelCommand);
		numberList.setCommandListener(this);
		
		Core.show(numberList);
	}
	
	
	public final void commandAction(Command command, Displayable displayable) {	
		if (command == okCommand) {
			if (displayable == addressBox) {
				String address;
				
				// An empty address clears all three parts; otherwise two dots are needed: 'a.b.c'
				// gives 'a', 'b', 'c' and 'a.b.d.e' gives 'a', 'b', 'd.e'. With fewer than two
				// dots nothing changes.
				if ((address = addressBox.getString()).length() == 0) {
					Core.addressFirst = "";
					Core.addressSecond = "";
					Core.addressThird = "";
					
					Core.applyAddress();
				} else {
					int pointIdx;
					
					if ((pointIdx = address.indexOf('.', 0)) != -1) {
						String first = address.substring(0, pointIdx++);
						
						int secondPointIdx;
						
						if ((secondPointIdx = address.indexOf('.', pointIdx)) != -1) {
							Core.addressFirst = first;
							Core.addressSecond = address.substring(pointIdx, secondPointIdx++);
							Core.addressThird = address.substring(secondPointIdx);
							
							Core.applyAddress();
						}
					}
				}
			} else if (displayable == numberList) {
				// OK on the key list keeps the edited mappings by saving them.
				Core.saveSettings();
				canvas.keyMapOpen = false;
			}
			
			Core.show(canvas);
		} else if (command == BrowserCanvas.saveCommand) {
			Core.runAction(7);
		} else if (command == BrowserCanvas.sendCommand) {
			Core.runAction(8);
		} else if (command == cancelCommand) {
			if (displayable == numberList) {
				canvas.keyMapOpen = false;
				// Cancel on the key list restores the saved settings, dropping mappings changed
				// since the last save.
				Core.restoreSettings();
			}
			
			Core.show(canvas);
			return;
		}
		
		List list = null;
		
		if (displayable instanceof List) {
			list = (List) displayable;
			int selected = list.getSelectedIndex();
			String selectedString = "";
			
			if (selected != -1) {
				selectedString = list.getString(selected);
			}
			
			if ((command == List.SELECT_COMMAND) || (command == canvas.selectCommand)) {
				if (list == numberList) {
					int key;
					
					// The digit is read from entries like '5: name' or '#5: name'; '#5: name' sets
					// hashMode and gives key 5.
					key = (hashMode = Core.startsWith(selectedString, '#'))
												? selectedString.charAt(1)
												: selectedString.charAt(0);
					key -= 48;
					
					selectedKey = key;
					
					keyMapList = new List(Core.text(167), List.EXCLUSIVE);
					
					// Actions 35 and 42 are not offered in the list
					int i;
					for (i = 0; i < BrowserCanvas.actions.length; i++) {
						if ((i != 35) && (i != 42)) {
							selectedString = BrowserCanvas.actionName(i);
								
							if ((selectedString != null) && (selectedString.length() != 0)) {
								keyMapList.append(selectedString, null);
							}
						}
					}
					
					keyMapList.addCommand(canvas.backCommand);
					keyMapList.addCommand(canvas.selectCommand);
					
					// The current action index is shifted down past the skipped 35 and 42 to get
					// its list position: action 40 becomes 39, action 45 becomes 43.
					i = canvas.actionForKey(key + 48, hashMode);
					
					if (i > 35) {
						i--;
					}
					
					if (i >= 42) {
						i--;
					}
					
					// -1 means the key has no action, so nothing is preselected.
					if (i != -1) {
						keyMapList.setSelectedIndex(i, true);
					}
					
					keyMapList.setCommandListener(this);
					Core.show(keyMapList);
			
					return;
				} else if (list == keyMapList) {
					// Map the list position back to the action index, skipping 35 and 42
					int action = (selectedKey >= 0 && selected >= 35) ? ++selected : selected;
					
					// Position 34 stays action 34, 35 becomes 36, 40 becomes 41, and 41 becomes 43
					// after both steps.
					if (action >= 42) {
						action++;
					}
					
					if (hashMode) {
						BrowserCanvas.hashKeyActions[selectedKey] = (short) action;
					} else {
						BrowserCanvas.keyActions[selectedKey] = (short) action;
					}
					
					showKeyList();
					return;
				}
			}
		}
		
		// Back from the action chooser returns to the key list; from any other screen it returns
		// to the canvas.
		if (command == canvas.backCommand) {
			if ((list != null) && (list == keyMapList)) {
				showKeyList();
				return;
			}
			
			Core.show(canvas);
		}
	}
}
