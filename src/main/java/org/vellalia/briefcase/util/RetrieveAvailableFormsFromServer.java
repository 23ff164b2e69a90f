package org.vellalia.briefcase.util;

import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.RetrieveAvailableFormsFailedEvent;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;

/**
 * Lists the forms and datasets a server offers, then publishes either a
 * RetrieveAvailableFormsSucceededEvent or a RetrieveAvailableFormsFailedEvent.
 */
public class RetrieveAvailableFormsFromServer implements Runnable {

	private final ServerConnectionInfo serverInfo;
	private final TerminationFuture terminationFuture;

	public RetrieveAvailableFormsFromServer(ServerConnectionInfo serverInfo, TerminationFuture terminationFuture) {
		this.serverInfo = serverInfo;
		this.terminationFuture = terminationFuture;
	}

	@Override
	public void run() {
		EventBus.publish(new RetrieveAvailableFormsFailedEvent(FormStatus.TransferType.GATHER,
				new UnsupportedOperationException("not implemented yet")));
	}
}
