/*
 * Shows a dialog during Wi-Fi sync and acts as the WiFiListener that receives its events. The
 * constructor adds one label per line of the /localWifi.txt resource, then a StatsPanel, then an
 * empty filler row, and packs the window to fit. The counting callbacks each bump one counter in
 * StatsPanel, which then rewrites all three labels. The prompt callbacks ask a Yes/No question and
 * return true only on Yes, while onException logs the error and publishes it. Close hides and
 * disposes the dialog.
 */
package com.torlatro.client.ui;

import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.form.FormMetaData;
import com.torlatro.client.util.ClientUtils;
import com.torlatro.commons.utils.FormInfo;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.IOUtils;
import org.bushe.swing.event.EventBus;

public class LocalWiFiDialog extends JDialog implements ActionListener, WiFiListener
{
	public static final String	CLOSE													= "Close";
	public static final String	CLOSE_COMMAND											= "CloseCommand";
	/**
	 * Prompt templates: each first %s takes the form ID, and the second %s of the updated-form
	 * message takes the version text.
	 */
	private static final String NEW_FORM_CONFIRMATION_MESSAGE_FORMAT = "A device wants to send data for a new form (form ID %s)." + ClientUtils.LINE_SEPARATOR + "Is it okay to add this form to your local storage?";
	private static final String UPDATED_FORM_CONFIRMATION_MESSAGE_FORMAT = "A device wants to send data for a new form version (form ID %s, version %s)." + ClientUtils.LINE_SEPARATOR + "Is it okay to update this form in your local storage?";
	private static final String UPDATED_FORM_ATTACHMENTS_CONFIRMATION_MESSAGE_FORMAT = "An incoming form definition for form ID %s has one or more attachments that differ" + ClientUtils.LINE_SEPARATOR + "from what is already stored locally for that form." + ClientUtils.LINE_SEPARATOR + ClientUtils.LINE_SEPARATOR + "Accept the incoming attachments? (Answer No to keep what is already in local storage.)";

	private StatsPanel statsPanel;
	
