package com.torlatro.client.ui;

import com.torlatro.client.model.ItemSelection;

import java.awt.Window;

/**
 * An interface that represents a "button creator". Implemented by several
 * classes, it is able to create a "button" for a setting in a table, and
 * the corresponding dialog when the button is clicked.
 *
 */
public interface ButtonCreator
{

	/**
	 * Return the text that should be shown on this button.
	 */
	String getButtonLabel();

	/**
	 * Return the dialog that should appear when the button is clicked.
	 * @param parentWindow The dialog's parent window.
	 * @param itemSelection The item for which the settings should be shown.
	 */
	InitializableDialog createDialog(Window parentWindow, ItemSelection itemSelection);

	/**
	 * Return whether a GeoPoint is required; if the item's form definition does not have any
	 * fields of type GeoPoint, this button should be disabled for the item.
	 */
	boolean requiresGeoPointField();

}
