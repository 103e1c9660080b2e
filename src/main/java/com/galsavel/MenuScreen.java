/*
 * Shows one of three modes in a panel: a scrolling list of selectable items, wrapped scrolling
 * text, or a timed screen. setItems, setItemIds and setText fill items and recompute visibleRows
 * from the height. Key presses move selectedIndex and scrollOffset and report to app.handleEvent
 * as item, select, command or plus/minus events carrying the index or soft-key command. Timed mode
 * schedules timer 0; the timer firing, or a key press after the deadline when timed is set, sends
 * E_DUMMY. paint draws the title, the visible rows with the selection highlighted, a scrollbar
 * when rows overflow, and the soft keys.
 */
package com.galsavel;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.galsavel.utils.ImageLoader;
import com.galsavel.utils.InputTarget;
import com.galsavel.utils.Scheduler;

public final class MenuScreen extends Panel implements InputTarget {
	private static final int MODE_LIST = 1;
	private static final int MODE_TEXT = 2;
	private static final int MODE_TIMED = 3;

	int mode;
	String[] items;
	/**
	 * When non-null, this holds one left soft key command per item, and the left soft key follows
	 * the selection.
	 */
	int[] itemValues;

	/**
	 * scrollOffset is the index of the first visible row; selectedIndex is -1 in text mode;
	 * visibleRows comes from rowsFitting.
	 */
	int scrollOffset, selectedIndex, visibleRows;

	/**
	 * Holds the win argument of startTimed; when true, any non-soft key pressed after the deadline
	 * ends the screen.
	 */
	boolean timed;
	long deadline;

	public MenuScreen(final App app, final DisplayCanvas canvas, final int w,
			final int h) {
		super(app, canvas, w, h);
	}

	public final void setItems(final String newTitle, final String[] newItems,
			final int[] newValues) {
		mode = MODE_LIST;
		title = newTitle;
		items = newItems;
		// The selection is kept across lists and only clamped when the new list is shorter, then
		// scrolled into view. After text, which selects nothing, the list starts at its top row.
		if (selectedIndex < 0)
			selectedIndex = scrollOffset = 0;
		// Example: selectedIndex 7, a new list of 5 items and 4 rows give selection 4 and offset
		// 1. visibleRows here still holds the previous content's value, because it is recomputed
		// only after this block.
		if (selectedIndex >= items.length) {
			selectedIndex = items.length - 1;
			scrollOffset = selectedIndex - visibleRows + 1;
			if (scrollOffset < 0)
				scrollOffset = 0;
		}
		itemValues = newValues;
		// newValues needs an entry at the clamped selected index.
		if (newValues != null)
			setSoftKeys(newValues[selectedIndex], rightKey);
		visibleRows = rowsFitting(height, title != null);
		canvas.repaint2(false);
	}

	/**
	 * Works like setItems but resolves each item from a string id.
	 */
	public final void setItemIds(final String newTitle, final int[] newItems,
			final int[] newValues) {
		mode = MODE_LIST;
		title = newTitle;
		this.items = new String[newItems.length];
		for (int i = 0; i < newItems.length; i++)
			items[i] = LocalizedStrings.getString(newItems[i]);
		itemValues = newValues;
		if (selectedIndex < 0)
			selectedIndex = scrollOffset = 0;
		if (selectedIndex >= newItems.length) {
			selectedIndex = newItems.length - 1;
			scrollOffset = selectedIndex - visibleRows + 1;
			if (scrollOffset < 0)
				scrollOffset = 0;
		}
		if (newValues != null)
			setSoftKeys(newValues[selectedIndex], rightKey);
		visibleRows = rowsFitting(height, title != null);
		canvas.repaint2(false);
	}

	public final void setText(final String newTitle, final String text) {
		mode = MODE_TEXT;
		title = newTitle;
		// -1 means no row is highlighted in text mode. Text starts at its first row.
		selectedIndex = -1;
		scrollOffset = 0;
		// Text is wrapped to the panel width less 27 px, e.g. 176 gives 149.
		this.items = wrapText(text, width - 20 - 5 - 2,
				Resources.fonts[1]);
		visibleRows = rowsFitting(height, title != null);
		canvas.repaint2(false);
	}

