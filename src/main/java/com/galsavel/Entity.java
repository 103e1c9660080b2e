package com.galsavel;

import java.io.DataOutputStream;
import java.io.IOException;

import com.galsavel.net.Player2;

/**
 * An object on the scenery: a mole, a mine or a shot. x is the horizontal centre and y the bottom
 * edge, so the box spans x - width / 2 to x + width / 2 and y - height to y.
 */
public class Entity extends Player2 {
  public int x, y;
  public int width, height;

  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * True when the box overlaps the rectangle from left, top to right, bottom.
   */
  public final boolean intersects(int left, int top, int right, int bottom) {
    return x - width / 2 < right && x + width / 2 > left && y - height < bottom && y > top;
  }

  public final boolean overlaps(Entity other) {
    return intersects(other.x - other.width / 2, other.y - other.height, other.x + other.width / 2, other.y);
  }

  /**
   * Distance in pixels between the centres of the two boxes.
   */
  public final int distanceTo(Entity other) {
    int dx = x - other.x;
    int dy = (y - height / 2) - (other.y - other.height / 2);
    return (int) Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * True when solid scenery lies right under the bottom edge.
   */
  public final boolean onGround() {
    return Game.instance.scenery.isOpaque(x, y + 1);
  }

  public void writeState(DataOutputStream stream) throws IOException {
    stream.writeInt(x);
    stream.writeInt(y);
  }
}
