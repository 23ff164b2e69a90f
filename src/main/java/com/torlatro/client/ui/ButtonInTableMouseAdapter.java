/*
 * Turns a mouse release on a JTable into a click on the JButton stored as that cell's value.
 * mouseReleased maps the pointer to a row and a column, checks that both are in range, and passes
 * the button to onClickedOnButton, which subclasses may override.
 */
package com.torlatro.client.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JTable;

/**
 * Forwards a mouse release on a table cell whose value is a JButton to that button.
 */
public class ButtonInTableMouseAdapter extends MouseAdapter
{

	@Override
	public void mouseReleased(MouseEvent mouseEvent)
	{

		JTable table = (JTable) mouseEvent.getSource();
		// getColumnIndexAtX returns -1 when x lies outside every column, so the range check below
		// filters it out.
		int column = table.getColumnModel().getColumnIndexAtX(mouseEvent.getX());
		// This assumes uniform row heights. For example, y=45 with 16-pixel rows gives row 2.
		int row = mouseEvent.getY() / table.getRowHeight();

		// A release below the last row gives a row at or past getRowCount, so nothing happens
		// there.
		if (row < table.getRowCount() && row >= 0)
		{
			if (column < table.getColumnCount() && column >= 0)
			{
				Object value = table.getValueAt(row, column);

				if (value instanceof JButton)
				{
					onClickedOnButton((JButton) value, row, column);
				}
			}
		}
	}

	/**
	 * Override this to change what a button click does.
	 */
	protected void onClickedOnButton(JButton button, int row, int column)
	{

		// doClick fires the button's action listeners as if the user had pressed it.
		button.doClick();
	}
}
