/*
 * Carries a user-facing message and an optional cause from the place that found the problem to
 * whoever listens for the event.
 */
package com.torlatro.client.event;

/**
 * Issued when the user's input or a step of the run is invalid; the message is shown to the user.
 * The cause, if any, is the error behind it.
 */
public class InvalidInputEvent {

	private final String message;
	private final Throwable cause;

	public InvalidInputEvent(String message) {
		// Without a cause, getCause returns null.
		this(message, null);
	}

	public InvalidInputEvent(String message, Throwable cause) {
		this.message = message;
		this.cause = cause;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * @return the error behind the message, or null
	 */
	public Throwable getCause() {
		return cause;
	}
}
