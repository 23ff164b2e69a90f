/*
 * Log event holding one message string, given directly or built from the full stack trace text of
 * a throwable.
 */
package com.torlatro.client.event;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Issued when something needs to be logged.
 */
public class DebugLogAppendEvent {

	private String message;

	public DebugLogAppendEvent(String message) {
		this.message = message;
	}

	public DebugLogAppendEvent(Throwable e) {
		this.message = ExceptionUtils.getFullStackTrace(e);
	}

	public String getMessage() {
		return message;
	}

}
