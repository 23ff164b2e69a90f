/*
 * Event pairing a dataset id with its list of field names; the list is stored and returned as the
 * same reference it was given.
 */
package com.torlatro.client.event;

import java.util.List;

public class DatasetFieldsAvailableEvent {

	private List<String> datasetFields;

	private String datasetId;

	public DatasetFieldsAvailableEvent(String datasetId, List<String> datasetFields) {
		this.datasetFields = datasetFields;
		this.datasetId = datasetId;
	}

	public List<String> getDatasetFields() {
		return datasetFields;
	}

	public String getDatasetId() {
		return this.datasetId;
	}
}
