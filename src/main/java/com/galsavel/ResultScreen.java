package com.galsavel;

import com.galsavel.net.Player2;
import com.galsavel.utils.ImageLoader;
import com.galsavel.utils.InputTarget;
import com.galsavel.utils.Scheduler;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements a panel for displaying the round intro, the round
 * result and the match result
 */
public final class ResultScreen extends Panel implements InputTarget 
{
	/**
	 * State:
	 * <li> 0	Round intro
	 * <li> 1	Round result
	 * <li> 2 	Match result
	 */
	int state;

	/**
	 * Toggle state
	 */
	boolean toggled;
	
	/**
	 * Status image 
	 */
	Image	statusImage;
	
	/**
	 * Text message to display 
	 */
	String	summary;
	
	/**
	 * Constructor
	 */
	public ResultScreen(App app, DisplayCanvas canvas, int index, int mode) 
	{
		// Call superclass
		super(app, canvas, index, mode);
	}
	
	/**
	 * Show intro screen
	 */
	public final void showIntro()
	{
		// Set state		
		state = 0;
		
		// Initialize data
		title = LocalizedStrings.getString(40);	
		// Two rows for the round line, since paint advances by 2 * (h - 5) after it, then one row
		// per player.
		setPosition(16, 24);
		// Height must grow with the player count, or the last player rows fall outside the panel.
		setSize(canvas.width - 32, MenuScreen.rowY(2 + app.match.players.length, true));
		
		// Set soft keys
		if (app.match.networkGame)
			setSoftKeys(0, -1);
		else
			setSoftKeys(0, 4);		
	}
	
	/**
	 * Show round result screen
	 */
	public final void showRound()
	{
		// Set state		
		state = 1;
		
		// Initialize data
		title = LocalizedStrings.getString(41);	
		setPosition(16, 24);
		setSize(canvas.width - 32, MenuScreen.rowY(2 + app.match.players.length, true));
		
		// Set soft keys
		setSoftKeys(0, -1);
	}
	
	/**
	 * Show match result screen
	 */
	public final void showResult()
	{
		// Set state		
		state = 2;		
		
		// Initialize data
		title = LocalizedStrings.getString(42);
		
		// Get message
		int ac = 0, ag = 0;		
		// Counts non-skipped players (ac) and how many of them are alive (ag).
		for (int i = 0; i < app.match.players.length; i ++)	
		{
			Player2 p = app.match.players[i];
			// Inactive players and type 1 players (the ones whose names get the string 48 suffix)
			// are left out of both counts.
			if (!p.local || p.type == 1) continue;			
			ac ++;
			if (p.winner) ag ++;			
		}
		// Only set when exactly one player was counted. With none or several, this method adds no
		// message line.
		if (ac == 1) summary = LocalizedStrings.getString(43) + LocalizedStrings.getString(ag > 0 ? 44 : 45);		
				
		// Load status image
		statusImage = ImageLoader.loadImage(ag > 0 ? "OK" : "KO");	
		
		// Set size
		setPosition(16, 16);
		// Height leaves room at the bottom for the soft-key font (fonts[2]) plus a 4 px gap, on
		// top of the 16 px top offset.
		setSize(canvas.width - 32, canvas.height - Resources.fonts[2].getHeight() - 4 - 16);

		// Set soft keys
		setSoftKeys(0, -1);
	}

	/**
	 * Called when browsed over
	 */
	public final void onEnter()
	{
		// Handle state
		switch (state)
		{
		// Only the two result states animate; the intro stays static.
		case 1:	// Round result
		case 2:	// Match result
			// Start animation
			Scheduler.schedule(this, 0, 333L, true);
			break;
		}
	}
	
	/**
	 * Called when navigated out
	 */
	public final void onExit()
	{
		// Handle state
		switch (state)
		{
		// Mirrors onEnter; the state must not change between enter and exit, or the timer is left
		// running.
		case 1:	// Round result
		case 2:	// Match result
			// Stop animation
			Scheduler.cancel(this, 0);
			break;
		}
	}

	/**
	 * Handle toggle highlight
	 */
	public final void onTick(int index)
	{
		// Handle state
		switch (state)
		{
		// Each call flips the flag. In the round result this makes the current player's name
		// alternate between white and its palette colour.
		case 1: // Round result
		case 2: // Match result
			// Toggle state
			toggled = !toggled;
			
			// Repaint
			canvas.repaint2(false);
			break;
		}
	}

	/**
	 * Handle key press
	 */
	public final void onKeyPressed(int key)
	{
		// Handle overlay
		if (overlay != null)
		{
			// An open overlay takes every key; this panel ignores keys until the overlay is gone.
			overlay.onKeyPressed(key);
			return;
		}
		// Handle key actions
		switch (ImageLoader.keyAction(key))
		{
		// Key actions 4 and 6 both report the left soft key (set to 0 by every show method) as
		// event 3.
		case 4:
		case 6:
			// Notify application
			app.handleEvent(App.E_CMD, this, new Integer(leftKey));
			return;
		}	
	}
	
