package com.torlatro.client.ui;

import com.torlatro.client.model.ItemSelection;

import java.awt.Window;

import org.vellalia.briefcase.model.BriefcasePreferences;

/**
 * A ButtonCreator implementation for the .kml exports.
 *
 */
public class ButtonCreatorForKMLExports implements ButtonCreator
{

	/**
	 * Return the text that should be shown on this ".kml configuration" button.
	 */
	@Override
	public String getButtonLabel()
	{
		return "Configure...";
	}

	/**
	 * Return the dialog that should appear when this ".kml configuration" button is clicked.
	 * @param parentWindow The dialog's parent window.
	 * @param itemSelection The item for which the settings should be shown.
	 */
	@Override
	public InitializableDialog createDialog(Window parentWindow, ItemSelection itemSelection)
	{
		// The form id keys every preference lookup below, so each form keeps its own .kml
		// settings.
		String formId = itemSelection.getItemDefinition().getId();

		// Unlike the other creators, this one preloads the GPS field and the place-label field and
		// passes true as the last argument. All saved choices come from the .kml preferences for
		// this form.
		InitializableDialog excelExportsDialog = new ItemExportsConfigurationDialog(parentWindow,
				".kml export options for " + itemSelection.getItemDefinition().getName(),
				itemSelection,
				true,
				true,
				false,
				"Optional: organize .kml exports by...",
				"Fields to include in .kml file:",
				BriefcasePreferences.getKmlExportsGpsField(formId),
				BriefcasePreferences.getKmlExportsPlaceLabelField(formId),
				BriefcasePreferences.getKmlExportsFirstField(formId),
				BriefcasePreferences.getKmlExportsSecondField(formId),
				BriefcasePreferences.getKmlExportsThirdField(formId),
				null,
				BriefcasePreferences.getKmlExportsSelectedFields(formId),
				true);

		return excelExportsDialog;
	}

	/**
	 * Return whether a GeoPoint is required; if the item's form definition does not have any
	 * fields of type GeoPoint, this button should be disabled for the item.
	 * @return true, because an .kml export can only happen with forms that have a GeoPoint
	 * field.
	 */
	@Override
	public boolean requiresGeoPointField()
	{
		return true;
	}

}
