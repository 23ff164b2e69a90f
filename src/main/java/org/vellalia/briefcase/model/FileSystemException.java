/*
 * Checked exception with an optional cause. The two-argument form keeps the underlying error for
 * getCause and the stack trace.
 */
package org.vellalia.briefcase.model;

/**
 * A file or folder of local storage (or of an external drive) could not be read, created or
 * written.
 */
public class FileSystemException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileSystemException(String message) {
		super(message);
	}

	public FileSystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
