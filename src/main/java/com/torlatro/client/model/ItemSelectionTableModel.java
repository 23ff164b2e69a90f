/*
 * Backs a Swing table that shows item selections as rows, each with a checkbox, the item's name
 * and a button that opens a dialog for that item. The checkbox column is the only editable one.
 * Every change to selection state, for one row or for all rows, recomputes the label of the
 * optional select/clear-all button. It then fires a data change so the per-row buttons re-read
 * their enabled state. Buttons and their dialogs are built lazily and stay cached until
 * disposeFieldDialogs is called.
 */
package com.torlatro.client.model;

import com.torlatro.client.ui.ButtonCreator;
import com.torlatro.client.ui.DialogOpenerButton;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.table.AbstractTableModel;

public class ItemSelectionTableModel extends AbstractTableModel {

	/**
	 * Matches the column that getColumnClass reports as JButton.
	 */
	public static final int BUTTON_COLUMN = 2;
	private final String[] columnNames;
	private List<ItemSelection> itemSelections = new ArrayList<ItemSelection>();
	private Window parent;
	/**
	 * Caches one dialog button per selection, created on the first request for column 2, so later
	 * reads of that cell return the same button and dialog.
	 */
	private Map<ItemSelection, DialogOpenerButton> buttonMap = new HashMap<>();
	private final ButtonCreator buttonCreator;
	private final JButton btnSelectOrClearAllForms;

	public ItemSelectionTableModel(Window parent, JButton btnSelectOrClearAllForms,
			ButtonCreator buttonCreator) {
		this.parent = parent;
		this.buttonCreator = buttonCreator;
		this.columnNames = new String[] { " ", "Form or dataset", " " };

		this.btnSelectOrClearAllForms = btnSelectOrClearAllForms;
		if (btnSelectOrClearAllForms != null) {
			btnSelectOrClearAllForms.setText("Clear all");
			btnSelectOrClearAllForms.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Becomes true once any item is unselected. With one of three rows unchecked,
					// all three become checked; with all three checked, all become unchecked.
					boolean selectAll = false;
					for (ItemSelection s : itemSelections) {
						selectAll = selectAll || !s.isSelected();
					}
					for (ItemSelection s : itemSelections) {
						s.setSelected(selectAll);
					}
					updateButtonsAfterStatusChange();
					fireTableDataChanged();
				}
			});
		}
	}

	private void updateButtonsAfterStatusChange() {
		// An empty list keeps allSelected true, so the label reads Clear all.
		boolean allSelected = true;
		boolean allUnselected = true;
		for (ItemSelection s : itemSelections) {
			allSelected = allSelected && s.isSelected();
			allUnselected = allUnselected && !s.isSelected();
		}
		if (btnSelectOrClearAllForms != null) {
			if (allSelected) {
				btnSelectOrClearAllForms.setText("Clear all");
			} else {
				btnSelectOrClearAllForms.setText("Select all");
			}
		}
	}

	public void setItemSelectionList(List<ItemSelection> itemSelections) {
		// Stores the given list itself rather than a copy, then refreshes the bulk button label
		// and the whole table.
		this.itemSelections = itemSelections;
		updateButtonsAfterStatusChange();
		fireTableDataChanged();
	}

	public List<ItemSelection> getSelectedForms() {
		List<ItemSelection> list = new ArrayList<>();
		for (ItemSelection s : itemSelections) {
			if (s.isSelected()) {
				list.add(s);
			}
		}
		return list;
	}

	@Override
	public int getRowCount() {
		return itemSelections.size();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Class getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return Boolean.class;
		case 1:
			return String.class;
		case 2:
			return JButton.class;
		default:
			throw new IllegalStateException("unexpected column choice");
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Only the checkbox column is editable, which is why setValueAt accepts column 0 alone and
		// throws for any other column.
		return column == 0;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		ItemSelection itemSelection = itemSelections.get(row);

		switch (column) {
		case 0:
			itemSelection.setSelected((Boolean) value);
			updateButtonsAfterStatusChange();
			fireTableCellUpdated(row, column);
			// The full data change, not only the cell update, makes column 2 re-render, so each
			// button's enabled state follows its checkbox.
			fireTableDataChanged();
			break;
		default:
			throw new IllegalStateException("unexpected column choice");
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		ItemSelection itemSelection = itemSelections.get(row);

		switch (column) {
		case 0:
			return itemSelection.isSelected();
		case 1:
			return itemSelection.getItemDefinition().getName();
		case 2:
			DialogOpenerButton dialogOpenerButton = buttonMap.get(itemSelection);
			if (dialogOpenerButton == null) {
				dialogOpenerButton = new DialogOpenerButton(buttonCreator.getButtonLabel(),
						buttonCreator.createDialog(parent, itemSelection));
				buttonMap.put(itemSelection, dialogOpenerButton);
			}
			// Refreshed on every read, so a button is clickable only while its row is selected.
			dialogOpenerButton.setEnabled(itemSelection.isSelected());
			return dialogOpenerButton;
		default:
			throw new IllegalStateException("unexpected column choice");
		}
	}

	public void disposeFieldDialogs() {
		// Disposes only dialogs already created through getValueAt; the cache itself is not
		// cleared.
		for (DialogOpenerButton dialogOpenerButton : buttonMap.values()) {
			dialogOpenerButton.disposeDialog();
		}
	}

	public ItemSelection getItemSelection(int index) {
		return this.itemSelections.get(index);
	}

}
