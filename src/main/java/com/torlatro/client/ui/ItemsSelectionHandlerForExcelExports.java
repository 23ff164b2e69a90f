/*
 * Stores the Excel export choices in BriefcasePreferences. It first writes the whole selection
 * list, then, for each item whose field configuration is ready, that item's unique identifying
 * field and its selected fields. A dataset must have an identifying field: one without it stops
 * the loop with an IllegalArgumentException naming its id, after the list and any earlier items
 * have already been written.
 */
package com.torlatro.client.ui;

import com.torlatro.client.datasets.IDatasetDefinition;
import com.torlatro.client.export.TooLongKeyException;
import com.torlatro.client.export.TooManyFieldsException;
import com.torlatro.client.export.TooManyItemsException;
import com.torlatro.client.model.FieldSelection;
import com.torlatro.client.model.ItemSelection;
import com.torlatro.client.util.ClientUtils;
import com.torlatro.commons.forms.client.FormField;

import java.util.List;

import org.vellalia.briefcase.model.BriefcasePreferences;

class ItemsSelectionHandlerForExcelExports implements ItemsSelectionHandler {
	
	@Override
	public void onFormsSelected(List<ItemSelection> selectedItems) throws TooManyFieldsException, TooLongKeyException, TooManyItemsException {		

		BriefcasePreferences.setExcelExportsSelectedItems(selectedItems);
		
		for (ItemSelection selection : selectedItems) {
			if (selection.isFieldConfigurationReady()) {
				String itemId = selection.getItemDefinition().getId();
				FormField relevantField = selection.getUniqueIdentifyingField();
				
				// Only dataset definitions require this field; for a form, the null is passed to
				// the preference setter unchanged.
				if (relevantField == null) {
					if (selection.getItemDefinition() instanceof IDatasetDefinition) {
						throw new IllegalArgumentException("Please select the field to use in uniquely identifying rows." + ClientUtils.LINE_SEPARATOR
								+ "(Dataset ID: " + itemId + ")");						
					}
				}
				
				BriefcasePreferences.setExcelExportsUniqueIdentifyingField(itemId, relevantField);
				
				List<FieldSelection> selectedFields = selection.getFieldSelections();
				// With no field list, no selected-fields preference is written for this item.
				if (selectedFields != null) {
					BriefcasePreferences.setExcelExportsSelectedFields(itemId, selectedFields);
				}
			}
		}
	}

}
