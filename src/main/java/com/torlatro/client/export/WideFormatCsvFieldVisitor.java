/*
 * Wide CSV export that reuses the subset CSV writer but is switched on only by the wide-format
 * preference, regardless of the subset-export settings and form selection. It skips loading the
 * identifier and selected-field preferences. Its identifier is always "_WIDE", its prefix/suffix
 * separator is empty, and it supplies no selected-field list.
 */
package com.torlatro.client.export;

import java.util.List;

import org.vellalia.briefcase.model.BriefcasePreferences;

public class WideFormatCsvFieldVisitor extends SecondaryExportsFieldVisitor {

	public WideFormatCsvFieldVisitor(SyncSession session) {
		super(session);
	}

	@Override
	protected String getServiceName() {
		return "WIDE .csv exports";
	}

	@Override
	protected void afterInitialization() {
		if (!BriefcasePreferences.getUseWideFormat()) {
			super.enabled = false;
			return;
		}
		
		try {			
			postInitializationTasks();			
		} catch(Exception e) {
			e.printStackTrace();
			failAndDisable("Cannot initialize " + getServiceName() + " for " + formName + ": " + e.getMessage());						
		}
	}
	
	@Override
	protected String createIdentifier() {
		return "_WIDE";
	}
		
	@Override
	protected String getPrefixSuffixSeparator() {
		return "";
	}
	
	@Override
	protected List<String> getSelectedFields(String rawFormId) {	
		// Returns null in place of the preference list that the subset exports load.
		return null;
	}

}
