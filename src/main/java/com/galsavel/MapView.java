/*
 * Drives the in-match camera and HUD for one panel. onEnter schedules timer 0 and onExit cancels
 * it. Each onTick passes the held direction and angle keys to the match, moves the view toward a
 * target or a free-look cursor, clamps it to the scene, then repaints. Key presses set moveDx,
 * moveDy and angleStep, which stay set until released, and trigger fire, weapon change, worm
 * change and free-look toggling. paint draws the scenery, worm labels and an info strip with wind,
 * turn timer, scores and weapon name; a non-null overlay takes both keys and painting instead.
 */
package com.galsavel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.galsavel.net.Player2;
import com.galsavel.utils.ImageLoader;
import com.galsavel.utils.InputTarget;
import com.galsavel.utils.Scheduler;

public final class MapView extends Panel implements InputTarget {
	/**
	 * viewX,viewY is the world point drawn at screen point centerX,centerY, as the cursor box
	 * conversion in paint shows; targetX,targetY is where follow mode heads; cursorX,cursorY is
	 * the free-look cursor in world coordinates.
	 */
	public int viewX, viewY, targetX, targetY, cursorX, cursorY, centerX,
			centerY;
	/**
	 * moveDx, moveDy and angleStep each hold -1, 0 or 1 from held keys; frameCount counts ticks
	 * and drives the demo text blink.
	 */
	int moveDx, moveDy, angleStep, frameCount;
	/**
	 * While true, the direction keys move the cursor instead of the worm, and fire, weapon change
	 * and worm change are ignored.
	 */
	boolean freeLook;

	public MapView(final App app, final DisplayCanvas canvas, final int wd,
			final int ht) {
		super(app, canvas, wd, ht);
	}

	/**
	 * centerY is the middle of the area below a 20 px top band, e.g. height 208 gives 20 + 94 =
	 * 114. The view then jumps straight to the target instead of easing toward it.
	 */
	public final void centerView() {
		centerX = width / 2;
		centerY = 20 + (height - 20) / 2;
		updateTarget();
		viewX = targetX;
		viewY = targetY;
	}

	public final void onEnter() {
		// Registers timer 0 with interval argument 100 and the repeat flag set; onExit cancels the
		// same id.
		Scheduler.schedule(this, 0, 100, true);
	}

	public final void onExit() {
		Scheduler.cancel(this, 0);
	}

	/**
	 * Target priority is the projectile in flight, then the active worm, then the scene middle. Without scenery the
	 * fixed point 150,64 is used.
	 */
	public final void updateTarget() {
		final Game match = app.match;
		final Entity projectile;
		final Worm worm;
		if (match.scenery != null) {
			if ((projectile = match.scenery.projectile) != null) {
				targetX = projectile.x;
				targetY = projectile.y;
			} else if ((worm = match.current) != null) {
				targetX = worm.x;
				targetY = worm.y;
				// Offset by a quarter width, so a worm facing right shows left of center. Example:
				// width 176 gives an offset of 44 px.
				if (worm.facingRight)
					targetX += width / 4;
				else
					targetX -= width / 4;
			} else if (match.scenery != null) {
				// Reached only when there is neither a projectile nor a current worm.
				targetX = match.scenery.sceneWidth / 2;
				targetY = match.scenery.sceneHeight / 2;
			}
		} else {
			targetX = 150;
			targetY = 64;
		}
	}

	/**
	 * The target is recomputed before each repaint, so the next tick eases toward the latest
	 * projectile or worm position.
	 */
	public final void refresh() {
		updateTarget();
		canvas.repaint2(true);
	}

