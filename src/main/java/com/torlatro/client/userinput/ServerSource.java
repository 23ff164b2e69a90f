/*
 * Pulls forms and datasets from a server into local storage. Listing forms builds a fresh
 * connection and runs the fetch as a background action. Before a transfer the license is checked:
 * if it is invalid, older than seven days, or offline sync support can't be read, a license
 * download runs first. Its callbacks then start the transfer whatever the outcome; otherwise the
 * transfer starts at once. The transfer reuses the cached connection info instead of resetting it.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.event.StatusUpdateEvent;
import com.torlatro.client.license.License;
import com.torlatro.client.license.LicenseDownloadListener;
import com.torlatro.client.license.LicenseDownloadResult;
import com.torlatro.client.license.LicenseDownloader;
import com.torlatro.commons.utils.LicensePropertyNotFoundException;

import java.util.List;

import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.util.RetrieveAvailableFormsFromServer;
import org.vellalia.briefcase.util.TransferAction;

public class ServerSource extends ServerAbstractUserInput implements Source {
	public ServerSource() {
		// Cannot act as a client and does not require a password.
		super(false, false);
	}

	public void retrieveAvailableForms(TerminationFuture terminationFuture) {
		// A reset gives each listing a fresh HTTP client and context.
		ServerConnectionInfo sci = createServerConnectionInfo(true);
		TransferAction.backgroundRun(new RetrieveAvailableFormsFromServer(sci, terminationFuture));
	}

	public boolean shouldShowVersion() {
		return false;
	}

	public void transferFormsLocally(final List<FormStatus> selectedForms, final List<DatasetStatus> selectedDatasets,
			final TerminationFuture terminationFuture) {
		boolean offlineSyncNotSupported = false;
		try {
			// The return value is ignored; only whether the call throws
			// LicensePropertyNotFoundException matters.
			License.isOfflineSyncSupported();
		} catch (LicensePropertyNotFoundException e) {
			// if not present in this build of the client, then most likely, it is _NOT_ supported
			offlineSyncNotSupported = true;
		}
		if (!License.isLicenseValid() || License.isLicenseOlderThanSoManyDays(7) || offlineSyncNotSupported) {
			// The downloader gets a reset connection built with multiplier 3, which also replaces
			// the cached info, client and context that doTransferFormsLocally then reuses.
			LicenseDownloader licenseDownloader = new LicenseDownloader(new LicenseDownloadListener() {
				@Override
				public void setProgressMessage(String message) {
					EventBus.publish(new StatusUpdateEvent(message));
				}

				@Override
				public void onValidLicenseInstalled(String message) {
					EventBus.publish(new DebugLogAppendEvent(message));
					doTransferFormsLocally(selectedForms, selectedDatasets, terminationFuture);
				}

				@Override
				public void onInvalidLicenseInstalled(String message) {
					EventBus.publish(new DebugLogAppendEvent(message));
					// the transfer still goes ahead
					doTransferFormsLocally(selectedForms, selectedDatasets, terminationFuture);
				}

				@Override
				public void onLicenseDownloadError(LicenseDownloadResult result) {
					String message;
					message = result.getErrorMessage();
					EventBus.publish(new DebugLogAppendEvent(message));
					// the transfer still goes ahead
					doTransferFormsLocally(selectedForms, selectedDatasets, terminationFuture);
				}
			}, createServerConnectionInfo(true, 3));
			licenseDownloader.execute();
		} else {
			// With a valid, recent license the transfer runs directly on the calling thread.
			doTransferFormsLocally(selectedForms, selectedDatasets, terminationFuture);
		}
	}

	/**
	 * Clears each form's status history, then transfers using the cached connection, so the
	 * client, context and cookies from the last rebuild carry over.
	 */
	protected void doTransferFormsLocally(List<FormStatus> selectedForms, List<DatasetStatus> selectedDatasets, final TerminationFuture terminationFuture) {
		// initialize selectedForms
		for (FormStatus fs : selectedForms) {
			fs.clearStatusHistory();
		}

		ServerConnectionInfo sci = createServerConnectionInfo(false);
		TransferAction.transferServerToBriefcase(sci, terminationFuture, selectedForms, selectedDatasets, false);
	}
}
