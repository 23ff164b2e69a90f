package com.torlatro.client.event;

/**
 * Carries the failure message of a file execution.
 */
public class FileExecutionFailedEvent {

	private String message;

	/**
	 * The message is stored as given; null is not rejected.
	 */
	public FileExecutionFailedEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

}
