package org.vellalia.briefcase.util;

import java.util.List;

import org.vellalia.briefcase.model.RemoteFormDefinition;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.model.XmlDocumentFetchException;

/**
 * Fetches documents from a server.
 */
public final class ServerFetcher {

	private ServerFetcher() {
	}

	/**
	 * @return the forms the server offers
	 * @throws XmlDocumentFetchException
	 *             with a message for the user if the server cannot be read
	 */
	public static List<RemoteFormDefinition> retrieveAvailableFormsFromServer(ServerConnectionInfo serverInfo,
			TerminationFuture terminationFuture) throws XmlDocumentFetchException {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
