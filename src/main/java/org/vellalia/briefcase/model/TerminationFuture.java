/*
 * Four fields behind one monitor. Cancellation is a one-way switch. exitAllowed and
 * exitWhenPossible are combined on every change, and the JVM ends as soon as both are true,
 * whichever was set last.
 */
package org.vellalia.briefcase.model;

/**
 * The shared cancel and exit token of one run. Workers poll {@link #isCancelled()} and block the
 * exit with {@link #setExitAllowed(boolean)} while they write. Once the application has asked to
 * exit ({@link #setExitWhenPossible(boolean)}) and exit is allowed, the JVM ends. Thread-safe.
 */
public class TerminationFuture {

	private boolean cancelled = false;
	private TransferAbortEvent abortEvent = null;
	private boolean exitAllowed;
	private boolean exitWhenPossible = false;

	/**
	 * @param exitAllowed
	 *            whether exiting is allowed at first
	 */
	public TerminationFuture(boolean exitAllowed) {
		this.exitAllowed = exitAllowed;
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Marks the run as cancelled; the event says why.
	 */
	public synchronized void markAsCancelled(TransferAbortEvent event) {
		// No method clears the flag, so a new run needs a new object.
		this.cancelled = true;
		this.abortEvent = event;
	}

	/**
	 * false while a write must not be interrupted. Setting it back to true ends the JVM if an exit
	 * is pending.
	 */
	public void setExitAllowed(boolean exitAllowed) {
		boolean exitNow;
		// The decision is made under the lock, but System.exit runs after the lock is released.
		// System.exit does not return, so shutdown hooks that call back into this object would
		// otherwise block on its monitor.
		synchronized (this) {
			this.exitAllowed = exitAllowed;
			exitNow = this.exitAllowed && this.exitWhenPossible;
		}
		if (exitNow) {
			System.exit(0);
		}
	}

	/**
	 * true asks to end the JVM, at once if exit is allowed, otherwise as soon as it is.
	 */
	public void setExitWhenPossible(boolean exitWhenPossible) {
		// For example, setExitWhenPossible(true) while exitAllowed is false only records the
		// request, and a later setExitAllowed(true) then exits.
		boolean exitNow;
		synchronized (this) {
			this.exitWhenPossible = exitWhenPossible;
			exitNow = this.exitAllowed && this.exitWhenPossible;
		}
		if (exitNow) {
			System.exit(0);
		}
	}
}
