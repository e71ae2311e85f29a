// The address box, loading, the parsed and laid-out page, scrolling, Save and Send.

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the browser against a page served by the test host: confirming an address loads and lays
 * the page out into chunks, and the tests check those chunks, the stored address, the Send post,
 * address checks, failed loads, the parser's tree and scroll limits. All tests share static Core
 * state, so tests needing an empty start clear Core.page first, and waitForPage polls because
 * loading runs off the test thread.
 */
public class PageTest {
	static final String PAGE = "<html><head><title> The  title </title><style>p {}</style></head>"
			+ "<body><h1>Head</h1><script>var x;</script><p>Some\n  text <b>bold</b></p>";
	static String address;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		address = Host.serve(PAGE);
	}

	static void enter(String text) {
		Core.menu.addressBox.setString(text);
		Core.menu.commandAction(Core.menu.okCommand, Core.menu.addressBox);
	}

	static PageState waitForPage(int lines) throws Exception {
		// Polls every 10 ms for at most 500 rounds, about five seconds, then returns whatever page
		// is there, so a timeout shows up as a failed assertion.
		for (int i = 0; i < 500 && (Core.page == null || Core.page.chunks.length != lines); i++) {
			Thread.sleep(10);
		}
		return Core.page;
	}

	@Test
	public void addressOkShowsThePage_SaveKeepsItForTheNextStart() throws Exception {
		Core.runAction(1);
		Host.waitFor(TextBox.class);
		enter(address);
		PageState page = waitForPage(3);
		assertEquals("The title", page.title);
		assertEquals("Head", page.chunks[0].text);
		// The heading chunk has style 1 and the paragraph style 0, and the paragraph's newline and
		// indent collapse into single spaces.
		assertEquals(1, page.chunks[0].style);
		assertEquals("Some text ", page.chunks[1].text);
		assertEquals(0, page.chunks[1].style);
		Host.waitFor(BrowserCanvas.class);
		// Action 7 stores the page, so after Core.page is dropped, running the canvas must bring
		// the same address back.
		Core.runAction(7);
		Core.page = null;
		Core.canvas.run();
		assertEquals("http://" + address, Core.page.url);
	}

	@Test
	public void sendPostsTheClipboardAndShowsTheReply() throws Exception {
		Core.page = null;
		Core.runAction(8);
		Host.waitFor(Alert.class);
		enter(address);
		waitForPage(3);
		PageForm.clipboard = "sent";
		Core.menu.commandAction(BrowserCanvas.sendCommand, Core.menu.addressBox);
		assertEquals("sent", waitForPage(4).chunks[3].text);
		assertEquals("sent", Host.lastBody);
	}

	@Test
	public void addressNeedsTwoDots_EmptyClearsThePage() throws Exception {
		Core.page = null;
		enter("127.0.0.1:1/");
		// The address is split at its first two dots and the rest goes to addressThird; x.y has
		// one dot, so it is refused, and the earlier parts and the empty page stay as they were.
		assertEquals("0.1:1/", Core.addressThird);
		enter("x.y");
		assertEquals("127", Core.addressFirst);
		assertNull(Core.page);
		enter(address);
		waitForPage(3);
		enter("");
		assertEquals("", Core.addressThird);
		assertNull(Core.page);
	}

	@Test
	public void failedLoadShowsAnAlertAndKeepsThePage() throws Exception {
		enter(address);
		PageState page = waitForPage(3);
		enter(address + "missing");
		assertTrue(((Alert) Host.waitFor(Alert.class)).getString().contains("404"));
		assertSame(page, Core.page);
	}

	@Test
	public void parserGivesOffsetsBoldAndTitleAndSkipsScripts() {
		Document document = new Document(PAGE.toCharArray());
		Element head = (Element) document.element.children.elementAt(0);
		Element text = (Element) document.element.children.elementAt(1);
		assertEquals(3, document.element.children.size());
		assertEquals("The title", document.element.getLabel(false));
		assertEquals("1", head.value);
		assertEquals(PAGE.indexOf("Head"), head.offset);
		assertEquals("\nSome text ", text.label);
		assertNull(text.value);
		assertEquals(PAGE.indexOf("Some"), text.offset);
	}

	@Test
	public void scrollingStopsAtBothEnds() throws Exception {
		PageState page = new PageState();
		for (int i = 0; i < 60; i++) {
			page.bytes.write("<p>line".getBytes());
		}
		Core.setPage(page);
		Canvas canvas = Core.canvas;
		int visible = BrowserCanvas.screenHeight() - Core.canvas.softKeyHeight;
		Core.canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		assertEquals(0, page.scroll);
		Core.canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		Core.canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		// DOWN moves one 13-pixel line and RIGHT a visible screen, so one of each from the top
		// gives 13 plus the visible height; further RIGHTs stop where the last line meets the
		// bottom.
		assertEquals(13 + visible, page.scroll);
		for (int i = 0; i < 10; i++) {
			Core.canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		}
		assertEquals(60 * 13 - visible, page.scroll);
	}
}
