/*
 * Checked exception whose message tells that Python cannot be used.
 */
package com.torlatro.client.xlsform;

/**
 * Thrown when python is not available.
 * 
 */
public class PythonNotAvailableException extends Exception {

    public PythonNotAvailableException(String message) {
        super(message);
    }
}
