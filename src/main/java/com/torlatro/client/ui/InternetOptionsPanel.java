/*
 * Edits three proxy preferences held in BriefcasePreferences: whether to connect through a proxy,
 * and the proxy's host and port. loadPreferences copies the stored values into the controls.
 * updateUIAccordingToSelections enables the host and port rows only while the checkbox is ticked,
 * and ticking or unticking the box reruns it. savePreferences validates before writing: with the
 * proxy enabled, an empty host, an empty port or a port that isn't an int throws a
 * RuntimeException whose message is worded for the user.
 */
package com.torlatro.client.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.FileSystemException;

public class InternetOptionsPanel extends JPanel implements ActionListener {

	private JCheckBox cbConnectThroughProxy;
	private JLabel lblProxyHost;
	private JLabel lblProxyPort;
	private JTextField tfProxyHost;
	private JTextField tfProxyPort;
	
	private static final String CONNECT_THROUGH_PROXY_COMMAND = "ConnectThroughProxyCommand";
	
	public InternetOptionsPanel() {
		setLayout(new BorderLayout());
				
		JPanel p = new JPanel();
		p.setBorder(new EmptyBorder(5, 5, 5, 5));
		add(p, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		p.setLayout(gbl_panel);
		
		cbConnectThroughProxy = new JCheckBox("Connect through proxy server");
		cbConnectThroughProxy.setActionCommand(CONNECT_THROUGH_PROXY_COMMAND);
		cbConnectThroughProxy.addActionListener(this);
		cbConnectThroughProxy.setFont(cbConnectThroughProxy.getFont().deriveFont(Font.BOLD));
		GridBagConstraints gbc_cbConnectThroughProxy = new GridBagConstraints();
		gbc_cbConnectThroughProxy.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbConnectThroughProxy.weightx = 1;
		gbc_cbConnectThroughProxy.gridwidth = 3;
		// The checkbox spans all three columns of row 0, with space above and below it.
		gbc_cbConnectThroughProxy.insets = new Insets(10, 0, 5, 0);
		gbc_cbConnectThroughProxy.anchor = GridBagConstraints.WEST;
		gbc_cbConnectThroughProxy.gridx = 0;
		gbc_cbConnectThroughProxy.gridy = 0;
		p.add(cbConnectThroughProxy, gbc_cbConnectThroughProxy);
		
		lblProxyHost = new JLabel("Proxy host:");
		GridBagConstraints gbc_lblProxyHost = new GridBagConstraints();
		// The 30-pixel left inset indents the host and port labels beneath the checkbox.
		gbc_lblProxyHost.insets = new Insets(0, 30, 5, 5);
		gbc_lblProxyHost.anchor = GridBagConstraints.WEST;
		gbc_lblProxyHost.gridx = 0;
		gbc_lblProxyHost.gridy = 1;
		p.add(lblProxyHost, gbc_lblProxyHost);
		
		tfProxyHost = new JTextField();
		GridBagConstraints gbc_tfProxyHost = new GridBagConstraints();
		gbc_tfProxyHost.anchor = GridBagConstraints.WEST;
		gbc_tfProxyHost.weightx = 1;
		gbc_tfProxyHost.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfProxyHost.insets = new Insets(0, 0, 5, 5);
		gbc_tfProxyHost.gridx = 1;
		gbc_tfProxyHost.gridy = 1;
		p.add(tfProxyHost, gbc_tfProxyHost);
		
		lblProxyPort = new JLabel("Proxy port:");
		GridBagConstraints gbc_lbProxyPort = new GridBagConstraints();
		gbc_lbProxyPort.insets = new Insets(0, 30, 5, 5);
		gbc_lbProxyPort.anchor = GridBagConstraints.WEST;
		gbc_lbProxyPort.gridx = 0;
		gbc_lbProxyPort.gridy = 2;
		p.add(lblProxyPort, gbc_lbProxyPort);
		
		tfProxyPort = new JTextField();
		GridBagConstraints gbc_tfProxyPort = new GridBagConstraints();
		gbc_tfProxyPort.anchor = GridBagConstraints.WEST;
		gbc_tfProxyPort.weightx = 1;
		gbc_tfProxyPort.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfProxyPort.insets = new Insets(0, 0, 5, 5);
		gbc_tfProxyPort.gridx = 1;
		gbc_tfProxyPort.gridy = 2;
		p.add(tfProxyPort, gbc_tfProxyPort);
		
		// This empty label sits at row 8 with weighty 1 and takes up the spare height, so the rows
		// above stay packed at the top.
		JLabel lblNewLabel = new JLabel();
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblNewLabel.gridwidth = 2;
		gbc_lblNewLabel.weighty = 1;
		gbc_lblNewLabel.weightx = 1;
		gbc_lblNewLabel.ipadx = 50;
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 8;
		p.add(lblNewLabel, gbc_lblNewLabel);
	}

	protected void savePreferences() throws FileSystemException {

		boolean connectThroughProxy = cbConnectThroughProxy.isSelected();
		
		// When the box is unticked, host and port are neither checked nor written, so the stored
		// values remain and are loaded again next time.
		if (connectThroughProxy) {
			// Trimming makes whitespace-only input count as empty, and the trimmed text is what
			// gets stored.
			String proxyHost = tfProxyHost.getText().trim();
			String proxyPort = tfProxyPort.getText().trim();
			
			if (proxyHost.length() == 0) {
				throw new RuntimeException("Please enter a valid proxy server address before continuing.");
			} else if (proxyPort.length() == 0) {
				throw new RuntimeException("Please enter a valid proxy server port before continuing.");
			} else {
				try {
					// The parsed number is discarded and the port is kept as a string. For
					// example, "8080" passes, while "80a" fails, and so does "99999999999" because
					// it exceeds the int range.
					Integer.parseInt(proxyPort);
				} catch (NumberFormatException e) {
					throw new RuntimeException("Please enter a valid proxy server port before continuing.");
				}
				
				BriefcasePreferences.setProxyHost(proxyHost);
				BriefcasePreferences.setProxyPort(proxyPort);
			}
		}
		
		// The flag is written last, so any validation failure above leaves all three preferences
		// unwritten.
		BriefcasePreferences.setConnectThroughProxy(connectThroughProxy);
	}

	protected void loadPreferences() {
		
		cbConnectThroughProxy.setSelected(BriefcasePreferences.getConnectThroughProxy());
		tfProxyHost.setText(BriefcasePreferences.getProxyHost());
		tfProxyPort.setText(BriefcasePreferences.getProxyPort());
	}

	/**
	 * This hides only the panel itself; the dialog closes through its own close().
	 */
	protected void close() {
		setVisible(false);	
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		
		// Only the checkbox sends this command, so any tick or untick refreshes which fields are
		// enabled.
		if (CONNECT_THROUGH_PROXY_COMMAND.equals(command)) {
			updateUIAccordingToSelections();
		}
	}
	
	protected void updateUIAccordingToSelections() {
		boolean connectThroughProxy = cbConnectThroughProxy.isSelected();
		
    	// The labels are greyed out together with their fields so the disabled rows read as
    	// inactive.
    	lblProxyHost.setEnabled(connectThroughProxy);
    	tfProxyHost.setEnabled(connectThroughProxy);
    	lblProxyPort.setEnabled(connectThroughProxy);
    	tfProxyPort.setEnabled(connectThroughProxy);
	}
}
