package com.torlatro.client.ui;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * Specialized class that adds some additional useful functions to the
 * {@link ButtonGroup} class
 * 
 */
public class ExtendedButtonGroup extends ButtonGroup {
	/**
	 * Only UserInputRadioButton members are indexed. A duplicate id replaces the earlier entry,
	 * though both buttons stay in the group. remove is not overridden, so removed buttons stay in
	 * this map.
	 */
	private Map<String, UserInputRadioButton> idButtonMap = new HashMap<String, UserInputRadioButton>();

	@Override
	public void add(AbstractButton b) {
		super.add(b);

		Class<? extends AbstractButton> buttonClass = b.getClass();
		// isAssignableFrom also matches subclasses of UserInputRadioButton.
		if (UserInputRadioButton.class.isAssignableFrom(buttonClass)) {
			UserInputRadioButton uiButton = (UserInputRadioButton) b;
			idButtonMap.put(uiButton.getId(), uiButton);
		}
	}

	/**
	 * Returns null for an unknown id or a null id.
	 */
	public UserInputRadioButton getButtonById(String id) {
		return idButtonMap.get(id);
	}

	/**
	 * Modifies the enabled status of the buttons in this group; allows for
	 * re-enabling disabled buttons
	 * 
	 * @param enable
	 *            -- <code>true</code> for enabling all buttons, <code>false</code>
	 *            for disabling them
	 */
	public void setButtonsEnabled(boolean enable) {
		Enumeration<AbstractButton> buttons = getElements();
		while (buttons.hasMoreElements()) {
			buttons.nextElement().setEnabled(enable);
		}
	}

	/**
	 * Returns the currently selected button, or <code>null</code> if no button
	 * in the group is selected
	 * 
	 * @return the selected button, or <code>null</code>
	 */
	public UserInputRadioButton getSelectedButton() {
		// Skips the scan when the group has no selection.
		if (getSelection() == null) {
			return null;
		}

		Enumeration<AbstractButton> buttons = getElements();
		while (buttons.hasMoreElements()) {
			AbstractButton button = buttons.nextElement();
			if (button.isSelected()) {
				// Throws ClassCastException if the selected member is not a UserInputRadioButton.
				return (UserInputRadioButton) button;
			}
		}

		return null;
	}
}
