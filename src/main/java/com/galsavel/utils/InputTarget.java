package com.galsavel.utils;

/**
 * Receives the Scheduler's timed callbacks: the screens that tick and the match.
 */
public interface InputTarget {
	/**
	 * Called on the Scheduler's worker thread with the id the task was scheduled under.
	 */
	public void onTick(int id);
}
