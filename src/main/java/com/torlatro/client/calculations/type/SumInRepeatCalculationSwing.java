/*
 * Offers integer and decimal fields and wraps the chosen field's reference in sum(). The data type
 * filter on the box is the only narrowing of the choice.
 */
package com.torlatro.client.calculations.type;

import com.torlatro.client.ui.FieldSuggestBox;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.commons.expressions.ValidationException;

import javax.swing.JPanel;

import org.javarosa.core.model.Constants;

/**
 * Sum across repeats: adds up a numeric field over all instances of its repeat group. Builds e.g.
 * <code>sum(${member_income})</code>.
 */
public class SumInRepeatCalculationSwing extends AbstractCalculationSwing
{
	private FieldSuggestBox fieldBox;

	@Override
	protected void addFields(JPanel panel)
	{
		// The two data type constants limit the suggestions to numeric fields.
		fieldBox = new FieldSuggestBox(formFields, Constants.DATATYPE_INTEGER, Constants.DATATYPE_DECIMAL);
		ComponentUtils.createLabeledContainerForCalculation(panel, "Numeric field in a repeat:", fieldBox);
	}

	@Override
	public String getFormula() throws ValidationException
	{
		return "sum(" + getFieldReference(fieldBox, "Please choose a numeric field.") + ")";
	}
}