	public final void onTick(final int count) {
		frameCount++;
		try {
			// Input is zeroed when another panel is on top or in free look, so keys held there do
			// not move the worm.
			if ((canvas.top != this) || freeLook) {
				app.match.setInput(0, 0, 0);
			} else
				app.match.setInput(moveDx, moveDy, angleStep);
		} catch (final Exception e) {
			// A failing setInput is only logged; the camera update below still runs.
			System.out.println("view.run EXCEPTION " + e + ", " + e.getMessage());
			e.printStackTrace();
		}
		if (freeLook) {
			// The cursor moves 8 px per tick per held axis. Action 0 sets moveDy to -1, so the
			// subtraction makes it increase cursorY.
			cursorX += 8 * moveDx;
			cursorY -= 8 * moveDy;

			// Keeping the cursor 25 px from the side edges keeps its 50 px wide box inside the
			// scene.
			if (cursorX < 25)
				cursorX = 25;
			else if (cursorX >= app.match.scenery.sceneWidth - 25)
				cursorX = app.match.scenery.sceneWidth - 25;
			if (cursorY < 0)
				cursorY = 0;
			else if (cursorY >= app.match.scenery.sceneHeight)
				cursorY = app.match.scenery.sceneHeight;

			viewX = cursorX;
			viewY = cursorY;

			// The left limit is centerX and the right limit is sceneWidth - (width - centerX), so
			// no space past the scene edges shows. Example: width 176, centerX 88, sceneWidth 600
			// limits viewX to 88..512.
			if (viewX < centerX)
				viewX = centerX;
			else if (viewX >= app.match.scenery.sceneWidth
					- (width - centerX))
				viewX = app.match.scenery.sceneWidth - (width - centerX);
			// The lower limit is 0, not centerY, so space above the scene can show; the upper
			// limit lets the view scroll down far enough to show the ground strip under the scene.
			if (viewY < 0)
				viewY = 0;
			else if (viewY >= app.match.scenery.sceneHeight
					+ app.match.scenery.groundStrip.height - (height - centerY))
				viewY = app.match.scenery.sceneHeight
						+ app.match.scenery.groundStrip.height - (height - centerY);

			// Moles inside the 50x50 box that ends at the cursor show their labels for 10 more
			// ticks.
			for (int p = 0; p < app.match.scenery.worms.length; p++) {
				final Worm worm = app.match.scenery.worms[p];
				if (worm.intersects(cursorX - 25, cursorY - 50, cursorX + 25,
						cursorY))
					worm.labelTimer = 10;
			}
		} else {

			// Follow mode eases: a step of 10 when more than 20 px away, 4 when 6 to 20, and 1
			// when 1 to 5. Each step is smaller than the remaining distance, so the view never
			// overshoots. Example: dx 25 moves 10, leaving 15, which then moves 4 per tick.
			final int dx = targetX - viewX;
			final int dy = targetY - viewY;

			if (dx > 20)
				viewX += 10;
			else if (dx > 5)
				viewX += 4;
			else if (dx > 0)
				viewX++;
			else if (dx < -20)
				viewX -= 10;
			else if (dx < -5)
				viewX -= 4;
			else if (dx < 0)
				viewX--;
			// Each axis is clamped right after its step, so a target near a scene edge leaves the
			// view resting at the limit.
			if (viewX < centerX)
				viewX = centerX;
			else if (viewX >= app.match.scenery.sceneWidth
					- (width - centerX))
				viewX = app.match.scenery.sceneWidth - (width - centerX);

			if (dy > 20)
				viewY += 10;
			else if (dy > 5)
				viewY += 4;
			else if (dy > 0)
				viewY++;
			else if (dy < -20)
				viewY -= 10;
			else if (dy < -5)
				viewY -= 4;
			else if (dy < 0)
				viewY--;
			if (viewY < 0)
				viewY = 0;
			else if (viewY >= app.match.scenery.sceneHeight
					+ app.match.scenery.groundStrip.height - (height - centerY))
				viewY = app.match.scenery.sceneHeight
						+ app.match.scenery.groundStrip.height - (height - centerY);
		}

		refresh();
	}

