package org.vellalia.briefcase.util;

import com.torlatro.client.datasets.DatasetStatus;

import java.util.List;

import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;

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
		thread.start();
		if (waitForCompletion) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Downloads the selected forms (with media and submissions) and datasets from the server into
	 * local storage, in the background.
	 */
	public static void transferServerToBriefcase(ServerConnectionInfo serverInfo, TerminationFuture terminationFuture,
			List<FormStatus> formsToTransfer, List<DatasetStatus> datasetsToTransfer, boolean flag) {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
