/*
 * A button that shows an InitializableDialog when clicked and holds an OK or Cancel result for it.
 * The constructor hands the button to the dialog through setOpenerButton. While the dialog is
 * being initialized and shown, the button is disabled, and the finally block enables it again even
 * if initialize throws.
 */
package com.torlatro.client.ui;

import com.torlatro.client.util.ComponentUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class DialogOpenerButton extends JButton implements ActionListener {
	
	public static final int DIALOG_RESULT_CANCEL = 0;
	public static final int DIALOG_RESULT_OK = 1;
	
	private InitializableDialog dialog;
	/**
	 * Starts as Cancel, so a dialog that never sets a result reads as cancelled.
	 */
	private int dialogResult = DIALOG_RESULT_CANCEL;
	
	public DialogOpenerButton(String text, InitializableDialog dialog){
		super(text);
		this.addActionListener(this);
		this.dialog = dialog;
		this.dialog.setOpenerButton(this);
	}

	public int getDialogResult() {
		return dialogResult;
	}

	public void setDialogResult(int dialogResult) {
		this.dialogResult = dialogResult;
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			setEnabled(false);
			dialog.initialize();
			ComponentUtils.centerWindowInScreen(dialog);
			dialog.setVisible(true);
		} finally {
			setEnabled(true);
		}
	}
	
	public void disposeDialog(){
		// A null check, so calling this when there is no dialog is a no-op.
		if (dialog != null) {
			dialog.dispose();
		}
	}
}
