/*
 * Immutable failure event with read-only snapshots of all selected forms and datasets. Subscribers
 * tell the intact items from the others by each form's status, not by which list it is in.
 */
package org.vellalia.briefcase.model;

import com.torlatro.client.datasets.DatasetStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Some of the selected forms or datasets could not be brought into local storage. The lists hold
 * all selected items; those whose definition arrived intact report isDefinitionOk(). The lists are
 * copied when the event is made.
 */
public class TransferFailedEvent {

	private final List<FormStatus> formsToTransfer;
	private final List<DatasetStatus> datasetsToTransfer;

	public TransferFailedEvent(List<FormStatus> formsToTransfer, List<DatasetStatus> datasetsToTransfer) {
		// The short constructor passes false for the flag.
		this(false, formsToTransfer, datasetsToTransfer);
	}

	/**
	 * @param flag
	 *            passed on from the transfer call, as for {@link TransferSucceededEvent}
	 */
	public TransferFailedEvent(boolean flag, List<FormStatus> formsToTransfer,
			List<DatasetStatus> datasetsToTransfer) {
		// Both lists must be non-null, because copying a null list throws NullPointerException.
		// Only the lists are copied; the status objects inside are shared with the caller.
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
