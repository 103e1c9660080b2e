/*
 * Checks combat on a match started against the AI. It covers health drain and kill credit, when
 * and where the AI fires, where a shot starts relative to the barrel, blast damage and chains of
 * mines, a falling mine, and where line traces stop. groundedMatch sets up each fight, and the
 * tests then call Worm.update, Game.onTick or Projectile directly.
 */
package com.galsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Damage, death, the AI's aim, blasts and the terrain, on moles set into solid ground so that no
 * fall, water or mine interferes.
 */
public class CombatRulesTest extends HostTestCase {

	/**
	 * Fills a disc of radius 60 around 150, 80 and places mole i at x = 100 + 25 * i, y = 100. The
	 * first four stand at x 100, 125, 150 and 175, all within 54 of the centre, so inside the
	 * disc. An empty mine array means nothing can go off under them.
	 */
	static Game groundedMatch(App app) {
		Game match = app.match;
		match.scenery.fillCircle(150, 80, 60, 0x604020);
		match.scenery.bombs = new Bomb[0];
		Worm[] moles = match.scenery.worms;
		for (int i = 0; i < moles.length; i++) moles[i].setPosition(100 + 25 * i, 100);
		return match;
	}

	/**
	 * Advances only this mole, count times; the match and the other moles do not move.
	 */
	static void update(Worm mole, int count) {
		for (int i = 0; i < count; i++) mole.update();
	}

	@Test
	public void damageDrainsTwoATickAndAKillCountsForAnotherTeamOnly() {
		App app = playing(true);
		Game match = groundedMatch(app);
		Worm[] moles = match.scenery.worms;
		// From 100, eight updates reach 84, so the 15 points drain in steps of two (16 in all).
		// Five more updates change nothing.
		moles[2].damage(15, 0);
		update(moles[2], 8);
		assertEquals(84, moles[2].health);
		update(moles[2], 5);
		assertEquals(84, moles[2].health);

		// The second argument is the attacker's team. Mole 2 is on team 1, so its death drops team
		// 1 from two live moles to one and scores one for team 0.
		moles[2].damage(100, 0);
		update(moles[2], 60);
		// After 60 updates the mole is still in a dying state, and 20 more finish it, so dying
		// takes more than 60 updates.
		assertTrue(moles[2].turnState > 0);
		assertFalse(moles[2].dead);
		update(moles[2], 20);
		assertTrue(moles[2].dead);
		assertEquals(1, match.players[1].wormsAlive);
		assertEquals(1, match.players[0].roundScore);

		// Mole 1 is on team 0 itself, so dying to a team 0 blow leaves team 0's round score at 1.
		moles[1].damage(100, 0);
		update(moles[1], 80);
		assertTrue(moles[1].dead);
		assertEquals(1, match.players[0].roundScore);
	}

	@Test
	public void theAiFiresPastItsTrialShotsTowardsTheNearestEnemy() {
		App app = playing(true);
		Game match = groundedMatch(app);
		// With no time left, one tick hands the turn to the AI team.
		match.timeLeft = 0;
		tick(app, 1);
		Worm ai = match.current;
		assertEquals(1, ai.team);
		int trials = 0, lastTrial = 0, fired = 0;
		// Ticks until a real projectile exists, at most 3000. A change in shotCount while no
		// projectile exists marks a trial shot, and lastTrial keeps the loop index of the latest
		// one.
		for (; fired < 3000 && match.scenery.projectile == null; fired++) {
			tick(app, 1);
			if (ai.shotCount != trials && match.scenery.projectile == null) {
				trials = ai.shotCount;
				lastTrial = fired;
			}
		}
		Projectile shot = match.scenery.projectile;
		assertNotNull(shot);
		// fired ends one past the tick that produced the shot, which is why one is subtracted
		// below.
		assertTrue(trials > 0);
		// The shot waits more than ten ticks past the threshold that ends the trials.
		assertTrue(fired - 1 - lastTrial > 10);
		// Every mole of the human team stands to the AI's left.
		assertTrue(Trig.cos(shot.angle) < 0);
	}

