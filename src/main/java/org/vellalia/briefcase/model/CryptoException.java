/*
 * A checked exception that carries only a message; no constructor keeps a cause.
 */
package org.vellalia.briefcase.model;

/**
 * Encrypted data could not be decrypted.
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}
}