	public final void startTimed(final int newIcon, final boolean win,
			final int duration, final int interval,
			final int newLeftKey, final int newRightKey) {
		mode = MODE_TIMED;
		timed = win;
		// deadline is an absolute time in ms; key presses compare it against the current time.
		deadline = System.currentTimeMillis() + duration;
		setMode(newIcon);
		Scheduler.schedule(this, 0, interval, false);
		canvas.repaint2(false);
		setSoftKeys(newLeftKey, newRightKey);
	}

	public final void onTick(final int count) {
		// the scheduled timer of a timed screen has fired
		switch (mode) {
		// The timer ends the screen whether or not the deadline has passed.
		case MODE_TIMED:
			app.handleEvent(App.E_DUMMY, this, null);
			break;
		}
	}

	public final void setSize(final int newWidth, final int newHeight) {
		super.setSize(newWidth, newHeight);
		// Row capacity depends on height, so it is recomputed after every resize.
		this.visibleRows = rowsFitting(newHeight, title != null);
		this.canvas.repaint2(true);
	}

	public final static int rowY(final int r, final boolean title) {
		// Row pitch is fonts[1] height minus 5. Example: font heights 14 and 15 with a title give
		// 16 + 30 + 5 = 51 for row 0 and 61 for row 1.
		return 8 + 8 + (title ? Resources.fonts[0].getHeight() + 16
				: 0) + r * (Resources.fonts[1].getHeight() - 5)
				+ 5;
	}

	public final static int rowsFitting(final int h, final boolean title) {
		// Subtracts the top margin, title block, bottom margin and 5, then divides by the row
		// pitch. With the fonts above and h 208: (208 - 8 - 30 - 8 - 5) / 10 = 15 rows.
		return (h - 8 - (title ? Resources.fonts[0]
				.getHeight() + 16 : 0) - 8 - 5)
				/ (Resources.fonts[1].getHeight() - 5);
	}

	public final void setItem(final int index, final String string) {
		// index must lie within the current items; the row changes in place without touching
		// selection or scroll.
		this.items[index] = string;
		canvas.repaint2(false);
	}

