/*
 * Models every shot and tool, selected by the integer `type`. The constructor records the origin
 * and start tick and plays a sound. `update` then calls `simulate` each tick with the ticks
 * elapsed since `startTick`, and asks the scenery to remove the projectile when `timer` reaches 0
 * or it leaves the scene. `timer` is -1 while in flight. `detonate` or `hitAt` sets it to 20 or
 * more, and `simulate` decrements it each call, so explosion effects run while it is above 10.
 * Types 0 and 3 fly ballistically with wind, types 1 and 2 resolve a 40-unit ray at once, and
 * types 4 and 5 detonate immediately and then move vertically. `writeState`/`readState` exchange a
 * snapshot whose `fired` flag lets the reader replay sound and vibration once.
 */
package com.galsavel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.galsavel.utils.ImageLoader;

public final class Projectile extends Entity {
  public static final int[] weaponKeys = new int[] { 49, 50, 51, 52, 53, 54 };
  
  /**
   * This field hides the `Entity` field of the same name, and all code in this class reads this
   * one.
   */
  public int type;
  
  public int angle;
  
  public int power;
  
  public int shooterId;
  
  public int sourceIndex;
  
  public int originX;
  
  public int originY;
  
  public int prevX;
  
  public int prevY;
  
  /**
   * Tick that `elapsed` is measured from. Type 3 resets it when it changes phase, so each phase's
   * motion restarts from elapsed 0.
   */
  public int startTick;
  
  public boolean fired;
  
  /**
   * -1 while in flight; otherwise the remaining ticks before `update` removes the projectile.
   */
  public int timer = -1;
  
  public int explosionRadius;
  
  /**
   * Six fragment end points used only by type 1, filled by `detonate` or `readState`.
   */
  private int[][] fragments = new int[6][2];
  
  /**
   * Used only by type 3, as described at the `switch` in `simulate`.
   */
  public int phase;
  
  public Projectile(int startX, int startY, int angle, int power, int type, int shooterId, int sourceIndex, boolean playSound) {
    switch (type) {
      case 4:
      case 5:
        // For types 4 and 5, the start point is shifted by minus the source worm's barrel offset.
        startX -= Game.instance.scenery.worms[sourceIndex].barrelDx;
        startY -= Game.instance.scenery.worms[sourceIndex].barrelDy;
        break;
    } 
    setPosition(startX, startY);
    setSize(2, 2);
    this.prevX = startX;
    this.originX = startX;
    this.prevY = startY;
    this.originY = startY;
    this.angle = angle;
    this.power = power;
    this.shooterId = shooterId;
    this.sourceIndex = sourceIndex;
    this.startTick = Game.instance.tickCount;
    this.type = type;
    // With sound enabled each type plays its own clip. Otherwise types 4 and 5 return silently and
    // the others still call clip 2.
    if (playSound) {
      if (SoundPlayer.enabled) {
        switch (type) {
          case 0:
          case 3:
            SoundPlayer.play(5, 1, true);
            return;
          case 1:
            SoundPlayer.play(6, 2, true);
            return;
          case 2:
            SoundPlayer.play(4, 1, true);
            return;
          case 4:
            SoundPlayer.play(8, 1, true);
            return;
          case 5:
            SoundPlayer.play(7, 1, true);
            return;
        } 
      } else {
        switch (type) {
          case 4:
          case 5:
            return;
        } 
        SoundPlayer.play(2, 1, true);
      } 
      return;
    } 
  }
  
  public Projectile() {}
  
  public final void update() {
    // Passing the total elapsed ticks lets the ballistic types compute their position in closed
    // form from the origin instead of integrating velocity.
    simulate(Game.instance.tickCount - this.startTick, true);
    switch (this.type) {
      case 4:
      case 5:
        // Types 4 and 5 are removed only when their timer runs out and are never culled for
        // leaving the scene.
        if (this.timer == 0) {
          Game.instance.scenery.removeProjectile();
          return;
        } 
        break;
      default:
        // The projectile is removed 10 px past either side, below the scene plus the ground strip,
        // or when the timer hits 0.
        if (this.y > Game.instance.scenery.sceneHeight + (Game.instance.scenery.groundStrip.height) || this.x < -10 || this.x > Game.instance.scenery.sceneWidth + 10 || this.timer == 0)
          Game.instance.scenery.removeProjectile(); 
        return;
    } 
  }
  
