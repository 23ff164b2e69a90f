/*
 * Builds a Swing row with a label, a read-only path field and a Choose button, and leaves the
 * label text, the saved starting path and the browse behaviour to subclasses. Subclasses write the
 * field through setSelectedPath and read it back trimmed through getSelectedPath.
 * getInputComponent must run before onAdded, isAllInfoAvailable, setInputEnabled or the path
 * accessors, because the field and button are created only there.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public abstract class DirectoryAbstractUserInput implements UserInput {

    private JPanel inputComponent;
    private JTextField tfFolder;
    private JButton btnChoose;

    // Abstract methods, implementation needed
    protected abstract void onBrowseClicked();

    protected abstract String getInputLabel();

    protected abstract String getSavedPath();

    @Override
    public JComponent getInputComponent() {
        // Built once, so later calls return the same panel and the saved path is read only on the
        // first call.
        if (inputComponent == null) {
            // Main panel
            inputComponent = new JPanel();
            inputComponent.setBorder(new EmptyBorder(5, 5, 5, 0));
            inputComponent.setLayout(new BorderLayout(5, 5));

            // Label on the left
            JLabel lblExternalDrive = new JLabel(getInputLabel());
            inputComponent.add(lblExternalDrive, BorderLayout.WEST);

            // Input field on the center
            tfFolder = new JTextField();
            // Not editable, so the path changes only through code such as setSelectedPath.
            tfFolder.setEditable(false);
            inputComponent.add(tfFolder, BorderLayout.CENTER);

            // Browse button on the right
            btnChoose = new JButton("Choose...");
            btnChoose.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DirectoryAbstractUserInput.this.onBrowseClicked();
                }
            });
            inputComponent.add(btnChoose, BorderLayout.EAST);

            // Use existing configuration
            String savedPath = getSavedPath();
            if (savedPath != null) {
                tfFolder.setText(savedPath);
            }
        }

        return inputComponent;
    }

    protected String getSelectedPath() {
        return tfFolder.getText().trim();
    }

    protected void setSelectedPath(String path) {
        tfFolder.setText(path);
    }

    @Override
    public void onAdded() {
        ComponentUtils.setFocusOn(btnChoose);
    }

    @Override
    public boolean isAllInfoAvailable() {
        // Checks the raw document length, so a path made only of spaces counts as present even
        // though getSelectedPath trims it to empty.
        return (tfFolder.getDocument().getLength() > 0);
    }

    @Override
    public void setInputEnabled(boolean isEnabled) {
        // Only the button is toggled; the field is read-only anyway.
        btnChoose.setEnabled(isEnabled);
    }

}
