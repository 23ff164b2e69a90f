/*
 * Checked, so every caller of the feature checks must handle a missing property; it carries a
 * message and no cause.
 */
package com.torlatro.commons.utils;

/**
 * The client licence does not have a property a feature check needs (callers read this as a
 * licence issued by a server that is too old).
 */
public class LicensePropertyNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicensePropertyNotFoundException(String message) {
        super(message);
    }
}
