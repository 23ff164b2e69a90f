/*
 * Placeholder for the state where no type is chosen. It returns a plain label instead of a grid,
 * reports that it builds nothing, and getFormula throws with a null element because no input is at
 * fault.
 */
package com.torlatro.client.calculations.type;

import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.forms.client.FormField;

import java.awt.Component;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shown while no calculation type is chosen; it builds nothing.
 */
public class NoCalculationSwing extends AbstractCalculationSwing
{
	@Override
	public Component getUIFields(List<FormField> fields)
	{
		return new JLabel("Please choose a calculation type above.");
	}

	/**
	 * getUIFields is overridden without calling this, so nothing reaches it through the base
	 * class.
	 */
	@Override
	protected void addFields(JPanel panel)
	{
	}

	@Override
	public boolean buildsCalculation()
	{
		return false;
	}

	@Override
	public String getFormula() throws ValidationException
	{
		throw new ValidationException("Please choose a calculation type.", null);
	}
}
