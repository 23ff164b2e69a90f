/*
 * Holds the fixed address, user name, password and target kind of one connection, plus an HTTP
 * client and context that start null and are set later by the code that talks to the server.
 */
package org.vellalia.briefcase.model;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * The address and credentials of a server (or of another client on the local network), with the
 * HTTP client and context used to talk to it.
 */
public class ServerConnectionInfo {

	private final String url;
	private final String username;
	/**
	 * The array is stored and returned as given, not copied, so clearing it in the caller also
	 * clears it here.
	 */
	private final char[] password;
	private final boolean isTorlaTroClient;

	/**
	 * Both the client and the context are null until their setters are called. No synchronization
	 * guards them.
	 */
	private HttpClient httpClient;
	private HttpContext httpContext;

	/**
	 * @param url
	 *            the complete base URL of the server
	 * @param isTorlaTroClient
	 *            true if the target is another client on the local network, not a server
	 */
	public ServerConnectionInfo(String url, String username, char[] password, boolean isTorlaTroClient) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.isTorlaTroClient = isTorlaTroClient;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public char[] getPassword() {
		return password;
	}

	public boolean isTorlaTroClient() {
		return isTorlaTroClient;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(HttpContext httpContext) {
		this.httpContext = httpContext;
	}
}
