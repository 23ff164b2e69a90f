package com.torlatro.client.userinput;

/**
 * User input validation failed
 */
public class InvalidInputException extends Exception {

    /**
     * The message holds the full error text, for example "External drive error: No read access."
     */
    public InvalidInputException(String message) {
        super(message);
    }

}
