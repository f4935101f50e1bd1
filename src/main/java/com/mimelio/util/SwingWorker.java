package com.mimelio.util;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, then finished() on the event dispatch thread. A worker
 * may carry an object handed in by its creator, read back with getPassedIn().
 */
public abstract class SwingWorker {

	private final Object passedIn;
	private Object value;
	private Thread thread;

	public SwingWorker() {
		this(null);
	}

	public SwingWorker(Object passedIn) {
		this.passedIn = passedIn;
	}

	/**
	 * Does the work off the event thread; the result is what get() returns.
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatch thread once construct() has returned.
	 */
	public void finished() {
	}

	protected Object getPassedIn() {
		return passedIn;
	}

	/**
	 * Waits for construct() to return and gives its result.
	 */
	public Object get() {
		Thread t = thread;
		while (t != null && t != Thread.currentThread() && t.isAlive()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		synchronized (this) {
			return value;
		}
	}

	public void start() {
		thread = new Thread(new Runnable() {
			public void run() {
				Object result = construct();
				synchronized (SwingWorker.this) {
					value = result;
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						finished();
					}
				});
			}
		});
		thread.start();
	}
}
