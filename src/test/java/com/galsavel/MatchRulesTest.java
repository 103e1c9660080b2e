/*
 * Checks how turns pass and how rounds end. A turn passes after a shot, on timeout and when the
 * current mole dies, but is held while a shot flies. The tests also check which mole the next
 * player starts with and how the round's winner and scores are set.
 */
package com.galsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchRulesTest extends HostTestCase {

	@Test
	public void turnPassesWhenTheShotIsOverTheTimeIsUpOrTheMoleDies() {
		App app = playing(false);
		Game match = app.match;
		key(app, KEY_5);
		tick(app, 1);
		assertEquals(0, match.currentPlayer);
		for (int i = 0; i < 1000 && match.scenery.projectile != null; i++) tick(app, 1);
		assertNull(match.scenery.projectile);
		assertEquals(1, match.currentPlayer);

		// A timeout passes the turn in one tick and resets timeLeft to 50000.
		match.timeLeft = 0;
		tick(app, 1);
		assertEquals(0, match.currentPlayer);
		assertEquals(50000, match.timeLeft);

		// A blow from −1, no team, kills the current mole. The turn passes only once dying ends,
		// leaving team 0 one live mole.
		match.current.damage(200, -1);
		for (int i = 0; i < 200 && match.currentPlayer == 0; i++) tick(app, 1);
		assertEquals(1, match.currentPlayer);
		assertEquals(1, match.players[0].wormsAlive);
	}

	@Test
	public void aMoleDyingWhileTheShotFliesLeavesTheTurnToTheShot() {
		App app = playing(false);
		Game match = app.match;
		Worm[] moles = match.scenery.worms;
		Worm other = null;
		for (int i = 0; i < moles.length; i++) {
			if (moles[i].team == 0 && moles[i] != match.current) other = moles[i];
			else moles[i].health = 100000;
		}
		// The blow is dealt ahead, so that the mole finishes dying in the shot's first tick
		// however long the random map lets the shot fly.
		other.health = 60;
		other.damage(100, 1);
		// Waits for the blow to settle, with turnState back to 0, before firing. The turn must
		// stay with team 0 for the whole flight and pass to team 1 exactly once; 30 more ticks do
		// not pass it again.
		for (int i = 0; i < 200 && other.turnState != 0; i++) tick(app, 1);
		key(app, KEY_5);
		for (int i = 0; i < 1000 && match.scenery.projectile != null; i++) {
			assertEquals(0, match.currentPlayer);
			tick(app, 1);
		}
		assertTrue(other.dead);
		assertEquals(1, match.currentPlayer);
		tick(app, 30);
		assertEquals(1, match.currentPlayer);
	}

	/**
	 * After a timeout, team 1 starts with moles[3], the weaker at 40 against 90, and key 55 steps
	 * to moles[2].
	 */
	@Test
	public void theNextPlayerStartsWithItsWeakestMole() {
		App app = playing(false);
		Game match = app.match;
		Worm[] moles = match.scenery.worms;
		moles[2].health = 90;
		moles[3].health = 40;
		match.timeLeft = 0;
		tick(app, 1);
		assertSame(moles[3], match.current);
		key(app, 55);
		assertSame(moles[2], match.current);
	}

	/**
	 * Team 1 starts the round with one win and score 1. After team 0 takes the round, wins stand 1
	 * to 1 and score decides it, 2 to 1 for team 0, which is marked winner.
	 */
	@Test
	public void theRoundGoesToTheLastTeamStandingAndTheGameToMostWinsThenScore() {
		App app = playing(true);
		Game match = app.match;
		match.players[1].wins = 1;
		match.players[1].score = 1;
		eliminate(app, 1);
		tickToRoundEnd(app, 500);
		assertEquals(2, match.state);
		assertEquals(0, match.lastActive);
		assertEquals(1, match.players[0].wins);
		assertEquals(2, match.players[0].score);
		assertTrue(match.players[0].winner);
		assertFalse(match.players[1].winner);
	}
}
