package com.galsavel;

import javax.microedition.lcdui.Graphics;

/**
 * This class implements the Panel class 
 */
public class Panel
{
	/**
	 * Parent application
	 */
	App app;
	
	/**
	 * Parent display canvas
	 */
	DisplayCanvas canvas;
	
	/**
	 * Panel index
	 */
	int index;

	/**
	 * Previous panel
	 */
	Panel prev;
	
	/**
	 * Overlay panel
	 */
	Panel overlay;
	
	/**
	 * Screen position
	 */
	int x, y;
	
	/**
	 * Size
	 */
	int width, height;

	/**
	 * Title
	 */
	String title;
	
	/**
	 * Soft keys
	 */
	int leftKey, rightKey;

	/**
	 * Kind and mode
	 */
	int kind, mode;
	
	/**
	 * Constructor
	 */
	public Panel(App app, DisplayCanvas canvas, int index, int mode)
	{
		// Save application
		this.app = app;
		
		// Save canvas
		this.canvas = canvas;
		
		// Save index
		this.index = index;
		
		// Set kind
		this.kind = mode;
		
		// Set default soft keys
		leftKey = -1;
		// -1 means no soft-key label; paintSoftKeys skips it.
		rightKey = -1;
	}
	
	/**
	 * Set canvas position
	 * 
	 * @param x X coordinate of top-left corner
	 * @param y Y coordinate of top-left corner  
	 */
	public final void setPosition(int x, int y)
	{
		// Set position
		this.x = x; this.y = y;
		
		// Repaint
		canvas.repaint2(true);
	}
	
	/**
	 * Set canvas size
	 * 
	 * @param width Panel width
	 * @param height Panel height 
	 */
	public void setSize(int width, int height)
	{
		// Set size
		this.width = width; this.height = height;
		
		// Repaint
		canvas.repaint2(true);
	}
	
	/**
	 * Called when browsing over this entry
	 */
	public void onEnter()
	{		
	}
	
	/**
	 * Called when exiting this entry
	 */	
	public void onExit()
	{
	}
	
	/**
	 * Get kind
	 * 
	 * @return Kind
	 */
	public final int getKind()
	{
		// Return kind
		return kind;
	}
	
	/**
	 * Set mode
	 * 
	 * @param mode Mode
	 */
	public final void setMode(int mode)
	{
		// Set mode
		this.mode = mode;
	}

	/**
	 * Get mode
	 * 
	 * @return Mode
	 */
	public final int getMode()
	{
		// Return mode
		return mode;
	}

	/**
	 * Set soft-keys
	 */
	public final void setSoftKeys(int left, int right)
	{
		// A value other than -1 is used as an index into App.keyCodes when painted.
		this.leftKey = left;
		this.rightKey = right;
		
		// Repaint
		canvas.repaint2(true);
	}

	/**
	 * Handle key press
	 */
	public void onKeyPressed(int key)
	{
		// Handle overlay
		if (overlay != null)
		{
			// An overlay consumes the key; the application only gets event 0 when there is no
			// overlay.
			overlay.onKeyPressed(key);
			return;
		}
		// Notify application
		app.handleEvent(App.E_DUMMY, this, null);
	}

	/**
	 * Handle key release
	 */
	public void onKeyReleased(int key)
	{
		// Handle overlay
		if (overlay != null)
			overlay.onKeyReleased(key);
	}
	
	/**
	 * Paint
	 */
	public void paint(Graphics g)
	{
		// Check for overlay
		if (overlay != null) overlay.paint(g);
		else
		{
			// Set clipping region
			g.setClip(x, y, width, height);
			// Paint title
			paintTitle(g);
			// Paint soft keys
			canvas.paintSoftKeys(g, this);
		}
	}
	
	/**
	 * Paint title
	 */
	protected final void paintTitle(Graphics g)
	{
		// Set clipping region
		g.setClip(0, 0, canvas.width, canvas.height);
		
		// Set background color
		g.setColor(Resources.colors[(overlay == null ? 1 : 0)]);
	
		// Draw title
		if (title != null)
		{
			// Draw title
			g.setFont(Resources.fonts[0]);
			// The title is centred, 8 px below the panel top.
			DisplayCanvas.drawShadowText(g, title, x + width / 2, y + 8, Graphics.HCENTER | Graphics.TOP, Resources.colors[3], Resources.colors[4]);
			// Draw double line
			g.setColor(Resources.colors[5]);
			// Double line under the title; the second line sits one pixel lower.
			g.drawLine(x + 10, y + 16 + Resources.fonts[0].getHeight() - 1, x + width - 10, y + 16 + Resources.fonts[0].getHeight() - 1);
			g.drawLine(x + 10, y + 16 + Resources.fonts[0].getHeight(),     x + width - 10, y + 16 + Resources.fonts[0].getHeight());
			g.setColor(Resources.colors[7]);
			// Shadow pixels are offset 1 px right and below, drawn in colors[7].
			g.drawLine(x + 10 + 1, y + 16 + Resources.fonts[0].getHeight() + 1, x + width - 10 + 1, y + 16 + Resources.fonts[0].getHeight() + 1);
			// A three-pixel vertical tick at the right end closes the shadow.
			g.drawLine(x + width - 10 + 1, y + 16 + Resources.fonts[0].getHeight() - 1, x + width - 10 + 1, y + 16 + Resources.fonts[0].getHeight() - 1 + 2);		
		}
	}
	
	/**
	 * Paint scrollbar
	 * 
	 * @param g
	 * @param rows Total rows to display
	 * @param base Optional rows to ignore
	 * @param avail Visible rows on screen
	 */
	public final void paintScrollbar(Graphics g, int rows, int base, int avail)
	{
		// Set clipping
		g.setClip(x, y, width, height);
		
		// Draw scrollbar
		int y1 = y + 8 + (title != null ? (16 + Resources.fonts[0].getHeight()) : 0);		
		// The bar is 5 px wide inside the 10 px right margin.
		int x1 = x + width - 10 - 5;
		// Content height: the panel minus the 8 px top and bottom margins, the title block, and 3
		// px.
		int h = height - 16 - (title != null ? (16 + Resources.fonts[0].getHeight()) : 0) - 3;

		// Paint background
		g.setColor(Resources.colors[11]);
		// The thumb is proportional: h=100, rows=20, base=5, avail=10 starts it 25 px down and
		// makes it 50 px tall. rows must not be 0, or integer division throws.
		g.fillRect(x1 + 1, y1 + 1 + h * base / rows, 4, h * avail / rows);
		// Paint frame
		g.setColor(Resources.colors[12]);
		g.drawRect(x1, y1, 5, h + 1);
	}

	/**
	 * Return class name and index
	 */
	public final String toString()
	{
		// Yields e.g. "com.galsavel.ResultScreen(3)".
		return getClass().getName() + "(" + index + ")";
	}
}
