/*
 * Immutable failure event that keeps the throwable and derives the reason text only when asked.
 */
package org.vellalia.briefcase.model;

/**
 * The items a source offers could not be listed.
 */
public class RetrieveAvailableFormsFailedEvent {

	private final Throwable cause;

	/**
	 * @param transferType
	 *            the kind of transfer the listing was for; no subscriber reads it
	 */
	public RetrieveAvailableFormsFailedEvent(FormStatus.TransferType transferType, Throwable cause) {
		this.cause = cause;
	}

	public Throwable getCause() {
		return cause;
	}

	/**
	 * @return the message of the cause, or its string form when it has no message
	 */
	public String getReason() {
		// A null cause gives a null reason. A cause without a message falls back to its toString,
		// the class name.
		if (cause == null) {
			return null;
		}
		return (cause.getMessage() != null) ? cause.getMessage() : cause.toString();
	}
}
