/*
 * Unit tests for the status panel, field button, scroll bar, range list, menu option and screen
 * search, each run without a full styling pass. Every control is wired to one shared AWT Panel
 * that keeps the last event it is handed in `received`, so a test drives a control's mouse handler
 * and then checks what arrived. The search tests go through `find`, which lays a single line of
 * text out as row 1 of a two-row screen before calling StylerUtils.findPattern.
 */
package MivoTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import OblaTro.menu_item;

import java.awt.Event;
import java.awt.Panel;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The controls that the styler hands to the program, and the screen search they rest on.
 */
public class ControlsTest {
	/**
	 * Null until a control posts an event; JUnit builds a new instance for each test, so no event
	 * carries over between tests.
	 */
	Event received;
	/**
	 * Accepts every event and records it, so every control below reports to this one field.
	 */
	Panel target = new Panel() {
		public boolean handleEvent(Event e) {
			received = e;
			return true;
		}
	};

	@Test
	public void statusPanelClearsMessageOrAsksToShowIt() {
		CommandStatusPanel panel = new CommandStatusPanel();
		panel.target = target;
		panel.setDefaultText("Ready");
		panel.setText("Item not found");
		panel.setSize(400, 26);
		panel.paint(new BufferedImage(400, 26, BufferedImage.TYPE_INT_RGB).getGraphics());
		// A meta-modified release at x=390, near the right end of the 400-cell-wide bar.
		Event metaClick = new Event(panel, 0, Event.MOUSE_UP, 390, 10, 1, Event.META_MASK);
		panel.mouseUp(metaClick, 390, 10);
		// The first click sends nothing, because a message other than the default text was
		// showing.
		assertNull(received);
		// The message was cleared back to the default text; a second click asks for it.
		panel.mouseUp(metaClick, 390, 10);
		assertEquals("show", received.arg);
	}

	@Test
	public void buttonHandsOnItsEventWithTheFieldPosition() {
		StyleEventArg arg = new StyleEventArg("LNKVAR:TEXT=x");
		Event event = new Event(null, Event.ACTION_EVENT, arg);
		// The button starts at left 19, top 30 and holds the event it will hand on when pressed.
		EmuButton button = new EmuButton(target, 19, 30, event, null, null);
		button.argX = 15;
		button.argY = 31;
		// shiftBy(1, 2) moves the button (19+1=20) and its argument position too: argX 15+1=16 and
		// argY 31+2=33.
		button.shiftBy(1, 2);
		assertEquals(20, button.left);
		button.mouseDown(new Event(button, Event.MOUSE_DOWN, null), 0, 0);
		assertSame(event, received);
		assertEquals(16, arg.x);
		assertEquals(33, arg.y);
	}

	@Test
	public void scrollButtonsSendTheirItems() {
		menu_item down = new menu_item("", "DWN"), up = new menu_item("", "UPP");
		// On a bar 64 high, a release at y=60 sends the item passed last (`up`) and one at y=4
		// sends the item passed before it (`down`).
		jemScrollPanel bar = new jemScrollPanel(target, null, null, down, up);
		bar.setSize(16, 64);
		bar.handleEvent(new Event(bar, 0, Event.MOUSE_UP, 8, 60, 1, 0));
		assertSame(up, received.arg);
		bar.handleEvent(new Event(bar, 0, Event.MOUSE_UP, 8, 4, 1, 0));
		assertSame(down, received.arg);
		jemScrollPanel other = new jemScrollPanel(target, null, null, down, up);
		// Bars compare equal only while startY and the order of the two items match; swapping the
		// items makes them differ.
		assertTrue(bar.hasSameBounds(other));
		other.startY = 7;
		assertFalse(bar.hasSameBounds(other));
		assertFalse(bar.hasSameBounds(new jemScrollPanel(target, null, null, up, down)));
	}

	/**
	 * Builds a range with only start and length set.
	 */
	static EmuRange range(int start, int length) {
		EmuRange r = new EmuRange();
		r.start = start;
		r.length = length;
		return r;
	}

