package com.torlatro.client.datasets;

/**
 * The data of a CLIENT dataset ({@code data.db}), built from the submissions of its contributing
 * forms during the CSV export. It belongs to the CSV export task and is not implemented yet.
 */
public class ClientDatasetDb {

    /**
     * @param datasetDefinition the CLIENT dataset
     * @param recreate          whether to start from an empty database
     */
    public ClientDatasetDb(LocalDatasetDefinition datasetDefinition, boolean recreate) throws Exception {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
