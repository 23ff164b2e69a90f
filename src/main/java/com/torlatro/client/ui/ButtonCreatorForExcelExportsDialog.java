/*
 * Supplies the "Select fields..." button for Excel exports and builds a new
 * ItemExportsConfigurationDialog each time it is asked. Whether the item's definition is a dataset
 * decides the instruction text and one flag passed to the dialog. The stored unique-identifying
 * field and the selected fields are read from BriefcasePreferences, keyed by the definition id.
 */
package com.torlatro.client.ui;

import com.torlatro.client.datasets.IDatasetDefinition;
import com.torlatro.client.model.ItemSelection;

import java.awt.Window;

import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.IDefinition;

public class ButtonCreatorForExcelExportsDialog implements ButtonCreator
{

	@Override
	public String getButtonLabel()
	{
		return "Select fields...";
	}

	@Override
	public InitializableDialog createDialog(Window parentWindow, ItemSelection itemSelection)
	{
		IDefinition definition = itemSelection.getItemDefinition();

		// This is true for any runtime class that implements IDatasetDefinition, which is the same
		// test as instanceof.
		boolean isDataset = IDatasetDefinition.class.isAssignableFrom(definition.getClass());

		String instructions = isDataset
				? "Select additional fields to include in the Excel export."
				: "Select which fields, in addition to the unique submission key "
						+ "(which is automatically included), to include in the Excel export.";

		String formId = definition.getId();

		// The five null arguments are the slots that the .kml and .csv subset creators fill with
		// GPS, place-label and first-to-third field preferences. The empty string takes the place
		// of their "organize by" heading.
		InitializableDialog excelExportsDialog = new ItemExportsConfigurationDialog(
				parentWindow,
				"Excel Export Options for " + definition.getName(),
				itemSelection,
				false,
				false,
				isDataset,
				"",
				instructions,
				null,
				null,
				null,
				null,
				null,
				BriefcasePreferences.getExcelExportsUniqueIdentifyingField(formId),
				BriefcasePreferences.getExcelExportsSelectedFields(formId),
				false);

		return excelExportsDialog;
	}

	@Override
	public boolean requiresGeoPointField()
	{
		// for the Excel export, no GeoPoint fields are necessary
		return false;
	}

}
