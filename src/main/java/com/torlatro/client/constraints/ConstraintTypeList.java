/*
 * Fills the combo with every constraint type in declaration order; the getter casts the current
 * selection back to the enum.
 */
package com.torlatro.client.constraints;

import javax.swing.JComboBox;

/**
 * Combo box listing every constraint type.
 */
@SuppressWarnings("serial")
public class ConstraintTypeList extends JComboBox<ConstraintTypeEnum>
{
	public ConstraintTypeList()
	{
		super(ConstraintTypeEnum.values());
	}

	public ConstraintTypeEnum getSelectedConstraintType()
	{
		return (ConstraintTypeEnum) getSelectedItem();
	}
}
