/*
 * Reports a PEM file problem as an ExportException, optionally wrapping its cause.
 */
package com.torlatro.client.model;

public class PemFileException extends ExportException {
	public PemFileException(String message) {
		super(message);
	}

	public PemFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
