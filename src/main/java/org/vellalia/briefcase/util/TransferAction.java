/*
 * Runs client work on new background threads so the caller is not blocked.
 * transferServerToBriefcase downloads each selected form and then each dataset in order. It checks
 * the shared TerminationFuture before each item and blocks application exit while an item is being
 * written. The caller never gets the outcome as a return value; it comes only as one success or
 * failure event on the EventBus when the loops end.
 */
package org.vellalia.briefcase.util;

import com.torlatro.client.datasets.DatasetStatus;

import java.util.List;

import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.model.TransferFailedEvent;
import org.vellalia.briefcase.model.TransferSucceededEvent;

/**
 * Starts transfers and other long-running work off the event dispatch thread. Results are
 * reported by the work itself, through events.
 */
public final class TransferAction {

	private TransferAction() {
	}

	/**
	 * Runs the work on a new background thread and returns at once.
	 */
	public static void backgroundRun(Runnable work) {
		// Nothing keeps a reference to the thread, so callers cannot join or interrupt it.
		Thread thread = new Thread(work, "TransferAction");
		thread.start();
	}

	/**
	 * Starts the thread and returns at once, unless waitForCompletion is true.
	 *
	 * @param thread
	 *            a thread that has not been started yet
	 * @param waitForCompletion
	 *            true to return only once the thread has ended
	 */
	public static void run(Thread thread, boolean waitForCompletion) {
		// start() throws IllegalThreadStateException for a thread that was already started, so
		// each Thread object can be passed here only once.
		thread.start();
		if (waitForCompletion) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				// An interrupted wait returns before the thread has ended; the interrupt flag is
				// set again so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Downloads the selected forms (with media and submissions) and datasets from the server into
	 * local storage, in the background, then publishes a TransferSucceededEvent, or a
	 * TransferFailedEvent if an item failed or the transfer was canceled.
	 *
	 * @param flag
	 *            passed on to the event
	 */
	public static void transferServerToBriefcase(final ServerConnectionInfo serverInfo,
			final TerminationFuture terminationFuture, final List<FormStatus> formsToTransfer,
			final List<DatasetStatus> datasetsToTransfer, final boolean flag) {
		backgroundRun(new Runnable() {
			@Override
			public void run() {
				// Starts true, so empty lists of forms and datasets publish a success event.
				boolean allSuccessful = true;
				for (FormStatus formStatus : formsToTransfer) {
					// A cancel skips the remaining forms, and the dataset loop sees the same
					// cancel at once, so the run ends as a failure.
					if (terminationFuture.isCancelled()) {
						allSuccessful = false;
						break;
					}
					// A form folder is not left half-written by an exit.
					terminationFuture.setExitAllowed(false);
					try {
						// &= does not short-circuit, so a failed form does not stop later forms
						// from downloading; the result just stays false.
						allSuccessful &= ServerFetcher.downloadForm(serverInfo, terminationFuture, formStatus);
					} finally {
						// The finally block allows exit again even when the download throws.
						terminationFuture.setExitAllowed(true);
					}
				}
				for (DatasetStatus datasetStatus : datasetsToTransfer) {
					if (terminationFuture.isCancelled()) {
						allSuccessful = false;
						break;
					}
					terminationFuture.setExitAllowed(false);
					try {
						allSuccessful &= ServerFetcher.downloadDataset(serverInfo, datasetStatus);
					} finally {
						terminationFuture.setExitAllowed(true);
					}
				}
				if (allSuccessful) {
					EventBus.publish(new TransferSucceededEvent(flag, formsToTransfer, datasetsToTransfer));
				} else {
					EventBus.publish(new TransferFailedEvent(flag, formsToTransfer, datasetsToTransfer));
				}
			}
		});
	}
}
