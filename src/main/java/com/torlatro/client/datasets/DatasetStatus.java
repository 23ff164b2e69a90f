/*
 * Wraps a dataset definition for the item list, taking id and name from whichever definition it
 * currently holds, and keeps the latest status message with its success flag. Replacing the
 * definition through setItemDefinition also changes which data file getLastDataTimestamp reads,
 * since only a LocalDatasetDefinition has a folder.
 */
package com.torlatro.client.datasets;

import com.torlatro.client.ui.IMetaData;
import com.torlatro.commons.datasets.xml.DatasetTypeDef;

import java.io.File;

/**
 * A dataset as a list entry: its definition plus the status of the current transfer.
 */
public class DatasetStatus extends IMetaData<IDatasetDefinition> {

    private IDatasetDefinition datasetDefinition;
    private String statusString;
    /**
     * Starts true so an entry with no status yet does not read as failed; only setStatusString
     * changes it.
     */
    private boolean successful = true;
    /**
     * Changed only through setDefinitionOk; nothing here checks the files.
     */
    private boolean definitionOk = false;

    public DatasetStatus(IDatasetDefinition datasetDefinition) {
        this.datasetDefinition = datasetDefinition;
    }

    /**
     * Id and name are read from the definition on each call, so they follow setItemDefinition.
     */
    @Override
    public String getId() {
        return datasetDefinition.getId();
    }

    @Override
    public String getName() {
        return datasetDefinition.getName();
    }

    @Override
    public IDatasetDefinition getItemDefinition() {
        return datasetDefinition;
    }

    /**
     * Replaces the definition, e.g. with the local one once the dataset is in local storage.
     */
    public void setItemDefinition(IDatasetDefinition datasetDefinition) {
        this.datasetDefinition = datasetDefinition;
    }

    /**
     * Sets the latest status message and whether the step it reports succeeded.
     */
    public void setStatusString(String statusString, boolean successful) {
        this.statusString = statusString;
        this.successful = successful;
    }

    /**
     * The latest status message, or null before any was set.
     */
    public String getStatusString() {
        return statusString;
    }

    /**
     * False once a failure was reported by the latest status message; true before any.
     */
    public boolean isSuccessful() {
        return successful;
    }

    /**
     * True once the dataset's definition is known to be intact in local storage. False until set.
     */
    public boolean isDefinitionOk() {
        return definitionOk;
    }

    public void setDefinitionOk(boolean definitionOk) {
        this.definitionOk = definitionOk;
    }

    /**
     * For a local dataset, the last-modified time of its data file ({@code data.csv} for SERVER and
     * REPORT, {@code data.db} for CLIENT); 0 when there is no data file, as for forms without
     * submissions. Null for a dataset that is not in local storage.
     */
    @Override
    public Long getLastDataTimestamp() {
        // A remote definition has no folder to look in, hence null rather than 0.
        if (!(datasetDefinition instanceof LocalDatasetDefinition)) {
            return null;
        }
        File folder = ((LocalDatasetDefinition) datasetDefinition).getDatasetFolder();
        // Only CLIENT picks data.db; every other type, including a null type, picks data.csv.
        String dataFileName = DatasetTypeDef.CLIENT.equals(datasetDefinition.getDatasetType()) ? "data.db" : "data.csv";
        // lastModified is 0 for a missing file.
        return Long.valueOf(new File(folder, dataFileName).lastModified());
    }
}
