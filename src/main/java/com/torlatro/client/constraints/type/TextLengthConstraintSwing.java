/*
 * Reads two optional length boxes, each a whole number of characters, and joins them into
 * string-length comparisons on the answer. At least one length is required.
 */
package com.torlatro.client.constraints.type;

import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.forms.client.FormField;

import java.util.List;

import javax.swing.JTextField;

/**
 * Text length: the answer must have at least and/or at most the given number of characters.
 * Builds e.g. <code>string-length(.) &gt;= 2 and string-length(.) &lt;= 10</code>.
 */
public class TextLengthConstraintSwing extends AbstractConstraintSwing
{
	private final JTextField	tfMinimum	= new JTextField(5);

	private final JTextField	tfMaximum	= new JTextField(5);

	public TextLengthConstraintSwing(List<FormField> formFields)
	{
		super(formFields);
	}

	@Override
	protected void addFields()
	{
		addHint("Enter the fewest characters, the most characters, or both.");
		addRow("Minimum length:", tfMinimum);
		addRow("Maximum length:", tfMaximum);
	}

	@Override
	public String getConstraintText() throws ValidationException
	{
		String minimum = getLength(tfMinimum);
		String maximum = getLength(tfMaximum);
		if (minimum == null && maximum == null)
		{
			throw new ValidationException("Please enter a minimum length, a maximum length or both.", tfMinimum);
		}
		// With only a maximum of 10, the result is just string-length(.) <= 10.
		return joinBounds(minimum == null ? null : "string-length(.) >= " + minimum,
				maximum == null ? null : "string-length(.) <= " + maximum);
	}

	private static String getLength(JTextField textField) throws ValidationException
	{
		String text = textField.getText().trim();
		if (text.length() == 0)
		{
			return null;
		}
		// Only unsigned digits pass, so -1, 2.5 and +3 are rejected. Leading zeros such as 007 are
		// kept as typed, and the minimum is never compared with the maximum.
		if (!text.matches("\\d+"))
		{
			throw new ValidationException("Please enter a whole number of characters.", textField);
		}
		return text;
	}
}
