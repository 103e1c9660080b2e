package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. The game only asks whether
 * this class exists (Resources.detectFullCanvas) to pick the Nokia key codes that MicroEmulator
 * sends and the 208 px canvas; it calls no member. On the classpath of runs and tests only.
 */
public abstract class FullCanvas extends Canvas {
}
