/*
 * Assembles an if() call from a condition typed as raw expression text and two values. asValue
 * turns each value into a number, a field reference or a quoted text.
 */
package com.torlatro.client.calculations.type;

import com.torlatro.client.ui.FieldSuggestBox;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.commons.expressions.ValidationException;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * If-then-else: one value when a condition holds, another otherwise. Each value is a field, a
 * number or a text. Builds e.g. <code>if(${age} &gt;= 18, 'adult', 'minor')</code>.
 */
public class IfThenCalculationSwing extends AbstractCalculationSwing
{
	private final JTextField	tfCondition	= new JTextField(15);

	private FieldSuggestBox		thenBox;

	private FieldSuggestBox		elseBox;

	@Override
	protected void addFields(JPanel panel)
	{
		tfCondition.setToolTipText("An expression such as ${age} >= 18");
		ComponentUtils.createLabeledContainerForCalculation(panel, "If:", tfCondition);
		thenBox = new FieldSuggestBox(formFields);
		ComponentUtils.createLabeledContainerForCalculation(panel, "Then:", thenBox);
		elseBox = new FieldSuggestBox(formFields);
		ComponentUtils.createLabeledContainerForCalculation(panel, "Else:", elseBox);
	}

	@Override
	public String getFormula() throws ValidationException
	{
		// The condition goes into the formula exactly as typed; emptiness is the only thing
		// rejected.
		String condition = tfCondition.getText().trim();
		if (condition.length() == 0)
		{
			throw new ValidationException("Please enter a condition.", tfCondition);
		}
		return "if(" + condition + ", " + asValue(thenBox) + ", " + asValue(elseBox) + ")";
	}

	/**
	 * A field becomes <code>${name}</code>, a number or a quoted text stays as it is, and any
	 * other text is quoted.
	 */
	private String asValue(FieldSuggestBox box) throws ValidationException
	{
		String text = getText(box);
		// Checked in this order: a number, or a text of at least two characters already in
		// matching quotes such as 'adult', is kept as it is; then a known field name, so age
		// becomes ${age}; anything else is quoted, and an empty box gives ''.
		if (isNumber(text) || (text.length() > 1 && (text.startsWith("'") && text.endsWith("'")
				|| text.startsWith("\"") && text.endsWith("\""))))
		{
			return text;
		}
		String reference = asFieldReference(text);
		if (reference != null)
		{
			return reference;
		}
		return quote(text, box);
	}
}
