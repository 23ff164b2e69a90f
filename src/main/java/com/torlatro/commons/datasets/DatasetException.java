/*
 * Checked exception for failures while reading or setting up a dataset definition, with a message
 * and optionally the cause.
 */
package com.torlatro.commons.datasets;

/**
 * A dataset definition could not be read or set up.
 */
public class DatasetException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatasetException(String message) {
        super(message);
    }

    public DatasetException(String message, Throwable cause) {
        super(message, cause);
    }
}
