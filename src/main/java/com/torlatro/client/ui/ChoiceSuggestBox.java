package com.torlatro.client.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * An auto-suggest choice box that displays both the field list name of the
 * choices (values) and the corresponding label. The return value is the actual
 * value rather than the corresponding label.
 */
public class ChoiceSuggestBox extends SpecialComboBox implements FocusListener
{

	private static final long	serialVersionUID	= 6505203808162065082L;

	private Map<String, String>	formChoices;

	/**
	 * Creates a new choice suggest box with the given choice list. Maps values
	 * to labels.
	 */
	public ChoiceSuggestBox(Map<String, String> formChoices)
	{
		this.formChoices = formChoices;

		setEditable(true);
		addActionListener(this);
	}

	/**
	 * On focus gained, we show the suggestion popup.
	 */
	@Override
	public void focusGained(FocusEvent focusEvent)
	{
		setPopupVisible(true);
	}

	@Override
	public void focusLost(FocusEvent focusEvent)
	{

	}

	/**
	 * Updates the choices that this box offers to autocomplete. The current
	 * items are always removed; pass null to keep the previously stored choice
	 * map without repopulating.
	 * 
	 * @param formChoices
	 *            the choices to offer to autocomplete
	 */
	public void updateChoices(Map<String, String> formChoices)
	{
		removeAllItems();

		if (formChoices != null)
		{
			this.formChoices = formChoices;
			populateSuggestions();
		}
	}

	/**
	 * Returns the map key of a picked suggestion. Because the box is editable, text the user typed
	 * that matches no suggestion arrives as a plain String and is returned as is. Returns an empty
	 * string when nothing is selected.
	 */
	public String getSelectedValue()
	{
		Object selectedItem = getSelectedItem();

		if (selectedItem != null)
		{
			if (selectedItem instanceof Choice)
			{
				return ((Choice) selectedItem).getValue();
			} else
			{
				return selectedItem.toString();
			}
		}

		return "";
	}

	protected void populateSuggestions()
	{
		if (formChoices == null)
			return;

		Vector<Choice> suggestions = new Vector<Choice>();

		// Each item displays key and label but keeps the key as its value. For example, key "1"
		// with label "Male" displays "1 - Male", while getValue returns "1". Items follow the
		// map's iteration order.
		for (Map.Entry<String, String> entry : formChoices.entrySet())
			suggestions.add(new Choice(entry.getKey(), entry.getKey() + " - " + entry.getValue()));

		// The new model replaces all items at once, and it preselects the first suggestion when
		// there is one.
		setModel(new DefaultComboBoxModel(suggestions));
		// Clears that preselection so the editor starts blank.
		setSelectedItem("");
	}

	public void refresh()
	{
		populateSuggestions();
	}

	/**
	 * A choice that contains both the value and the label of the value so that
	 * the label can be displayed as the item name while the value can be
	 * obtained from the object.
	 */
	class Choice
	{
		/** The actual choice field list name value. */
		private String value;

		/** The text displayed to the user for this value. */
		private String label;

		/** Creates a new Choice object with the given value and label. */
		public Choice(String value, String label)
		{
			this.value = value;
			this.label = label;
		}

		/** Gets the field list name value of this choice. */
		public String getValue()
		{
			return value;
		}

		/** Gets the text displayed to the user for this choice. */
		public String getLabel()
		{
			return label;
		}

		/** Overridden so Swing displays the label for this item. */
		@Override
		public String toString()
		{
			return getLabel();
		}
	}

}
