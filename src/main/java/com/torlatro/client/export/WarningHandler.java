/*
 * Callback that accepts a single warning message; what happens to it is up to each implementation.
 */
package com.torlatro.client.export;

public interface WarningHandler {

	void handle(String message);
	
}
