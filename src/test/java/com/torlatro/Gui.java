/*
 * Run code on the Swing event thread and wait for the user interface to reach a state. onEdt runs
 * a Callable there and rethrows its exception on the test thread. waitFor polls through onEdt,
 * find walks the component trees of showing windows, and closeAllWindows clears the windows
 * between tests.
 */
package com.torlatro;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import org.bushe.swing.event.annotation.AnnotationProcessor;

import com.torlatro.client.ui.LocalSyncFrame;

/**
 * Helpers for tests that drive the real windows: waiting, finding components, running on the EDT.
 */
public final class Gui {

	private Gui() {
	}

	/** Polls on the EDT until the supplier returns non-null (or true), for at most 20 seconds. */
	public static <T> T waitFor(Callable<T> supplier) throws Exception {
		// Each try runs on the EDT and then sleeps 100 ms off it, so about 200 tries fit into the
		// 20 s. An exception from the supplier ends the wait at once and is not retried.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T value = onEdt(supplier);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting");
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// invokeAndWait blocks until the call has run and throws an Error if called from the EDT
		// itself, so tests must call this from their own thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/**
	 * Closes every window the tests opened. Main windows are also taken off the event bus and their
	 * scheduled sync is cancelled, so that they cannot act on a later test's events.
	 */
	public static void closeAllWindows() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof LocalSyncFrame) {
					LocalSyncFrame frame = (LocalSyncFrame) window;
					if (frame.getScheduledSyncAction() != null) {
						// cancel(false) does not interrupt a sync that is already running.
						frame.getScheduledSyncAction().cancel(false);
					}
					AnnotationProcessor.unprocess(frame);
				}
				window.dispose();
			}
			return null;
		});
	}

	/** The first showing component of the type, in any showing window, that the test accepts. */
	public static <T extends Component> T find(Class<T> type, Predicate<T> test) {
		for (Window window : Window.getWindows()) {
			if (window.isShowing()) {
				T found = find(window, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
		// The search is depth-first with the root checked before its children, so the outermost
		// match wins. The test runs only on showing components of the right type.
		if (type.isInstance(root) && root.isShowing() && test.test(type.cast(root))) {
			return type.cast(root);
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
