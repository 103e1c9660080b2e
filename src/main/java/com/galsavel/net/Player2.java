package com.galsavel.net;

/**
 * A player of the match, and the base of the objects a network game would share (the scenery and
 * everything on it). This version has no network game, so attach, dispose and invalidate have
 * nothing to send.
 */
public class Player2 {
	/**
	 * 0 a human, 1 the AI, 2 a human on another phone; 2 also marks a mine.
	 */
	public int type;

	/**
	 * Row of Resources.palette the team is drawn in.
	 */
	public int colorIndex;

	/**
	 * Played on this phone.
	 */
	public boolean local;

	/**
	 * Moles the player has left in this round.
	 */
	public int wormsAlive;

	/**
	 * Eliminations in this round, and their total over the game.
	 */
	public int roundScore, score;

	/**
	 * Rounds won.
	 */
	public int wins;

	/**
	 * Leads the game after the last round.
	 */
	public boolean winner;

	public Player2() {
	}

	public Player2(int id, int type) {
		this.type = type;
		this.local = true;
	}

	/**
	 * Shares the object in the given network game; null for a local game.
	 */
	public void attach(NetHandler network) {
	}

	/**
	 * Stops sharing the object.
	 */
	public void dispose() {
	}

	/**
	 * Marks the object as changed, to be sent again.
	 */
	public void invalidate() {
	}
}