  public final void simulate(int elapsed, boolean checkHits) {
    // The timer counts down once per call while positive. The previous position is saved before
    // moving, so traceLine covers exactly this tick's path.
    if (this.timer > 0)
      this.timer--; 
    // `bounds` holds left, top, right and bottom of a target box for `traceLine`, and `hit`
    // receives the contact point.
    int index = 0;
    int[] bounds = new int[4];
    int[] hit = new int[2];
    this.prevX = this.x;
    this.prevY = this.y;
    switch (this.type) {
      case 0:
        if (this.timer == -1) {
          // Example: at elapsed 10, y gains 100 / 10 = 10 px of fall and x gains 100 * windSpeed /
          // 300. The wind acts on x, not y.
          int speed = 14 * this.power - 50;
          // Example: power 10 gives speed 14*10-50 = 90. At elapsed 20 the fall term is 400/10 =
          // 40 px.
          int drift = elapsed * elapsed * (Game.instance.scenery.windSpeed) / 300;
          this.x = this.originX + speed * Trig.cos(this.angle) * elapsed / 5000 + drift;
          this.y = this.originY + speed * Trig.sin(this.angle) * elapsed / 5000 + elapsed * elapsed / 10;
          // Live worms are tested first, then armed bombs by box overlap, and only then terrain
          // along the segment from the previous position, so a target touched in the same tick
          // wins over the ground.
          if (checkHits) {
            for (index = 0; index < Game.instance.scenery.worms.length; index++) {
              Worm worm1 = Game.instance.scenery.worms[index];
              if (!worm1.dead && overlaps(worm1)) {
                detonate();
                return;
              } 
            } 
            for (index = 0; index < Game.instance.scenery.bombs.length; index++) {
              Bomb bomb = Game.instance.scenery.bombs[index];
              if (bomb.fuse == -1 && overlaps(bomb)) {
                detonate();
                return;
              } 
            } 
            if (Game.instance.scenery.traceLine(this.prevX, this.prevY, this.x, this.y, null, hit)) {
              hitAt(hit[0], hit[1]);
              return;
            } 
          } 
          break;
        } 
        // After detonation the circle is drawn into the scenery on each tick while the timer is
        // above 10. With one worm hit, the timer starts at 25 and circles are drawn at timer
        // values 24 down to 11, 14 times.
        if (this.timer > 10) {
          this.explosionRadius = ImageLoader.random(15);
          Game.instance.scenery.drawCircle(this.x, this.y, this.explosionRadius);
          return;
        } 
        break;
      case 1:
        if (this.timer == -1) {
          // The ray end point is 40 units along `angle` from the origin, and the whole shot
          // resolves in the first call made with `checkHits`.
          this.x = this.originX + 40 * Trig.cos(this.angle) / 127;
          this.y = this.originY + 40 * Trig.sin(this.angle) / 127;
          if (checkHits) {
            index = 0;
            while (index < Game.instance.scenery.worms.length) {
              Worm worm1 = Game.instance.scenery.worms[index];
              if (!worm1.dead) {
                // The box is centred on the worm's x with the worm's y as its bottom edge,
                // matching how sprites are drawn.
                bounds[0] = worm1.x - worm1.width / 2;
                bounds[1] = worm1.y - worm1.height;
                bounds[2] = worm1.x + worm1.width / 2;
                bounds[3] = worm1.y;
                if (Game.instance.scenery.traceLine(this.prevX, this.prevY, this.x, this.y, bounds, hit)) {
                  hitAt(hit[0], hit[1]);
                  return;
                } 
              } 
              index++;
            } 
            for (index = 0; index < Game.instance.scenery.bombs.length; index++) {
              Bomb bomb = Game.instance.scenery.bombs[index];
              if (bomb.fuse == -1) {
                bounds[0] = bomb.x - bomb.width / 2;
                bounds[1] = bomb.y - bomb.height;
                bounds[2] = bomb.x + bomb.width / 2;
                bounds[3] = bomb.y;
                if (Game.instance.scenery.traceLine(this.prevX, this.prevY, this.x, this.y, bounds, hit)) {
                  hitAt(hit[0], hit[1]);
                  return;
                } 
              } 
            } 
            if (Game.instance.scenery.traceLine(this.prevX, this.prevY, this.x, this.y, null, hit)) {
              hitAt(hit[0], hit[1]);
              return;
            } 
            // If nothing is hit the shot still detonates at the ray's end.
            hitAt(this.x, this.y);
            return;
          } 
        } 
        break;
      case 2:
        // Type 2 repeats type 1's worm and bomb tests but skips the terrain trace, so terrain
        // never stops it.
        if (this.timer == -1) {
          this.x = this.originX + 40 * Trig.cos(this.angle) / 127;
          this.y = this.originY + 40 * Trig.sin(this.angle) / 127;
          if (checkHits) {
            index = 0;
            while (index < Game.instance.scenery.worms.length) {
              Worm worm1 = Game.instance.scenery.worms[index];
              if (!worm1.dead) {
                bounds[0] = worm1.x - worm1.width / 2;
                bounds[1] = worm1.y - worm1.height;
                bounds[2] = worm1.x + worm1.width / 2;
                bounds[3] = worm1.y;
                if (Game.instance.scenery.traceLine(this.prevX, this.prevY, this.x, this.y, bounds, hit)) {
                  hitAt(hit[0], hit[1]);
                  return;
                } 
              } 
              index++;
            } 
            for (index = 0; index < Game.instance.scenery.bombs.length; index++) {
              Bomb bomb = Game.instance.scenery.bombs[index];
              if (bomb.fuse == -1) {
                bounds[0] = bomb.x - bomb.width / 2;
                bounds[1] = bomb.y - bomb.height;
                bounds[2] = bomb.x + bomb.width / 2;
                bounds[3] = bomb.y;
                if (Game.instance.scenery.traceLine(this.prevX, this.prevY, this.x, this.y, bounds, hit)) {
                  hitAt(hit[0], hit[1]);
                  return;
                } 
              } 
            } 
            hitAt(this.x, this.y);
            return;
          } 
        } 
        break;
      case 3:
        if (this.timer == -1) {
          int speed;
          int drift;
          // Phase 0: ballistic flight, 1: sliding down a slope, 2: falling
          switch (this.phase) {
            case 0:
              speed = 14 * this.power - 50;
              drift = elapsed * elapsed * (Game.instance.scenery.windSpeed) / 300;
              this.x = this.originX + speed * Trig.cos(this.angle) * elapsed / 5000 + drift;
              this.y = this.originY + speed * Trig.sin(this.angle) * elapsed / 5000 + elapsed * elapsed / 10;
              if (checkHits) {
                index = 0;
                while (index < Game.instance.scenery.worms.length) {
                  Worm worm1 = Game.instance.scenery.worms[index];
                  if (!worm1.dead && overlaps(worm1)) {
                    detonate();
                    return;
                  } 
                  index++;
                } 
                for (index = 0; index < Game.instance.scenery.bombs.length; index++) {
                  Bomb bomb = Game.instance.scenery.bombs[index];
                  if (bomb.fuse == -1 && overlaps(bomb)) {
                    detonate();
                    return;
                  } 
                } 
                // On touching terrain, the shell rests one pixel above the contact point and
                // switches to falling with a fresh `startTick`, instead of detonating.
                if (Game.instance.scenery.traceLine(this.prevX, this.prevY, this.x, this.y, null, hit)) {
                  this.x = hit[0];
                  this.y = hit[1] - 1;
                  this.phase = 2;
                  this.startTick = Game.instance.tickCount;
                } 
              } 
              break;
            case 1:
              if (checkHits) {
                // If the pixel below is empty, the shell starts falling again from elapsed 0.
                if (!Game.instance.scenery.isOpaque(this.x, this.y + 1)) {
                  this.startTick = Game.instance.tickCount;
                  this.phase = 2;
                  break;
                } 
                // The shell slides one pixel diagonally, preferring down-right, then down-left.
                // When both are blocked it moves down one and explodes through `hitAt`.
                if (Game.instance.scenery.isOpaque(this.prevX + 1, this.prevY + 1)) {
                  if (Game.instance.scenery.isOpaque(this.prevX - 1, this.prevY + 1)) {
                    this.y = this.prevY + 1;
                    hitAt(this.x, this.y);
                  } else {
                    this.x = this.prevX - 1;
                    this.y = this.prevY + 1;
                  } 
                } else {
                  this.x = this.prevX + 1;
                  this.y = this.prevY + 1;
                } 
                for (index = 0; index < Game.instance.scenery.worms.length; index++) {
                  Worm worm1 = Game.instance.scenery.worms[index];
                  if (!worm1.dead && overlaps(worm1)) {
                    detonate();
                    return;
                  } 
                } 
                for (index = 0; index < Game.instance.scenery.bombs.length; index++) {
                  Bomb bomb = Game.instance.scenery.bombs[index];
                  if (bomb.fuse == -1 && overlaps(bomb)) {
                    detonate();
                    break;
                  } 
                } 
              } 
              break;
            case 2:
              if (checkHits) {
                // The fall distance per tick grows with elapsed. At elapsed 0..4, speed is 1 and
                // the shell stays put. At elapsed 10, speed is 6, so pixels y+1..y+5 are probed.
                speed = 1 + elapsed * elapsed / 20;
                for (drift = 1; drift != speed; drift++) {
                  if (Game.instance.scenery.isOpaque(this.x, this.y + drift))
                    break; 
                } 
                // With the first opaque pixel at y+3, drift is 3, the shell moves 2 and rests on
                // it. With none found, drift equals speed and it moves 5.
                this.y += drift - 1;
                // Only when the probe found no ground does the shell keep falling and check for
                // targets. Landing switches it to sliding.
                if (drift == speed || speed <= 1) {
                  for (index = 0; index < Game.instance.scenery.worms.length; index++) {
                    Worm worm1 = Game.instance.scenery.worms[index];
                    if (!worm1.dead && overlaps(worm1)) {
                      detonate();
                      return;
                    } 
                  } 
                  for (index = 0; index < Game.instance.scenery.bombs.length; index++) {
                    Bomb bomb = Game.instance.scenery.bombs[index];
                    if (bomb.fuse == -1 && overlaps(bomb)) {
                      detonate();
                      break;
                    } 
                  } 
                  return;
                } 
                this.phase = 1;
              } 
              break;
          } 
          return;
        } 
        if (this.timer > 10) {
          this.explosionRadius = ImageLoader.random(15);
          Game.instance.scenery.drawCircle(this.x, this.y, this.explosionRadius);
          return;
        } 
        break;
      case 4:
        // `detonate` has no branch for this type, so it only sets `fired` and `timer` to 20. The
        // movement below then runs until the timer runs out.
        if (this.timer == -1) {
          detonate();
          return;
        } 
        if (this.timer > 0) {
          Game.instance.scenery.drawLineColor(this.x - 3, this.y, this.x + 3, this.y, ImageLoader.random(16777215));
          Game.instance.scenery.drawLineColor(this.x - 3, this.y - 1, this.x + 3, this.y - 1, ImageLoader.random(16777215));
          this.y -= 2;
          // Motion stops early at the top edge or when terrain lies within the 5 px above, and
          // setting the timer to 0 makes `update` remove it.
          if (this.y <= 0 || Game.instance.scenery.traceLine(this.x, this.y - 1, this.x, this.y - 6, null, hit)) {
            this.timer = 0;
            return;
          } 
          // The source worm is lifted by the same 2 px as the projectile.
          Game.instance.scenery.worms[this.sourceIndex].y -= 2;
          return;
        } 
        break;
      case 5:
        if (this.timer == -1) {
          detonate();
          return;
        } 
        if (this.timer > 0) {
          // Type 5 draws its two lines just below itself and moves down 2 px per tick, without
          // moving any worm or stopping at terrain.
          Game.instance.scenery.drawLineDefault(this.x - 5, this.y + 1, this.x + 5, this.y + 1);
          Game.instance.scenery.drawLineDefault(this.x - 5, this.y + 2, this.x + 5, this.y + 2);
          this.y += 2;
        } 
      default:
        return;
    } 
  }
  
