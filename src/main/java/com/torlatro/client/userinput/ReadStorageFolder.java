/*
 * Lists the forms and datasets held in local storage and reports the result on the event bus
 * instead of returning it. When form folders or a datasets folder were given it reads from those,
 * otherwise from the default locations through FileSystemUtils. It publishes a failure event if
 * both lists are empty. Otherwise it wraps each form in a select-only FormStatus and each dataset
 * in a DatasetStatus, then publishes a success event carrying both lists.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.datasets.LocalDatasetDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.RetrieveAvailableFormsFailedEvent;
import org.vellalia.briefcase.model.RetrieveAvailableFormsSucceededEvent;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * ReadStorageFolder goes thru the forms and datasets in the storage folders
 */
public class ReadStorageFolder implements Runnable {
	private final File[] formsFolders;
	private final File datasetsFolder;

	/**
	 * Leaves both folders null, so run reads the default storage locations.
	 */
	public ReadStorageFolder() {
		this(null, null);
	}

	public ReadStorageFolder(File[] formsFolders, File datasetsFolder) {
		this.formsFolders = formsFolders;
		this.datasetsFolder = datasetsFolder;
	}

	@Override
	public void run() {
		try {
			List<BriefcaseFormDefinition> list = null;
			if (formsFolders == null) {
				list = FileSystemUtils.getBriefcaseFormList();
			} else {
				list = FileSystemUtils.getBriefcaseFormList(formsFolders);
			}
			List<LocalDatasetDefinition> datasetList = null;
			if (datasetsFolder == null) {
				datasetList = FileSystemUtils.getBriefcaseDatasetList();
			} else {
				datasetList = FileSystemUtils.getBriefcaseDatasetList(datasetsFolder);
			}
			
			// Only two empty lists count as a failure; zero forms with two datasets still
			// publishes success, with an empty form list.
			if (list.isEmpty() && datasetList.isEmpty()) {
				EventBus.publish(new RetrieveAvailableFormsFailedEvent(FormStatus.TransferType.SELECT_ONLY, new Exception("There are no forms or datasets in the selected source!")));
			} else {
				// determine the information to display
				ArrayList<FormStatus> formLine = new ArrayList<FormStatus>();
				for (BriefcaseFormDefinition lfd : list) {
					formLine.add(new FormStatus(FormStatus.TransferType.SELECT_ONLY, lfd));
				}
				
				ArrayList<DatasetStatus> datasetLine = new ArrayList<DatasetStatus>();
				for (LocalDatasetDefinition ld : datasetList) {
					datasetLine.add(new DatasetStatus(ld));
				}
				EventBus.publish(new RetrieveAvailableFormsSucceededEvent(FormStatus.TransferType.SELECT_ONLY, formLine, datasetLine, null));
			}
		} catch (Throwable e) {
			// Catching Throwable means even errors are printed and then reported to listeners as a
			// select-only failure event.
			e.printStackTrace();
			EventBus.publish(new RetrieveAvailableFormsFailedEvent(FormStatus.TransferType.SELECT_ONLY, e));
		}
	}
}
