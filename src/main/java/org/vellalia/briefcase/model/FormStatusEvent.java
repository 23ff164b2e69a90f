/*
 * Immutable event that keeps the live FormStatus but copies its latest message at construction, so
 * listeners that run later still see the message that caused the event.
 */
package org.vellalia.briefcase.model;

/**
 * A new status of one form. The status string is copied when the event is made, so later updates
 * of the form status do not change it.
 */
public class FormStatusEvent {

	private final FormStatus status;
	private final String statusString;
	private final boolean minor;

	public FormStatusEvent(FormStatus status) {
		this(status, false);
	}

	/**
	 * @param minor
	 *            true for a detail message that may be shown less prominently
	 */
	public FormStatusEvent(FormStatus status, boolean minor) {
		this.status = status;
		// Reading the message takes the status object's lock, so the copy is a single, complete
		// latest message.
		this.statusString = status.getStatusString();
		this.minor = minor;
	}

	public FormStatus getStatus() {
		return status;
	}

	public String getStatusString() {
		return statusString;
	}

	public boolean isMinor() {
		return minor;
	}
}
