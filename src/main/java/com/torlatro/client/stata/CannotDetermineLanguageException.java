/*
 * A checked exception built from a message alone, with no cause.
 */
package com.torlatro.client.stata;

public class CannotDetermineLanguageException extends Exception {

	public CannotDetermineLanguageException(String message) {
		super(message);
	}
}
