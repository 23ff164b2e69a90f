package com.torlatro.client.event;

/**
 * Issued whenever task status needs to be updated.
 */
public class StatusUpdateEvent {

	private String message;

	/**
	 * Holds the status text as given; no formatting is applied here.
	 */
	public StatusUpdateEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

}
