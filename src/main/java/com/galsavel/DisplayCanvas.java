package com.galsavel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * This class implements the main display canvas for this game 
 */
public final class DisplayCanvas extends Canvas
{
	/**
	 * Parent application
	 */
	App app;

	/**
	 * Canvas size
	 */
	int width;
	/**
	 * Measured, except on a Nokia full canvas, which is fixed at 208. All layout uses it.
	 */
	int height;
	
	/**
	 * Current visible panel
	 */
	Panel current;
	
	/**
	 * Display stack
	 */
	Panel top;
	
	/**
	 * Constructor
	 */
	public DisplayCanvas(App app)
	{
		// Set full screen mode
		setFullScreenMode(true);	
		
		// Get real width
		width = this.getWidth();
		
		// Full canvas?
		if (Resources.fullCanvas) 
		{
			// Set full canvas
			height = 208;			
		}
		else
		{
			height = this.getHeight();
		}
		
		// Set application
		this.app = app;
	}
	
	/**
	 * Display this canvas
	 */
	public final void show()
	{
		// Set current
		app.display.setCurrent(this);
		// Save reference within application
		app.gameCanvas = this;
	}

	/**
	 * Show a panel		
	 * @param panel
	 */
	public final void push(Panel panel, boolean reset)
	{
		// Check if empty
		if (current == null || reset)
		{
			// Clear all overlays that might be active 
			for (Panel p = top; p != null; p = p.prev)
			{
				// Every stacked panel gets onExit (which stops ResultScreen's timer) and loses its
				// overlay link before the stack is replaced.
				p.onExit();				
				p.overlay = null;
			}
			// Set new panel as current
			current = panel;
			// Set as top
			panel.prev = null;
			// The new panel is both current and the only stack entry.
			top = panel;
		}
		else
		{
			// Set new entry as new top
			top.overlay = panel;
			// Set top
			panel.prev = top;
			// current stays the base panel; keys and painting reach the new one through the
			// overlay chain.
			top = panel;
		}
		// Enter into new panel
		panel.onEnter();
		
		// Repaint
		repaint2(true);		
	}
	
	/**
	 * Hide panel and return to parent panel
	 * @return Popped panel
	 */
	public final Panel pop(boolean peek)
	{
		// Handle stack
		if (top == null) return null;
		
		// Return top entry
		if (peek) return top;
		
		// Get top
		Panel p = top;
		
		// Check if non overlapped
		if (current == top)
		{
			// Unset current
			current = null;
			// Popping the base empties the stack; keyPressed then reports event 0 to the
			// application.
			top = null;
		}
		else
		{
			// Pop
			top.prev.overlay = null;
			// Unlinking the overlay lets the parent receive keys and paint itself again. onExit
			// runs only after this.
			top = top.prev;
		}
		// Release entry
		p.onExit();
		// Repaint
		repaint2(true);
		// Return entry
		return p;
	}
	
	/**
	 * Force repaint
	 */
	public final void repaint2(boolean immediate)
	{
		// Repaint
		repaint();
	}

	/**
	 * Handle key press
	 */
	protected final void keyPressed(int key)
	{
		// Any panel exception is discarded and the key is lost silently.
		try
		{
			// Check current
			if (current == null) 
			{
				// Notify application
				app.handleEvent(App.E_DUMMY, this, null);
			}			
			else
				// Pass key to current panel
				current.onKeyPressed(key);
		}
		catch (Exception e)
		{
			// Ignore errors
		}
	}
	
	/**
	 * Handle key release
	 */
	protected final void keyReleased(int key)
	{
		// As in keyPressed, errors from the panel are swallowed.
		try
		{
			// Check current
			if (current != null)
				// Pass key to current panel
				current.onKeyReleased(key);
		}
		catch (Exception e)
		{
			// Ignore errors
		}
	}


	/**
	 * Paint
	 */
	public final void paint(Graphics g)
	{
		// An exception leaves the frame partly drawn rather than propagating.
		try
		{
			// Paint background
			paintBackground(g);
			// Paint current panel
			if (current != null)
				// Paint current panel			
				current.paint(g);
		}
		catch (Exception e)
		{
			// Ignore errors
		}
	}

	/**
	 * Paint background
	 */
	public final void paintBackground(Graphics g)
	{
		// Draw background
		if (app.splashImage != null)
		{
			// Check image size
			if (app.splashImage.getWidth() < width || app.splashImage.getHeight() < height)
			{
				// Fill background
				g.setColor(app.savedState);
				// When the image is smaller than the canvas, the uncovered edges get the
				// app.savedState colour.
				g.fillRect(0, 0, width, height);								
			}
			// Draw image
			g.drawImage(app.splashImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		else
		{
			// Fill background
			g.setColor(Resources.colors[0]);
			g.fillRect(0, 0, width, height);
		}
	}

	/**
	 * Paint softkeys
	 */
	public final void paintSoftKeys(Graphics g, Panel panel)
	{
		// Set clipping region
		g.setClip(0, 0, width, height);
		
		// Set font
		g.setFont(Resources.fonts[2]);		
		
		// Draw left key
		int k = panel.leftKey;
		// Labels are anchored at the bottom, 2 px inside the canvas, with 2 px side margins.
		if (k != -1)
		{
			// Draw key text
			drawShadowText(g, LocalizedStrings.getString(App.keyCodes[k]), 2, height - 2, Graphics.LEFT | Graphics.BOTTOM, Resources.colors[9], Resources.colors[10]);
		}
		// Draw right key
		k = panel.rightKey;
		if (k != -1)
		{
			// Draw key text
			drawShadowText(g, LocalizedStrings.getString(App.keyCodes[k]), width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM, Resources.colors[9], Resources.colors[10]);
		}
		
	}

	/**
	 * Draw shadow text
	 */	
	public final static void drawShadowText(Graphics g, String s, int x, int y, int a, int color, int colorShadow) 
	{
		// Error check
		if (s == null || s.length() == 0) return;
		
		// Draw text shadow
		g.setColor(colorShadow);
		
		// The shadow is drawn three times (right, lower right, below), so the text gets a 1 px
		// shadow down and to the right.
		g.drawString(s, x + 1, y, a);
		g.drawString(s, x + 1, y + 1, a);
		g.drawString(s, x, y + 1, a);

		// Draw text
		g.setColor(color);		
		// The foreground goes last so it covers the shadow copies.
		g.drawString(s, x, y, a);	
	}
}
