package com.torlatro.client.datasets;

import com.torlatro.client.export.SyncSession;
import com.torlatro.client.model.ExportException;

import java.io.File;

import org.vellalia.briefcase.model.TerminationFuture;

/**
 * Exports a dataset of any type but CLIENT (stored as {@code data.csv}). The export itself belongs to the CSV
 * export task and is not implemented yet.
 */
public class DatasetExporterServerImpl implements DatasetExporter {

    private final LocalDatasetDefinition datasetDefinition;
    private final SyncSession syncSession;

    public DatasetExporterServerImpl(LocalDatasetDefinition datasetDefinition, SyncSession syncSession) {
        this.datasetDefinition = datasetDefinition;
        this.syncSession = syncSession;
    }

    @Override
    public void export(File outputDir, TerminationFuture terminationFuture) throws ExportException {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
