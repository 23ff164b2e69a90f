/*
 * Merges forms first and then datasets through a shared LocalStorageMerger, one item at a time,
 * publishing per-item status and one final outcome event on the EventBus. Before each item it
 * checks the TerminationFuture for cancellation, and it blocks exit while the item runs, so an
 * exit request waits for that item's copy to end. mergeForm and mergeDataset catch their own
 * failures and return false, so later items still run. Anything that escapes them, including
 * Errors, is caught in doAction and still leads to the failure event. On success each FormStatus
 * is repointed at its local definition.
 */
package com.torlatro.client.userinput.merge;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.datasets.LocalDatasetDefinition;
import com.torlatro.client.event.DatasetStatusEvent;
import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.commons.utils.SharedUtils;

import java.util.List;

import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.FormStatusEvent;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.model.TransferFailedEvent;
import org.vellalia.briefcase.model.TransferSucceededEvent;

/**
 * Merges the selected forms and datasets of a storage-shaped folder (e.g. an external drive) into
 * local storage, reporting each item through FormStatusEvent / DatasetStatusEvent. Ends with a
 * TransferSucceededEvent, or with a TransferFailedEvent if an item failed or the run was cancelled.
 * Merged forms get their local definition, so that the destinations read local storage.
 */
public class MergeFormsAction {

    private final LocalStorageMerger localStorageMerger;
    private final List<FormStatus> formsToMerge;
    private final List<DatasetStatus> datasetsToMerge;
    private final TerminationFuture terminationFuture;

    public MergeFormsAction(LocalStorageMerger localStorageMerger, List<FormStatus> formsToMerge,
        List<DatasetStatus> datasetsToMerge, TerminationFuture terminationFuture) {
        this.localStorageMerger = localStorageMerger;
        this.formsToMerge = formsToMerge;
        this.datasetsToMerge = datasetsToMerge;
        this.terminationFuture = terminationFuture;
    }

    public void doAction() {
        boolean allMerged = true;
        try {
            for (FormStatus formStatus : formsToMerge) {
                // Cancellation is checked only between items, so an item that has started always
                // finishes. A cancel during the forms loop also makes the datasets loop stop at
                // once.
                if (terminationFuture.isCancelled()) {
                    allMerged = false;
                    break;
                }
                // Exit is blocked only while one item runs, and it is restored in finally even
                // when the item throws.
                terminationFuture.setExitAllowed(false);
                try {
                    // On booleans, &= does not short-circuit, so later forms are still merged
                    // after a failure. Example: true, false, true gives false.
                    allMerged &= mergeForm(formStatus);
                } finally {
                    terminationFuture.setExitAllowed(true);
                }
            }

            for (DatasetStatus datasetStatus : datasetsToMerge) {
                if (terminationFuture.isCancelled()) {
                    allMerged = false;
                    break;
                }
                terminationFuture.setExitAllowed(false);
                try {
                    allMerged &= mergeDataset(datasetStatus);
                } finally {
                    terminationFuture.setExitAllowed(true);
                }
            }
        } catch (Throwable e) {
            // Catching Throwable means even an Error ends with the failure event rather than with
            // no final event.
            allMerged = false;
            e.printStackTrace();
            EventBus.publish(new DebugLogAppendEvent(e));
        }

        if (allMerged) {
            // Both outcome events carry the full input lists, including items skipped after a
            // cancel.
            EventBus.publish(new TransferSucceededEvent(false, formsToMerge, datasetsToMerge));
        } else {
            EventBus.publish(new TransferFailedEvent(false, formsToMerge, datasetsToMerge));
        }
    }

    /**
     * @return true if the form was merged
     */
    private boolean mergeForm(FormStatus formStatus) {
        try {
            // Such an item fails through the shared catch below and gets the same status text and
            // log entry as an I/O failure.
            if (!(formStatus.getItemDefinition() instanceof BriefcaseFormDefinition)) {
                throw new IllegalArgumentException("the form is not in a storage folder");
            }
            BriefcaseFormDefinition sourceForm = (BriefcaseFormDefinition) formStatus.getItemDefinition();

            formStatus.setStatusString("Merging into local storage...", true);
            // This progress event goes out before the copy, which can take long.
            EventBus.publish(new FormStatusEvent(formStatus));

            // The count is taken before merging; afterwards every source submission would exist
            // locally and the count would be 0.
            int newSubmissions = localStorageMerger.countNewSubmissions(sourceForm);
            BriefcaseFormDefinition localForm = localStorageMerger.mergeForm(sourceForm);
            // From here the status points at local storage, so later steps read the merged copy
            // rather than the external folder.
            formStatus.setItemDefinition(localForm);
            formStatus.setDefinitionOk(true);

            formStatus.setStatusString("Merged into local storage ("
                + SharedUtils.getSingularOrPluralString(newSubmissions, "new submission") + ").", true);
            EventBus.publish(new FormStatusEvent(formStatus));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // When e.getMessage() is null, string concatenation puts the text "null" into the
            // status.
            formStatus.setStatusString("Failed to merge into local storage: " + e.getMessage(), false);
            EventBus.publish(new FormStatusEvent(formStatus));
            EventBus.publish(new DebugLogAppendEvent(e));
            return false;
        }
    }

    /**
     * @return true if the dataset was merged
     */
    private boolean mergeDataset(DatasetStatus datasetStatus) {
        try {
            if (!(datasetStatus.getItemDefinition() instanceof LocalDatasetDefinition)) {
                throw new IllegalArgumentException("the dataset is not in a storage folder");
            }
            // No "merging" event: DatasetStatusEvent reads the status when it is shown, so it
            // would show the final status twice.
            localStorageMerger.mergeDataset((LocalDatasetDefinition) datasetStatus.getItemDefinition());
            // The dataset status keeps its source definition; only the flag and the text change.
            datasetStatus.setDefinitionOk(true);

            datasetStatus.setStatusString("Merged into local storage.", true);
            EventBus.publish(new DatasetStatusEvent(datasetStatus));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            datasetStatus.setStatusString("Failed to merge into local storage: " + e.getMessage(), false);
            EventBus.publish(new DatasetStatusEvent(datasetStatus));
            EventBus.publish(new DebugLogAppendEvent(e));
            return false;
        }
    }
}