	/**
	 * Direction and turn keys stay set until released; onTick applies them.
	 */
	public final void onKeyPressed(final int keyCode) {
		// A non-null overlay receives every key, and this view's held state is left unchanged.
		if (overlay != null)
			overlay.onKeyPressed(keyCode);
		else {
			// Actions 0/1 set vertical movement, 2/3 horizontal movement and 7/8 the angle step;
			// onKeyReleased clears these.
			switch (ImageLoader.keyAction(keyCode)) {
			case 0:
				moveDy = -1;
				break;
			case 1:
				moveDy = 1;
				break;
			case 2:
				moveDx = -1;
				break;
			case 3:
				moveDx = 1;
				break;
			case 4:
				// Action 4 sends the left soft key's command to the app.
				app.handleEvent(App.E_CMD, this, new Integer(
						leftKey));
				break;
			case 6:
				if (!freeLook)
					app.match.fire();
				break;
			case 7:
				angleStep = -1;
				break;
			case 8:
				angleStep = 1;
				break;
			case 10:
				// Toggling clears the held input and starts the cursor at the current view point;
				// it is first clamped on the next tick.
				freeLook = !freeLook;
				moveDx = moveDy = angleStep = 0;
				cursorX = viewX;
				cursorY = viewY;
				break;
			case 9:
				if (!freeLook)
					app.match.nextWeapon();
				break;
			case 11:
				if (!freeLook)
					app.match.nextWorm();
				break;
			case 12:
				app.toggleSound();
				break;
			}
		}
	}

	public final void onKeyReleased(final int keyCode) {
		if (overlay != null)
			overlay.onKeyReleased(keyCode);
		else {
			// Releasing either key of a pair clears that axis, even if the other key of the pair
			// is still held.
			switch (ImageLoader.keyAction(keyCode)) {
			case 0:
			case 1:
				moveDy = 0;
				break;
			case 2:
			case 3:
				moveDx = 0;
				break;
			case 7:
			case 8:
				angleStep = 0;
				break;
			}
		}
	}

