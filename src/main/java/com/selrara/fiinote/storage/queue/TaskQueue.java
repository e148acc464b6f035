package com.selrara.fiinote.storage.queue;

import java.util.LinkedList;

/**
 * One worker thread that runs storage jobs in the order they were posted.
 */
public final class TaskQueue implements Runnable {
	private static TaskQueue instance;
	private final LinkedList<Runnable> jobs = new LinkedList<Runnable>();
	private Thread worker;

	public static synchronized TaskQueue get() {
		if (instance == null)
			instance = new TaskQueue();
		return instance;
	}

	public final synchronized void post(Runnable job) {
		jobs.add(job);
		if (worker == null) {
			worker = new Thread(this, "TaskQueue");
			worker.start();
		}
		notifyAll();
	}

	/** Drops the jobs not started yet and lets the worker end after the running one. */
	public final synchronized void stop() {
		jobs.clear();
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		notifyAll();
	}

	@Override
	public final void run() {
		Thread self = Thread.currentThread();
		while (true) {
			Runnable job;
			synchronized (this) {
				while (jobs.isEmpty() && worker == self) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				if (worker != self)
					return;
				job = jobs.removeFirst();
			}
			job.run();
		}
	}
}
