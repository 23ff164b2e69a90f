/*
 * Keeps a list of field selections and shows them as a two-column table: a checkbox bound to each
 * entry's selected flag, and the field's long name. Checkbox edits write straight into the
 * FieldSelection objects. The optional select/clear button flips every entry at once. After each
 * edit or list replacement, the button's label is recomputed and table listeners are notified. The
 * list passed to setFieldList is kept and returned as is, so callers and the model share the same
 * objects.
 */
package com.torlatro.client.model;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.table.AbstractTableModel;

/**
 * Table model to contain fields.
 *
 */
public class FieldSelectionTableModel extends AbstractTableModel {

  /**
   * The column names for this table
   */
  private final String[] columnNames = new String[] { " ", "Field name" };

  /**
   * May be null; every use of the button is guarded, and then the table simply has no
   * bulk-selection button.
   */
  private final JButton btnSelectOrClearAllForms;

  /**
   * The list of fields
   */
  private List<FieldSelection> fieldSelections = new ArrayList<FieldSelection>();

  /**
   * The initial "Clear all" label matches the empty starting list, for which
   * updateButtonsAfterStatusChange also gives "Clear all".
   */
  public FieldSelectionTableModel(JButton btnSelectOrClearAllForms) {
    this.btnSelectOrClearAllForms = btnSelectOrClearAllForms;

    if (btnSelectOrClearAllForms != null) {
      btnSelectOrClearAllForms.setText("Clear all");
      btnSelectOrClearAllForms.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The bulk action selects all entries if any is unselected, otherwise it clears all. For
          // example, with three fields and one unchecked, all three become checked; clicking again
          // unchecks all three. On an empty list nothing changes.
          boolean isSelect = false;
          for (FieldSelection field : fieldSelections) {
            isSelect |= !field.isSelected();
          }

          for (FieldSelection field : fieldSelections) {
            field.setSelected(isSelect);
          }

          updateButtonsAfterStatusChange();
          fireTableDataChanged();
        }
      });
    }
  }

  /**
   * The label is "Clear all" only when no entry is unselected, which includes an empty list;
   * otherwise it is "Select all", matching what the bulk action will do next.
   */
  private void updateButtonsAfterStatusChange() {
    boolean canSelect = false;
    boolean canUnselect = false;

    for (FieldSelection field : fieldSelections) {
      canSelect = canSelect || !field.isSelected();
      canUnselect = canUnselect || field.isSelected();
    }

    if (btnSelectOrClearAllForms != null) {
      if (!canSelect) {
        btnSelectOrClearAllForms.setText("Clear all");
      } else {
        btnSelectOrClearAllForms.setText("Select all");
      }
    }

  }

  /**
   * The given list is stored without copying, so later changes made through getAllFieldSelections
   * act on the caller's list.
   */
  public void setFieldList(List<FieldSelection> fieldList) {
    this.fieldSelections = fieldList;
    updateButtonsAfterStatusChange();
    this.fireTableDataChanged();
  }

  /**
   * Returns a new list holding the currently selected entries in table order; changing that list
   * does not affect the model.
   */
  public List<FieldSelection> getSelectedFields() {
    List<FieldSelection> selectedList = new ArrayList<FieldSelection>();
    for (FieldSelection field : fieldSelections) {
      if (field.isSelected()) {
        selectedList.add(field);
      }
    }
    return selectedList;
  }

  public List<FieldSelection> getAllFieldSelections() {
    return fieldSelections;
  }

  public int getRowCount() {
    return fieldSelections.size();
  }

  @Override
  public String getColumnName(int column) {
    return columnNames[column];
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  /**
   * Reporting Boolean for column 0 makes JTable draw and edit that column as a checkbox. Any index
   * other than 0 or 1 throws.
   */
  @Override
  public Class<?> getColumnClass(int columnIndex) {
    switch (columnIndex) {
    case 0:
      return Boolean.class;
    case 1:
      return String.class;
    default:
      throw new IllegalStateException("unexpected column choice");
    }
  }

  /**
   * Only the checkbox column can be edited; the name column is read-only.
   */
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    switch (columnIndex) {
    case 0:
      return true;
    default:
      return false;
    }
  }

  /**
   * A checkbox edit updates the entry, relabels the bulk button and fires a single-cell update.
   * ItemSelectionTable listens for that event shape in its own model.
   */
  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    FieldSelection field = fieldSelections.get(rowIndex);
    switch (columnIndex) {
    case 0:
      field.setSelected((Boolean) aValue);
      updateButtonsAfterStatusChange();
      this.fireTableCellUpdated(rowIndex, columnIndex);
      break;
    default:
      throw new IllegalStateException("unexpected column choice");
    }
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    FieldSelection field = fieldSelections.get(rowIndex);
    switch (columnIndex) {
    case 0:
      return field.isSelected();
    case 1:
      // The name column shows the field's longName, so the FormField of every row must be
      // non-null.
      return field.getFormField().longName();
    default:
      throw new IllegalStateException("unexpected column choice");
    }
  }
}
