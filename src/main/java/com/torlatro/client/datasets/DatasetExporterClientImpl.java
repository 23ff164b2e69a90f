/*
 * Reads every row of a CLIENT dataset's local database into memory. It hands them, with the
 * database's column names, to the static export of DatasetExporterServerImpl, so both kinds of
 * dataset produce the same CSV, Excel and subset output.
 */
package com.torlatro.client.datasets;

import com.torlatro.client.export.SyncSession;
import com.torlatro.client.model.ExportException;

import java.io.File;
import java.util.List;

import org.vellalia.briefcase.model.TerminationFuture;

/**
 * Exports a CLIENT dataset: the rows of its {@code data.db} (see {@link ClientDatasetDb}) go to
 * {@code <dataset name>.csv} in the export directory, and to the Excel and subset exports the
 * preferences select for the dataset.
 */
public class DatasetExporterClientImpl implements DatasetExporter {

    private final LocalDatasetDefinition datasetDefinition;
    private final SyncSession syncSession;

    public DatasetExporterClientImpl(LocalDatasetDefinition datasetDefinition, SyncSession syncSession) {
        this.datasetDefinition = datasetDefinition;
        this.syncSession = syncSession;
    }

    @Override
    public void export(File outputDir, TerminationFuture terminationFuture) throws ExportException {
        ClientDatasetDb database;
        List<String[]> rows;
        try {
            database = new ClientDatasetDb(datasetDefinition, false);
            rows = database.getRows();
        } catch (Exception e) {
            throw new ExportException("Cannot read the dataset's data: " + e.getMessage(), e);
        }
        DatasetExporterServerImpl.export(datasetDefinition, syncSession, database.getColumns(), rows, outputDir,
                terminationFuture);
    }
}
