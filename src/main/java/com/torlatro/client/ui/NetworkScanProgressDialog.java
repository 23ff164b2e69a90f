/*
 * Modal dialog that shows how far a scan of the local network for peer devices has got, with a
 * progress bar bounded by the expected peer count. The constructor builds the whole layout (three
 * stacked rows in a grid bag, plus a right-aligned Cancel button) and packs it, so callers only
 * show it and then drive the bar through reset and incrementProgressBy. Cancelling is handed to
 * the supplied DiscoveryListener rather than handled here.
 */
package com.torlatro.client.ui;

import com.torlatro.client.network.DiscoveryListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * Displays the progress while discovering local peers (devices running TorlaTro Sync on the same
 * local network).
 */
public class NetworkScanProgressDialog extends JDialog {

    /**
     * Its maximum is the total peer count given at construction; every later update goes through
     * this bar.
     */
    private final JProgressBar progressBar;
    /**
     * Receives the cancel request when the user presses Cancel or Enter.
     */
    private final DiscoveryListener discoveryListener;

    public NetworkScanProgressDialog(Window parentWindow, String networkName, int totalPeers,
            DiscoveryListener discoveryListener) {
        // DOCUMENT_MODAL blocks input to the parent window and the other windows sharing its
        // top-level ancestor while the dialog is showing.
        super(parentWindow, Dialog.ModalityType.DOCUMENT_MODAL);
        this.discoveryListener = discoveryListener;
        setResizable(false);
        setTitle("Scanning network..."); //TODO: localize

        getContentPane().setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        mainPanel.setLayout(new GridBagLayout());

        JLabel lblScanning =
                new JLabel("Scanning for TorlaTro Sync running device sync..."); //TODO: localize
        GridBagConstraints gbc_lblScanning = new GridBagConstraints();
        gbc_lblScanning.insets = new Insets(0, 0, 0, 0);
        gbc_lblScanning.anchor = GridBagConstraints.WEST;
        gbc_lblScanning.gridx = 0;
        gbc_lblScanning.gridy = 0;
        mainPanel.add(lblScanning, gbc_lblScanning);

        JLabel lblNetworkName = new JLabel("Network name: " + networkName); //TODO: localize
        GridBagConstraints gbc_lblNetworkName = new GridBagConstraints();
        gbc_lblNetworkName.insets = new Insets(20, 0, 0, 0);
        gbc_lblNetworkName.anchor = GridBagConstraints.WEST;
        gbc_lblNetworkName.gridx = 0;
        gbc_lblNetworkName.gridy = 1;
        mainPanel.add(lblNetworkName, gbc_lblNetworkName);

        // With string painting on, the bar shows a percentage of totalPeers; for example, 2 of 8
        // peers shows 25%.
        progressBar = new JProgressBar(0, totalPeers);
        progressBar.setStringPainted(true);

        GridBagConstraints gbc_progressBar = new GridBagConstraints();
        gbc_progressBar.insets = new Insets(3, 0, 10, 0);
        gbc_progressBar.anchor = GridBagConstraints.WEST;
        gbc_progressBar.fill = GridBagConstraints.HORIZONTAL;
        gbc_progressBar.weightx = 1;
        gbc_progressBar.gridx = 0;
        gbc_progressBar.gridy = 2;
        mainPanel.add(progressBar, gbc_progressBar);

        JPanel controlButtonsPanel = new JPanel();
        controlButtonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        getContentPane().add(controlButtonsPanel, BorderLayout.SOUTH);

        JButton cancelButton = new JButton("Cancel"); //TODO: localize
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        controlButtonsPanel.add(cancelButton);

        // Making Cancel the default button means pressing Enter also cancels the scan.
        getRootPane().setDefaultButton(cancelButton);
        pack();
    }

    private void cancelDialog() {
        // The dialog is not hidden or disposed here; this method only asks the listener to stop
        // discovery.
        discoveryListener.cancelDiscovery(false);
    }

    /**
     * Reset the progress to 0.
     */
    public void reset() {
        progressBar.setValue(0);
    }

    /**
     * Increment the progress bar value by given amount.
     * 
     * @param value the value by which to increment the progress bar
     */
    public synchronized void incrementProgressBy(int value) {
        // Synchronizing keeps the read and the write together across concurrent callers; the bar's
        // model clamps the sum to its maximum, so a value of 7 plus 3 with a maximum of 8 ends at
        // 8.
        progressBar.setValue(progressBar.getValue() + value);
    }
}
