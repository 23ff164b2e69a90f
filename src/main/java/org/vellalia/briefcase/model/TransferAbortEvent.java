/*
 * Immutable holder of the text that explains why a run was cancelled.
 */
package org.vellalia.briefcase.model;

/**
 * Why a run was cancelled; handed to {@link TerminationFuture#markAsCancelled(TransferAbortEvent)}.
 */
public class TransferAbortEvent {

	private final String reason;

	public TransferAbortEvent(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}
}
