import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The address box, loading, the parsed and laid-out page, scrolling, Save and Send.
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

	static PageState waitForPage(String text) throws Exception {
		for (int i = 0; i < 500 && (Core.page == null || !Core.page.chunks[Core.page.chunks.length - 1].text.equals(text)); i++) {
			Thread.sleep(10);
		}
		return Core.page;
	}

	@Test
	public void addressOkLoadsAndShowsThePage_SaveKeepsItForTheNextStart() throws Exception {
		Core.runAction(1);
		Host.waitFor(javax.microedition.lcdui.TextBox.class);
		enter(address);
		PageState page = waitForPage("bold");
		assertEquals("http://" + address, page.url);
		assertEquals("The title", page.title);
		assertEquals(3, page.chunks.length);
		assertEquals("Head", page.chunks[0].text);
		assertEquals(1, page.chunks[0].style);
		assertEquals("Some text ", page.chunks[1].text);
		assertEquals(0, page.chunks[1].style);
		assertTrue(page.chunks[1].y > 0);
		Host.waitFor(BrowserCanvas.class);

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
		waitForPage("bold");
		PageForm.clipboard = "sent";
		Core.menu.commandAction(BrowserCanvas.sendCommand, Core.menu.addressBox);
		assertEquals(4, waitForPage("sent").chunks.length);
		assertEquals("sent", Host.lastBody);
	}

	@Test
	public void addressIsSplitAtTheFirstTwoDots() throws Exception {
		Core.page = null;
		enter("127.0.0.1:1/");
		assertEquals("0.1:1/", Core.addressThird);
		enter("x.y");
		assertEquals("0.1:1/", Core.addressThird);
		assertNull(Core.page);
		enter("");
		assertEquals("", Core.addressThird);
		assertNull(Core.page);
	}

	@Test
	public void failedLoadShowsAnAlertAndKeepsThePage() throws Exception {
		enter(address);
		PageState page = waitForPage("bold");
		enter(address + "missing");
		assertTrue(((Alert) Host.waitFor(Alert.class)).getString().indexOf("404") != -1);
		assertSame(page, Core.page);
	}

	@Test
	public void parserGivesOffsetsBoldAndTitleAndSkipsScripts() {
		Document document = new Document(PAGE.toCharArray());
		Element head = (Element) document.element.children.elementAt(0);
		Element text = (Element) document.element.children.elementAt(1);
		assertEquals(3, document.element.children.size());
		assertEquals("The title", document.element.getLabel(false));
		assertEquals("Head", head.label);
		assertEquals("1", head.value);
		assertEquals(PAGE.indexOf("Head"), head.offset);
		assertEquals("\nSome text ", text.label);
		assertNull(text.value);
		assertEquals(PAGE.indexOf("Some"), text.offset);
	}

	@Test
	public void scrollingStopsAtBothEnds() throws Exception {
		StringBuffer long_ = new StringBuffer();
		for (int i = 0; i < 60; i++) {
			long_.append("<p>line</p>");
		}
		PageState page = new PageState();
		page.bytes.write(long_.toString().getBytes());
		Core.setPage(page);
		BrowserCanvas canvas = Core.canvas;
		int visible = BrowserCanvas.screenHeight() - canvas.softKeyHeight;
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		assertEquals(0, page.scroll);
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		assertEquals(13, page.scroll);
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(13 + visible, page.scroll);
		for (int i = 0; i < 10; i++) {
			canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		}
		assertEquals(60 * 13 - visible, page.scroll);
	}
}
