/*
 * Immutable success event with read-only snapshots of the transferred forms and datasets. The
 * status objects inside are shared with the caller.
 */
package org.vellalia.briefcase.model;

import com.torlatro.client.datasets.DatasetStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The selected forms and datasets have been brought into local storage. The lists are copied when
 * the event is made.
 */
public class TransferSucceededEvent {

	private final List<FormStatus> formsToTransfer;
	private final List<DatasetStatus> datasetsToTransfer;

	/**
	 * @param flag
	 *            passed on from the transfer call; every present publisher passes false and no
	 *            subscriber reads it
	 */
	public TransferSucceededEvent(boolean flag, List<FormStatus> formsToTransfer,
			List<DatasetStatus> datasetsToTransfer) {
		// Null lists are not accepted: copying one throws NullPointerException, so the event
		// cannot be made.
		this.formsToTransfer = Collections.unmodifiableList(new ArrayList<FormStatus>(formsToTransfer));
		this.datasetsToTransfer = Collections.unmodifiableList(new ArrayList<DatasetStatus>(datasetsToTransfer));
	}

	public List<FormStatus> getFormsToTransfer() {
		return formsToTransfer;
	}

	public List<DatasetStatus> getDatasetsToTransfer() {
		return datasetsToTransfer;
	}
}
