/*
 * Checked exception that only wraps the cause it is given.
 */
package com.torlatro.client.export;

public class TooManyItemsException extends Exception {

	public TooManyItemsException(Throwable cause) {
		super(cause);
	}
	
}
