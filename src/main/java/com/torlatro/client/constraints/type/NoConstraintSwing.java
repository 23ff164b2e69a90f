/*
 * Placeholder for the state where no type is chosen. Its panel shows only a hint, it reports
 * building nothing so no error-message row is added, and getConstraintText throws with no element
 * to point at.
 */
package com.torlatro.client.constraints.type;

import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.forms.client.FormField;

import java.util.List;

/**
 * Shown while no constraint type is chosen; it builds nothing.
 */
public class NoConstraintSwing extends AbstractConstraintSwing
{
	public NoConstraintSwing(List<FormField> formFields)
	{
		super(formFields);
	}

	@Override
	protected void addFields()
	{
		addHint("Please choose a constraint type above.");
	}

	@Override
	public boolean buildsConstraint()
	{
		return false;
	}

	@Override
	public String getConstraintText() throws ValidationException
	{
		throw new ValidationException("Please choose a constraint type.", null);
	}
}
