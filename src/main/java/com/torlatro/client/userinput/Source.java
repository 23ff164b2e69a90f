/*
 * Contract for an input that supplies forms: list what is available, transfer a chosen subset with
 * datasets into local storage, and say whether versions are shown.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.datasets.DatasetStatus;

import java.util.List;

import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.TerminationFuture;

public interface Source extends UserInput {
	public void retrieveAvailableForms(TerminationFuture terminationFuture);

	// transfers the selected forms and datasets into local storage
	public void transferFormsLocally(List<FormStatus> selectedForms, List<DatasetStatus> selectedDatasets, 
			TerminationFuture terminationFuture);
	public boolean shouldShowVersion();
}