  public final void render(Graphics graphics, MapView camera) {
    switch (this.type) {
      case 0:
      case 3:
        // Types 0 and 3 draw a black square while in flight, and the explosion circle only while
        // the timer is above 10, matching the circles `simulate` draws into the scenery.
        if (this.timer == -1) {
          graphics.setColor(0);
          graphics.fillRect(this.x - this.width / 2 + camera.centerX - camera.viewX, this.y - this.height / 2 + camera.centerY - camera.viewY, this.width, this.height);
          return;
        } 
        if (this.timer > 10) {
          graphics.setColor(ImageLoader.random(Integer.MAX_VALUE));
          Trig.drawCircle(graphics, this.x + camera.centerX - camera.viewX, this.y + camera.centerY - camera.viewY, this.explosionRadius);
          return;
        } 
        break;
      case 1:
        if (this.timer < 1)
          return; 
        for (int i = 0; i < this.fragments.length; i++) {
          // Each fragment flickers on random frames. The ray from the origin is shown only while
          // the timer is above 10, and the dark dot may show until the timer reaches 0.
          if (ImageLoader.random(Integer.MAX_VALUE) % 4 >= 2) {
            if (this.timer > 10) {
              graphics.setColor(ImageLoader.random(Integer.MAX_VALUE));
              graphics.drawLine(this.originX + camera.centerX - camera.viewX, this.originY + camera.centerY - camera.viewY, this.fragments[i][0] + camera.centerX - camera.viewX, this.fragments[i][1] + camera.centerY - camera.viewY);
            } 
            if (ImageLoader.random(Integer.MAX_VALUE) % 2 == 1) {
              graphics.setColor(-16777216);
              Trig.drawCircle(graphics, this.fragments[i][0] + camera.centerX - camera.viewX, this.fragments[i][1] + camera.centerY - camera.viewY, 2);
            } 
          } 
        } 
        return;
      case 2:
        if (this.timer < 1)
          return; 
        if (ImageLoader.random(2) == 1) {
          graphics.setColor(ImageLoader.random(Integer.MAX_VALUE));
          graphics.drawLine(this.originX + camera.centerX - camera.viewX, this.originY + camera.centerY - camera.viewY, this.x + camera.centerX - camera.viewX, this.y + camera.centerY - camera.viewY);
          return;
        } 
        break;
      case 4:
      case 5:
        // Drawn only above sceneHeight.
        if (this.timer > 0 && this.y < Game.instance.scenery.sceneHeight) {
          graphics.setColor(ImageLoader.random(Integer.MAX_VALUE));
          graphics.drawLine(this.x - 5 + camera.centerX - camera.viewX, this.y + camera.centerY - camera.viewY, this.x + 5 + camera.centerX - camera.viewX, this.y + camera.centerY - camera.viewY);
          graphics.setColor(ImageLoader.random(Integer.MAX_VALUE));
          graphics.drawLine(this.x - 5 + camera.centerX - camera.viewX, this.y - 3 + camera.centerY - camera.viewY, this.x + 5 + camera.centerX - camera.viewX, this.y + 3 + camera.centerY - camera.viewY);
          graphics.setColor(ImageLoader.random(Integer.MAX_VALUE));
          graphics.drawLine(this.x - 5 + camera.centerX - camera.viewX, this.y + 3 + camera.centerY - camera.viewY, this.x + 5 + camera.centerX - camera.viewX, this.y - 3 + camera.centerY - camera.viewY);
        } 
        return;
    } 
  }
  
