/*
 * Lists the constraint types in picker order and creates each one with the form's field list,
 * which the constraint keeps for field lookups and suggestions. toString gives the label that is
 * shown.
 */
package com.torlatro.client.constraints;

import com.torlatro.client.constraints.type.AbstractConstraintSwing;
import com.torlatro.client.constraints.type.DateRangeConstraintSwing;
import com.torlatro.client.constraints.type.NoConstraintSwing;
import com.torlatro.client.constraints.type.NumberRangeConstraintSwing;
import com.torlatro.client.constraints.type.RegexConstraintSwing;
import com.torlatro.client.constraints.type.TextLengthConstraintSwing;
import com.torlatro.commons.forms.client.FormField;

import java.util.List;

/**
 * The constraint types offered by the constraint builder. The label is what the type list shows.
 */
public enum ConstraintTypeEnum
{
	/**
	 * First in the list, so a new type list shows it selected, and it yields the constraint that
	 * builds nothing.
	 */
	NONE("Choose a constraint type..."),
	NUMBER_RANGE("Number range"),
	TEXT_LENGTH("Text length"),
	DATE_RANGE("Date range"),
	REGEX("Text pattern (regular expression)");

	private final String label;

	private ConstraintTypeEnum(String label)
	{
		this.label = label;
	}

	/**
	 * Creates a new constraint of this type. fields may be null when no form is loaded.
	 */
	public AbstractConstraintSwing getConstraint(List<FormField> fields)
	{
		switch (this)
		{
			case NUMBER_RANGE:
				return new NumberRangeConstraintSwing(fields);
			case TEXT_LENGTH:
				return new TextLengthConstraintSwing(fields);
			case DATE_RANGE:
				return new DateRangeConstraintSwing(fields);
			case REGEX:
				return new RegexConstraintSwing(fields);
			// NONE and any constant without its own case end up here, so a new constant needs a
			// case before it can build anything.
			default:
				return new NoConstraintSwing(fields);
		}
	}

	@Override
	public String toString()
	{
		return label;
	}
}
