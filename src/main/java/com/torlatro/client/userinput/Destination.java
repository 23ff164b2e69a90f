/*
 * Contract for a user-chosen target that receives forms and, where supportsSinkingDatasets is
 * true, datasets; performAfterSinkTasks takes the form list for follow-up work.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.export.SyncSession;

import java.util.List;

import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.TerminationFuture;

public interface Destination extends UserInput {

    /**
     * Receives the forms, the datasets and a shared cancellation handle to act on.
     */
    public SyncSession sink(List<FormStatus> filesToProcess, List<DatasetStatus> datasetsToProcess, TerminationFuture terminationFuture);

    public void performAfterSinkTasks(List<FormStatus> formStatuses);

    public String getWaitingMessage();

    /**
     * Returns whether this type of destination supports synchronizing datasets.
     */
    public boolean supportsSinkingDatasets();

}
