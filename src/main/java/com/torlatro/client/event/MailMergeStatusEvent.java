/*
 * Event carrying a single message string, set once and read back.
 */
package com.torlatro.client.event;

public class MailMergeStatusEvent {

	private String message;

	public MailMergeStatusEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

}
