/*
 * Immutable result of a listing: forms, datasets and groups, each frozen into a read-only copy at
 * construction. Later edits to the caller's lists therefore do not reach subscribers. The
 * FormStatus and other elements themselves are shared with the caller, not copied.
 */
package org.vellalia.briefcase.model;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.groups.GroupStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The items a source offers have been listed. The lists are copied when the event is made.
 */
public class RetrieveAvailableFormsSucceededEvent {

	private final List<FormStatus> formsToTransfer;
	private final List<DatasetStatus> datasetsToTransfer;
	private final List<GroupStatus> groupsToTransfer;

	/**
	 * @param transferType
	 *            the kind of transfer the listing is for; no subscriber reads it
	 * @param groupsToTransfer
	 *            the groups of the listing, or null if the source has no groups; a non-null list,
	 *            even an empty one, makes the items shown as a tree
	 */
	public RetrieveAvailableFormsSucceededEvent(FormStatus.TransferType transferType,
			List<FormStatus> formsToTransfer, List<DatasetStatus> datasetsToTransfer,
			List<GroupStatus> groupsToTransfer) {
		this.formsToTransfer = copyOf(formsToTransfer);
		this.datasetsToTransfer = copyOf(datasetsToTransfer);
		this.groupsToTransfer = copyOf(groupsToTransfer);
	}

	/**
	 * Null stays null, which matters for groups, where null and empty mean different things. Any
	 * other list becomes a read-only snapshot. For example, a caller's list of three forms that is
	 * cleared after the event is made still shows three forms here.
	 */
	private static <T> List<T> copyOf(List<T> list) {
		return (list == null) ? null : Collections.unmodifiableList(new ArrayList<T>(list));
	}

	public List<FormStatus> getFormsToTransfer() {
		return formsToTransfer;
	}

	public List<DatasetStatus> getDatasetsToTransfer() {
		return datasetsToTransfer;
	}

	/**
	 * @return the groups, or null if the source has no groups
	 */
	public List<GroupStatus> getGroupsToTransfer() {
		return groupsToTransfer;
	}
}