	/**
	 * Paint
	 */
	public final void paint(Graphics g)
	{
		// Paint title
		paintTitle(g);

		// Get base Y coordinate
		int y2 = y + 8 + (title != null ? (16 + Resources.fonts[0].getHeight()) : 0);
		
		// Compute base text height
		int h = Resources.fonts[1].getHeight();
							
		// Set clipping region
		g.setClip(x + 10, y + 8, width - 20, height - 16);		
		// paintTitle switched to fonts[0], so the text font must be set again here.
		g.setFont(Resources.fonts[1]);

		// Handle state
		switch (state)
		{
		case 0:	// Intro
			// Draw round text
			DisplayCanvas.drawShadowText(g, LocalizedStrings.getString(46) + (app.match.turnCount + 1) + LocalizedStrings.getString(47) + app.match.maxTurns, x + 10, y2, Graphics.LEFT | Graphics.TOP, Resources.colors[8], Resources.colors[7]);
			
			// Move Y coordinate
			y2 += 2 * (h - 5);				
			
			// Draw all players
			for (int i = 0; i < app.match.players.length; i ++)	
			{
				// Get player
				Player2 p = app.match.players[i];
				
				// Draw player name
				DisplayCanvas.drawShadowText(g, LocalizedStrings.getString(Resources.letterCodes[p.colorIndex]) + (p.type == 1 ? LocalizedStrings.getString(48) : ""), x + 10, y2, Graphics.LEFT | Graphics.TOP, (Resources.palette[p.colorIndex][0] << 16) | (Resources.palette[p.colorIndex][1] << 8) | Resources.palette[p.colorIndex][2], Resources.colors[7]);
				// Draw points 
				g.setColor(0xffffff);
				DisplayCanvas.drawShadowText(g, p.wins + "/" + p.score, x + width - 10, y2, Graphics.RIGHT | Graphics.TOP, 0xffffff, Resources.colors[7]);				
				
				// Move Y coordinate
				y2 += h - 5;				
			}
			break;
		// The round number is shown as stored, whereas the intro shows round + 1.
		case 1:	// Round result
			// Draw round text
			DisplayCanvas.drawShadowText(g, LocalizedStrings.getString(46) + app.match.turnCount, x + 10, y2, Graphics.LEFT | Graphics.TOP, Resources.colors[8], Resources.colors[7]);

			// Move Y coordinate
			y2 += 2 * (h - 5);	
			
			// Draw all players
			for (int i = 0; i < app.match.players.length; i ++)	
			{
				// Get player
				Player2 p = app.match.players[i];
				
				// Draw player name
				int color = 0xffffff;
				// Palette bytes pack into 0xRRGGBB, e.g. red {0xff,0x20,0x20} gives 0xff2020. The
				// highlight is white only when this is the current player and toggled is set.
				if (i != app.match.currentPlayer || !toggled) 
					color = (Resources.palette[p.colorIndex][0] << 16) | (Resources.palette[p.colorIndex][1] << 8) | Resources.palette[p.colorIndex][2];
				DisplayCanvas.drawShadowText(g, LocalizedStrings.getString(Resources.letterCodes[p.colorIndex]) + (p.type == 1 ? LocalizedStrings.getString(48) : ""), x + 10, y2, Graphics.LEFT | Graphics.TOP, color, Resources.colors[7]);
				// Draw score 
				DisplayCanvas.drawShadowText(g, p.score + "", x + width - 10, y2, Graphics.RIGHT | Graphics.TOP, 0xffffff, Resources.colors[7]);
				
				// Move Y coordinate
				y2 += h - 5;				
			}
			break;
		case 2:	// Game result final image
			// Draw message
			if (summary != null) 
			{
				// The summary is centred horizontally.
				DisplayCanvas.drawShadowText(g, summary, x + width / 2, y2, Graphics.HCENTER | Graphics.TOP, 0xffffff, Resources.colors[7]);
				y2 += h - 5;
			}
			// Draw status image
			if (statusImage != null)
			{
				g.drawImage(statusImage, x + width / 2, y2, Graphics.HCENTER | Graphics.TOP);
				// Subtracting 5 matches the tightened 5 px row spacing used for text.
				y2 += statusImage.getHeight() - 5;
			}
			
			// Draw all players in vertical list
			for (int i = 0; i < app.match.players.length; i ++)	
			{
				// Get player
				Player2 p = app.match.players[i];
				int factor = 0;
				
				// Draw player name and vitality figures 
				DisplayCanvas.drawShadowText(g, LocalizedStrings.getString(Resources.letterCodes[p.colorIndex]) + (p.type == 1 ? LocalizedStrings.getString(48) : ""), x + 10, y2, Graphics.LEFT | Graphics.TOP, (Resources.palette[p.colorIndex][0] << 16) | (Resources.palette[p.colorIndex][1] << 8) | Resources.palette[p.colorIndex][2], Resources.colors[7]);
				DisplayCanvas.drawShadowText(g, p.wins + "/" + p.score, x + width - 10, y2, Graphics.RIGHT | Graphics.TOP, 0xffffff, Resources.colors[7]);				
				
				// Move Y coordinate
				y2 += h - 5;				
			}			
			break;
		}
		
		// Check for overlay
		if (overlay != null) overlay.paint(g);
		else
		{
			// Paint soft keys
			canvas.paintSoftKeys(g, this);		
		}
	}
}
