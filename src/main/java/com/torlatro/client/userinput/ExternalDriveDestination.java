/*
 * Copies local forms and datasets onto the chosen external drive and, when auto-clean is on,
 * deletes submitted data older than a configured number of days for the given forms. sink first
 * copies this client's license file into the drive's sync directory, then syncs each form
 * directory and then each dataset folder into per-item locations on the drive, publishing
 * progress, success and failure events for each. The TerminationFuture is shared with the caller:
 * exit is disallowed while an item syncs and allowed again on cancellation and at the end.
 * preValidate adds a write-access check to the parent's checks.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.datasets.LocalDatasetDefinition;
import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.export.SyncSession;
import com.torlatro.client.license.License;
import com.torlatro.client.userinput.autoclean.SubmissionsDataCleanerImpl;
import com.torlatro.client.util.ExternalDriveUtils;

import java.io.File;
import java.util.List;

import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.ExportFailedEvent;
import org.vellalia.briefcase.model.ExportProgressEvent;
import org.vellalia.briefcase.model.ExportSucceededEvent;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.TerminationFuture;

/**
 * Synchronizes the local forms and datasets with an external drive.
 */
public class ExternalDriveDestination extends ExternalDriveAbstractUserInput implements Destination {

    // -------------------------------------------------------------------//
    // BEGIN USER INPUT COMPONENT
    // -------------------------------------------------------------------//

    /**
     * Normal external drive validation, plus checks for write access.
     */
    @Override
    public void preValidate() throws InvalidInputException {
        super.preValidate();

        // Runs after super.preValidate, so the path is known to exist; canWrite is checked on the
        // drive root, not on the sync directory.
        File f = new File(getExternalDrivePath());
        if (!f.canWrite()) {
            throw new InvalidInputException("External drive error: No write access.");
        }
    }

    // -------------------------------------------------------------------//
    // END INPUT COMPONENT
    // -------------------------------------------------------------------//

    // -------------------------------------------------------------------//
    // BEGIN SYNC
    // -------------------------------------------------------------------//

    /**
     * Sync, a.k.a write forms and datasets to external drive
     *
     * @param formStatuses      forms to sync
     * @param datasetStatuses   datasets to sync
     * @param terminationFuture terminationFuture
     */
    @Override
    public SyncSession sink(List<FormStatus> formStatuses, List<DatasetStatus> datasetStatuses, TerminationFuture terminationFuture) {
        EventBus.publish(new ExportProgressEvent(null, "Syncing to the external drive started..."));

        /* Copy the license of this client into the external drive if one exists */
        try {
            // A failed license copy is only logged and does not stop the form and dataset sync
            // below.
            File currentClientLicenseFile = License.getClientLicenseFileIfExists();
            if (currentClientLicenseFile != null) {
                File targetClientLicense = new File(ExternalDriveUtils.getExternalSyncDir(getExternalDrivePath()), currentClientLicenseFile.getName());
                ExternalDriveUtils.filesync(currentClientLicenseFile, targetClientLicense);
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.publish(new DebugLogAppendEvent(e));
        }

        for (FormStatus formStatus : formStatuses) {
            // Declared outside the try so the failure event can name the form; it stays null if
            // getItemDefinition or the cast throws, giving an ExportFailedEvent with a null
            // definition.
            BriefcaseFormDefinition fd = null;
            try {
                fd = (BriefcaseFormDefinition) formStatus.getItemDefinition();

                String formName = fd.getName();
                String formId = fd.getId();

                // Check for cancellation
                if (terminationFuture.isCancelled()) {
                    // Cancellation is checked before each item, so an item already being copied
                    // finishes; on cancel exit is allowed and the remaining forms are skipped, and
                    // the dataset loop then stops at its own first check.
                    terminationFuture.setExitAllowed(true);
                    break;
                }

                // Blocks exit while this item is copied; it stays false until the next
                // cancellation check or the final reset.
                terminationFuture.setExitAllowed(false);
                EventBus.publish(new ExportProgressEvent(fd, "Synchronizing data..."));

                // The flag chooses which layout on the drive the form is written into, through
                // getFormDirectory.
                boolean inNewPlace = fd.isInTheNewPlace();
                File formDirectory = ExternalDriveUtils.getFormDirectory(getExternalDrivePath(), formName, formId, inNewPlace);
                ExternalDriveUtils.syncDirectory(fd.getFormDirectory(), formDirectory);

                // Success
                EventBus.publish(new ExportSucceededEvent(fd));
            } catch (Throwable e) {
                // Throwable is caught so one failing form, even with an Error, is reported and the
                // loop goes on to the next.
                e.printStackTrace();
                EventBus.publish(new ExportFailedEvent(fd, e));
                EventBus.publish(new DebugLogAppendEvent(e));
            }
        }

        for (DatasetStatus datasetStatus : datasetStatuses) {
            LocalDatasetDefinition datasetDefinition = null;
            try {
                datasetDefinition = (LocalDatasetDefinition) datasetStatus.getItemDefinition();

                String datasetName = datasetDefinition.getName();
                String datasetId = datasetDefinition.getId();

                // Check for cancellation
                if (terminationFuture.isCancelled()) {
                    terminationFuture.setExitAllowed(true);
                    break;
                }

                terminationFuture.setExitAllowed(false);
                EventBus.publish(new ExportProgressEvent(datasetDefinition, "Synchronizing data..."));

                // The target path is derived from the drive path, id and name; the source is the
                // dataset's local folder.
                File datasetDirectory = ExternalDriveUtils.getDatasetDirectory(getExternalDrivePath(), datasetId, datasetName);
                File datasetFolder = datasetDefinition.getDatasetFolder();
                ExternalDriveUtils.syncDirectory(datasetFolder, datasetDirectory);

                // Success
                EventBus.publish(new ExportSucceededEvent(datasetDefinition));
            } catch (Throwable e) {
                e.printStackTrace();
                EventBus.publish(new ExportFailedEvent(datasetDefinition, e));
                EventBus.publish(new DebugLogAppendEvent(e));
            }
        }

        // Reached after both loops, whether they finished or broke on cancellation.
        terminationFuture.setExitAllowed(true);

        // No SyncSession is produced for external drives, so callers get null.
        return null;
    }

    @Override
    public String getWaitingMessage() {
        return "Select which forms and datasets to download and save to your external drive, then press GO!";
    }

    // -------------------------------------------------------------------//
    // END SYNC
    // -------------------------------------------------------------------//

    @Override
    public boolean supportsSinkingDatasets() {
        return true;
    }

    @Override
    public void performAfterSinkTasks(List<FormStatus> formStatuses) {
        // Runs only when auto-clean is enabled; the day count also comes from preferences.
        if (BriefcasePreferences.getAutoCleanSubmissions()) {
            SubmissionsDataCleanerImpl submissionsCleaner = new SubmissionsDataCleanerImpl();
            int autoCleanSubmissionsDays = BriefcasePreferences.getAutoCleanSubmissionsDays();
            submissionsCleaner.deleteSubmittedDataOlderThanSoManyDays(formStatuses, autoCleanSubmissionsDays);
        }
    }

}
