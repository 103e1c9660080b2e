/*
 * Checks MenuScreen's text handling on its own. It covers how wrapText breaks at bars and fits
 * rows into a pixel width, how far a text page scrolls, and how switching between text and item
 * lists resets selection and scroll.
 */
package com.galsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MenuScreenTest extends HostTestCase {

	@Test
	public void wrapBreaksAtBarsAndFitsEveryRowIntoTheWidth() {
		Font font = Resources.fonts[1];
		// A single bar breaks the line and a double bar leaves an empty row. The test uses that
		// empty row to separate the wrapped sentence from the long word that must be cut into
		// pieces.
		String text = "Short|" + "one two three four five six seven eight nine ten eleven twelve" + "||"
				+ "Unbreakablewordthatislongerthanthewholerow";
		String[] rows = MenuScreen.wrapText(text, 100, font);
		assertEquals("Short", rows[0]);
		StringBuffer words = new StringBuffer();
		int i = 1;
		// The rows before the empty one must rejoin with single spaces into the sentence, so
		// wrapping breaks only at spaces and drops no word.
		for (; rows[i].length() > 0; i++) {
			assertTrue(font.stringWidth(rows[i]) <= 100);
			words.append(i > 1 ? " " : "").append(rows[i]);
		}
		assertEquals("one two three four five six seven eight nine ten eleven twelve", words.toString());
		StringBuffer cut = new StringBuffer();
		// The first i++ skips the empty row. The cut pieces rejoin without spaces, each at most
		// 100 pixels wide.
		for (i++; i < rows.length; i++) {
			assertTrue(font.stringWidth(rows[i]) <= 100);
			cut.append(rows[i]);
		}
		assertEquals("Unbreakablewordthatislongerthanthewholerow", cut.toString());
	}

	@Test
	public void textScrollsNoFurtherThanItsEnds() {
		App app = mainMenu();
		MenuScreen page = new MenuScreen(app, app.gameCanvas, App.S_HELP_CONTROLS, 3);
		page.setSize(150, MenuScreen.rowY(6, true));
		page.setText("Controls", LocalizedStrings.getString(22));
		// last is the largest offset that still fills every visible row.
		int last = page.items.length - page.visibleRows;
		// UP at the top stays at 0, and RIGHT scrolls by visibleRows − 1. Repeated DOWN or LEFT
		// stops at last or 0, and RIGHT from last − 1 clamps to last.
		page.onKeyPressed(UP);
		assertEquals(0, page.scrollOffset);
		page.onKeyPressed(RIGHT);
		assertEquals(page.visibleRows - 1, page.scrollOffset);
		for (int i = 0; i < page.items.length; i++) page.onKeyPressed(DOWN);
		assertEquals(last, page.scrollOffset);
		page.scrollOffset = last - 1;
		page.onKeyPressed(RIGHT);
		assertEquals(last, page.scrollOffset);
		for (int i = 0; i < page.items.length; i++) page.onKeyPressed(LEFT);
		assertEquals(0, page.scrollOffset);
	}

	@Test
	public void aListAfterTextSelectsItsFirstRowAndNewTextStartsAtItsTop() {
		App app = mainMenu();
		MenuScreen screen = new MenuScreen(app, app.gameCanvas, App.S_HELP_CONTROLS, 3);
		screen.setSize(150, MenuScreen.rowY(6, true));
		screen.setText("Controls", LocalizedStrings.getString(22));
		screen.onKeyPressed(DOWN);
		// Items set after scrolled text reset selection and scroll to 0 and take 5 as leftKey.
		screen.setItems("Options", new String[] { "On", "Off" }, new int[] { 5, 3 });
		assertEquals(0, screen.selectedIndex);
		assertEquals(0, screen.scrollOffset);
		assertEquals(5, screen.leftKey);
		screen.setText("Controls", LocalizedStrings.getString(22));
		// Item ids set after text also select row 0.
		screen.setItemIds(null, new int[] { 28, 29 }, new int[] { 3, 3 });
		assertEquals(0, screen.selectedIndex);
		screen.setText("Controls", LocalizedStrings.getString(22));
		screen.onKeyPressed(DOWN);
		// New text after scrolling starts again at the top.
		screen.setText("Scoring", LocalizedStrings.getString(23));
		assertEquals(0, screen.scrollOffset);
	}
}
