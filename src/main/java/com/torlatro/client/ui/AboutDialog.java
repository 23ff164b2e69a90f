package com.torlatro.client.ui;

import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.Config;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * The "About" dialog
 *
 */
public class AboutDialog extends JDialog implements EscapableWindow
{
	/**
	 * Derived once, when the class loads, from the look-and-feel label font: plain style at 20
	 * points, so a look-and-feel installed later is not reflected here.
	 */
	public static final Font APP_NAME_FONT = UIManager.getFont("Label.font").deriveFont(Font.PLAIN).deriveFont(20f);
	public static final Font COPYRIGHT_FONT = UIManager.getFont("Label.font");

	public AboutDialog(Window parent)
	{
		// DOCUMENT_MODAL blocks input to the parent's window hierarchy only, not to other
		// top-level windows.
		super(parent, ModalityType.DOCUMENT_MODAL);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(true);

		setTitle("About TorlaTro Sync...");
		getContentPane().setLayout(new BorderLayout());

		JPanel mainAreaPanel = new JPanel();
		mainAreaPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(mainAreaPanel, BorderLayout.CENTER);
		mainAreaPanel.setLayout(new GridBagLayout());

		JLabel lblNewLabel_3 = new JLabel("");
		// The leading slash makes the lookup start at the classpath root rather than at this
		// class's package.
		lblNewLabel_3.setIcon(new ImageIcon(AboutDialog.class.getResource("/logo_about_box.png")));
		GridBagConstraints gbc_lblNewLabel_3 = new GridBagConstraints();
		gbc_lblNewLabel_3.gridheight = 2;
		gbc_lblNewLabel_3.insets = new Insets(0, 0, 0, 5);
		gbc_lblNewLabel_3.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblNewLabel_3.gridx = 0;
		gbc_lblNewLabel_3.gridy = 0;
		mainAreaPanel.add(lblNewLabel_3, gbc_lblNewLabel_3);

		JLabel lblNewLabel = new JLabel(Config.APP_NAME_FULL);
		lblNewLabel.setFont(APP_NAME_FONT);
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 20, 0);
		gbc_lblNewLabel.gridx = 1;
		gbc_lblNewLabel.gridy = 0;
		mainAreaPanel.add(lblNewLabel, gbc_lblNewLabel);

		StringBuilder description = new StringBuilder();
		// The lines are joined with ClientUtils.LINE_SEPARATOR so the text area shows each one on
		// its own line.
		description.append("Copyright (C) 2012-19 Example Vendor Corp. All rights reserved.")
				.append(ClientUtils.LINE_SEPARATOR).append("Portions Copyright (C) 2009 Google Inc.")
				.append(ClientUtils.LINE_SEPARATOR).append("Portions Copyright (C) 2010-17 University of Washington.");

		JTextArea taCopyright = new JTextArea();
		taCopyright.setFont(COPYRIGHT_FONT);
		// With no opaque background and no editing, the text area reads like a multi-line label
		// while its text can still be selected.
		taCopyright.setOpaque(false);
		taCopyright.setEditable(false);
		taCopyright.setText(description.toString());

		GridBagConstraints gbc_taCopyright = new GridBagConstraints();
		// Full weights with fill BOTH give the text area all the extra space when the resizable
		// dialog grows.
		gbc_taCopyright.weighty = 1.0;
		gbc_taCopyright.weightx = 1.0;
		gbc_taCopyright.fill = GridBagConstraints.BOTH;
		gbc_taCopyright.gridx = 1;
		gbc_taCopyright.gridy = 1;
		mainAreaPanel.add(taCopyright, gbc_taCopyright);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton btnNewButton = new JButton("Details...");
		btnNewButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				LicenseDialog licenseDialog = new LicenseDialog(AboutDialog.this);
				ComponentUtils.centerWindowInScreen(licenseDialog);
				licenseDialog.setVisible(true);
			}
		});
		buttonPanel.add(btnNewButton);
		// Enter activates "Details...".
		getRootPane().setDefaultButton(btnNewButton);

		pack();

	}

	@Override
	public void onEscPressed()
	{
		setVisible(false);
	}

}