	@SuppressWarnings("unchecked")
	public LocalWiFiDialog(Window owner) throws IOException
	{
		// DOCUMENT_MODAL blocks input to the owner's window hierarchy while the dialog is open.
		super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
		setTitle("Wi-fi sync enabled");
		getContentPane().setLayout(new BorderLayout());

		JPanel panelGrid = new JPanel();
		panelGrid.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 0, 5), new BevelBorder(BevelBorder.RAISED, null, null, null, null)));
		getContentPane().add(panelGrid, BorderLayout.CENTER);
		// row counts grid rows as they are added, so the stats and the filler land directly below
		// however many lines the resource holds.
		int row = 0;
		{
			panelGrid.setLayout(new GridBagLayout());
			
			// read prompt text from resources and write the lines
			List<String> lines;
			// Try-with-resources closes the stream; a read failure surfaces as the constructor's
			// IOException.
			try (InputStream in = getClass().getResourceAsStream("/localWifi.txt")) {
				lines = IOUtils.readLines(in, "UTF-8");
			}
			for (String line : lines)
			{
				JLabel lblLine = new JLabel(line);
				GridBagConstraints gbcLblLine = new GridBagConstraints();
				gbcLblLine.insets = new Insets(row == 0 ? 10 : 5, 10, 0, 5);
				gbcLblLine.anchor = GridBagConstraints.WEST;
				gbcLblLine.weightx = 1;
				gbcLblLine.gridx = 0;
				gbcLblLine.gridy = row++;
				panelGrid.add(lblLine, gbcLblLine);
			}

			// add the stats
			statsPanel = new StatsPanel();
			GridBagConstraints gbc_statsLabel = new GridBagConstraints();
			gbc_statsLabel.weightx = 1.0;
			gbc_statsLabel.insets = new Insets(10, 10, 5, 10);
			gbc_statsLabel.anchor = GridBagConstraints.WEST;
			gbc_statsLabel.gridx = 0;
			gbc_statsLabel.gridy = row++;
			panelGrid.add(statsPanel, gbc_statsLabel);
		}
		
		// add buttons panel
		JPanel panelButtons = new JPanel();
		panelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(panelButtons, BorderLayout.SOUTH);
		{
			// The only button; its CLOSE_COMMAND is the one command actionPerformed handles.
			JButton btnCancel = new JButton(CLOSE);
			btnCancel.setActionCommand(CLOSE_COMMAND);
			btnCancel.addActionListener(this);
			panelButtons.add(btnCancel);
		}

		// add an empty label that fills the remaining space of the grid
		JLabel lblSeparator = new JLabel();
		GridBagConstraints gbcLblSeparator = new GridBagConstraints();
		gbcLblSeparator.weightx = 1;
		// The filler is the only cell with vertical weight, so extra height goes to it and the
		// text and stats stay at the top.
		gbcLblSeparator.weighty = 1;
		gbcLblSeparator.insets = new Insets(10, 10, 5, 10);
		gbcLblSeparator.fill = GridBagConstraints.BOTH;
		gbcLblSeparator.gridx = 0;
		gbcLblSeparator.gridy = row;
		panelGrid.add(lblSeparator, gbcLblSeparator);
		
		// No fixed bounds are set; pack sizes the dialog to its content.
		pack();
	}

	public void onNewSubmission()
	{
		statsPanel.increaseIncomingData();
	}

	public void onOutgoingForm()
	{
		statsPanel.increaseOutgoingForms();
	}

	/**
	 * The stack trace goes to standard error, and the DebugLogAppendEvent on EventBus passes the
	 * same exception to any subscriber.
	 */
	public void onException(Exception e)
	{
		// print the stack trace
		e.printStackTrace();

		// plus also publish the error event
		EventBus.publish(new DebugLogAppendEvent(e));
	}

	public boolean promptForNewForm(FormInfo formInfo)
	{
		// Closing the prompt without answering returns CLOSED_OPTION, which is not YES_OPTION, so
		// it counts as a refusal.
		int optionPicked = JOptionPane.showConfirmDialog(this, String.format(NEW_FORM_CONFIRMATION_MESSAGE_FORMAT, formInfo.getFormMeta().getId()), "New form", JOptionPane.YES_NO_OPTION);
		return (optionPicked == JOptionPane.YES_OPTION);
	}

	public boolean promptForUpdatedForm(FormInfo formInfo, FormMetaData formMeta)
	{
		// Same Yes-only rule as promptForNewForm; the message names both the form ID and the
		// version.
		int optionPicked = JOptionPane.showConfirmDialog(this, String.format(UPDATED_FORM_CONFIRMATION_MESSAGE_FORMAT, formInfo.getFormMeta().getId(), formInfo.getVersionInfoForUI("")), "Updated form", JOptionPane.YES_NO_OPTION);
		return (optionPicked == JOptionPane.YES_OPTION);
	}

	public boolean promptForUpdatedFormAttachments(FormInfo formInfo)
	{
		// A true result accepts the incoming attachments, and false keeps the stored ones, as the
		// message tells the user.
		int optionPicked = JOptionPane.showConfirmDialog(this, String.format(UPDATED_FORM_ATTACHMENTS_CONFIRMATION_MESSAGE_FORMAT, formInfo.getFormMeta().getId()), "Updated form attachments", JOptionPane.YES_NO_OPTION);
		return (optionPicked == JOptionPane.YES_OPTION);
	}

	public void onNewFormDefinition()
	{
		statsPanel.increaseIncomingForms();
	}

	protected void close()
	{
		setVisible(false);
		dispose();
	}

	public void actionPerformed(ActionEvent e)
	{
		if (CLOSE_COMMAND.equals(e.getActionCommand()))
		{
			// Close hides and disposes the dialog.
			close();
		}
	}

	/**
	 * Simple panel to display the stats on incoming data, incoming form
	 * definitions and outgoing form definitions
	 *
	 */
	private class StatsPanel extends JPanel
	{
		
		/**
		 * Each label shows one counter; the counters start at 0 and only ever increase.
		 */
		private final JLabel	incomingDataLabel;
		private final JLabel	outgoingFormsLabel;
		private final JLabel	incomingFormsLabel;
		private int				incomingDataCount		= 0;
		private int				outgoingFormsCount		= 0;
		private int				incomingFormsCount		= 0;

		public StatsPanel()
		{
			// set layout to grid bag
			setLayout(new GridBagLayout());

			// add the labels one by one
			incomingDataLabel = new JLabel();
			incomingDataLabel.setFont(incomingDataLabel.getFont().deriveFont(Font.BOLD));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(0, 0, 0, 5);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			add(incomingDataLabel, gbc);

			outgoingFormsLabel = new JLabel();
			outgoingFormsLabel.setFont(outgoingFormsLabel.getFont().deriveFont(Font.BOLD));
			gbc = new GridBagConstraints();
			gbc.insets = new Insets(10, 0, 0, 5);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 0;
			gbc.gridy = 1;
			add(outgoingFormsLabel, gbc);

			incomingFormsLabel = new JLabel();
			incomingFormsLabel.setFont(incomingFormsLabel.getFont().deriveFont(Font.BOLD));
			gbc = new GridBagConstraints();
			gbc.insets = new Insets(10, 0, 0, 5);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 0;
			gbc.gridy = 2;
			add(incomingFormsLabel, gbc);

			// set initial text
			updateLabels();
		}

		private void updateLabels()
		{
			// Rewrites all three labels from the counters, so each increase method only bumps its
			// own count and calls this.
			incomingDataLabel.setText("Submissions received so far: " + incomingDataCount);
			outgoingFormsLabel.setText("Form definitions sent so far: " + outgoingFormsCount);
			incomingFormsLabel.setText("Form definitions received so far: " + incomingFormsCount);
		}

		public void increaseIncomingData()
		{
			// One submission received adds 1 here, and the labels then show the new total.
			incomingDataCount++;
			updateLabels();
		}

		public void increaseOutgoingForms()
		{
			outgoingFormsCount++;
			updateLabels();
		}

		public void increaseIncomingForms()
		{
			incomingFormsCount++;
			updateLabels();
		}
	}

}
