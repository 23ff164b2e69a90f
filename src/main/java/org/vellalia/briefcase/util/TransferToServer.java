package org.vellalia.briefcase.util;

import java.util.List;

import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;

/**
 * Uploads the stored submissions of the given local forms to a server, synchronously.
 */
public class TransferToServer {

	private final ServerConnectionInfo serverInfo;
	private final TerminationFuture terminationFuture;
	private final List<FormStatus> formsToTransfer;
	private final boolean flag;

	public TransferToServer(ServerConnectionInfo serverInfo, TerminationFuture terminationFuture,
			List<FormStatus> formsToTransfer, boolean flag) {
		this.serverInfo = serverInfo;
		this.terminationFuture = terminationFuture;
		this.formsToTransfer = formsToTransfer;
		this.flag = flag;
	}

	/**
	 * @return true if every form was uploaded
	 */
	public boolean doAction() {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
