/*
 * Tracks one form through a listing and a transfer: a fixed transfer type, a replaceable
 * definition, an append-only log of status messages, and two flags. The success flag turns false
 * on the first failing message and stays false until clearStatusHistory resets it. definitionOk is
 * set separately by the code that stores the definition. All mutable state is accessed under this
 * object's monitor, and the id and name getters read the definition through the synchronized
 * getter, so they see a replacement made on another thread.
 */
package org.vellalia.briefcase.model;

import com.torlatro.client.form.IFormDefinition;
import com.torlatro.client.ui.UIObjectBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A form as an item of a listing and a transfer: its definition, how it is transferred, and the
 * history of its status messages. The definition may be replaced once the form has been stored
 * locally. Thread-safe.
 */
public class FormStatus extends UIObjectBase<IFormDefinition> {

	/**
	 * How a form is transferred.
	 */
	public enum TransferType {
		SELECT_ONLY, GATHER, UPLOAD
	}

	private final TransferType transferType;
	/**
	 * Not final, because setItemDefinition may swap it; every read therefore goes through
	 * getItemDefinition.
	 */
	private IFormDefinition itemDefinition;

	private final List<String> statusHistory = new ArrayList<String>();
	/**
	 * Starts true, so a form with no messages yet counts as successful.
	 */
	private boolean successful = true;
	private boolean definitionOk = false;

	public FormStatus(TransferType transferType, IFormDefinition itemDefinition) {
		this.transferType = transferType;
		this.itemDefinition = itemDefinition;
	}

	public TransferType getTransferType() {
		return transferType;
	}

	@Override
	public synchronized IFormDefinition getItemDefinition() {
		return itemDefinition;
	}

	/**
	 * Replaces the definition, for example with the local one once a server form has been stored.
	 */
	public synchronized void setItemDefinition(IFormDefinition itemDefinition) {
		this.itemDefinition = itemDefinition;
	}

	@Override
	public String getId() {
		return getItemDefinition().getId();
	}

	@Override
	public String getName() {
		return getItemDefinition().getName();
	}

	public String getFormId() {
		return getItemDefinition().getId();
	}

	public String getFormName() {
		return getItemDefinition().getName();
	}

	public String getFormVersion() {
		return getItemDefinition().getVersionString();
	}

	/**
	 * Appends a status message to the history. One unsuccessful message makes the form
	 * unsuccessful until the history is cleared.
	 */
	public synchronized void setStatusString(String statusString, boolean isSuccessful) {
		// Null or repeated messages are kept as they come. successful only ever changes from true
		// to false here. For example, the messages ok, failed, ok leave isSuccessful false.
		statusHistory.add(statusString);
		if (!isSuccessful) {
			successful = false;
		}
	}

	/**
	 * @return the latest status message, or an empty string if there is none
	 */
	public synchronized String getStatusString() {
		return statusHistory.isEmpty() ? "" : statusHistory.get(statusHistory.size() - 1);
	}

	/**
	 * @return all status messages since the last clear, one per line
	 */
	public synchronized String getStatusHistory() {
		// For example, the messages A then B give A, the platform line separator, then B.
		return String.join(System.lineSeparator(), statusHistory);
	}

	/**
	 * Empties the history and makes the form successful again.
	 */
	public synchronized void clearStatusHistory() {
		statusHistory.clear();
		successful = true;
	}

	/**
	 * @return false if an unsuccessful status was set since the last clear
	 */
	public synchronized boolean isSuccessful() {
		return successful;
	}

	/**
	 * @return true once the form's definition has arrived intact in local storage
	 */
	public synchronized boolean isDefinitionOk() {
		return definitionOk;
	}

	public synchronized void setDefinitionOk(boolean definitionOk) {
		this.definitionOk = definitionOk;
	}
}
