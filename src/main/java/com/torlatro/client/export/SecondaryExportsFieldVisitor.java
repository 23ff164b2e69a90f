/*
 * Base for delimited-text subset exports: one header row, then one row per instance, with values
 * joined by the CSV separator. afterInitialization enables the visitor only when subset exports
 * are on and the form is selected. It then loads the identifier and selected-field preferences and
 * runs the subclass's postInitializationTasks. Subclasses can change the file extension and the
 * separator through getFileExtension and getValueSeparator.
 */
package com.torlatro.client.export;

import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.event.StatusFailedEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcasePreferences;

public abstract class SecondaryExportsFieldVisitor extends FieldVisitorBase {
	private String secondaryExportsFirstField;
	private String secondaryExportsSecondField;
	private String secondaryExportsThirdField;
	private List<String> secondaryExportsSelectedFields;
	private String csvValuesSeparator;
	
	protected SecondaryExportsFieldVisitor(SyncSession session) {
		super(session);
		// The separator is read once per instance, so a later change to the preference does not
		// affect this visitor.
		csvValuesSeparator = BriefcasePreferences.getCSVValuesSeparator();
	}
	
	@Override
	protected String getServiceName() {
		return "Subsets exports";
	}

	@Override
	protected void afterInitialization() {
		if (!BriefcasePreferences.getSecondaryExportsEnabled()) {
			super.enabled = false;
			return;			
		}
		
		List<String> selectedForms = BriefcasePreferences.getSecondaryExportsSelectedForms();		
		if (!selectedForms.contains(formId)) {
			super.enabled = false;
			return;
		}
		
		try {								
			secondaryExportsFirstField = BriefcasePreferences.getSecondaryExportsFirstField(formId);
			secondaryExportsSecondField = BriefcasePreferences.getSecondaryExportsSecondField(formId);
			secondaryExportsThirdField = BriefcasePreferences.getSecondaryExportsThirdField(formId);									
			secondaryExportsSelectedFields = BriefcasePreferences.getSecondaryExportsSelectedFields(formId);
			
			// Any exception from the subclass hook disables the visitor with a message.
			postInitializationTasks();			
		} catch(Exception e) {
			e.printStackTrace();
			failAndDisable("Cannot initialize " + getServiceName() + " for " + formName + ": " + e.getMessage());						
		}
	}

	@Override
	protected String createIdentifier() {
		String firstFieldName = prepareFieldName(secondaryExportsFirstField);
		String secondFieldName = prepareFieldName(secondaryExportsSecondField);
		String thirdFieldName = prepareFieldName(secondaryExportsThirdField);
		
		String organizingLabel = null;
		
		if (currentInstanceValues != null) {
			organizingLabel = ExportUtils.buildOrganizingLabel(currentInstanceValues.findValue(firstFieldName), currentInstanceValues.findValue(secondFieldName), currentInstanceValues.findValue(thirdFieldName));
		}
		
		// The identifier always starts with "SUBSET". An organizing label North gives "SUBSET -
		// North", and a blank label leaves just "SUBSET".
		String value = "SUBSET";
		
		if (StringUtils.isNotBlank(organizingLabel)) {								
			value += " - " + organizingLabel;																					
		}
		
		return value;
	}
	
	@Override
	protected void initializeWriter(BufferedWriter writer) throws IOException {
		// The header row is taken from the instance that opens the file, so that instance's
		// columns fix the layout.
		writer.write(StringUtils.join(currentInstanceValues.getHeaders(), getValueSeparator()));					
		writer.newLine();
	}
	
	@Override
	protected void finalizeCurrentInstance() {
		try {			
			if (currentInstanceId == null || currentInstanceValues == null || currentInstanceValues.isEmpty()) {				
				return; 
			}
			
			BufferedWriter writer = determineFileWriter(getFileExtension());
			String valueSeparator = getValueSeparator();
			
			List<String> valuesStr = new ArrayList<String>();
			
			for (DataElement dataElement : currentInstanceValues) {
				String value = dataElement.getValue();
				
				// Null values become empty cells, which keeps the columns aligned with the header.
				if (value == null) {
					valuesStr.add("");					
					continue;
				}				
				
				// Other values are quoted when ExportUtils decides the separator requires it.
				valuesStr.add(ExportUtils.surroundWithQuotesIfNeeded(value, valueSeparator));
			}
			
			writer.write(StringUtils.join(valuesStr, valueSeparator));
			writer.newLine();
										
			onRowExported();
		} catch(Exception e) {
			e.printStackTrace();
			
			EventBus.publish(new DebugLogAppendEvent(formName + ": Cannot finalize " + getServiceName() + " due to the following error."));
			EventBus.publish(new DebugLogAppendEvent(e));
			EventBus.publish(new StatusFailedEvent());
		}
	}
	
	protected String getFileExtension() {
		return ".csv";
	}
	
	protected String getValueSeparator() {		
		return csvValuesSeparator;
	}
	
	@Override
	protected List<String> getSelectedFields(String rawFormId) {				
		// Returns the list loaded in afterInitialization, which is null if that method returned
		// early.
		return secondaryExportsSelectedFields;
	}
}
