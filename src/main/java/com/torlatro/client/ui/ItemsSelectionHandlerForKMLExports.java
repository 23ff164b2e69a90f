/*
 * Stores the KML export choices. It writes the selection list first, then, for each form whose
 * field configuration is ready, that form's GPS field, place label field, selected fields and
 * first, second and third fields. A missing GPS field, checked before a missing place label field,
 * throws an IllegalArgumentException naming the form, leaving the list and earlier forms already
 * written.
 */
package com.torlatro.client.ui;

import com.torlatro.client.export.TooLongKeyException;
import com.torlatro.client.export.TooManyFieldsException;
import com.torlatro.client.export.TooManyItemsException;
import com.torlatro.client.model.FieldSelection;
import com.torlatro.client.model.ItemSelection;
import com.torlatro.client.util.ClientUtils;
import com.torlatro.commons.forms.client.FormField;

import java.util.List;

import org.vellalia.briefcase.model.BriefcasePreferences;

class ItemsSelectionHandlerForKMLExports implements ItemsSelectionHandler {
	
	@Override
	public void onFormsSelected(List<ItemSelection> selectedForms) throws TooManyFieldsException, TooLongKeyException, TooManyItemsException {		

		BriefcasePreferences.setKmlExportsSelectedForms(selectedForms);
		
		for (ItemSelection selection : selectedForms) {
			// Forms that aren't ready get nothing written here beyond the list stored above.
			if (selection.isFieldConfigurationReady()) {
				String formId = selection.getItemDefinition().getId();	
				FormField gpsField = selection.getGpsField();
				FormField placeLabelField = selection.getPlaceLabelField();
				
				// Both fields are written only after both checks pass, so a form with a GPS field
				// but no place label gets neither written.
				if (gpsField == null) {
					throw new IllegalArgumentException("Please select a field to use for GPS coordinates." + ClientUtils.LINE_SEPARATOR
						+ "(Form ID: " + formId + ")");
				} else if (placeLabelField == null) {
					throw new IllegalArgumentException("Please select a field to use for place labels." + ClientUtils.LINE_SEPARATOR
							+ "(Form ID: " + formId + ")");
				} else {
					BriefcasePreferences.setKmlExportsGpsField(formId, gpsField);
					BriefcasePreferences.setKmlExportsPlaceLabelField(formId, placeLabelField);
				}
				
				List<FieldSelection> selectedFields = selection.getFieldSelections();
				if (selectedFields != null) {
					BriefcasePreferences.setKmlExportsSelectedFields(formId, selectedFields);
				}
				
				// These three are written even when null, unlike the selected-field list just
				// above.
				BriefcasePreferences.setKmlExportsFirstField(formId, selection.getFirstField());
				BriefcasePreferences.setKmlExportsSecondField(formId, selection.getSecondField());
				BriefcasePreferences.setKmlExportsThirdField(formId, selection.getThirdField());					
			}
		}
	}

}
