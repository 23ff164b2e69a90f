package com.torlatro.client.ui;

import com.torlatro.client.model.ItemSelection;

import java.awt.Window;

import org.vellalia.briefcase.model.BriefcasePreferences;

/**
 * A ButtonCreator implementation for secondary exports.
 *
 */
public class ButtonCreatorForSecondaryExports implements ButtonCreator
{

	/**
	 * Return the text that should be shown on this button.
	 */
	@Override
	public String getButtonLabel()
	{
		return "Select fields...";
	}

	/**
	 * Return the dialog that should appear when the button is clicked.
	 * @param parentWindow The dialog's parent window.
	 * @param itemSelection The item for which the settings should be shown.
	 */
	@Override
	public InitializableDialog createDialog(Window parentWindow, ItemSelection itemSelection)
	{
		// The form id keys the secondary-export preferences, so each form keeps its own subset
		// settings.
		String formId = itemSelection.getItemDefinition().getId();

		// This is the same dialog type as the .kml creator. The GPS and place-label arguments are
		// null, and the last argument is false. Only the three organize-by fields and the selected
		// fields are preloaded.
		InitializableDialog dialog = new ItemExportsConfigurationDialog(
				parentWindow,
				".csv subset options for " + itemSelection.getItemDefinition().getName(),
				itemSelection,
				false,
				true,
				false,
				"Optional: organize .csv subsets by...",
				"Fields to include in .csv file:",
				null,
				null,
				BriefcasePreferences.getSecondaryExportsFirstField(formId),
				BriefcasePreferences.getSecondaryExportsSecondField(formId),
				BriefcasePreferences.getSecondaryExportsThirdField(formId),
				null,
				BriefcasePreferences.getSecondaryExportsSelectedFields(formId),
				false);

		return dialog;
	}

	/**
	 * Return whether a GeoPoint is required; if the item's form definition does not have any
	 * fields of type GeoPoint, this button should be disabled for the item.
	 */
	@Override
	public boolean requiresGeoPointField()
	{
		// for the secondary exports, no GeoPoint fields are necessary
		return false;
	}

}
