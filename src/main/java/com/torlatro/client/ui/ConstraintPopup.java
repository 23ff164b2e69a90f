/*
 * Shows a generated constraint expression and its error message in a one-row, two-column table,
 * with optional notes below, so the user can copy both cells into a form definition. Opening it
 * focuses the table and selects every cell, ready for a copy keystroke; ESC hides and disposes it.
 */
package com.torlatro.client.ui;

import com.torlatro.client.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class ConstraintPopup extends JDialog implements EscapableWindow
{

	/**
	 * Kept as a field so setVisible can focus it and select its contents.
	 */
	private final JTable tblConstraint;

	/**
	 * additionalNotes must not be null, since it is trimmed unconditionally; blank or
	 * whitespace-only notes add no notes row.
	 */
	public ConstraintPopup(Window owner, String constraintText, String constraintViolationText, String additionalNotes )
	{
		// Document-modal, so showing it blocks until it is closed.
		super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
		setResizable(false);
		
		setTitle("EXPRESSION AND ERROR MESSAGE");
		setBounds(100, 100, 372, 300);
		getContentPane().setLayout(new BorderLayout());

		// Top part JPanel:
		{
			JPanel mainPanel = new JPanel();
			mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(mainPanel, BorderLayout.CENTER);
			mainPanel.setLayout(new GridBagLayout());
			{
				JEditorPane description = ComponentUtils.createHtmlLabel("Copy the highlighted constraint and error message to your clipboard by pressing ctrl+c or cmd+c, then right-click on the <b>constraint</b> column in your form definition, click Paste Special, then click to paste as Text.");
				GridBagConstraints descriptionConstraints = new GridBagConstraints();
				descriptionConstraints.weightx = 1;
				descriptionConstraints.anchor = GridBagConstraints.WEST;
				descriptionConstraints.fill = GridBagConstraints.HORIZONTAL;
				descriptionConstraints.insets = new Insets(0, 0, 20, 0);
				descriptionConstraints.gridx = 0;
				descriptionConstraints.gridy = 0;
				mainPanel.add(description, descriptionConstraints);
			}

			{
				// A single row whose two cells line up with the two column names below.
				String[][] rowData = new String[][] { new String[] { constraintText, constraintViolationText }};
				String[] columnNames = new String[] { "Expression", "Error Message" };
				tblConstraint = new JTable(rowData, columnNames);
				GridBagConstraints textFieldConstraints = new GridBagConstraints();
				textFieldConstraints.insets = new Insets(10, 0, 0, 0);
				textFieldConstraints.anchor = GridBagConstraints.WEST;
				textFieldConstraints.weightx = 1;
				textFieldConstraints.weighty = 1;
				textFieldConstraints.fill = GridBagConstraints.BOTH;
				textFieldConstraints.insets = new Insets(0, 0, 0, 0);
				textFieldConstraints.gridx = 0;
				textFieldConstraints.gridy = 1;
				// The scroll pane makes the column headers appear; a JTable outside a scroll pane
				// shows no header.
				JScrollPane scrollPane = new JScrollPane(tblConstraint);
				mainPanel.add(scrollPane, textFieldConstraints);
			}
			
			// Notes go in row 2 only when they contain non-whitespace text; for example "  " adds
			// nothing.
			if (additionalNotes.trim().length() > 0)
			{
				{
					JEditorPane notes = ComponentUtils.createHtmlLabel(additionalNotes);
					GridBagConstraints notesConstraints = new GridBagConstraints();
					notesConstraints.weightx = 1;
					notesConstraints.anchor = GridBagConstraints.WEST;
					notesConstraints.fill = GridBagConstraints.HORIZONTAL;
					notesConstraints.insets = new Insets(20, 0, 0, 0);
					notesConstraints.gridx = 0;
					notesConstraints.gridy = 2;
					mainPanel.add(notes, notesConstraints);
				}
			}
		}

		// Bottom part JPanel:
		{
			JPanel savePanel = new JPanel();
			// Holds a single right-aligned Close button.
			savePanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(savePanel, BorderLayout.SOUTH);
			EscapableButton btnCancel = new EscapableButton("Close");
			savePanel.add(btnCancel);
		}
	}

	
	@Override
	public void setVisible(boolean visible)
	{
		// Focus and selection are set before showing, because for this modal dialog
		// super.setVisible(true) does not return until it is closed.
		if (visible)
		{
			ComponentUtils.setFocusOn(tblConstraint);
			tblConstraint.selectAll();
		}
		super.setVisible(visible);
	}
	
	@Override
	public void onEscPressed()
	{
		// Hides the popup, then releases its window resources.
		setVisible(false);
		dispose();
	}

}