	public final void onKeyPressed(final int keyCode) {
		if (overlay != null) {
			overlay.onKeyPressed(keyCode);
			return;
		}
		final int action = ImageLoader.keyAction(keyCode);
		switch (mode) {
		case MODE_LIST:
			switch (action) {
			case 1:
				// navigate through the options
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex += items.length;
				if (selectedIndex < scrollOffset) {
					scrollOffset = selectedIndex;
				} else if (selectedIndex >= scrollOffset + visibleRows) {
					scrollOffset = selectedIndex - visibleRows + 1;
					if (scrollOffset < 0)
						scrollOffset = 0;
				}
				// When itemValues is set, the left soft key follows the newly selected item.
				if (itemValues != null)
					setSoftKeys(itemValues[selectedIndex], rightKey);
				app.handleEvent(App.E_ITEM, this, new Integer(
						selectedIndex));
				canvas.repaint2(true);
				break;
			case 0:
				selectedIndex++;
				// Moving past the last item wraps to the top and resets the scroll.
				if (selectedIndex == items.length) {
					selectedIndex = 0;
					scrollOffset = 0;
				} else if (selectedIndex >= scrollOffset + visibleRows) {
					scrollOffset = selectedIndex - visibleRows + 1;
					if (scrollOffset < 0)
						scrollOffset = 0;
				}
				if (itemValues != null)
					setSoftKeys(itemValues[selectedIndex], rightKey);
				app.handleEvent(App.E_ITEM, this, new Integer(
						selectedIndex));
				canvas.repaint2(true);
				break;
			case 4:
			case 6:
				// A leftKey of -1 means no left command, so selection is suppressed.
				if (leftKey != -1)
					app.handleEvent(App.E_SELECT, this, new Integer(
							selectedIndex));
				break;
			case 5:
				if (rightKey != -1)
					app.handleEvent(App.E_CMD, this, new Integer(
							rightKey));
				break;
			case 2:
				// Actions 2 and 3 ask the app to lower or raise the selected item's value.
				app.handleEvent(App.E_UPDATE_MINUS, this, new Integer(
						selectedIndex));
				canvas.repaint2(false);
				break;
			case 3:
				app.handleEvent(App.E_UPDATE_PLUS, this, new Integer(
						selectedIndex));
				canvas.repaint2(false);
				break;
			}
			break;
		case MODE_TEXT:
			switch (action) {
			case 1:
				if (scrollOffset == 0)
					break;
				scrollOffset--;
				canvas.repaint2(false);
				break;
			case 0:
				// Scrolling down stops once the last row is visible.
				if (scrollOffset + visibleRows >= items.length)
					break;
				scrollOffset++;
				canvas.repaint2(false);
				break;
			case 2:
				if (scrollOffset == 0)
					break;
				// Paging moves visibleRows - 1 rows, keeping one row of overlap. Example: 30 rows
				// and 10 visible page 0 → 9 → 18 → 20, the last step clamped to 30 - 10.
				scrollOffset -= visibleRows - 1;
				if (scrollOffset < 0)
					scrollOffset = 0;
				canvas.repaint2(false);
				break;
			case 3:
				if (scrollOffset + visibleRows > items.length)
					break;
				scrollOffset += visibleRows - 1;
				if (scrollOffset + visibleRows > items.length)
					scrollOffset = items.length - visibleRows;
				if (scrollOffset < 0)
					scrollOffset = 0;
				canvas.repaint2(false);
				break;
			case 4:
			case 6:
				if (leftKey != -1)
					app.handleEvent(App.E_CMD, this, new Integer(
							leftKey));
				break;
			case 5:
				if (rightKey != -1)
					app.handleEvent(App.E_CMD, this, new Integer(
							rightKey));
				break;
			}
			break;
		case MODE_TIMED:
			if (action == 4) {
				if (leftKey != -1) {
					// The timer is cancelled before the command is sent, so it cannot also send
					// E_DUMMY later.
					Scheduler.cancel(this, 0);
					app.handleEvent(App.E_CMD, this, new Integer(
							leftKey));
				}
			} else if (action == 5) {
				if (rightKey != -1) {
					Scheduler.cancel(this, 0);
					app.handleEvent(App.E_CMD, this, new Integer(
							rightKey));
				}
			} else if (timed) {
				// timed screen
				if (System.currentTimeMillis() < deadline) {
					return;
				}
				Scheduler.cancel(this, 0);
				app.handleEvent(App.E_DUMMY, this, null);
			}
			break;
		}
	}

	public final void paint(final Graphics g) {
		if (overlay != null)
			overlay.paint(g);
		else {
			paintTitle(g);

			switch (mode) {
			case MODE_LIST:
			case MODE_TEXT:
				// items
				final int ascent = 8;

				// List rows are centered, text rows are left aligned 10 px in.
				final int labelX = x + (mode == MODE_LIST ? width / 2 : 10);
				final int labelFlags = ((mode == MODE_LIST ? Graphics.HCENTER
						: Graphics.LEFT) | Graphics.TOP);
				int labelY = y
						+ 8
						+ (title != null ? Resources.fonts[0]
								.getHeight() + 16 : 0);
				final Font font = Resources.fonts[1];

				// The clip leaves 10 px side margins and 8 px top and bottom margins.
				g.setClip(x + 10, y + ascent, width - 20, height - 16);
				g.setFont(font);
				// Draws at most visibleRows rows starting at scrollOffset, stopping early at the
				// end of items; the selected row uses colors[6] instead of colors[5].
				for (int n = 0; n < visibleRows; n++) {
					if (scrollOffset + n >= items.length)
						break;
					DisplayCanvas
							.drawShadowText(
									g,
									items[scrollOffset + n],
									labelX,
									labelY,
									labelFlags,
									Resources.colors[scrollOffset + n == selectedIndex ? 6
											: 5],
									Resources.colors[7]);
					labelY += font.getHeight()
							- 5;
				}

				if (items.length > visibleRows) {
					paintScrollbar(g, items.length, scrollOffset, visibleRows);
				}

				break;
			}

			canvas.paintSoftKeys(g, this);
		}
	}

