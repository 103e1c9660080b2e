/*
 * A team member of the game: it moves, takes damage, dies, draws itself and its label, and aims
 * either from player input or, for player type 1, through a step-by-step computer routine. update
 * runs once per tick: it applies the velocity that aim set since the previous tick, handles
 * falling below the scene, drains queued damage two points at a time and runs the death countdown.
 * In the computer routine, aiState passes through phases: choose weapon and direction, walk, probe
 * with simulated projectiles to correct angle and power, then fire. writeState and readState carry
 * the same fields in the same order, and writeExtra and readExtra carry the label choice.
 */
package com.galsavel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.galsavel.utils.ImageLoader;

public final class Worm
  extends Entity
{
  /**
   * One row per team, indexed by team; messageIndex picks the column whose text is shown in the
   * label.
   */
  private static final int[][] messageIds = { { 55, 56, 57, 58, 59 }, { 60, 61, 62, 63, 64 } };
  public int team;
  public int health = 100;
  public boolean facingRight;
  boolean dead;
  public int shotCount;
  int slot;
  public int labelTimer;
  /**
   * -1 means alive and playable, 20 down to 1 is the death countdown started by die, and 0 is the
   * tick on which the mole is marked dead.
   */
  public int turnState = -1;
  public int lastAttacker;
  public int weapon;
  public boolean fellOff;
  public int barrelDx;
  public int barrelDy;
  private int aimDx;
  private int aimDy;
  private int messageIndex;
  private int[] velocity;
  /**
   * Filled by damage and drained 2 per update, so health counts down visibly; 25 pending drains
   * over 13 ticks and costs 26 health.
   */
  private int pendingDamage = 0;
  private int angle;
  /**
   * Player input keeps this within 12..24; the computer routine adds 8 while it is below 24, so 12
   * goes to 20 and then to 28.
   */
  private int power = 17;
  private int facingFrame;
  public int lastX;
  public int lastY;
  /**
   * 1000 or 1 picks the weapon and direction, 1001..1099 walks, 1100 and above resets to 0, every
   * fifth value below fireThreshold fires a probe, and any value above fireThreshold + 10 (and
   * below 1000) fires.
   */
  private int aiState = 1000;
  private int bestGap = 9999;
  private int fireThreshold = 40;
  private int stuckCount = 0;
  private boolean aimingRight = false;
  private int aimDirection = 0;
  
  public Worm(int team, int slot, int x, int y)
  {
    this.team = team;
    this.slot = slot;
    setPosition(x, y);
    // Starts facing the middle of the scene: facingRight on the left half.
    this.facingRight = (x < Game.instance.scenery.sceneWidth / 2);
    this.velocity = new int[2];
    this.angle = 270;
    this.messageIndex = ImageLoader.random(messageIds[team].length);
    this.lastX = x;
    this.lastY = y;
    
    setSize(Game.instance.app.wormSprites[0].width, Game.instance.app.wormSprites[0].height);
    // Works out the initial barrel and aim offsets for the starting angle of 270.
    aim(0, 0, 0);
    Game.instance.scenery.drawCircle(x, y, 20);
    // More skill allows more probe rounds; with aiSkill 2 the threshold is 52, so probes run at 0,
    // 5, … 50.
    this.fireThreshold += Game.instance.aiSkill * 6;
  }
  
  /**
   * Sets only the size; every other field keeps its declared default until something assigns it,
   * for example readState.
   */
  public Worm()
  {
    setSize(Game.instance.app.wormSprites[0].width, Game.instance.app.wormSprites[0].height);
  }
  
  public final void update()
  {
    if (this.labelTimer > 0) {
      this.labelTimer -= 1;
    }
    if (!Game.instance.active) {
      return;
    }
    // Runs even when velocity is zero, so a mole with no ground below it falls up to 3 px per
    // tick.
    clampToGround(this.x, this.y, this.velocity);
    this.lastX = this.x;
    this.lastY = this.y;
    // During the death countdown, movement is not applied, so the mole stays where it died.
    if ((this.turnState == -1) || (this.turnState == 0))
    {
      this.x += this.velocity[0];
      this.y += this.velocity[1];
      if ((this.velocity[0] != 0) || (this.velocity[1] != 0)) {
        invalidate();
      }
    }
    // Velocity lasts for one tick only; aim has to set it again for the next move.
    this.velocity[0] = 0;
    this.velocity[1] = 0;
    if (this.dead) {
      return;
    }
    if (this.y > Game.instance.scenery.sceneHeight)
    {
      // Attacker -1 keeps lastAttacker unchanged, so drowning damage of 10 per tick does not
      // change the kill credit.
      damage(10, -1);
      if (!this.fellOff)
      {
        SoundPlayer.play(3, 1, true);
        this.fellOff = true;
      }
    }
    if (this.pendingDamage > 0)
    {
      this.pendingDamage -= 2;
      this.health -= 2;
      this.labelTimer = 10;
      invalidate();
      if (this.pendingDamage < 0) {
        this.pendingDamage = 0;
      }
    }
    // die acts only while turnState is -1, so this can run on each tick of the countdown without
    // restarting it.
    if (this.health <= 0)
    {
      this.health = 0;
      this.pendingDamage = 0;
      die();
    }
    // The 0 branch runs only once, because the next tick returns early on dead. That one run costs
    // the team a life; Game's tick ends the turn when the playing mole is dead.
    if (this.turnState > 0)
    {
      this.turnState -= 1;
      invalidate();
    }
    else if (this.turnState == 0)
    {
      this.dead = true;
      invalidate();
      
      Game.instance.players[this.team].wormsAlive -= 1;
      Game.instance.players[this.team].invalidate();
    }
    // Credit expires once the queued damage has drained, so die pays a kill only while the
    // attacker's damage is still draining.
    if ((this.pendingDamage == 0) && (this.lastAttacker != -1) && (this.turnState == -1)) {
      this.lastAttacker = -1;
    }
  }
  
  private void die()
  {
    if (this.turnState != -1) {
      return;
    }
    // The death sound is skipped for a mole that has already fallen below the scene.
    if (this.y < Game.instance.scenery.sceneHeight) {
      SoundPlayer.play(2, 1, true);
    }
    this.turnState = 20;
    this.labelTimer = 10;
    // Only a hit from another team scores; damage a team deals to itself is not counted.
    if ((this.lastAttacker != -1) && (this.lastAttacker != this.team)) {
      Game.instance.players[this.lastAttacker].roundScore += 1;
    }
    invalidate();
  }
  
  public final void paint(Graphics graphics, MapView view)
  {
    // Converts scene coordinates to screen coordinates: scene x plus the view centre, minus the
    // view scroll.
    int x = this.x + view.centerX - view.viewX;
    int y = this.y + view.centerY - view.viewY;
    if (this.dead)
    {
      if (this.y < Game.instance.scenery.sceneHeight) {
        graphics.drawImage(Game.instance.app.icons[4], x, y, Graphics.HCENTER | Graphics.BOTTOM);
      }
      return;
    }
    if (this.y < Game.instance.scenery.sceneHeight)
    {
      if (this.turnState == -1)
      {
        // Blinks the marker: it is shown for 14 of every 24 ticks.
        if (Game.instance.tickCount % 24 < 14) {
          if ((Game.instance.current == this) && (Game.instance.players[this.team].type == 1)) {
            graphics.drawImage(Game.instance.app.icons[0], x + this.width / 2 - 2, y - this.height, Graphics.LEFT | Graphics.BOTTOM);
          }
        }
        // The barrel line and the aim square are shown only while no projectile is in flight,
        // which is also when fire is allowed.
        if ((Game.instance.current == this) && (Game.instance.scenery.projectile == null))
        {
          graphics.setColor(0);
          graphics.drawLine(x, y - this.height / 2, x + this.barrelDx, y + this.barrelDy);
          graphics.setColor(16777215);
          graphics.drawRect(x + this.aimDx - 3, y + this.aimDy - 3, 6, 6);
          graphics.setColor(0);
          graphics.drawRect(x + this.aimDx - 2, y + this.aimDy - 2, 4, 4);
        }
        Game.instance.app.wormSprites[Game.instance.players[this.team].colorIndex].drawFrame(graphics, x - this.width / 2, y - this.height, this.facingFrame % 2, this.facingRight ? 1 : 0);
        

        // Puts the weapon icon a third of the sprite width towards the facing side.
        int offset = 0;
        if (!this.facingRight) {
          offset = -this.width / 3;
        } else {
          offset = this.width / 3;
        }
        Game.instance.app.spriteSheets[1].drawFrame(graphics, x + offset - Game.instance.app.spriteSheets[1].width / 2, y - this.height / 4 - 1 - Game.instance.app.spriteSheets[1].height, this.weapon, this.facingRight ? 1 : 0);
      }
    }
    else if (this.y < Game.instance.scenery.sceneHeight + Game.instance.scenery.groundStrip.height)
    {
      // Just below the scene, within the ground strip's height, an animated strip whose frame
      // changes every 4 ticks is drawn instead of the mole.
      Game.instance.scenery.swayStrip.drawFrame(graphics, x - Game.instance.scenery.swayStrip.width / 2, y - Game.instance.scenery.swayStrip.height, Game.instance.tickCount / 4 % 2, 0);
    }
    if ((this.turnState == -1) && (Game.instance.current == this) && (this.y < Game.instance.scenery.sceneHeight)) {
      graphics.drawImage(Game.instance.app.icons[3], x, y + 1 + Game.instance.tickCount / 3 % 3, Graphics.HCENTER | Graphics.TOP);
    }
    if ((this.turnState > 0) && (this.y < Game.instance.scenery.sceneHeight))
    {
      // During the countdown, each frame uses a random radius below 25 both for the scenery circle
      // and for the circle drawn on screen in a random colour.
      int radius = ImageLoader.random(25);
      Game.instance.scenery.drawCircle(this.x, this.y, radius);
      graphics.setColor(ImageLoader.random(Integer.MAX_VALUE));
      Trig.drawCircle(graphics, this.x + view.centerX - view.viewX, this.y - this.height / 2 + view.centerY - view.viewY, radius);
    }
  }
  
  public final void drawLabel(Graphics graphics, MapView view)
  {
    int x = this.x + view.centerX - view.viewX;
    int y = this.y + view.centerY - view.viewY;
    if (this.labelTimer > 0)
    {
      String str;
      if (this.dead) {
        // Dead moles show "+ name +", living ones show "name: health%".
        str = new StringBuffer().append("+ ").append(LocalizedStrings.getString(messageIds[this.team][this.messageIndex])).append(" +").toString();
      } else {
        str = new StringBuffer().append(LocalizedStrings.getString(messageIds[this.team][this.messageIndex])).append(": ").append(this.health).append("%").toString();
      }
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      graphics.setFont(font);
      int textWidth = font.stringWidth(str);
      int textHeight = graphics.getFont().getHeight();
      int labelTop = y - 10;
      // Keeps a label no lower than the screen row of the scene's bottom, so labels of fallen
      // moles stay in view.
      if (labelTop > Game.instance.scenery.sceneHeight + view.centerY - view.viewY) {
        labelTop = Game.instance.scenery.sceneHeight + view.centerY - view.viewY;
      }
      // keep labels of neighbouring worms from overlapping
      if ((Game.instance.labelY != -1) && (Math.abs(Game.instance.labelY - labelTop) < textHeight + 5)) {
        labelTop = Game.instance.labelY - textHeight - 5;
      }
      Game.instance.labelY = labelTop;

      int labelLeft = x - textWidth / 2;
      // Keeps the label at least 2 px inside both view edges.
      if (labelLeft < 2) {
        labelLeft = 2;
      } else if (labelLeft + textWidth + 2 > view.width) {
        labelLeft = view.width - textWidth - 2;
      }
      graphics.setColor(Resources.palette[Game.instance.players[this.team].colorIndex][0], Resources.palette[Game.instance.players[this.team].colorIndex][1], Resources.palette[Game.instance.players[this.team].colorIndex][2]);
      // The box sits above the sprite, its top at labelTop minus the sprite height, minus the text
      // height, minus 1.
      graphics.fillRect(labelLeft - 3, labelTop - this.height - textHeight - 1, textWidth + 4, textHeight);
      graphics.setColor(0);
      graphics.drawRect(labelLeft - 3, labelTop - this.height - textHeight - 1, textWidth + 4, textHeight);
      graphics.drawString(str, labelLeft, labelTop - this.height - textHeight, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  public final synchronized void nextWeapon()
  {
    if (Game.instance.scenery.projectile != null) {
      return;
    }
    this.weapon += 1;
    // Cycles weapon through 0..5.
    if (this.weapon == 6) {
      this.weapon = 0;
    }
    invalidate();
  }
  
  /**
   * Only one projectile exists at a time; a second fire while one is in flight does nothing.
   */
  public final synchronized void fire()
  {
    if (Game.instance.scenery.projectile != null) {
      return;
    }
    // The final true marks a real shot, unlike the computer's probes created with false; it starts
    // at the barrel tip.
    Game.instance.scenery.projectile = new Projectile(this.x + this.barrelDx, this.y + this.barrelDy, this.angle, this.power, this.weapon, this.team, this.slot, true);
    
    Game.instance.scenery.projectile.attach(Game.instance.network);
    this.shotCount += 1;
  }
  
  public final synchronized void aim(int dx, int powerStep, int angleStep)
  {
    // Moles in or past the death countdown ignore aiming and movement.
    if (this.turnState != -1) {
      return;
    }
    int oldAngle = this.angle;
    int nearest;
    if (Game.instance.players[this.team].type != 1)
    {
      // Walking input is ignored while a projectile flies; power moves by 1 within 12..24 and the
      // angle by 5 degrees per step.
      this.velocity[0] = (Game.instance.scenery.projectile == null ? dx : 0);
      this.velocity[1] = 0;
      if ((powerStep > 0) && (this.power < 24)) {
        this.power += 1;
      }
      if ((powerStep < 0) && (this.power > 12)) {
        this.power -= 1;
      }
      this.angle += 5 * angleStep;
    }
    else
    {
      // computer player: move towards the nearest enemy and refine the aim with simulated shots
      nearest = 99999;
      if (Game.instance.scenery.projectile == null)
      {
        Entity closest = null;
        
        int m = 0;
        Worm other;
        while (m < Game.instance.scenery.worms.length)
        {
          other = Game.instance.scenery.worms[m];
          if ((other != null) && (other.team != this.team) && (!other.dead))
          {
            // Measures distance as the sum of the x and y gaps, so (3, 4) away counts as 7.
            int distance = Math.abs(this.y - other.y) + Math.abs(this.x - other.x);
            if (nearest > distance)
            {
              nearest = distance;
              closest = other;
            }
          }
          m++;
        }
        if (closest != null)
        {
          Entity target = closest;
          if ((this.aiState == 1000) || (this.aiState == 1))
          {
            int offset = 25;
            // A target within 30 px on both axes gets weapon 1 at 90 degrees off 270, that is 180
            // or 360, which becomes 0; others get weapon 0 at 25 degrees off.
            if ((Math.abs(this.x - target.x) < 30) && (Math.abs(this.y - target.y) < 30))
            {
              this.weapon = 1;
              offset = 90;
            }
            else
            {
              this.weapon = 0;
            }
            if (this.x > target.x) {
              this.angle = (270 - offset);
            } else {
              this.angle = (270 + offset);
            }
            if (this.x > target.x) {
              this.aimDirection = -1;
            } else {
              this.aimDirection = 1;
            }
            // 0 skips walking, 1 walks away from the target and 2 walks towards it.
            switch (ImageLoader.random(3))
            {
            case 0: 
              this.aiState = 1100;
              break;
            case 1: 
              this.aimDirection *= -1;
            }
          }
          else if ((this.aiState > 1000) && (this.aiState < 1100))
          {
            this.velocity[0] = this.aimDirection;
            if (this.aimingRight) {
              this.velocity[0] *= -1;
            }
            // Standing still since the last update counts as stuck; after more than 3 such ticks
            // the walk reverses once and the state jumps to 1080, leaving about 20 walking ticks.
            if ((this.lastX == this.x) && (this.lastY == this.y))
            {
              if ((this.stuckCount > 3) && (!this.aimingRight))
              {
                this.aiState = 1080;
                this.stuckCount = 0;
                this.aimingRight = true;
              }
              else
              {
                this.stuckCount += 1;
              }
            }
            else {
              this.stuckCount = 0;
            }
            // Within 8 px of the target's x, the mole turns back and the state jumps to 1085, so
            // it walks away for about 15 ticks.
            if ((Math.abs(this.x - target.x) < 15) && 
              (Math.abs(this.x - target.x) < 8) && (!this.aimingRight)) {
              if (Math.abs(this.x - target.x) < 10)
              {
                this.aimingRight = true;
                this.aiState = 1085;
              }
              else
              {
                this.aiState = 0;
              }
            }
            // Walking stops 10 px from either scene edge and moves on to aiming.
            if ((this.x + this.velocity[0] > Game.instance.scenery.sceneWidth - 10) || (this.x + this.velocity[0] < 10))
            {
              this.velocity[0] = 0;
              this.aiState = 1100;
            }
          }
          else if (this.aiState >= 1100)
          {
            this.aiState = 0;
          }
          if ((this.aiState < this.fireThreshold) && (this.aiState % 5 == 0))
          {
            // Offsets are computed here before the probe is made, because the probe starts at the
            // barrel tip for the current angle and power.
            this.barrelDx = (12 * Trig.cos(this.angle) / 127);
            this.barrelDy = (12 * Trig.sin(this.angle) / 127 - this.height / 2);
            this.aimDx = (this.power * Trig.cos(this.angle) / 127);
            this.aimDy = (this.power * Trig.sin(this.angle) / 127 - this.height / 2);
            
            // trial shot used to correct angle or power
            Projectile probe = new Projectile(this.x + this.barrelDx, this.y + this.barrelDy, this.angle, this.power, this.weapon, this.team, this.slot, false);
            
            this.shotCount += 1;
            int step = 1;
            int[] box;
            // For the arcing shot (weapon 0) this steps until the probe is descending at or
            // below the target's y. For weapon 1 the while condition ends the loop after one
            // step.
            do
            {
              probe.simulate(step, false);
              // y grows downwards, so this stops once the probe is falling and at or below the
              // target's height.
              if ((probe.prevY < probe.y) && (probe.y >= target.y)) {
                break;
              }
              step++;
            } while (this.weapon != 1);
            if (this.weapon == 0)
            {
              // Positive gap means the probe landed right of the target. If the miss grows, as
              // with gaps of 30, 20, then 25, power goes up by 8 and the record resets.
              int gap = probe.x - target.x;
              if (this.bestGap < Math.abs(gap))
              {
                if (this.power < 24)
                {
                  this.power += 8;
                  this.bestGap = 9999;
                }
              }
              else if (Math.abs(gap) < 7)
              {
                // Jumping to fireThreshold ends probing; if no probe ever comes this close, the
                // counter reaches fireThreshold on its own and the mole fires with its last aim.
                this.aiState = this.fireThreshold;
              }
              else
              {
                if (gap >= 0) {
                  this.angle -= 2;
                } else {
                  this.angle += 2;
                }
                this.bestGap = Math.abs(gap);
              }
            }
            else if (this.weapon == 1)
            {
              box = new int[4];
              int[] hit = new int[2];
              // Target box as left, top, right, bottom, sized with this mole's own width and
              // height.
              box[0] = (target.x - this.width / 2);
              box[1] = (target.y - this.height);
              box[2] = (target.x + this.width / 2);
              box[3] = target.y;
              // If the segment does not meet the box, it is traced again with no box, and hit
              // takes that trace's point.
              if (!Game.instance.scenery.traceLine(probe.prevX, probe.prevY, probe.x, probe.y, box, hit)) {
                Game.instance.scenery.traceLine(probe.prevX, probe.prevY, probe.x, probe.y, null, hit);
              }
              // Accepts hits in the middle third of the target's height; for a height of 12 and
              // target.y 100, hit y must lie between 92 and 96.
              if ((hit[1] > target.y - this.height / 3 * 2) && (hit[1] < target.y - this.height / 3) && (hit[0] > target.x - this.width / 2) && (hit[0] < target.x + this.width / 2))
              {
                this.aiState = this.fireThreshold;
              }
              else
              {
                int missY = hit[1] - (target.y - this.height / 2);
                int correction;
                if (missY <= 0) {
                  correction = -6;
                } else {
                  correction = 6;
                }
                // Angles above 270 or below 90 flip the correction, so a miss of the same sign
                // turns the barrel the other way on that side.
                if ((this.angle > 270) || (this.angle < 90)) {
                  correction *= -1;
                }
                this.angle += correction;
              }
            }
          }
          else if ((this.aiState > this.fireThreshold + 10) && (this.aiState < 1000))
          {
            // The state must pass fireThreshold + 10, so roughly ten idle ticks pass between the
            // last correction and the shot.
            fire();
          }
          this.aiState += 1;
        }
      }
      else
      {
        // While a shot is in flight, the routine resets, so the next turn starts over by choosing
        // a target, at power 12.
        this.aiState = 1000;
        this.bestGap = 9999;
        this.power = 12;
        this.aimingRight = false;
      }
    }
    // Brings the angle back into range; for example, -10 becomes 350.
    if (this.angle >= 0) {
      this.angle %= 360;
    } else {
      this.angle = (360 + this.angle % 360);
    }
    // Angles strictly between 90 and 270 point left (facingRight false). A changed angle decides
    // the facing. Otherwise the walking direction decides it and mirrors the angle to 180 - a, for
    // example 120 → 60, or 300 → -120 → 240.
    if (oldAngle != this.angle)
    {
      if ((this.angle > 90) && (this.angle < 270)) {
        this.facingRight = false;
      } else {
        this.facingRight = true;
      }
    }
    else if (this.velocity[0] > 0)
    {
      this.facingRight = true;
      if ((this.angle > 90) && (this.angle < 270)) {
        this.angle = (90 - (this.angle - 90));
      }
    }
    else if (this.velocity[0] < 0)
    {
      this.facingRight = false;
      if (((this.angle > 270) && (this.angle < 360)) || ((this.angle >= 0) && (this.angle < 90))) {
        this.angle = (90 + (90 - this.angle));
      }
    }
    if (this.angle >= 0) {
      this.angle %= 360;
    } else {
      this.angle = (360 + this.angle % 360);
    }
    // The barrel tip sits 12 px out along the angle and the aim marker sits power px out. Both are
    // measured from half the height above y.
    this.barrelDx = (12 * Trig.cos(this.angle) / 127);
    this.barrelDy = (12 * Trig.sin(this.angle) / 127 - this.height / 2);
    this.aimDx = (this.power * Trig.cos(this.angle) / 127);
    this.aimDy = (this.power * Trig.sin(this.angle) / 127 - this.height / 2);
    // With no current mole, the walking animation and the redraw request are skipped.
    if (Game.instance.current == null) {
      return;
    }
    // The walk frame alternates between 0 and 1 every third tick while x changed since the last
    // update; paint draws frame facingFrame % 2.
    if (this.lastX != this.x) {
      if (Game.instance.tickCount % 3 == 0) {
        if (this.facingFrame % 2 == 0) {
          this.facingFrame = 1;
        } else {
          this.facingFrame = 0;
        }
      }
    }
    invalidate();
  }
  
  public final void clampToGround(int x, int y, int[] move)
  {
    // Cancels a horizontal step that would bring x within half a sprite width of either scene
    // edge.
    if ((x + move[0] < Game.instance.app.spriteSheets[0].width / 2) || (x + move[0] > Game.instance.scenery.sceneWidth - Game.instance.app.spriteSheets[0].width / 2)) {
      move[0] = 0;
    }
    // Climbs by 1 or 2 px onto a step; a step of 3 px or more blocks the horizontal move.
    if (Game.instance.scenery.isOpaque(x + move[0], y)) {
      if (!Game.instance.scenery.isOpaque(x + move[0], y - 1)) {
        move[1] = -1;
      } else if (!Game.instance.scenery.isOpaque(x + move[0], y - 2)) {
        move[1] = -2;
      } else {
        move[0] = 0;
      }
    } else {
      // Drops until just above the first opaque pixel, up to 3 px; if ground is at y+2, move[1]
      // becomes 1.
      for (int i = 1; i < 4; i++)
      {
        if (Game.instance.scenery.isOpaque(x + move[0], y + i)) {
          break;
        }
        move[1] = i;
      }
    }
  }
  
  public final void damage(int amount, int attacker)
  {
    // Only the first hit of a burst sets lastAttacker; later hits before the damage drains, and
    // attacker -1, keep it.
    if ((this.pendingDamage == 0) && (attacker != -1)) {
      this.lastAttacker = attacker;
    }
    this.pendingDamage += amount;
    this.labelTimer = 10;
  }
  
  /**
   * Returns the point half the height above y.
   */
  public final int getTopY()
  {
    return this.y - this.height / 2;
  }
  
  public final void readState(DataInputStream stream)
    throws IOException
  {
    // Must read fields in exactly the order writeState writes them.
    this.dead = stream.readBoolean();
    this.x = stream.readInt();
    this.y = stream.readInt();
    this.facingRight = stream.readBoolean();
    int value = stream.readInt();
    // A health change received from the stream shows the label for 10 ticks.
    if (this.health != value) {
      this.labelTimer = 10;
    }
    this.health = value;
    this.weapon = stream.readInt();
    this.angle = stream.readInt();
    this.power = stream.readInt();
    this.facingFrame = stream.readInt();
    
    // Rebuilds the barrel and aim offsets from the received angle and power, with the same
    // formulas aim uses.
    this.barrelDx = (12 * Trig.cos(this.angle) / 127);
    this.barrelDy = (12 * Trig.sin(this.angle) / 127 - this.height / 2);
    this.aimDx = (this.power * Trig.cos(this.angle) / 127);
    this.aimDy = (this.power * Trig.sin(this.angle) / 127 - this.height / 2);
    // Plays the fall sound once on this side as well, as update does for a mole it moves itself.
    if ((!this.fellOff) && (this.y > Game.instance.scenery.sceneHeight))
    {
      SoundPlayer.play(3, 1, true);
      this.fellOff = true;
    }
  }
  
  public final void writeState(DataOutputStream stream)
    throws IOException
  {
    stream.writeBoolean(this.dead);
    stream.writeInt(this.x);
    stream.writeInt(this.y);
    stream.writeBoolean(this.facingRight);
    stream.writeInt(this.health);
    stream.writeInt(this.weapon);
    stream.writeInt(this.angle);
    stream.writeInt(this.power);
    stream.writeInt(this.facingFrame);
  }
  
  public final void readExtra(DataInputStream stream)
    throws IOException
  {
    // Sent apart from the per-tick state, so both sides show the same label text.
    this.messageIndex = stream.readInt();
  }
  
  public final void writeExtra(DataOutputStream stream)
    throws IOException
  {
    stream.writeInt(this.messageIndex);
  }
}
