/*
 * Checked exception without a cause. Besides the message it keeps the connection object as given
 * and a flag that the catcher tests to decide whether external authentication is needed.
 */
package org.vellalia.briefcase.model;

/**
 * A document could not be fetched from a server. It keeps the connection it was fetched with, and
 * whether the server asks for external (browser) authentication first.
 */
public class XmlDocumentFetchException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ServerConnectionInfo serverInfo;
	private final boolean externalAuthRequired;

	public XmlDocumentFetchException(String message, ServerConnectionInfo serverInfo, boolean externalAuthRequired) {
		super(message);
		this.serverInfo = serverInfo;
		this.externalAuthRequired = externalAuthRequired;
	}

	public ServerConnectionInfo getServerInfo() {
		return serverInfo;
	}

	public boolean isExternalAuthRequired() {
		return externalAuthRequired;
	}
}