	/**
	 * Splits on '|' into forced rows. Rows wider than width are split on spaces and packed
	 * greedily, and a single word too wide alone is cut into the longest prefixes that fit.
	 * Example: if "aa bb" fits but "aa bb cc" does not, the result is "aa bb" and "cc".
	 */
	protected static final String[] wrapText(final String string,
			final int width, final Font font) {
		final Vector newItems = new Vector();
		String[] itemRows, words;
		int w, endIndex;
		StringBuffer currentRow;
		String currentWord;

		// parse for new rows first
		itemRows = ImageLoader.split(string, '|');
		for (int i = 0; i < itemRows.length; i++) {
			if ((w = font.stringWidth(itemRows[i])) > width)
				// break into words
				words = ImageLoader.split(itemRows[i], ' ');
			else {// fits in one row
				newItems.addElement(itemRows[i]);
				continue;
			}

			// determine how long lines should be
			currentRow = new StringBuffer();
			currentWord = words[0];
			for (int n = 0; n < words.length;) {
				// build row
				w = font.stringWidth((currentRow.length() != 0 ? currentRow
						.toString() + " " : "")
						+ currentWord);
				// Adding this word would overflow, so the row is flushed and the same word is
				// retried on an empty row; n does not advance.
				if (w > width) {
					// row done
					if (currentRow.length() > 0) {
						newItems.addElement(currentRow.toString());
						currentRow = new StringBuffer();
					} else {
						// find the longest cut we can make
						while (true) {
							// Shrinks the prefix one character at a time until it fits; the
							// remainder is cut again while it is still too wide, and then carried
							// into the next attempt.
							endIndex = currentWord.length();
							while (font.stringWidth(currentWord.substring(0,
									endIndex)) > width)
								endIndex--;
							// new row from start to endIndex
							newItems.addElement(currentWord.substring(0,
									endIndex));
							// remaining part carries on to the next row
							currentWord = currentWord.substring(endIndex);
							// double check the next word piece
							if (font.stringWidth(currentWord) > width)
								continue;
							break;
						}
					}
					// currentWord remains the same
				} else {
					if (currentRow.length() == 0)
						currentRow.append(currentWord);
					else
						currentRow.append(" " + currentWord);
					// After the last word the row is flushed. A row exactly width wide takes the
					// cut loop, which keeps it whole and leaves an empty remainder.
					if (++n == words.length) {
						// done; flush current line
						currentWord = currentRow.toString();
						// width check once more, may need to split at
						// end
						if ((w = font.stringWidth(currentWord)) < width)
							newItems.addElement(currentWord);
						else
							while (true) {
								endIndex = currentWord.length();
								while (font.stringWidth(currentWord
										.substring(0, endIndex)) > width)
									endIndex--;
								// new row from start to endIndex
								newItems.addElement(currentWord.substring(0,
										endIndex));
								// remaining part carries on to the next row
								currentWord = currentWord.substring(endIndex);
								// double check the next word piece
								if (font.stringWidth(currentWord) > width)
									continue;
								break;
							}
						break; // for
					}
					// Fetches the next word only after the current one has been placed.
					currentWord = words[n];
				}
			}
		}

		// set items
		final String[] buf = new String[newItems.size()];
		for (int i = 0; i < newItems.size(); i++) {
			buf[i] = (String) newItems.elementAt(i);
		}

		return buf;
	}
}
