package com.torlatro.client.event;

/**
 * Carries a progress message of a file execution.
 */
public class FileExecutionStatusEvent {

	private String message;

	/**
	 * The message is stored as given; null is not rejected.
	 */
	public FileExecutionStatusEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

}
