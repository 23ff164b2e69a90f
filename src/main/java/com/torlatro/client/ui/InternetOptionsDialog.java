/*
 * Shows the proxy settings panel in a document-modal dialog with OK and Cancel buttons. Each time
 * the dialog is shown, the panel is refilled from the stored preferences, so edits abandoned with
 * Cancel or Escape don't carry over to the next opening. OK saves through the panel and hides the
 * dialog only if saving succeeds; on failure an error box appears and the dialog stays open.
 */
package com.torlatro.client.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class InternetOptionsDialog extends JDialog implements EscapableWindow, ActionListener {
	
	private static final String OK_COMMAND = "OK";
	private static final String CANCEL_COMMAND = "Cancel";
	private final InternetOptionsPanel internetOptionsPanel;

	public InternetOptionsDialog(Window window) {		
		super(window, Dialog.ModalityType.DOCUMENT_MODAL);
		// Hiding instead of disposing keeps the dialog and its panel reusable for the next
		// setVisible(true).
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setTitle("Internet options");
		setBounds(100, 100, 450, 390);		
		getContentPane().setLayout(new BorderLayout());	
		internetOptionsPanel = new InternetOptionsPanel();
		internetOptionsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(internetOptionsPanel, BorderLayout.CENTER);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton okButton = new JButton("OK");
		okButton.setActionCommand(OK_COMMAND);
		okButton.addActionListener(this);
		buttonPane.add(okButton);
		
		// Enter triggers OK, so it goes through the same validation and save.
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton(CANCEL_COMMAND);			
		cancelButton.setActionCommand(CANCEL_COMMAND);
		cancelButton.addActionListener(this);
		buttonPane.add(cancelButton);
	}
	
	@Override
	public void setVisible(boolean visible) {
		if (visible) {	
			// Loading must come first, because enabling the host and port fields follows the
			// freshly loaded checkbox state.
			internetOptionsPanel.loadPreferences();
			internetOptionsPanel.updateUIAccordingToSelections();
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
		String command = e.getActionCommand();
		if (OK_COMMAND.equals(command)) {
			try {
				internetOptionsPanel.savePreferences();
			} catch (Exception ex) {
				// Shows the validation message from the panel; returning here keeps the dialog
				// open for correction.
				JOptionPane.showMessageDialog(this, ex.getMessage(), "Error while saving preferences.", JOptionPane.ERROR_MESSAGE);
				return;
			}				
			close();
		} else if (CANCEL_COMMAND.equals(command)) {
			close();
		}
	}

}