  public final void hitAt(int x, int y) {
    // Once the timer has left -1, later hits are ignored, so only the first contact sets the
    // detonation point.
    if (this.timer != -1)
      return; 
    this.x = x;
    this.y = y;
    detonate();
  }
  
  public final void detonate() {
    if (this.timer != -1)
      return; 
    this.fired = true;
    // The base of 20 ticks is extended below for each worm damaged, which lengthens both the
    // effect and the delay before removal.
    this.timer = 20;
    switch (this.type) {
      case 0:
      case 3:
        for (int i = 0; i < Game.instance.scenery.worms.length; i++) {
          Worm worm = Game.instance.scenery.worms[i];
          if (!worm.dead) {
            int distance = distanceTo(worm);
            if (distance <= 15) {
              this.timer += 5;
              // Example: a worm at distance 5 takes 60 - 60*5/15 = 40, and one at distance 15
              // takes 0.
              worm.damage(60 - 60 * distance / 15, this.shooterId);
            } 
          } 
        } 
        for (int i = 0; i < Game.instance.scenery.bombs.length; i++) {
          Bomb bomb = Game.instance.scenery.bombs[i];
          if (bomb.fuse == -1) {
            int distance = distanceTo(bomb);
            // Bombs are chained only within 7, a tighter radius than the damage radius.
            if (distance <= 7)
              bomb.detonate(); 
          } 
        } 
        Game.instance.app.vibrate(300);
        SoundPlayer.play(2, 1, true);
        return;
      case 1: {
        // `reach` is the larger axis offset from origin to hit point. Example: reach 30 gives
        // spread 20, so fragments land within 10 of the hit point on each axis.
        int reach = Math.max(Math.abs(this.x - this.originX), Math.abs(this.y - this.originY));
        int spread = reach * 2 / 3;
        for (int i = 0; i < this.fragments.length; i++) {
          this.fragments[i][0] = this.x - spread / 2 + ImageLoader.random(spread + 1);
          this.fragments[i][1] = this.y - spread / 2 + ImageLoader.random(spread + 1);
          Game.instance.scenery.drawLineDefault(this.originX, this.originY, this.fragments[i][0], this.fragments[i][1]);
          Game.instance.scenery.drawCircle(this.fragments[i][0], this.fragments[i][1], 2);
          // Each fragment hits an 8x8 box. A worm damaged by several fragments takes 10 from each,
          // and every hit adds one tick to the timer.
          int left = this.fragments[i][0] - 4;
          int right = this.fragments[i][0] + 4;
          int top = this.fragments[i][1] - 4;
          int bottom = this.fragments[i][1] + 4;
          int j = 0;
          while (j < Game.instance.scenery.worms.length) {
            Worm worm = Game.instance.scenery.worms[j];
            if (!worm.dead && worm.intersects(left, top, right, bottom)) {
              worm.damage(10, this.shooterId);
              this.timer++;
            } 
            j++;
          } 
          for (j = 0; j < Game.instance.scenery.bombs.length; j++) {
            Bomb bomb = Game.instance.scenery.bombs[j];
            if (bomb.fuse == -1 && bomb.intersects(left, top, right, bottom))
              bomb.detonate(); 
          } 
        } 
        Game.instance.app.vibrate(600);
        return;
      }
      case 2:
        for (int i = 0; i < Game.instance.scenery.worms.length; i++) {
          Worm worm = Game.instance.scenery.worms[i];
          if (!worm.dead) {
            int distance = distanceTo(worm);
            if (distance <= 15) {
              this.timer += 5;
              // This uses the same falloff over 15 as type 0, but with a peak of 40: distance 5
              // gives 40 - 40*5/15 = 27.
              worm.damage(40 - 40 * distance / 15, this.shooterId);
            } 
          } 
        } 
        for (int i = 0; i < Game.instance.scenery.bombs.length; i++) {
          Bomb bomb = Game.instance.scenery.bombs[i];
          if (bomb.fuse == -1) {
            int distance = distanceTo(bomb);
            if (distance <= 7)
              bomb.detonate(); 
          } 
        } 
        Game.instance.app.vibrate(300);
        // The beam line is drawn into the scenery after damage is applied.
        Game.instance.scenery.drawLineDefault(this.originX, this.originY, this.x, this.y);
        return;
    } 
  }
  
