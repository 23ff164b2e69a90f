package com.torlatro.client.ui;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A cell renderer that's able to render a JButton.
 *
 */
public class ButtonInTableCellRenderer implements TableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, final int row, int column) {
		// The column's value must be the JButton itself. Any other non-null value throws
		// ClassCastException.
		return (JButton)value;
	}

}
