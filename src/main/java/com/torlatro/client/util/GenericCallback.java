/*
 * Callback with no arguments or result, run through callback().
 */
package com.torlatro.client.util;

public interface GenericCallback {

	void callback();
}
