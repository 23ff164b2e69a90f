/*
 * A modal dialog that lists the devices reported by OsUtils and lets the user pick one as the
 * external drive. Each time it is shown, it rebuilds the list and preselects the device whose path
 * matches the saved external drive path, or the first device. OK, Enter (the default button) and a
 * double-click all close it successfully, but only when a device is selected. Cancel and Escape
 * close it without success. Callers should read isSuccessful after setVisible(true) returns, and
 * call getSelectedDrive only when that is true.
 */
package com.torlatro.client.ui;

import com.torlatro.client.util.Device;
import com.torlatro.client.util.OsUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import org.vellalia.briefcase.model.BriefcasePreferences;

public class DriveSelectionDialog extends JDialog implements EscapableWindow {
	
	public final static String OK = "OK";
	public final static String CANCEL = "Cancel";
	
	private boolean successful = false;
	private JButton btnOk;
	private JButton btnCancel;
	private JList driveList;
	
	public boolean isSuccessful() {
		return successful;
	}
	
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			initialize();
		}
		super.setVisible(visible);
	}

	private void initialize() {
		// an earlier showing's result does not count for this one
		successful = false;
		Device defaultExternalDrive = null;
		String sPreviousExternalDrivePath = BriefcasePreferences.getExternalDrivePath();
		
		// A new model replaces the old one, so entries from earlier showings never pile up.
		DefaultListModel model = new DefaultListModel<Device>();
		for (Device drive : OsUtils.getOS().getDevices()) {
			model.addElement(drive);
			// The path match ignores case. If several devices match, the last one in the list is
			// preselected.
			if (drive.getPath().equalsIgnoreCase(sPreviousExternalDrivePath)) {
				defaultExternalDrive = drive;
			}
		}
		driveList.setModel(model);
		// If there is no match, the first device is selected. If the list is empty, nothing is
		// selected, and OK then does nothing.
		if (defaultExternalDrive == null) {
			if (model.getSize() > 0) {
				driveList.setSelectedIndex(0);
			}
		} else {
			driveList.setSelectedValue(defaultExternalDrive, true);
		}
		
	}

	/**
	 * Create the dialog.
	 */
	public DriveSelectionDialog(Window w) {
		// DOCUMENT_MODAL blocks the owner's window hierarchy, and setVisible(true) does not return
		// until the dialog is hidden.
		super(w, ModalityType.DOCUMENT_MODAL);
		setResizable(false);
		setTitle("Select external drive...");
		setBounds(100, 100, 258, 337);
		getContentPane().setLayout(new BorderLayout());
		{
			JPanel centerPanel = new JPanel();
			centerPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
			getContentPane().add(centerPanel, BorderLayout.CENTER);
			centerPanel.setLayout(new BorderLayout(0, 0));
			{
				JScrollPane scrollPane = new JScrollPane();
				driveList = new JList();
				driveList.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent event) {
						// A double-click uses whatever is selected at that moment, through the
						// same check as OK.
						if (event.getClickCount() == 2) {
							closeSuccessfully();
						}
					}
				});
				driveList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				scrollPane.setViewportView(driveList);
				centerPanel.add(scrollPane);
			}
		}
		{
			JPanel southPanel = new JPanel();
			southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(southPanel, BorderLayout.SOUTH);
			{
				btnOk = new JButton(OK);
				btnOk.setActionCommand(OK);
				southPanel.add(btnOk);
				// As the default button, OK is also triggered by Enter.
				getRootPane().setDefaultButton(btnOk);
			}
			{
				btnCancel = new JButton(CANCEL);
				btnCancel.setActionCommand(CANCEL);
				southPanel.add(btnCancel);
			}
			ButtonListener bl = new ButtonListener();
			btnOk.addActionListener(bl);
			btnCancel.addActionListener(bl);
		}
	}

	/**
	 * Call this only after a successful close: with nothing selected, getSelectedValue returns
	 * null and getPath throws NullPointerException.
	 */
	public File getSelectedDrive() {
		Device selectedDevice = (Device) driveList.getSelectedValue();
		return new File(selectedDevice.getPath());
	}

	@Override
	public void onEscPressed() {
		closeUnsuccessfully();
	}

	protected void closeUnsuccessfully() {
		successful = false;
		setVisible(false);
	}

	protected void closeSuccessfully() {
		// A selected index of -1 means no selection, so the dialog stays open.
		if (driveList.getSelectedIndex() == -1) {
			return;
		}
		successful = true;
		setVisible(false);
	}

	class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			if (OK.equals(command)) {
				closeSuccessfully();
			} else if (CANCEL.equals(command)) {
				closeUnsuccessfully();
			}
		}
	}

}
