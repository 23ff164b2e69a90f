/*
 * Reads forms and datasets from the external drive's sync directory and merges chosen ones into
 * local storage. retrieveAvailableForms scans the sync directory for form folders and the datasets
 * folder and hands them to a ReadStorageFolder action run in the background. transferFormsLocally
 * runs the merge of the chosen forms and datasets, then copies any client license found on the
 * drive into the local Briefcase folder. preValidate adds a read-access check to the parent's
 * checks.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.userinput.merge.LocalStorageMerger;
import com.torlatro.client.userinput.merge.MergeFormsAction;
import com.torlatro.client.userinput.merge.MergeFormsThread;
import com.torlatro.client.util.ExternalDriveUtils;
import com.torlatro.client.util.FormUtils;
import com.torlatro.commons.utils.LicenseUtils;

import java.io.File;
import java.util.List;

import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.util.FileSystemUtils;
import org.vellalia.briefcase.util.TransferAction;

/**
 * Reads forms from an external drive (merges the internal user's Briefcase's
 * forms with whatever is on the external drive).
 *
 */
public class ExternalDriveSource extends ExternalDriveAbstractUserInput implements Source {

    @Override
    public void preValidate() throws InvalidInputException {
        super.preValidate();

        // Checked after the parent's existence check and sync directory creation, on the drive
        // root.
        File f = new File(getExternalDrivePath());
        if (!f.canRead()) {
            throw new InvalidInputException("External drive error: No read access.");
        }
    }

    @Override
    public void retrieveAvailableForms(TerminationFuture terminationFuture) {
        // Nothing is returned; the scan work is carried out by ReadStorageFolder on a background
        // run.
        File externalSyncDir = ExternalDriveUtils.getExternalSyncDir(getExternalDrivePath());
        File[] formFolders = FileSystemUtils.getFormsFolders(externalSyncDir);
        File datasetsFolder = FormUtils.getDatasetsFolder(externalSyncDir);

        ReadStorageFolder readStorageFolderAction = new ReadStorageFolder(formFolders, datasetsFolder);
        TransferAction.backgroundRun(readStorageFolderAction);
    }

    @Override
    public void transferFormsLocally(List<FormStatus> filesToTransfer, List<DatasetStatus> datasetsToTransfer,
                                     TerminationFuture terminationFuture) {
        LocalStorageMerger localStorageMerger = new LocalStorageMerger();
        MergeFormsAction mergeFormsAction = new MergeFormsAction(localStorageMerger, filesToTransfer, datasetsToTransfer, terminationFuture);
        MergeFormsThread mergeFormsThread = new MergeFormsThread(mergeFormsAction);
        // The merge is started with the caller's terminationFuture before the license copy below.
        TransferAction.run(mergeFormsThread, false);

        try {
            /* Look for a license and - if it exists - copy it into the local Briefcase folder */
            File externalSyncDir = ExternalDriveUtils.getExternalSyncDir(getExternalDrivePath());
            File externalClientLicense = LicenseUtils.getClientLicenseFileIfExists(externalSyncDir);
            if (externalClientLicense != null) {
                File localBriefcaseFolder = FileSystemUtils.getBriefcaseFolder();
                File localClientLicense = new File(localBriefcaseFolder, externalClientLicense.getName());
                ExternalDriveUtils.filesync(externalClientLicense, localClientLicense);
            }
        } catch (Exception e) {
            // A failing license copy is only logged and never reaches the caller.
            e.printStackTrace();
            EventBus.publish(new DebugLogAppendEvent(e));
        }

    }

    @Override
    public boolean shouldShowVersion() {
        // Reports that no version is to be shown for this source.
        return false;
    }

}
