/*
 * Holds constant texts shown to the user for an invalid server name and for HTTP 401 and 403
 * refusals; the private constructor means they are only read statically.
 */
package org.vellalia.briefcase.ui;

/**
 * Message texts shown to the user.
 */
public final class MessageStrings {

	public static final String INVALID_SERVER_NAME = "The server name is not valid. Please enter only the name of "
			+ "your server, without any http:// or .com parts.";

	public static final String INVALID_URL_ERROR_MESSAGE_401 = "The server refused the credentials (HTTP 401). "
			+ "Please check the server name, user name and password.";

	public static final String PERMISSION_ERROR_MESSAGE_403 = "The server refused access (HTTP 403): this user "
			+ "does not have permission to sync with the server.";

	private MessageStrings() {
	}
}