	@Test
	public void rangesStaySortedAndApart() {
		EmuRangeVector ranges = new EmuRangeVector();
		// Ranges stay sorted by start: added as 10 and then 3, the first is still the one at 3.
		assertTrue(ranges.addIfNoOverlap(range(10, 5)));
		assertTrue(ranges.addIfNoOverlap(range(3, 6)));
		// Ends are inclusive: 3+7 touches 10.
		assertFalse(ranges.addIfNoOverlap(range(3, 7)));
		// With inclusive ends, 10+5 reaches 15, so a range from 16 stays apart.
		assertTrue(ranges.addIfNoOverlap(range(16, 2)));
		assertEquals(3, ranges.first().start);
		EmuRange link = range(11, 1);
		// put returns the stored range that holds the start (11 lies in 10..15) and puts link at
		// its index 1; for start 40 no range holds it, so put returns null and the count grows to
		// four.
		assertEquals(10, ranges.put(link).start);
		assertSame(link, ranges.rangeAt(1));
		assertNull(ranges.put(range(40, 1)));
		assertEquals(4, ranges.size());
	}

	@Test
	public void rangeMergeCoversBothAndKeepsTheOption() {
		EmuRange link = range(12, 4), menu = range(10, 3);
		menu.target = new EmuMenuOption(80);
		// Link 12..15 and menu 10..12 merge to 10..15, which is length 6, and the link takes the
		// menu's option as its target.
		link.merge(menu);
		assertEquals(10, link.start);
		assertEquals(6, link.length);
		assertSame(menu.target, link.target);
	}

	@Test
	public void menuOptionIndexAndPositionAgree() {
		EmuMenuOption option = new EmuMenuOption(80);
		// With width 80, index 968 gives row 968/80+1=13 and column 8+1=9, both 1-based;
		// setColumn(1) moves the index back to the row's start, 960.
		option.setIndex(12 * 80 + 8);
		assertEquals(13, option.row);
		assertEquals(9, option.column);
		option.setColumn(1);
		assertEquals(12 * 80, option.index);
	}

	/** Searches row 1 of a two-row screen as Styler.findPattern does: area (1,1) to (1,width). */
	static int find(String text, String pattern, char mode, StringBuffer match, StringBuffer wild) {
		int width = text.length();
		// Pads the text to 2*width bytes, so row 2 is all blanks; every attribute is 0x20.
		byte[] chars = String.format("%-" + 2 * width + "s", text).getBytes();
		byte[] attrs = new byte[chars.length];
		java.util.Arrays.fill(attrs, (byte) 0x20);
		return StylerUtils.findPattern(0, false, pattern, 0, '1', mode, '0', '0', '0', ' ', 1, 1, 1, width,
			match, wild, null, 2, width, chars, attrs, 2, width, -1, -1, 2, width, new StylerField[0], '0');
	}

	@Test(timeout = 10000)
	public void searchModesTellWordsApart() {
		// Offsets are 0-based: mode '1' skips "Items" and finds the word at 7, while mode '4'
		// ignores case and matches at 0 inside "Items".
		assertEquals(7, find("Items  Item  x", "Item", '1', null, null));
		assertEquals(0, find("Items  Item  x", "item", '4', null, null));
		assertEquals(-1, find("Items  Item  x", "Itemz", '4', null, null));
		StringBuffer match = new StringBuffer(), wild = new StringBuffer();
		// The first "?=" is "2=" at offset 3; the character under the wildcard goes into wild.
		assertEquals(3, find("   2=Change   4=Delete", "?=", 'N', match, wild));
		assertEquals("2", wild.toString());
		// "F3=" matches at 1; match gets the whole "F3=Exit" item and wild gets "3".
		assertEquals(1, find(" F3=Exit  F12=Cancel", "F??=", 'F', match, wild));
		assertEquals("F3=Exit", match.toString());
		assertEquals("3", wild.toString());
		// A place whose wildcards form no function key is passed over.
		assertEquals(9, find(" 25=Foo  3=Exit", "??=", 'F', match, wild));
		// Case is ignored in the text after a leading wildcard, too.
		assertEquals(2, find("  5a  ", "?A", 'N', match, wild));
		assertEquals("5", wild.toString());
	}

	@Test
	public void blankRangeClearsTextAndAttributes() {
		byte[] chars = "abcdef".getBytes(), attrs = {0x20, 0x22, 0x22, 0x22, 0x20, 0x20};
		// Cells 1 to 3 become spaces, cells 4 and 5 keep their text, and a blanked cell's
		// attribute becomes 0.
		StylerUtils.blankRange(1, 4, chars, attrs, 6, '0');
		assertEquals("a   ef", new String(chars));
		assertEquals(0, attrs[2]);
	}
}
