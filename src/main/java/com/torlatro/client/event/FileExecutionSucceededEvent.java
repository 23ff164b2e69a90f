package com.torlatro.client.event;

/**
 * Carries the completion message of a file execution.
 */
public class FileExecutionSucceededEvent {

	private String message;

	/**
	 * The message is stored as given; null is not rejected.
	 */
	public FileExecutionSucceededEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

}
