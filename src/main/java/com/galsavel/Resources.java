package com.galsavel;

import javax.microedition.lcdui.Font;

/**
 * This class implements application level static resources
 */
public abstract class Resources 
{
	/**
	 * Full canvas?
	 */
	public final static boolean fullCanvas = detectFullCanvas();
	/**
	 * Evaluated once, when the class initialises. Class.forName either returns a class or throws,
	 * so the null test is true whenever no exception occurs.
	 */
	public static final boolean detectFullCanvas()
	{
		// Detect Nokia full canvas function
		try
		{
			// Check full canvas
			if (Class.forName("com.nokia.mid.ui.FullCanvas") != null)
				return true;
		}
		catch (Exception e)
		{
			// A missing class raises ClassNotFoundException, which is caught here, so the result
			// is false.
			return false;
		}
		return false;
	}

	/**
	 * Key translation map
	 */ 
	public final static int keyMap[][] = new int[][] {
		{ 6, -6, 56 },
		{ 1, -1, 50 },
		{ 2, -2, 52 },
		{ 5, -5, 54 },
		{ -21 },
		{ -22 },
		{ 20, -20, 53, -10 },
		{ 49 },
		{ 51 },
		{ 42 },
		{ 57 },
		{ 55 },
		{ 35 }
	};

	// Alternative key mapping
	public final static int keyMapAlt[][] = new int[][] {
		{ -2, 56 },
		{ -1, 50 },
		{ -3, 52 },
		{ -4, 54 },
		{ -6 },
		{ -7 },
		{ -5, -10, 53 },
		{ 49 },
		{ 51 },
		{ 42 },
		{ 57 },
		{ 55 },
		{ 35 }
	};
	
	/**
	 * Color map
	 */
	public final static int colors[] = new int[] {
		0x000000,
		0x404080,
		0xc0c0c0,
		0xffff60,
		0x202000,
		0xffff20,
		0xff2600,
		0x000000,
		0xffffff,
		0xff2600,
		0x000000,
		0xff0000,
		0xffff00
	};

	/**
	 * Predefined player colors
	 */
	public final static int[][] palette = new int[][] {
		{ 0xff, 0x20, 0x20 }, // Red
		{ 0x20, 0xff, 0x20 }, // Green
		{ 0x20, 0x20, 0xff }, // Blue
		{ 0x20, 0xff, 0xff }, // Cyan
		{ 0xff, 0xff, 0x20 }, // Yellow
		{ 0xff, 0x20, 0xff }, // Magenta
	};

	/**
	 * Predefined letter codes
	 */
	public final static int letterCodes[] = new int[] {
		'A',
		'B',
		'C',
		'D',
		'E',
		'F'
	};
	
	/**
	 * Sound files
	 */
	public final static String soundNames[] = {
		"intro",	// 0
		"round",	// 1
		"expl",		// 2
		"gloglo",	// 3
		"laser",	// 4
		"cannon",	// 5
		"shotgun",	// 6
		"miner",	// 7
		"lift"		// 8
	};

	/**
	 * Fonts
	 */
	public final static Font fonts[] = new Font[] {
		// Title
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
		// Text
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		// Soft keys
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
	};

	/**
	 * Unlike every other field in this class, this one is not final.
	 */
	public static boolean paused = false;
}
