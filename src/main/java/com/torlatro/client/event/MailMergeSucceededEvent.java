package com.torlatro.client.event;

/**
 * Carries the completion message of a mail merge.
 */
public class MailMergeSucceededEvent {

	private String message;

	/**
	 * Holds the completion text exactly as passed, including null.
	 */
	public MailMergeSucceededEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

}
