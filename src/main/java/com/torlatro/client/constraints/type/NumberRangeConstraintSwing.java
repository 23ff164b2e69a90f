/*
 * Turns each of two optional boxes into a number or a field reference and joins them into
 * inclusive comparisons on the answer. At least one bound is needed, and the error for both empty
 * points at the minimum box.
 */
package com.torlatro.client.constraints.type;

import com.torlatro.client.ui.FieldSuggestBox;
import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.forms.client.FormField;

import java.util.List;

import org.javarosa.core.model.Constants;

/**
 * Number range: the answer must lie between a minimum and a maximum (inclusive), each a number or
 * a numeric field. Builds e.g. <code>. &gt;= 1 and . &lt;= ${max_age}</code>.
 */
public class NumberRangeConstraintSwing extends AbstractConstraintSwing
{
	private FieldSuggestBox	minimumBox;

	private FieldSuggestBox	maximumBox;

	public NumberRangeConstraintSwing(List<FormField> formFields)
	{
		super(formFields);
	}

	@Override
	protected void addFields()
	{
		addHint("Enter a number or choose a field for either bound or both. The bounds are allowed values.");
		minimumBox = new FieldSuggestBox(formFields, Constants.DATATYPE_INTEGER, Constants.DATATYPE_DECIMAL);
		addRow("Minimum:", minimumBox);
		maximumBox = new FieldSuggestBox(formFields, Constants.DATATYPE_INTEGER, Constants.DATATYPE_DECIMAL);
		addRow("Maximum:", maximumBox);
	}

	@Override
	public String getConstraintText() throws ValidationException
	{
		String minimum = getBound(minimumBox);
		String maximum = getBound(maximumBox);
		if (minimum == null && maximum == null)
		{
			throw new ValidationException("Please enter a minimum, a maximum or both.", minimumBox);
		}
		// For example, minimum 1 and maximum max_age give . >= 1 and . <= ${max_age}; a maximum
		// alone gives just . <= ${max_age}.
		return joinBounds(minimum == null ? null : ". >= " + minimum, maximum == null ? null : ". <= " + maximum);
	}

	private String getBound(FieldSuggestBox box) throws ValidationException
	{
		String text = getText(box);
		if (text.length() == 0)
		{
			return null;
		}
		// A number is kept exactly as typed, so -0.50 stays -0.50. The number check comes before
		// the field lookup, so a name that looks like a number is always read as a number.
		if (isNumber(text))
		{
			return text;
		}
		String reference = asFieldReference(text);
		if (reference == null)
		{
			throw new ValidationException("Please enter a number or the name of a field.", box);
		}
		return reference;
	}
}