	public final void paint(final Graphics g) {
		if (overlay != null) {
			overlay.paint(g);
			return;
		}

		try {
			// The clip is limited to this panel's rectangle before the scenery draws into it.
			g.setClip(x, y, width, height);
			if (app.match.scenery != null) {
				app.match.scenery.paint(g, this);
				// The highlight index is reset before the mole labels are drawn.
				app.match.labelY = -1;
				for (int i = 0; i < app.match.scenery.worms.length; i++) {
					app.match.scenery.worms[i].drawLabel(g, this);
				}

				// info strip
				g.setColor(0x000000);
				// The strip height fits two rows of fonts[1] plus 6 px.
				final int sh = 6 + 2 * Resources.fonts[1].getHeight();
				g.fillRect(x, y, width, sh);
				g.setColor(0xFFFFFF);
				g.setFont(Resources.fonts[1]);
				// The wind is shown only when nonzero: one arrow up to 3, two from 4 to 6, and
				// three above 6, e.g. -5 gives "<<". The sprite frame cycles 0..2 every 7 ticks.
				if (app.match.scenery.windSpeed != 0) {
					final String windStr;
					final int wpos;
					final int ww = app.spriteSheets[4].width;

					app.spriteSheets[4].drawFrame(g,
							2, 5, (app.match.tickCount / 7) % 3, 0);
					if (app.match.scenery.windSpeed < 0) {
						if (app.match.scenery.windSpeed < -6)
							windStr = "<<<";
						else if (app.match.scenery.windSpeed < -3)
							windStr = "<<";
						else
							windStr = "<";
						// wpos is a 0..3 px offset that changes every 2 ticks and counts down for
						// negative wind, so the arrows drift in the wind's direction.
						wpos = 3 - (app.match.tickCount / 2) % 4;
					} else {
						if (app.match.scenery.windSpeed > 6)
							windStr = ">>>";
						else if (app.match.scenery.windSpeed > 3)
							windStr = ">>";
						else
							windStr = ">";
						wpos = (app.match.tickCount / 2) % 4;
					}
					g.drawString(windStr, 4 + wpos + ww, 2,
							Graphics.TOP | Graphics.LEFT);
				}
				// The sprite is picked by the current player's colorIndex; its position uses the
				// sizes of wormSprites[currentPlayer] and wormSprites[0].
				app.wormSprites[app.match.players[app.match.currentPlayer].colorIndex]
						.drawFrame(g, width - 2
								- app.wormSprites[app.match.currentPlayer].width,
								-5 + Resources.fonts[1].getHeight() / 2
										- app.wormSprites[0].height / 2, 0, 0);

				// The timer shows only for a local player: whole seconds above 5000 ms, e.g. 12345
				// shows "12"; below that icons[1] blinks, shown 4 ticks of every 8.
				if (app.match.players[app.match.currentPlayer].local) {
					if (app.match.timeLeft > 5000)
						g.drawString(
								"" + app.match.timeLeft / 1000,
								width
										- app.wormSprites[app.match.currentPlayer].width
										- 4, 2, Graphics.TOP
										| Graphics.RIGHT);
					else if (app.match.tickCount % 8 < 4)
						g.drawImage(
								app.icons[1],
								width
										- app.wormSprites[app.match.currentPlayer].width
										- 4, 4, Graphics.TOP
										| Graphics.RIGHT);
				}

				// player names
				String namesStr = "";
				// The first pass builds the whole score line only to measure it, so the second
				// pass can center it while drawing each score in its player's palette color.
				// Example: scores 3 and 1 give "3 : 1".
				for (int n = 0; n < app.match.players.length; n++) {
					if (n != 0)
						namesStr += " : ";
					namesStr += app.match.players[n].roundScore;
				}
				final Font nameFont = Resources.fonts[1];
				g.setFont(nameFont);
				final int totalNameWidth = nameFont.stringWidth(namesStr);
				int namex = width / 2 - totalNameWidth / 2;
				for (int n = 0; n < app.match.players.length; n++) {
					final Player2 player = app.match.players[n];
					if (n != 0) {
						g.setColor(0xFFFFFF);
						g.drawString(" : ", namex, y + 2, Graphics.TOP
								| Graphics.LEFT);
						namex += nameFont.stringWidth(" : ");
					}
					g
							.setColor(
									Resources.palette[player.colorIndex][0],
									Resources.palette[player.colorIndex][1],
									Resources.palette[player.colorIndex][2]);
					g.drawString("" + player.roundScore, namex, y + 2, Graphics.TOP
							| Graphics.LEFT);
					namex += nameFont.stringWidth("" + player.roundScore);
				}

				g.setColor(0xFFFFFF);
				// The weapon name goes on the strip's second row, only for a local player.
				if (app.match.players[app.match.currentPlayer].local)
					g.drawString(
							LocalizedStrings.getString(71)
									+ LocalizedStrings
											.getString(Projectile.weaponKeys[app.match.current.weapon]),
							2, Resources.fonts[1].getHeight() + 4,
							Graphics.TOP | Graphics.LEFT);

				// spriteSheets[2] alternates frames every 500 ms while a network game is
				// disconnected or a local game is in state 5.
				if ((app.match.networkGame && !app.match.connected)
						|| (!app.match.networkGame && app.match.state == 5)) {
					app.spriteSheets[2].drawFrame(g,
							2, sh + 2,
							(int) ((System.currentTimeMillis() / 500L) % 2), 0);
				}

				if (freeLook) {
					g.drawImage(app.icons[2], width - 2,
							sh + 2, Graphics.TOP | Graphics.RIGHT);
					g.setColor(0x00FF00);
					// Convert world coordinates to screen coordinates. A 49 px drawRect covers 50
					// px, matching the mole hit box above the cursor.
					g.drawRect(cursorX - viewX + centerX - 25, cursorY
							- viewY + centerY - 50, 49, 49);
				}

				// The demo text shows for 8 ticks and then hides for 8.
				if (app.match.demo
						&& ((frameCount / 8) % 2 == 0)) {
					DisplayCanvas.drawShadowText(g,
							LocalizedStrings.getString(10),
							width / 2, height / 2, Graphics.BASELINE
									| Graphics.HCENTER, Resources.colors[9],
							Resources.colors[10]);
				}
			} else if (app.splashImage != null)
				g.drawImage(app.splashImage, canvas.width >> 1,
						canvas.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
			else {
				g.setColor(Resources.colors[0]);
				g.fillRect(0, 0, canvas.width, canvas.height);
			}
			
			// Soft keys are drawn last so they sit above the view.
			canvas.paintSoftKeys(g, this);
		} catch (final Exception e) {
			// A frame that fails part way still shows the soft keys.
			canvas.paintSoftKeys(g, this);
		}
	}
}
