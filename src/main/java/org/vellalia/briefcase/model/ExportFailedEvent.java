/*
 * Immutable event that records which item failed and a reason string derived once from the
 * throwable. The throwable itself is not kept.
 */
package org.vellalia.briefcase.model;

/**
 * The export or sync of one item has failed. The definition is null if the failure happened before
 * the item was known.
 */
public class ExportFailedEvent {

	private final IDefinition definition;
	private final String reason;

	/**
	 * The reason is the throwable's message, or its string form when it has no message; it is null
	 * when no throwable is given.
	 */
	public ExportFailedEvent(IDefinition definition, Throwable cause) {
		this.definition = definition;
		if (cause == null) {
			this.reason = null;
		} else {
			// For example, a NullPointerException without a message gives its toString, the class
			// name java.lang.NullPointerException, as the reason.
			this.reason = (cause.getMessage() != null) ? cause.getMessage() : cause.toString();
		}
	}

	public IDefinition getDefinition() {
		return definition;
	}

	public boolean hasReason() {
		return reason != null;
	}

	public String getReason() {
		return reason;
	}
}
