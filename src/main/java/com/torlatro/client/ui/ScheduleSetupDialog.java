/*
 * A modal dialog that asks for a repeat interval as a number plus a unit (minutes, hours or days)
 * and converts it to whole seconds. Pressing Schedule trims the text and ignores empty input.
 * Otherwise it runs validateSchedule, which rejects non-numbers, values at or below zero, and
 * anything over 30 days, each with an error box. Only a valid entry sets RESULT_OK, stores the
 * seconds and closes the dialog. Cancel sets RESULT_CANCELLED, and Escape closes without changing
 * the result. Callers read getDialogResult and getScheduleInSeconds once setVisible(true) returns.
 */
package com.torlatro.client.ui;

import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.LimitDocument;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class ScheduleSetupDialog extends JDialog implements ActionListener, EscapableWindow {
	
	private static final String SCHEDULE_LABEL = "Schedule";
	private static final String SCHEDULE_COMMAND = "ScheduleCommand";
	
	private static final String CANCEL_LABEL = "Cancel";
	private static final String CANCEL_COMMAND = "CancelCommand";
	
	public static final int RESULT_CANCELLED = 0;
	/**
	 * Evaluates to 1.
	 */
	public static final int RESULT_OK = RESULT_CANCELLED + 1;
	
	private static final String DIALOG_TITLE = "Scheduling options...";
	
	private static final String INVALID_SCHEDULE = "Invalid schedule";
	private static final String NEGATIVE_OR_ZERO_TIME_MESSAGE = "Please enter a number that will result in a positive (non-zero) schedule time.";
	private static final String PLEASE_ENTER_ONLY_NUMBERS = "Please enter only numbers.";
	
	/**
	 * Kept as a double so the limit checks compare directly with the parsed value; the message
	 * casts it to int so the text reads 30 rather than 30.0.
	 */
	private static final double MAXIMUM_SCHEDULE_IN_DAYS = 30;
	private static final String MAXIMUM_SCHEDULING_TIME_IN_DAYS_MESSAGE_FORMAT = "The maximum scheduling time is %d days.";
	private static final String MAXIMUM_SCHEDULING_TIME_IN_DAYS_MESSAGE = String.format(MAXIMUM_SCHEDULING_TIME_IN_DAYS_MESSAGE_FORMAT, (int)MAXIMUM_SCHEDULE_IN_DAYS);
	
	private JTextField timeTf;
	private JComboBox timeCb;
	private static final String PROMPT_LABEL = "Schedule every...";
	
	/**
	 * Stays cancelled unless a valid Schedule press changes it, so closing the window any other
	 * way reports cancellation.
	 */
	private int dialogResult = RESULT_CANCELLED;
	/**
	 * Remains 0 until validateSchedule succeeds.
	 */
	private long timeInSeconds = 0;

	public ScheduleSetupDialog(Window parent) {
		// Document-modal blocks input to the parent's window tree, and setVisible(true) does not
		// return until the dialog is hidden.
		super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
		setTitle(DIALOG_TITLE);
		setBounds(0,0, 270, 160);
		getContentPane().setLayout(new BorderLayout());
		
		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(10, 15, 15, 15));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new GridBagLayout());
		
		JLabel lblNewLabel = new JLabel(PROMPT_LABEL);
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 0);
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.gridwidth = 2;
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 0;
		contentPanel.add(lblNewLabel, gbc_lblNewLabel);
		
		timeTf = new JTextField();
		timeTf.setDocument(new LimitDocument(10));
		GridBagConstraints gbc_timeTf = new GridBagConstraints();
		gbc_timeTf.insets = new Insets(0, 0, 0, 5);
		gbc_timeTf.fill = GridBagConstraints.BOTH;
		gbc_timeTf.gridx = 0;
		gbc_timeTf.gridy = 1;
		gbc_timeTf.weightx = 1;
		contentPanel.add(timeTf, gbc_timeTf);
		timeTf.setColumns(10);
		
		timeCb = new JComboBox();
		// validateSchedule picks the multiplier by index, so the order minutes, hours, days must
		// stay as it is.
		timeCb.setModel(new DefaultComboBoxModel(new String[] {"minutes ", "hours ", "days "}));
		GridBagConstraints gbc_minutesCb = new GridBagConstraints();
		gbc_minutesCb.fill = GridBagConstraints.HORIZONTAL;
		gbc_minutesCb.gridx = 1;
		gbc_minutesCb.gridy = 1;
		contentPanel.add(timeCb, gbc_minutesCb);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		{
			JButton okButton = new JButton(SCHEDULE_LABEL);
			okButton.setActionCommand(SCHEDULE_COMMAND);
			okButton.addActionListener(this);
			buttonPanel.add(okButton);
			// Pressing Enter in the text field triggers Schedule.
			getRootPane().setDefaultButton(okButton);
		}
		{
			JButton cancelButton = new JButton(CANCEL_LABEL);
			cancelButton.setActionCommand(CANCEL_COMMAND);
			cancelButton.addActionListener(this);
			buttonPanel.add(cancelButton);
		}
	}

	public int getDialogResult() {
		return dialogResult;
	}
	public long getScheduleInSeconds() {
		return timeInSeconds;
	}
	
	/**
	 * Validates the schedule time entered by the user. Populates timeInSeconds if everything is fine
	 */
	protected boolean validateSchedule(String enteredTime) {
		try {
			// Decimals are accepted, so 1.5 with hours selected gives 1.5 * 3600 = 5400 seconds.
			double value = Double.parseDouble(enteredTime);
			if(value <= 0) {
				JOptionPane.showMessageDialog(this, ScheduleSetupDialog.NEGATIVE_OR_ZERO_TIME_MESSAGE, ScheduleSetupDialog.INVALID_SCHEDULE, JOptionPane.ERROR_MESSAGE);
					return false; 
			}
			
			int selectedIndex = timeCb.getSelectedIndex();
			
			double time;
			if(selectedIndex == 0) {  // minutes
				// The limit here is 30 * 24 * 60 = 43200 minutes: 43200 is accepted as 2592000
				// seconds, and 43201 is rejected.
				if(value > (MAXIMUM_SCHEDULE_IN_DAYS * 24 * 60)) {
					JOptionPane.showMessageDialog(this, MAXIMUM_SCHEDULING_TIME_IN_DAYS_MESSAGE, ScheduleSetupDialog.INVALID_SCHEDULE, JOptionPane.ERROR_MESSAGE);
					return false; 
				}
				time = value * 60;
			}else if(selectedIndex == 1) {
				// The limit here is 30 * 24 = 720 hours.
				if(value > (MAXIMUM_SCHEDULE_IN_DAYS * 24)) {
					JOptionPane.showMessageDialog(this, MAXIMUM_SCHEDULING_TIME_IN_DAYS_MESSAGE, ScheduleSetupDialog.INVALID_SCHEDULE, JOptionPane.ERROR_MESSAGE);
					return false; 
				}
				time = value * 60 *  60;
			}else if(selectedIndex == 2) {
				if(value > MAXIMUM_SCHEDULE_IN_DAYS) {
					JOptionPane.showMessageDialog(this, MAXIMUM_SCHEDULING_TIME_IN_DAYS_MESSAGE, ScheduleSetupDialog.INVALID_SCHEDULE, JOptionPane.ERROR_MESSAGE);
					return false; 
				}
				time = value * 24 * 60 *  60;
			}else {
				JOptionPane.showMessageDialog(this, "Unknown scheduling option.", ScheduleSetupDialog.INVALID_SCHEDULE, JOptionPane.ERROR_MESSAGE);
				return false;
			}
				
			// Math.rint rounds to the nearest whole second, for example 0.01 minutes = 0.6
			// seconds, which becomes 1.
			timeInSeconds = (long)Math.rint(time);
			
			return true;
		}catch(NumberFormatException ex) {
			JOptionPane.showMessageDialog(this, ScheduleSetupDialog.PLEASE_ENTER_ONLY_NUMBERS, ScheduleSetupDialog.INVALID_SCHEDULE, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Each time the dialog is shown, it is centred, focus goes to the text field and the unit
		// resets to minutes; the previously typed text is kept.
		if(visible) {
			ComponentUtils.centerWindowInScreen(this);
			ComponentUtils.setFocusOn(timeTf);
			timeCb.setSelectedIndex(0);
		}
		super.setVisible(visible);
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		String command = actionEvent.getActionCommand();
		
		if(SCHEDULE_COMMAND.equals(command)) {
			String enteredTimeStr = timeTf.getText().trim();
			
			// Empty input does nothing: no message appears and the dialog stays open.
			if(enteredTimeStr.length() == 0) {
				return;
			}
			
			if(validateSchedule(enteredTimeStr)) {
				dialogResult = RESULT_OK;
				close();
			} 
			
		}else if(CANCEL_COMMAND.equals(command)) {
			dialogResult = RESULT_CANCELLED;
			close();			
		}
	}
	
	/**
	 * Hiding the dialog first ends the modal wait in the caller, then dispose releases the window
	 * resources.
	 */
	private void close() {
		setVisible(false);
		dispose();
	}

	@Override
	public void onEscPressed() {
		close();
	}

}
