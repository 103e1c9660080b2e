/*
 * Tests key-code lookup and bounded random numbers in ImageLoader and Rand, then the Scheduler's
 * firing order, pause shift, worker replacement and missed-wakeup races. Recorder collects tick
 * ids from the scheduler's worker thread under its own lock. waitFor polls it so that assertions
 * run once the expected ticks have arrived or a timeout passes.
 */
package com.galsavel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void keyActionIsTheRowHoldingTheCode() {
		// keyAction answers the index of the row holding the code: 56 is in row 0, -10 in row 2,
		// and 999 in no row gives -1.
		ImageLoader.setKeyMap(new int[][] { { -2, 56 }, { -1, 50 }, { -5, -10, 53 } });
		assertEquals(0, ImageLoader.keyAction(56));
		assertEquals(2, ImageLoader.keyAction(-10));
		assertEquals(-1, ImageLoader.keyAction(999));
	}

	@Test
	public void randomAnswersZeroForNoRangeAndStaysInRange() {
		assertEquals(0, ImageLoader.random(0));
		assertEquals(0, Rand.nextInt(0));
		for (int i = 0; i < 200; i++) {
			int n = ImageLoader.random(3);
			assertTrue(n >= 0 && n < 3);
		}
	}

	/**
	 * Both methods synchronize because onTick runs on the scheduler's worker while the test thread
	 * reads the count.
	 */
	static final class Recorder implements InputTarget {
		final Vector ids = new Vector();

		public synchronized void onTick(int id) {
			ids.addElement(new Integer(id));
		}

		synchronized int count() {
			return ids.size();
		}
	}

	static void waitFor(Recorder recorder, int count) throws InterruptedException {
		// Polls at most 200 times at 10 ms, about 2 s, and returns quietly on timeout so the
		// following assertion reports the failure.
		for (int i = 0; i < 200 && recorder.count() < count; i++) Thread.sleep(10);
	}

	@Test
	public void schedulerFiresByDueTimeThenInOrderAdded() throws Exception {
		Scheduler scheduler = new Scheduler();
		Recorder recorder = new Recorder();
		scheduler.addTask(recorder, 3, 120, false);
		// Tasks 1 and 2 share a 40 ms delay and must fire in the order added, and task 3 at 120 ms
		// comes last.
		scheduler.addTask(recorder, 1, 40, false);
		scheduler.addTask(recorder, 2, 40, false);
		waitFor(recorder, 3);
		assertEquals("[1, 2, 3]", recorder.ids.toString());
	}

	@Test
	public void schedulerPauseShiftsDueTimesByThePausedSpan() throws Exception {
		Scheduler scheduler = new Scheduler();
		Recorder recorder = new Recorder();
		scheduler.addTask(recorder, 1, 100, false);
		scheduler.pause();
		// The 250 ms pause outlasts the 100 ms delay, so the task is still unfired 40 ms after
		// resume and only fires once its shifted due time arrives.
		Thread.sleep(250);
		scheduler.resume();
		Thread.sleep(40);
		assertEquals(0, recorder.count());
		waitFor(recorder, 1);
		assertEquals(1, recorder.count());
	}

	@Test
	public void aWorkerThatALaterScheduleReplacedStops() throws Exception {
		Scheduler scheduler = new Scheduler();
		Recorder recorder = new Recorder();
		scheduler.addTask(recorder, 1, 1000, false);
		Thread first = scheduler.thread;
		// The last task is cancelled and another scheduled before the worker wakes.
		synchronized (scheduler.lock) {
			scheduler.removeTask(recorder, 1);
			scheduler.addTask(recorder, 2, 100, true);
		}
		first.join(500);
		assertFalse(first.isAlive());
		scheduler.removeTask(recorder, 2);
	}

	@Test
	public void anEarlierTaskOrAResumeThatComesJustBeforeTheWorkerWaitsIsNotMissed() throws Exception {
		Scheduler scheduler = new Scheduler();
		Recorder recorder = new Recorder();
		// The worker reads the head and waits for the lock before its timed wait.
		synchronized (scheduler.lock) {
			scheduler.addTask(recorder, 1, 1000, false);
			Thread.sleep(100);
			scheduler.addTask(recorder, 2, 10, false);
		}
		Thread.sleep(300);
		assertEquals("[2]", recorder.ids.toString());
		// Removing task 1 keeps it from firing after the test ends.
		scheduler.removeTask(recorder, 1);

		final Scheduler paused = new Scheduler();
		InputTarget pauser = new InputTarget() {
			public void onTick(int id) {
				paused.pause();
			}
		};
		// The worker sees the pause and waits for the lock before its untimed wait.
		synchronized (paused.lock) {
			paused.addTask(pauser, 0, 0, false);
			paused.addTask(recorder, 3, 20, false);
			Thread.sleep(100);
			paused.resume();
		}
		waitFor(recorder, 2);
		assertEquals("[2, 3]", recorder.ids.toString());
	}
}
