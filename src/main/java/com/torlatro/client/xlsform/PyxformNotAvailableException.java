/*
 * A checked exception whose message is the name of the add-on or resource file that could not be
 * obtained.
 */
package com.torlatro.client.xlsform;

public class PyxformNotAvailableException extends Exception {

	public PyxformNotAvailableException(String pyxformFile) {
		super(pyxformFile);
	}
}
