/*
 * Builds a concat call from two field references and an optional literal between them. Both
 * references are checked first, so a missing field is reported before the separator is looked at.
 */
package com.torlatro.client.calculations.type;

import com.torlatro.client.ui.FieldSuggestBox;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.commons.expressions.ValidationException;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Join two fields into text, with an optional separator between them. Builds e.g.
 * <code>concat(${first_name}, ' ', ${last_name})</code>.
 */
public class ConcatenateCalculationSwing extends AbstractCalculationSwing
{
	private FieldSuggestBox		firstBox;

	private final JTextField	tfSeparator	= new JTextField(5);

	private FieldSuggestBox		secondBox;

	@Override
	protected void addFields(JPanel panel)
	{
		firstBox = new FieldSuggestBox(formFields);
		ComponentUtils.createLabeledContainerForCalculation(panel, "First field:", firstBox);
		ComponentUtils.createLabeledContainerForCalculation(panel, "Separator (optional):", tfSeparator);
		secondBox = new FieldSuggestBox(formFields);
		ComponentUtils.createLabeledContainerForCalculation(panel, "Second field:", secondBox);
	}

	@Override
	public String getFormula() throws ValidationException
	{
		String first = getFieldReference(firstBox, "Please choose the first field.");
		String second = getFieldReference(secondBox, "Please choose the second field.");
		// The separator is not trimmed, so a single space still counts as a separator and only a
		// truly empty box leaves it out; for example ' ' gives concat(${a}, ' ', ${b}).
		String separator = tfSeparator.getText();
		if (separator.length() == 0)
		{
			return "concat(" + first + ", " + second + ")";
		}
		// quote fails when the separator contains both kinds of quote.
		return "concat(" + first + ", " + quote(separator, tfSeparator) + ", " + second + ")";
	}
}
