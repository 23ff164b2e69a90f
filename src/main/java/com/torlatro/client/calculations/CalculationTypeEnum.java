/*
 * Lists the calculation types in the order the picker shows them and maps each one to a new
 * calculation object. toString supplies the visible text, because a combo box renders its items
 * with toString.
 */
package com.torlatro.client.calculations;

import com.torlatro.client.calculations.type.AbstractCalculationSwing;
import com.torlatro.client.calculations.type.ConcatenateCalculationSwing;
import com.torlatro.client.calculations.type.CountRepeatsCalculationSwing;
import com.torlatro.client.calculations.type.IfThenCalculationSwing;
import com.torlatro.client.calculations.type.NoCalculationSwing;
import com.torlatro.client.calculations.type.SumInRepeatCalculationSwing;

/**
 * The calculation types offered by the calculation builder. The label is what the type list
 * shows.
 */
public enum CalculationTypeEnum
{
	/**
	 * NONE comes first, so a new type list shows it selected; it maps to the calculation that
	 * builds nothing.
	 */
	NONE("Choose a calculation type..."),
	COUNT_REPEATS("Number of repeats"),
	SUM_IN_REPEAT("Sum of a field across repeats"),
	IF_THEN("If-then-else"),
	CONCATENATE("Join two fields into text");

	private final String label;

	private CalculationTypeEnum(String label)
	{
		this.label = label;
	}

	/**
	 * Creates a new calculation of this type.
	 */
	public AbstractCalculationSwing getCalculation()
	{
		switch (this)
		{
			case COUNT_REPEATS:
				return new CountRepeatsCalculationSwing();
			case SUM_IN_REPEAT:
				return new SumInRepeatCalculationSwing();
			case IF_THEN:
				return new IfThenCalculationSwing();
			case CONCATENATE:
				return new ConcatenateCalculationSwing();
			// NONE and any constant without its own case end up here, so a new constant needs a
			// case or it quietly builds nothing.
			default:
				return new NoCalculationSwing();
		}
	}

	@Override
	public String toString()
	{
		return label;
	}
}
