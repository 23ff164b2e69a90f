/*
 * Displays item selections in a table with a checkbox column, a name column and, when an edit
 * button creator is provided, a third column of buttons. Checking a row clicks that row's
 * field-dialog button; if the dialog ends with result 0, the row is unchecked again. Column widths
 * are set from the checkbox header's width, and row height is raised to fit the buttons. The
 * remaining methods pass straight through to ItemSelectionTableModel.
 */
package com.torlatro.client.model;

import com.torlatro.client.ui.ButtonCreator;
import com.torlatro.client.ui.ButtonInTableCellRenderer;
import com.torlatro.client.ui.DialogOpenerButton;
import com.torlatro.client.ui.ButtonInTableMouseAdapter;

import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A JTable listing items with a checkbox column and an optional edit button column.
 */
public class ItemSelectionTable extends JTable {
  public ItemSelectionTable(Window parentWindow, JButton btnSelectOrClearAllForms, ButtonCreator editButtonCreator) {
    super(new ItemSelectionTableModel(parentWindow, btnSelectOrClearAllForms, editButtonCreator));

    this.addMouseListener(new ButtonInTableMouseAdapter());

    // Only update events on column 0 whose new value is true lead to the dialog, so unchecking a
    // row, and the reset to false done below, do not reopen it.
    getModel().addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent e) {
        int col = e.getColumn();
        if (e.getType() == TableModelEvent.UPDATE && col == 0) {
          TableModel model = (TableModel) e.getSource();
          int row = e.getFirstRow();
          Object value = model.getValueAt(row, col);
          if (value instanceof Boolean && (Boolean) value == true) {
            // checking an item opens its field dialog
            Object cell = getValueAt(row, 2);
            // The dialog opens only when the column-2 cell holds a DialogOpenerButton; for any
            // other cell type, checking the row does nothing more.
            if(DialogOpenerButton.class.isAssignableFrom(cell.getClass())){
              DialogOpenerButton button = (DialogOpenerButton) cell;
              button.doClick();

              // A result of 0 from the dialog undoes the check. This fires another column-0
              // update, but its value is false, so the listener ignores it.
              if(button.getDialogResult() == 0) {
                setValueAt(false, row, 0);
              }
            }

          }
        }
      }
    });

    TableColumnModel tcm = this.getColumnModel();
    // The checkbox column is fixed at its header's preferred width, but never narrower than 30
    // pixels.
    int width = this.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(null,
        tcm.getColumn(0).getHeaderValue(), false, false, 0, 0).getPreferredSize().width;

    width = Math.max(width, 30);
    tcm.getColumn(0).setMinWidth(width);
    tcm.getColumn(0).setMaxWidth(width);
    tcm.getColumn(0).setPreferredWidth(width);

    // A third column exists only when the model was given a button creator. It gets the button
    // renderer, a fixed width of 130 pixels, and rows 28 pixels high so the buttons fit.
    if(tcm.getColumnCount() == 3){
      tcm.getColumn(2).setCellRenderer(new ButtonInTableCellRenderer());
      int btnWidth = 130;
      int btnHeight = 28;
      tcm.getColumn(2).setMinWidth(btnWidth);
      tcm.getColumn(2).setMaxWidth(btnWidth);
      tcm.getColumn(2).setPreferredWidth(btnWidth);
      setRowHeight(btnHeight);
    }

    // Other columns prefer five times the checkbox width, e.g. 30 gives 150. Column 2 still stays
    // at 130 because setPreferredWidth is clamped to the column's min and max.
    for (int i = 1; i < tcm.getColumnCount(); i++) {
      tcm.getColumn(i).setPreferredWidth(width * 5);
    }

    this.setFillsViewportHeight(true);
  }

  /**
   * The given list replaces the model's rows.
   */
  public void setFormSelectionList(List<ItemSelection> itemSelections) {
    ((ItemSelectionTableModel) this.dataModel).setItemSelectionList(itemSelections);
  }

  /**
   * Reads the selection from the model, so the result reflects the rows' current checkbox states.
   */
  public List<ItemSelection> getSelectedForms() {
    return ((ItemSelectionTableModel) this.dataModel).getSelectedForms();
  }

  /**
   * Asks the model to dispose of any field dialogs it holds; call it when the table is no longer
   * needed.
   */
  public void disposeFieldDialogs(){
    ((ItemSelectionTableModel) this.dataModel).disposeFieldDialogs();
  }
}
