/*
 * Keeps a list of tasks sorted by due time, shared between the callers and one worker thread. The
 * static methods forward to a single instance, and adding a task to a null queue starts a new
 * worker. The worker waits until the first task is due, then moves or removes it and calls onTick
 * outside the monitor. Changes to the queue are guarded by the instance monitor, and waiting and
 * waking go through lock. Pausing stops ticks, and resuming shifts every due time by the length of
 * the pause.
 */
package com.galsavel.utils;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Runs timed callbacks on one worker thread, calling onTick(id) on each target in due-time order.
 */
public final class Scheduler implements Runnable {
	/**
	 * dueTime is absolute milliseconds; period keeps the original timeout so that a repeating task
	 * can move forward by it.
	 */
	private static final class Task {
		int id;
		InputTarget target;
		boolean repeating;
		long dueTime;
		long period;
	}

	protected static Scheduler instance = new Scheduler();

	public static final boolean schedule(
		InputTarget target, int id, long timeout, boolean repeating) {

		return instance.addTask(target, id, timeout, repeating);
	}

	public static final void cancel(InputTarget target, int id) {
		instance.removeTask(target, id);
	}

	public static final void pauseAll() {
		instance.pause();
	}

	public static final void resumeAll() {
		instance.resume();
	}

	/**
	 * The worker sleeps on this object rather than on the instance, so it holds no queue monitor
	 * while waiting; each change to the queue or to the pause state notifies it.
	 */
	protected Object lock;
	protected volatile Vector tasks;
	protected Thread thread;
	/**
	 * Zero means running; any other value is the time the pause began.
	 */
	protected volatile long pausedAt;

	public Scheduler() {
		lock = new Object();
	}

	protected final synchronized boolean addTask(
		InputTarget target, int id, long timeout, boolean repeating) {

		Task task = new Task();

		task.id = id;
		task.period = timeout;
		task.repeating = repeating;
		task.target = target;
		// With a timeout of 500 at time 1000, the task is due at 1500.
		task.dueTime = System.currentTimeMillis() + timeout;

		if (tasks != null) {
			int n;

			// The task goes before the first task that is due strictly later, so tasks due at the
			// same time run in the order they were added.
			for (n = 0; n < tasks.size(); ++n) {
				if (task.dueTime < ((Task) tasks.elementAt(n)).dueTime) {
					tasks.insertElementAt(task, n);

					break;
				}
			}

			if (n == tasks.size()) {
				tasks.addElement(task);
			}

			// Wakes the worker so that it reads the first task again, in case the new task is due
			// sooner.
			synchronized (lock) {
				try {
					lock.notifyAll();
				}

				catch (Exception e) {
				}
			}

			return true;
		}
		else {
			// An empty queue starts a new worker; one that has not yet seen the queue empty stops.
			tasks = new Vector();

			tasks.addElement(task);
		}

		// The new worker takes over the thread field, and any older worker stops at its next
		// check.
		thread = new Thread(this);

		thread.start();

		return true;
	}

	public final synchronized void removeTask(InputTarget target, int id) {
		Task task = null;

		if (tasks == null) {
			return;
		}

		int n;

		for (n = 0; n < tasks.size(); ++n) {
			// A match needs both the same id and the same target object.
			if (((task = (Task) tasks.elementAt(n)).id == id) &&
				(task.target == target)) {

				break;
			}
		}

		// No matching task: leave the queue untouched
		if (n == tasks.size()) {
			task = null;
		}

		if (task != null) {
			tasks.removeElement(task);

			// If tasks remain, the method returns without notifying; an empty queue becomes null
			// and the worker is woken so it can see that and stop.
			if (tasks.size() == 0) {
				tasks = null;
			}
			else {
				return;
			}

			synchronized (lock) {
				try {
					lock.notifyAll();
				}

				catch (Exception e) {
				}
			}
		}
	}

	public final synchronized void pause() {
		// A second pause keeps the first start time.
		if (pausedAt != 0) {
			return;
		}

		pausedAt = System.currentTimeMillis();
	}

	public final synchronized void resume() {
		if (pausedAt == 0) {
			return;
		}

		// For a pause at 2000 and a resume at 2300, delta is 300, so a task due at 2100 moves to
		// 2400 and keeps its 100 ms left.
		long delta = System.currentTimeMillis() - pausedAt;

		if (tasks != null) {
			final Enumeration e = tasks.elements();

			while (e.hasMoreElements()) {
				Task task = (Task) e.nextElement();

				task.dueTime += delta;
			}
		}

		pausedAt = 0;

		synchronized (lock) {
			try {
				lock.notifyAll();
			}

			catch (Exception e) {
			}
		}
	}

	public final void run() {
		do {
			if (pausedAt != 0) {
				synchronized (lock) {
					try {
						// Checked again under the lock, so a resume that came meanwhile is not missed.
						if (pausedAt != 0) lock.wait();
					}

					catch (Exception e) {
					}
				}

				continue;
			}

			Task task;

			synchronized (this) {
				// A worker that a later schedule replaced stops here.
				if ((tasks == null) || (tasks.size() == 0) || (thread != Thread.currentThread())) {
					break;
				}

				task = (Task) tasks.elementAt(0);
			}

			long now = System.currentTimeMillis();
			long wait;

			if ((wait = task.dueTime - now) > 0) {
				synchronized (lock) {
					try {
						// An earlier task added since the head was read is not waited past.
						if (tasks.elementAt(0) == task) lock.wait(wait);
					}

					catch (Exception e) {
					}
				}

				continue;
			}

			InputTarget target;
			int id;

			// The queue may have changed since the first task was read, so it is checked again and
			// the current first task is used.
			synchronized (this) {
				if ((tasks == null) || (tasks.size() == 0) || (thread != Thread.currentThread())) {
					break;
				}

				Task next = (Task) tasks.elementAt(0);

				target = next.target;
				id = next.id;

				if (next.repeating) {
					// The next due time counts from the previous due time, not from now, so late
					// ticks don't shift later runs.
					next.dueTime += next.period;

					tasks.removeElement(next);

					int n;

					for (n = 0; n < tasks.size(); ++n) {
						if (next.dueTime < ((Task) tasks.elementAt(n)).dueTime) {
							tasks.insertElementAt(next, n);

							break;
						}
					}

					if (n == tasks.size()) {
						tasks.addElement(next);
					}
				}
				else {
					tasks.removeElement(next);

					if (tasks.size() == 0) {
						tasks = null;
					}
				}
			}

			// Errors from onTick are swallowed so that the worker keeps running.
			try {
				target.onTick(id);
			}

			catch (Exception e) {
			}
		} while (thread == Thread.currentThread());

		synchronized (this) {
			// The field is cleared only if no newer worker has replaced this one.
			if (thread == Thread.currentThread()) thread = null;
		}
	}
}
