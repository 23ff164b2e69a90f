/*
 * Fetches the server's form list once through ServerFetcher, turns its forms, datasets and groups
 * into status objects for a gather transfer, and reports only through the event bus, never by
 * return value or thrown exception. The same parsed document feeds all three lists, so they always
 * describe one answer. Any failure, including one while building the statuses, becomes a single
 * failed event.
 */
package org.vellalia.briefcase.util;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.datasets.RemoteDatasetDefinition;
import com.torlatro.client.groups.GroupDefinition;
import com.torlatro.client.groups.GroupStatus;

import java.util.ArrayList;
import java.util.List;

import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.RemoteFormDefinition;
import org.vellalia.briefcase.model.RetrieveAvailableFormsFailedEvent;
import org.vellalia.briefcase.model.RetrieveAvailableFormsSucceededEvent;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;
import org.w3c.dom.Document;

/**
 * Lists the forms, datasets and groups a server offers, then publishes either a
 * RetrieveAvailableFormsSucceededEvent or a RetrieveAvailableFormsFailedEvent. Forms whose
 * titles begin with "TEST - " are left out unless the preferences show test forms.
 */
public class RetrieveAvailableFormsFromServer implements Runnable {

	private static final String TEST_FORM_PREFIX = "TEST - ";

	private final ServerConnectionInfo serverInfo;
	/**
	 * Only the form-list fetch receives this; it is not consulted while the lists are built.
	 */
	private final TerminationFuture terminationFuture;

	public RetrieveAvailableFormsFromServer(ServerConnectionInfo serverInfo, TerminationFuture terminationFuture) {
		this.serverInfo = serverInfo;
		this.terminationFuture = terminationFuture;
	}

	@Override
	public void run() {
		try {
			Document formList = ServerFetcher.retrieveFormList(serverInfo, terminationFuture);

			boolean showTestForms = BriefcasePreferences.getShowTestForms();
			List<FormStatus> forms = new ArrayList<FormStatus>();
			for (RemoteFormDefinition form : ServerFetcher.getForms(formList)) {
				// A form without a name is always kept. With the preference off, "TEST - Survey"
				// is dropped, but "Test - Survey" stays because startsWith is case-sensitive.
				if (showTestForms || form.getName() == null || !form.getName().startsWith(TEST_FORM_PREFIX)) {
					forms.add(new FormStatus(FormStatus.TransferType.GATHER, form));
				}
			}

			List<DatasetStatus> datasets = new ArrayList<DatasetStatus>();
			for (RemoteDatasetDefinition dataset : ServerFetcher.getDatasets(formList)) {
				datasets.add(new DatasetStatus(dataset));
			}

			// Stays null when the list has no group elements, since getGroups returns null rather
			// than an empty list, and listeners receive that null.
			List<GroupStatus> groups = null;
			List<GroupDefinition> groupDefinitions = ServerFetcher.getGroups(formList);
			if (groupDefinitions != null) {
				groups = new ArrayList<GroupStatus>();
				for (GroupDefinition group : groupDefinitions) {
					groups.add(new GroupStatus(group));
				}
			}

			EventBus.publish(new RetrieveAvailableFormsSucceededEvent(FormStatus.TransferType.GATHER, forms, datasets,
					groups));
		} catch (Throwable e) {
			EventBus.publish(new RetrieveAvailableFormsFailedEvent(FormStatus.TransferType.GATHER, e));
		}
	}
}
