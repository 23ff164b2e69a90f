package com.torlatro.client.event;

/**
 * Carries the error message of a failed mail merge.
 */
public class MailMergeFailedEvent {

	private String message;

	/**
	 * Holds the error text exactly as passed, including null.
	 */
	public MailMergeFailedEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

}
