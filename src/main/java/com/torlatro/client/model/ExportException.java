/*
 * Checked exception for a failed export, with or without the underlying cause.
 */
package com.torlatro.client.model;

/**
 * An item could not be exported.
 */
public class ExportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExportException(String message) {
		super(message);
	}

	public ExportException(String message, Throwable cause) {
		super(message, cause);
	}
}
