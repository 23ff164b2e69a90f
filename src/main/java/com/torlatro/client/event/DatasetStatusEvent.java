/*
 * Event wrapping a DatasetStatus; getStatusString delegates to it, so a null status makes that
 * call throw NullPointerException.
 */
package com.torlatro.client.event;

import com.torlatro.client.datasets.DatasetStatus;

public class DatasetStatusEvent {

	private final DatasetStatus datasetStatus;

	public DatasetStatusEvent(final DatasetStatus datasetStatus) {
		this.datasetStatus = datasetStatus;
	}

	public DatasetStatus getDatasetStatus() {
		return datasetStatus;
	}

	public String getStatusString() {
		return datasetStatus.getStatusString();
	}

}
