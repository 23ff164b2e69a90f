/*
 * Checked exception whose message is the unmatched java.specification.version value.
 */
package com.torlatro.client.util;

public class UnsupportedJavaSpecificationException extends Exception {
	
	public UnsupportedJavaSpecificationException(String message) {
		super(message);
	}
}
