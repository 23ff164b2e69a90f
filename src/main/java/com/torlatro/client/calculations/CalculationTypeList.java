/*
 * Fills the combo with every calculation type in declaration order; the getter casts the current
 * selection back to the enum.
 */
package com.torlatro.client.calculations;

import javax.swing.JComboBox;

/**
 * Combo box listing every calculation type.
 */
@SuppressWarnings("serial")
public class CalculationTypeList extends JComboBox<CalculationTypeEnum>
{
	public CalculationTypeList()
	{
		super(CalculationTypeEnum.values());
	}

	public CalculationTypeEnum getSelectedCalculationType()
	{
		return (CalculationTypeEnum) getSelectedItem();
	}
}
