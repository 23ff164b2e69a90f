/*
 * Unchecked error for a client licence that cannot be read, thrown from ClientLicense's feature
 * checks with the read problem as its message.
 */
package com.torlatro.commons.utils;

/**
 * The client licence could not be read or verified. Unchecked; it is deliberately not a supertype
 * of LicensePropertyNotFoundException.
 */
public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
