/*
 * A checked exception carrying a message, and optionally the underlying cause, for a form or
 * dataset definition that cannot be used.
 */
package org.vellalia.briefcase.util;

/**
 * A form or dataset definition file could not be read or is not a usable definition.
 */
public class BadFormDefinition extends Exception {

	private static final long serialVersionUID = 1L;

	public BadFormDefinition(String message) {
		super(message);
	}

	public BadFormDefinition(String message, Throwable cause) {
		super(message, cause);
	}
}
