/*
 * Checked exception with no message or cause of its own.
 */
package com.torlatro.client.util;

public class ServerNameMissingException extends Exception {
}
