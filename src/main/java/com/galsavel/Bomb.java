/*
 * Implements a bomb lying in the scenery. While `fuse` is -1 the bomb is armed: `update` drops it
 * 3 px per tick until `onGround`, and `render` blinks its sprite. It goes off when a live worm
 * overlaps it, or when another blast calls `detonate`. `detonate` damages nearby worms, sets off
 * nearby armed bombs and starts a 10-tick fuse. During the fuse, `update` draws a random-radius
 * circle into the scenery and `render` draws flashing lines. `writeState` appends the fuse and
 * radius after the `Entity` state.
 */
package com.galsavel;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.galsavel.utils.ImageLoader;

public final class Bomb extends Entity {
  /**
   * Length in ticks of one blink cycle: 5 plus a random offset chosen for each bomb.
   */
  int blinkPeriod;
  
  int blastRadius;
  
  /**
   * -1 means armed, a positive value counts the remaining explosion ticks, and 0 means spent,
   * where neither `update` nor `render` does anything.
   */
  int fuse = -1;
  
  public Bomb(int posX, int posY) {
    this.type = 2;
    setPosition(posX, posY);
    this.blinkPeriod = 5 + ImageLoader.random(10);
    setSize(Game.instance.app.spriteSheets[0].width, Game.instance.app.spriteSheets[0].height);
  }
  
  public Bomb() {
    this.type = 2;
    this.blinkPeriod = 5 + ImageLoader.random(10);
    setSize(Game.instance.app.spriteSheets[0].width, Game.instance.app.spriteSheets[0].height);
  }
  
  public final void update() {
    if (this.fuse > 0) {
      this.fuse--;
      // The radius is re-rolled every tick, and `render` reuses it for the same tick's circle.
      this.blastRadius = ImageLoader.random(20);
      Game.instance.scenery.drawCircle(this.x, this.y, this.blastRadius);
      invalidate();
      return;
    } 
    // Only an armed bomb falls or checks for contact, and the first live worm that overlaps it
    // sets it off.
    if (this.fuse == -1) {
      if (!onGround()) {
        this.y += 3;
        invalidate();
      } 
      for (int i = 0; i < Game.instance.scenery.worms.length; i++) {
        Worm worm = Game.instance.scenery.worms[i];
        if (!worm.dead && overlaps(worm)) {
          detonate();
          return;
        } 
      } 
    } 
  }
  
  public final void render(Graphics graphics, MapView camera) {
    if (this.fuse == -1) {
      // Blink between two frames while armed
      Game.instance.app.spriteSheets[0].drawFrame(graphics, this.x + camera.centerX - camera.viewX - this.width / 2, this.y + camera.centerY - camera.viewY - this.height, (Game.instance.tickCount % this.blinkPeriod < this.blinkPeriod / 2) ? 1 : 0, 0);
      return;
    } 
    if (this.fuse > 0) {
      graphics.setColor(ImageLoader.random(Integer.MAX_VALUE));
      Trig.drawCircle(graphics, this.x + camera.centerX - camera.viewX, this.y + camera.centerY - camera.viewY, this.blastRadius);
      for (int i = 0; i < 20; i++) {
        graphics.setColor(ImageLoader.random(Integer.MAX_VALUE));
        int angle = ImageLoader.random(360);
        int length = ImageLoader.random(this.blastRadius);
        graphics.drawLine(this.x + camera.centerX - camera.viewX, this.y + camera.centerY - camera.viewY, this.x + length * Trig.cos(angle) / 128 + camera.centerX - camera.viewX, this.y + length * Trig.sin(angle) / 128 + camera.centerY - camera.viewY);
      } 
      return;
    } 
  }
  
  public final void detonate() {
    // This guard makes a detonation happen only once, even when several blasts reach the same
    // bomb.
    if (this.fuse != -1)
      return; 
    // The fuse is set before the chain loop below, so a neighbour that calls back into this bomb
    // returns at once, which ends the recursion.
    this.fuse = 10;
    SoundPlayer.play(2, 1, true);
    int i;
    for (i = 0; i < Game.instance.scenery.worms.length; i++) {
      Worm worm = Game.instance.scenery.worms[i];
      if (!worm.dead) {
        int distance = distanceTo(worm);
        // Damage falls off linearly with distance: 60 at 0, 30 at 10 and 0 at 20.
        if (distance <= 20)
          worm.damage(60 - 60 * distance / 20, -1); 
      } 
    } 
    for (i = 0; i < Game.instance.scenery.bombs.length; i++) {
      Bomb bomb = Game.instance.scenery.bombs[i];
      // Only armed bombs within 15 are chained, and the bomb skips itself.
      if (bomb.fuse == -1 && bomb != this) {
        int distance = distanceTo(bomb);
        if (distance <= 15)
          bomb.detonate(); 
      } 
    } 
    invalidate();
  }
  
  public final void writeState(DataOutputStream stream) throws IOException {
    super.writeState(stream);
    // This appends to the `Entity` state, so a reader must take `fuse` and then `blastRadius` in
    // this order.
    stream.writeInt(this.fuse);
    stream.writeInt(this.blastRadius);
  }
}
