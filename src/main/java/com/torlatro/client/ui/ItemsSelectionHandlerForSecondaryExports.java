/*
 * Stores the secondary export choices. It writes the whole selection list, then, for each form
 * whose field configuration is ready, that form's selected fields and its first, second and third
 * fields. Unlike the Excel and KML handlers, it makes no checks of its own on which fields were
 * chosen.
 */
package com.torlatro.client.ui;

import com.torlatro.client.export.TooLongKeyException;
import com.torlatro.client.export.TooManyFieldsException;
import com.torlatro.client.export.TooManyItemsException;
import com.torlatro.client.model.FieldSelection;
import com.torlatro.client.model.ItemSelection;
import com.torlatro.commons.forms.client.FormField;

import java.util.List;

import org.vellalia.briefcase.model.BriefcasePreferences;

class ItemsSelectionHandlerForSecondaryExports implements ItemsSelectionHandler {
	
	@Override
	public void onFormsSelected(List<ItemSelection> selectedForms) throws TooManyFieldsException, TooLongKeyException, TooManyItemsException {		

		BriefcasePreferences.setSecondaryExportsSelectedForms(selectedForms);
		
		for (ItemSelection selection : selectedForms) {
			if (selection.isFieldConfigurationReady()) {
				// Forms that aren't ready get nothing written beyond the list stored above.
				String formId = selection.getItemDefinition().getId();					
				
				List<FieldSelection> selectedFields = selection.getFieldSelections();
				// A null field list is skipped, while the first, second and third fields below are
				// written even when null.
				if (selectedFields != null) {
					BriefcasePreferences.setSecondaryExportsSelectedFields(formId, selectedFields);
				}
				
				BriefcasePreferences.setSecondaryExportsFirstField(formId, selection.getFirstField());
				BriefcasePreferences.setSecondaryExportsSecondField(formId, selection.getSecondField());
				BriefcasePreferences.setSecondaryExportsThirdField(formId, selection.getThirdField());					
			}
		}
	}

}
