package com.galsavel;

import javax.microedition.lcdui.Graphics;

/**
 * Integer sine and cosine of whole degrees, scaled to 127, and the filled circle drawn with them
 * in mind. Screen y grows downwards, so 90 points down and 270 straight up.
 */
public final class Trig {
  private static final int[] SINE = new int[91];

  static {
    for (int i = 0; i <= 90; i++) {
      SINE[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 127 + 0.5);
    }
  }

  /**
   * Any angle, negative ones and those past 360 included.
   */
  public static final int sin(int degrees) {
    degrees %= 360;
    if (degrees < 0) {
      degrees += 360;
    }
    if (degrees <= 90) {
      return SINE[degrees];
    }
    if (degrees <= 180) {
      return SINE[180 - degrees];
    }
    if (degrees <= 270) {
      return -SINE[degrees - 180];
    }
    return -SINE[360 - degrees];
  }

  public static final int cos(int degrees) {
    return sin(degrees + 90);
  }

  /**
   * Fills a circle of radius r around x, y in the current colour.
   */
  public static final void drawCircle(Graphics g, int x, int y, int r) {
    g.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
  }
}
