/*
 * Renders table cells as underlined blue link text. Registered as a mouse listener on a JTable, it
 * tracks the hovered cell, shows a hand cursor over columns whose class is URLItem, and opens a
 * clicked link in the desktop browser. The renderer and the listener share the row, col and
 * isRollover fields, and every handler casts the event source to JTable, so it must be attached to
 * a table.
 */
package com.torlatro.client.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class URLRenderer extends DefaultTableCellRenderer  implements MouseListener, MouseMotionListener {
	private static final long serialVersionUID = -1715659787535448539L;
	
	/**
	 * A value of -1 marks that no cell is hovered.
	 */
	private int row = -1, col = -1;
	private boolean isRollover;
	

	public URLRenderer() {
	}
	
	
	@Override 
	public Component getTableCellRendererComponent( JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column) {
		// Passes false for hasFocus, so the focused cell gets no focus border.
		super.getTableCellRendererComponent(table, object, isSelected, false, row, column);
		String qualifiedText = "";
		if(object != null) qualifiedText = object.toString();
		
		// A null value renders as an empty link.
		this.setText("<html><u><font color='blue'>" + qualifiedText + "</font></u></html>");
		
		return this;
	}
	
	
	// return true while hovering over a cell
    protected boolean isRolloverCell(JTable table, int row, int column) {
      return !table.isEditing() && this.row == row && col == column && isRollover;
    }
    
    
    private boolean isURLColumn(JTable table, int column) {
    	// Column -1, which columnAtPoint returns outside all columns, is rejected before
    	// getColumnClass is called.
    	return column >= 0 && table.getColumnClass(column).equals(URLItem.class);
    }
    
    
    // MouseMotionListener implementation
    public void mouseMoved(MouseEvent e) {
		Rectangle repaintRect;
		
		JTable table = (JTable)e.getComponent();
		Point pt = e.getPoint();
		int prevRow = row;
		int prevCol = col;
		boolean wasRollover = isRollover;
		row = table.rowAtPoint(pt);
		col = table.columnAtPoint(pt);
		isRollover = isURLColumn(table, col);
		
		// Moving within the same cell changes nothing, so nothing is repainted.
		if(row == prevRow && col == prevCol && isRollover == wasRollover) {
			return;
		}
		
		// Moving between cells outside link columns needs no repaint or cursor change.
		if(!isRollover && !wasRollover) {
			return;
		}

      if (isRollover) {
    	  Rectangle newRect = table.getCellRect(row, col, false);
          if (wasRollover) {
        	  // Moving from one link cell to another repaints the union of both rectangles, so the
        	  // old cell loses its hover look and the new one gains it.
        	  repaintRect = newRect.union(table.getCellRect(prevRow, prevCol, false));
          } else {
            repaintRect = newRect;
          }

    	  table.setCursor(new Cursor(Cursor.HAND_CURSOR));
      } else {
    	  repaintRect = table.getCellRect(prevRow, prevCol, false);
    	  table.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }

      table.repaint(repaintRect);
    }

    public void mouseDragged(MouseEvent e) {}

    
    // MouseListener implementation
    public void mouseEntered(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}

    
    /**
     * Leaving the table clears the hover state, repaints the last link cell and restores the
     * default cursor.
     */
    public void mouseExited(MouseEvent e) {
      JTable table = (JTable) e.getComponent();
      if(isURLColumn(table, col)) {
    	  Rectangle repaintRect = table.getCellRect(row, col, false);
    	  row = -1;
    	  col = -1;
    	  isRollover = false;
    	  table.repaint(repaintRect);
      }
      table.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
	
    public void mouseClicked(MouseEvent e) {
		JTable table = (JTable)e.getComponent();
		Point pt = e.getPoint();
		// The cell is recomputed from the click point instead of from the hover fields.
		int col = table.columnAtPoint(pt);
      
		if(isURLColumn(table, col)) {
			int row = table.rowAtPoint(pt);
			URLItem linkItem = (URLItem)table.getValueAt(row, col);
			
			try {
				// Opens the URL only where the Desktop API is supported; failures are printed and
				// otherwise ignored.
				if (Desktop.isDesktopSupported()) {
					Desktop.getDesktop().browse(linkItem.getUrl().toURI());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
    }
}
