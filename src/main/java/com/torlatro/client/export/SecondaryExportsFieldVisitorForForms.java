/*
 * Subset export for forms: checks each configured identifier field and the selected fields against
 * the form's fields before announcing success. A missing field goes to failOnMissingField, and any
 * other error disables the visitor with a message. Because both are caught here, they never reach
 * the base class's handler.
 */
package com.torlatro.client.export;

import com.torlatro.client.event.StatusUpdateEvent;
import com.torlatro.commons.forms.client.FormField;

import java.util.List;

import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcasePreferences;

public class SecondaryExportsFieldVisitorForForms extends SecondaryExportsFieldVisitor {

	public SecondaryExportsFieldVisitorForForms(SyncSession session) {
		super(session);
	}

	@Override
	protected void postInitializationTasks() throws Exception {
		try {
			List<FormField> fieldNames = retrieveFormFields(false);

			// The preferences are read again because the base class keeps its copies private.
			verifyFieldIfSet(fieldNames, BriefcasePreferences.getSecondaryExportsFirstField(formId));
			verifyFieldIfSet(fieldNames, BriefcasePreferences.getSecondaryExportsSecondField(formId));
			verifyFieldIfSet(fieldNames, BriefcasePreferences.getSecondaryExportsThirdField(formId));									
			
			verifySelectedFields(fieldNames, BriefcasePreferences.getSecondaryExportsSelectedFields(formId), new SelectedFieldsHandler() {											
				@Override
				public void handleFields(List<String> selectedFieldsStr) throws Exception {
					// Saves the raw selected-field list back to this form's preferences.
					BriefcasePreferences.setSecondaryExportsSelectedFieldsRaw(formId, selectedFieldsStr);
				}
			});
			
			EventBus.publish(new StatusUpdateEvent("Initialized " + getServiceName() + " for the form " + formName + "..."));			
			
		} catch (RequiredFieldMissingException e) {					
			failOnMissingField(e.getFieldName());
		} catch (Exception e) {
			e.printStackTrace();
			failAndDisable("Cannot initialize exports for subsets of form " + formName + ": " + e.getMessage());					
		}		
	}
	
}
