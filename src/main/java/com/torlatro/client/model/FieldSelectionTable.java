package com.torlatro.client.model;

import com.torlatro.client.ui.ButtonInTableMouseAdapter;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

/**
 * A JTable listing fields with a checkbox column for selecting them.
 */
public class FieldSelectionTable extends JTable {
  public FieldSelectionTable(JButton btnSelectOrClearAllForms) {
    super(new FieldSelectionTableModel(btnSelectOrClearAllForms));

    this.addMouseListener(new ButtonInTableMouseAdapter());

    TableColumnModel tcm = this.getColumnModel();
    // Column 0 is fixed to the header's preferred width, at least 30 pixels, so the checkbox
    // column never stretches.
    int width = this.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(null,
        tcm.getColumn(0).getHeaderValue(), false, false, 0, 0).getPreferredSize().width;

    width = Math.max(width, 30);
    tcm.getColumn(0).setMinWidth(width);
    tcm.getColumn(0).setMaxWidth(width);
    tcm.getColumn(0).setPreferredWidth(width);

    this.setFillsViewportHeight(true);
  }

  public void setFieldSelectionList(List<FieldSelection> fieldList) {
    ((FieldSelectionTableModel) this.dataModel).setFieldList(fieldList);
  }

  /**
   * sets the isSelected flag to true for the fields that match the field list, and to false for all others
   */
  public void markSelected(List<FieldSelection> fieldList) {
    for (FieldSelection field : ((FieldSelectionTableModel) this.dataModel).getAllFieldSelections()) {
      // contains uses FieldSelection identity, so only the same instances are marked, not
      // equal-looking copies.
      if (fieldList.contains(field)) {
        field.setSelected(true);
      } else {
        field.setSelected(false);
      }
    }
    // tells the table and the select/clear button of the new flags
    setFieldSelectionList(((FieldSelectionTableModel) this.dataModel).getAllFieldSelections());
  }

  public List<FieldSelection> getSelectedFields() {
    return ((FieldSelectionTableModel) this.dataModel).getSelectedFields();
  }

  public void selectAllFields(boolean selectAll) {
    for (FieldSelection field : ((FieldSelectionTableModel) this.dataModel).getAllFieldSelections()) {
      field.setSelected(selectAll);
    }
    setFieldSelectionList(((FieldSelectionTableModel) this.dataModel).getAllFieldSelections());
  }

}
