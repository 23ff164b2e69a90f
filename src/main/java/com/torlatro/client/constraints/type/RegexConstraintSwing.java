/*
 * Checks the typed pattern with java.util.regex and wraps it as a quoted literal in a regex() call
 * on the answer. Its extra note tells the user how the pattern is matched.
 */
package com.torlatro.client.constraints.type;

import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.forms.client.FormField;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JTextField;

/**
 * Text pattern: the answer must match a regular expression. Builds e.g.
 * <code>regex(., '^[0-9]{10}$')</code>.
 */
public class RegexConstraintSwing extends AbstractConstraintSwing
{
	private final JTextField	tfPattern	= new JTextField(20);

	public RegexConstraintSwing(List<FormField> formFields)
	{
		super(formFields);
	}

	@Override
	protected void addFields()
	{
		addHint("Enter a regular expression, e.g. ^[0-9]{10}$ for exactly ten digits.");
		addRow("Pattern:", tfPattern);
	}

	@Override
	public String getConstraintText() throws ValidationException
	{
		// The pattern is not trimmed, so leading or trailing spaces stay part of it; only a
		// pattern that is entirely blank is rejected.
		String pattern = tfPattern.getText();
		if (pattern.trim().length() == 0)
		{
			throw new ValidationException("Please enter a pattern.", tfPattern);
		}
		try
		{
			// Compiled only to catch syntax errors; the compiled result is discarded.
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e)
		{
			throw new ValidationException("The pattern is not a valid regular expression: " + e.getDescription(), tfPattern);
		}
		return "regex(., " + quote(pattern, tfPattern) + ")";
	}

	@Override
	public String getAdditionalNotes()
	{
		return "The pattern must match the whole answer: <b>[0-9]</b> allows one digit only, <b>[0-9]+</b> any number of digits.";
	}
}
