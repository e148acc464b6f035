package com.selrara.fiinote.lifecycle;

import java.util.ArrayList;

/**
 * Background work started by a screen: reset forgets the finished jobs, cancel interrupts the
 * ones still running when the screen goes away.
 */
public final class LifecycleHelper {
	private final ArrayList<Thread> jobs = new ArrayList<Thread>();

	public final synchronized void add(Thread job) {
		jobs.add(job);
	}

	public final synchronized void reset() {
		for (int i = jobs.size() - 1; i >= 0; i--) {
			if (!jobs.get(i).isAlive())
				jobs.remove(i);
		}
	}

	public final synchronized void cancel() {
		for (Thread job : jobs)
			job.interrupt();
		jobs.clear();
	}
}