  public final void readState(DataInputStream stream) throws IOException {
    // Fields are read in the exact order `writeState` writes them.
    this.timer = stream.readInt();
    this.x = stream.readInt();
    this.y = stream.readInt();
    this.originX = stream.readInt();
    this.originY = stream.readInt();
    this.type = stream.readInt();
    this.fired = stream.readBoolean();
    // A fired snapshot replays only sound and vibration, and for type 1 regenerates fragment
    // points randomly. No damage is applied here.
    if (this.fired)
      switch (this.type) {
        case 0:
        case 3:
          Game.instance.app.vibrate(300);
          SoundPlayer.play(2, 1, true);
          return;
        case 1: {
          int reach = Math.max(Math.abs(this.x - this.originX), Math.abs(this.y - this.originY));
          int spread = reach * 2 / 3;
          for (int i = 0; i < this.fragments.length; i++) {
            this.fragments[i][0] = this.x - spread / 2 + ImageLoader.random(spread + 1);
            this.fragments[i][1] = this.y - spread / 2 + ImageLoader.random(spread + 1);
          } 
          Game.instance.app.vibrate(600);
          return;
        }
      }  
  }
  
  public final void readExtra(DataInputStream stream) throws IOException {}
  
  public final void writeState(DataOutputStream stream) throws IOException {
    stream.writeInt(this.timer);
    stream.writeInt(this.x);
    stream.writeInt(this.y);
    stream.writeInt(this.originX);
    stream.writeInt(this.originY);
    stream.writeInt(this.type);
    stream.writeBoolean(this.fired);
    // Clearing the flag means each detonation's effects are sent in one snapshot only.
    this.fired = false;
  }
  
  public final void writeExtra(DataOutputStream stream) throws IOException {}
}
