/*
 * Offers only repeat groups in its box and wraps the chosen group's reference in count().
 * getUIFields must have run first, so that the box exists when getFormula reads it.
 */
package com.torlatro.client.calculations.type;

import com.torlatro.client.ui.FieldSuggestBox;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.commons.expressions.ValidationException;

import javax.swing.JPanel;

/**
 * Number of repeats: counts the instances of a repeat group. Builds e.g.
 * <code>count(${household_member})</code>.
 */
public class CountRepeatsCalculationSwing extends AbstractCalculationSwing
{
	private FieldSuggestBox repeatGroupBox;

	@Override
	protected void addFields(JPanel panel)
	{
		// The filter narrows the suggestions only; a typed name is checked by asFieldReference,
		// which tests only that the name exists.
		repeatGroupBox = new FieldSuggestBox(formFields, FieldSuggestBox.REPEAT_GROUP_TYPE_FILTER);
		ComponentUtils.createLabeledContainerForCalculation(panel, "Repeat group:", repeatGroupBox);
	}

	@Override
	public String getFormula() throws ValidationException
	{
		return "count(" + getFieldReference(repeatGroupBox, "Please choose a repeat group.") + ")";
	}
}