	@Test
	public void theBarrelPointsWhereTheShotFlies() {
		App app = playing(true);
		Game match = groundedMatch(app);
		Worm mole = match.current;
		// With these arguments the barrel tip sits 12 to the left and half the mole's height up.
		// The projectile starts at x − 12, and one simulated step carries it further left, along
		// the barrel.
		mole.aim(0, 0, -18);
		assertEquals(-12, mole.barrelDx);
		assertEquals(-mole.height / 2, mole.barrelDy);
		mole.fire();
		Projectile shot = match.scenery.projectile;
		assertEquals(mole.x - 12, shot.x);
		shot.simulate(1, false);
		assertTrue(shot.x < mole.x - 12);
	}

	@Test
	public void blastDamageFallsWithDistanceAndMinesSetEachOtherOff() {
		App app = playing(true);
		Game match = groundedMatch(app);
		Worm near = match.scenery.worms[0], far = match.scenery.worms[3];
		// This blast, just below half the mole's height above its position, costs mole 0 60
		// points. Forty updates, enough for 30 two-point steps, show it at 40, while mole 3, 75 to
		// the right, keeps 100.
		new Projectile(near.x, near.y - near.height / 2 + 1, 270, 17, 0, 1, 2, false).detonate();
		// Far from the moles: a mine within 7 of a shot goes off, and sets off one within 15 of it.
		Bomb first = new Bomb(150, 40), chained = new Bomb(163, 40), apart = new Bomb(200, 40);
		match.scenery.bombs = new Bomb[] { first, chained, apart };
		// The shot is 3 from the first mine, which lights with fuse 10. The second is 16 from the
		// shot but 13 from the first, so it lights only through the chain. The third, 50 away,
		// stays at −1.
		new Projectile(147, 40, 270, 17, 0, 1, 2, false).detonate();
		assertEquals(1, near.lastAttacker);
		update(near, 40);
		update(far, 40);
		assertEquals(40, near.health);
		assertEquals(100, far.health);
		assertEquals(10, first.fuse);
		assertEquals(10, chained.fuse);
		assertEquals(-1, apart.fuse);
	}

	@Test
	public void aMatchTickDropsAFallingMineThreePixelsOnce() {
		App app = playing(true);
		Game match = groundedMatch(app);
		// Carving a disc of radius 10 around 150, 10 leaves the mine at y 5 over open space; one
		// match tick must move it to y 8 and no further.
		match.scenery.drawCircle(150, 10, 10);
		Bomb mine = new Bomb(150, 5);
		match.scenery.bombs = new Bomb[] { mine };
		tick(app, 1);
		assertEquals(8, mine.y);
	}

	@Test
	public void tracesStopAtTerrainOrABoxAndACraterIsNoLongerSolid() {
		App app = playing(true);
		Scenery scenery = app.match.scenery;
		scenery.fillCircle(150, 80, 60, 0x604020);
		scenery.drawCircle(150, 80, 40);
		// The carved disc of radius 40 leaves a ring of ground from radius 40 to 60. A trace to
		// the right stops at the ring's inner edge near x 190, and a short trace inside the crater
		// hits nothing. The box around x 140–160, y 50–60 stops the upward trace at y 59 but not a
		// trace to the left.
		int[] hit = new int[2];
		assertTrue(scenery.traceLine(150, 80, 250, 80, null, hit));
		assertTrue(Math.abs(hit[0] - 190) <= 1);
		assertEquals(80, hit[1]);
		assertFalse(scenery.traceLine(150, 80, 170, 70, null, hit));
		assertTrue(scenery.traceLine(150, 80, 150, 40, new int[] { 140, 50, 160, 60 }, hit));
		assertEquals(59, hit[1]);
		assertFalse(scenery.traceLine(150, 80, 110, 80, new int[] { 140, 50, 160, 60 }, hit));

		assertTrue(scenery.isOpaque(200, 80));
		scenery.drawCircle(200, 80, 5);
		assertFalse(scenery.isOpaque(200, 80));
	}
}
