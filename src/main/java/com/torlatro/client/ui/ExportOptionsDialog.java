/*
 * A modal dialog that wraps an ExportOptionsPanel with OK and Cancel buttons. Each time it is
 * shown, it reloads the stored preferences into the panel, so edits made before an earlier Cancel
 * or Escape are discarded. OK saves through the panel and hides the dialog. If saving throws
 * FileSystemException, an error message is shown and the dialog stays open. Cancel, Escape and the
 * window's close box all only hide it. The instance is kept, so it can be shown again.
 */
package com.torlatro.client.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.vellalia.briefcase.model.FileSystemException;

public class ExportOptionsDialog extends JDialog implements EscapableWindow, ActionListener {
	
	private static final String OK_COMMAND = "OK";
	private static final String CANCEL_COMMAND = "Cancel";

	private final ExportOptionsPanel exportOptionsPanel;

	/**
	 * Create the dialog.
	 */
	public ExportOptionsDialog(Window owner) {
		super(owner, ModalityType.DOCUMENT_MODAL);
		// HIDE_ON_CLOSE keeps the dialog for reuse instead of disposing it.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setTitle("Export options");
		setBounds(100, 100, 540, 590);
		getContentPane().setLayout(new BorderLayout());
		exportOptionsPanel = new ExportOptionsPanel(this, null);
		exportOptionsPanel.setBorder(new EmptyBorder(5,5,5,5));
		getContentPane().add(exportOptionsPanel, BorderLayout.CENTER);
		
		JPanel panelSouth = new JPanel();
		panelSouth.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(panelSouth, BorderLayout.SOUTH);
		
		final JButton btnOk = new JButton("OK");
		btnOk.setActionCommand(OK_COMMAND);
		btnOk.addActionListener(this);
		panelSouth.add(btnOk);
		getRootPane().setDefaultButton(btnOk);
		
		final JButton btnCancel = new JButton("Cancel");
		btnCancel.setActionCommand(CANCEL_COMMAND);
		btnCancel.addActionListener(this);
		panelSouth.add(btnCancel);
	}

	@Override
	public void setVisible(boolean visible){
		if(visible){
			// Loading must come first, so that the enabled states are computed from the freshly
			// loaded checkboxes.
			exportOptionsPanel.loadPreferences();
			exportOptionsPanel.updateUIAccordingToSelections();
		}
		super.setVisible(visible);
	}
	
	protected void close() {
		setVisible(false);
	}

	@Override
	public void onEscPressed() {
		close();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final String actionCommand = e.getActionCommand();
		if(OK_COMMAND.equals(actionCommand)){
			try {
				exportOptionsPanel.savePreferences();
			} catch (FileSystemException e1) {
				JOptionPane.showMessageDialog(this, e1.getMessage(),
						"Error while storing preferences.", JOptionPane.ERROR_MESSAGE);
				// Returning here skips close, so the user can retry OK or cancel.
				return;
			}
			close();
		} else if(CANCEL_COMMAND.equals(actionCommand)){
			close();
		}
		
	}
}
