/*
 * Lets the user pick a form file, runs it through a validation worker, shows the console output
 * and a status line, and can then install the validated form and manage its media attachments.
 * Confirming a file in Browse starts validation at once, and Re-validate repeats it on the same
 * path. validateForm disables every button and clears lastValidatedXmlFile. onResult re-enables
 * the buttons and stores the result's XML file. installForm goes ahead only with that file and
 * clears it afterwards, so each install needs a fresh validation.
 */
package com.torlatro.client.ui;

import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.MediaFilesFilenameFilter;
import com.torlatro.client.util.UIConstants;
import com.torlatro.client.xlsform.FormValidationListener;
import com.torlatro.client.xlsform.FormValidationWorker;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.odk.validate.FormValidationResult;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.FileSystemException;
import org.vellalia.briefcase.ui.WrappedFileChooser;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * Dialog for validating a locally selected form.
 */
public class ValidateFormDialog extends JDialog implements EscapableWindow, ActionListener, FormValidationListener {

    /**
     * Action command strings set on the four buttons; actionPerformed compares the event's command
     * against them to pick the handler.
     */
    public static final String BROWSE_FORM_COMMAND = "BrowseForm";
    public static final String INSTALL_COMMAND = "InstallCommand";
    public static final String VALIDATE_COMMAND = "ValidateCommand";
    public static final String CLOSE_COMMAND = "CloseCommand";

    private JTextField tfForm;
    private JTextArea taErrors;
    private final JPanel pStatus;
    private final JButton btnValidate;
    private final JButton btnInstall;
    private final JButton btnClose;
    private final JButton btnBrowse;
    /**
     * Fixed at construction and passed unchanged to every FormValidationWorker this dialog starts.
     */
    private final boolean useAddon;
    /**
     * XML file from the last validation result; it is null while a validation runs and after an
     * install, and installForm checks for that before doing anything.
     */
    private File lastValidatedXmlFile;
    /**
     * Folder the media chooser opens in: first the folder that holds the chosen form, then
     * whichever folder the user last attached files from.
     */
    private File mediaFilesLocation;

    /**
     * Construct a dialog for validating a local selected form.
     *
     * @param useAddon              Whether the validation uses the add-on
     */
    public ValidateFormDialog(Window ancestor, boolean useAddon) {
        // DOCUMENT_MODAL blocks input to the other windows under the same top-level ancestor while
        // this dialog is open.
        super(ancestor, ModalityType.DOCUMENT_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Validate form");
        setBounds(100, 100, 591, 451);
        this.useAddon = useAddon;
        getContentPane().setLayout(new BorderLayout());
        {
            JPanel contentPanel = new JPanel();
            contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            getContentPane().add(contentPanel, BorderLayout.CENTER);
            contentPanel.setLayout(new BorderLayout(0, 0));
            {
                JPanel pFormSelect = new JPanel();
                pFormSelect.setBorder(new CompoundBorder(new TitledBorder(null, "Select form",
                        TitledBorder.LEADING, TitledBorder.TOP, UIConstants.TITLED_BORDER_FONT, null),
                        new EmptyBorder(0, 5, 5, 5)));
                contentPanel.add(pFormSelect, BorderLayout.NORTH);
                pFormSelect.setLayout(new BorderLayout(5, 0));
                {
                    tfForm = new JTextField();
                    tfForm.setEditable(false);
                    pFormSelect.add(tfForm, BorderLayout.CENTER);
                    tfForm.setColumns(10);
                }
                {
                    btnBrowse = new JButton("Browse...");
                    btnBrowse.setActionCommand(BROWSE_FORM_COMMAND);
                    btnBrowse.addActionListener(this);
                    pFormSelect.add(btnBrowse, BorderLayout.EAST);
                }
            }
            {
                JPanel pErrors = new JPanel();
                pErrors.setBorder(new CompoundBorder(new TitledBorder(null, "Validation results",
                        TitledBorder.LEADING, TitledBorder.TOP, UIConstants.TITLED_BORDER_FONT, null),
                        new EmptyBorder(0, 5, 5, 5)));
                contentPanel.add(pErrors, BorderLayout.CENTER);
                pErrors.setLayout(new BorderLayout(0, 5));
                {
                    JScrollPane scrollPane = new JScrollPane();
                    pErrors.add(scrollPane, BorderLayout.CENTER);
                    {
                        taErrors = ComponentUtils.createHint("");
                        taErrors.setFocusable(true);

                        scrollPane.setViewportView(taErrors);
                    }
                }
                {
                    pStatus = new JPanel();
                    // Hidden until the first validation starts; validateForm makes it visible and
                    // nothing here hides it again.
                    pStatus.setVisible(false);
                    pErrors.add(pStatus, BorderLayout.NORTH);
                    pStatus.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
                }
            }
        }
        {
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                btnValidate = new JButton("Re-validate");
                btnValidate.setActionCommand(VALIDATE_COMMAND);
                btnValidate.addActionListener(this);
                // Re-validate and install stay off until a form has been chosen; the first call to
                // setButtonsEnabled(true) switches them on.
                btnValidate.setEnabled(false);
                buttonPane.add(btnValidate);
                // Pressing Enter in the dialog fires Re-validate while that button is enabled.
                getRootPane().setDefaultButton(btnValidate);
            }
            {
                btnInstall = new JButton("Add to local storage");
                btnInstall.setActionCommand(INSTALL_COMMAND);
                btnInstall.addActionListener(this);
                btnInstall.setEnabled(false);
                buttonPane.add(btnInstall);
            }
            {
                btnClose = new JButton("Close");
                btnClose.setActionCommand(CLOSE_COMMAND);
                btnClose.addActionListener(this);
                buttonPane.add(btnClose);
            }
        }
    }

    protected void closeDialog() {
        this.setVisible(false);
        this.dispose();
    }

    /**
     * The field is read-only, so its text is either empty or the absolute path set by Browse.
     */
    protected String getSelectedForm() {
        return tfForm.getText();
    }

    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if (BROWSE_FORM_COMMAND.equals(command)) {
            WrappedFileChooser chooser = new WrappedFileChooser(this, new FormFileChooser());
            String formName = getSelectedForm();
            // Pre-selects the current path, so the chooser opens at the form picked before.
            if (formName != null && formName.trim().length() != 0) {
                chooser.setSelectedFile(new File(formName.trim()));
            }
            int v = chooser.showDialog();
            if (v == JFileChooser.APPROVE_OPTION) {
                File formFile = chooser.getSelectedFile();
                if (formFile != null) {
                    String filename = formFile.getAbsolutePath();
                    tfForm.setText(filename);
                    // Remembers the form's folder as the starting point for attaching media later.
                    mediaFilesLocation = formFile.getParentFile();
                    // Validation starts straight away on a confirmed choice; cancelling leaves the
                    // path and all state unchanged.
                    validateForm();
                }
            }
        } else if (CLOSE_COMMAND.equals(command)) {
            closeDialog();
        } else if (VALIDATE_COMMAND.equals(command)) {
            validateForm();
        } else if (INSTALL_COMMAND.equals(command)) {
            installForm();
        }
    }

    private void validateForm() {
        String filename = getSelectedForm();
        // The three checks run in order: blank path, missing file, unreadable file. Each failure
        // shows an error and returns before any button or status change.
        if (StringUtils.isBlank(filename)) {
            JOptionPane.showMessageDialog(this,
                    "Please select a form first.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        File formFile = new File(filename);
        if (!formFile.exists()) {
            JOptionPane.showMessageDialog(this,
                    "The selected form does not exist.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!formFile.canRead()) {
            JOptionPane.showMessageDialog(this,
                    "Cannot open the selected form for reading."
                            + ClientUtils.LINE_SEPARATOR
                            + "Perhaps it is used by another process?",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Every button, Close included, stays disabled until setButtonsEnabled(true) runs in
        // onResult or in the catch below.
        setButtonsEnabled(false);
        taErrors.setText("");
        pStatus.removeAll();
        pStatus.setVisible(true);
        pStatus.add(new JLabel("Validating form, please wait...",
                new ImageIcon(getClass().getResource("/working.gif")), JLabel.LEFT));
        // The panel's children changed while it is showing, so repaint and revalidate are needed
        // for the new label to be drawn and laid out.
        pStatus.repaint();
        pStatus.revalidate();
        try {
            // Drops the previous result first, so Add to local storage cannot act on an earlier
            // file while this run is in progress.
            lastValidatedXmlFile = null;
            // The dialog itself is passed in twice, together with useAddon and a fixed false; the
            // outcome is expected at onResult.
            FormValidationWorker formValidationWorker = new FormValidationWorker(formFile, this, this, useAddon, false);
            formValidationWorker.execute();
        } catch (Exception e) {
            e.printStackTrace();
            // no result will come: the buttons come back as onResult would bring them
            pStatus.removeAll();
            setButtonsEnabled(true);
            setFormInstallable(false);
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Locks the whole dialog during validation and unlocks it when a result arrives or when
     * starting the worker fails.
     */
    protected void setButtonsEnabled(boolean enabled) {
        btnBrowse.setEnabled(enabled);
        btnValidate.setEnabled(enabled);
        btnInstall.setEnabled(enabled);
        btnClose.setEnabled(enabled);
    }

    /**
     * Touches only the install button, so it is applied after setButtonsEnabled(true) to turn
     * install back off.
     */
    private void setFormInstallable(boolean installable) {
        btnInstall.setEnabled(installable);
    }

    private void installForm() {
        // Installing needs a finished validation whose XML file is still on disk.
        if (lastValidatedXmlFile == null || !lastValidatedXmlFile.exists()) {
            JOptionPane.showMessageDialog(this, "The form is not available anymore, but you shouldn't be "
                            + "seeing this message.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            // Disabled before resolving and not re-enabled here, even on failure; the next
            // validation result brings it back.
            btnInstall.setEnabled(false);
            BriefcaseFormDefinition resolvedFormFile = BriefcaseFormDefinition
                    .resolveAgainstBriefcaseDefn(lastValidatedXmlFile, false);

            // Cleared after a successful resolve, so installing again requires another validation.
            lastValidatedXmlFile = null;
            // Exceptions from listing, copying or the repeated prompts propagate out of
            // onFormInstalled into the catch below.
            onFormInstalled(resolvedFormFile);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Error installing form", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shows the installed form's current attachments and loops by recursion: each attach or clear
     * action changes the media directory and calls this method again, which re-reads the list and
     * shows the prompt again. The loop ends when the user picks Close, closes the prompt, or
     * cancels the file chooser.
     */
    private void onFormInstalled(BriefcaseFormDefinition form) throws FileSystemException, IOException {
        String msg = "Files currently attached to the form: ";
        File mediaDir = FileSystemUtils.getMediaDirectory(form.getFormDirectory());
        File[] mediaFiles = mediaDir.listFiles(new MediaFilesFilenameFilter());
        // listFiles returns null when the directory cannot be listed; that case is shown the same
        // way as no attachments.
        if (mediaFiles == null || mediaFiles.length <= 0) {
            msg += "(none)";
        } else {
            StringBuilder filesList = new StringBuilder();
            filesList.append(ClientUtils.LINE_SEPARATOR);
            for (File mediaFile : mediaFiles) {
                filesList.append(mediaFile.getName());
                filesList.append(ClientUtils.LINE_SEPARATOR);
            }
            msg += filesList.toString();
        }
        // Example: with media files a.png and b.mp3, the message is the two success lines, a blank
        // line, the heading, then a.png and b.mp3 on lines of their own.
        msg = "The form has been installed successfully."
                + ClientUtils.LINE_SEPARATOR
                + "Collect can now get this version with local wi-fi."
                + ClientUtils.LINE_SEPARATOR
                + ClientUtils.LINE_SEPARATOR
                + msg;

        // Let the user attach more media files or clear the current ones;
        // the dialog is shown again after each change.
        String[] options = {"Attach other files...", "Clear all attachments", "Close"};
        // op is the chosen index 0 to 2, or -1 if the prompt is closed without a choice; -1, like
        // Close (2), simply returns.
        int op =
                JOptionPane.showOptionDialog(this, msg, "Success",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
        if (op == 0) {
            MediaFilesChooser chooser = new MediaFilesChooser();
            if (mediaFilesLocation != null) {
                chooser.setCurrentDirectory(mediaFilesLocation);
            }
            // op is reused for the chooser's return value; only APPROVE_OPTION copies files and
            // shows the prompt again, and any other value ends the loop.
            op = chooser.showOpenDialog(this);
            if (op == JFileChooser.APPROVE_OPTION) {
                File[] chosen = chooser.getSelectedFiles();
                // Keeps the folder the user browsed to, so the next attach opens there.
                mediaFilesLocation = chooser.getCurrentDirectory();
                if (chosen != null) {
                    for (File file : chosen) {
                        // Copies each file into the form's media directory; an IOException stops
                        // the remaining copies and reaches installForm's error dialog.
                        FileUtils.copyFileToDirectory(file, mediaDir);
                    }
                }
                onFormInstalled(form);
            }
        } else if (op == 1) {
            // Deletes only the files listed when this prompt was built, which are the names
            // MediaFilesFilenameFilter accepted; any file that was not removed appears again in
            // the next listing.
            if (mediaFiles != null && mediaFiles.length > 0) {
                for (File file : mediaFiles) {
                    file.delete();
                }
            }
            onFormInstalled(form);
        }
    }

    @Override
    public void onResult(FormValidationResult result) {
        // Removes the "please wait" label before the outcome label is added.
        pStatus.removeAll();
        // This turns install on for every result; codes 3 and 4 switch it back off below.
        setButtonsEnabled(true);
        // Stored whatever the outcome; installForm checks only that the file exists, so the
        // install button's state is what keeps a form with errors from being installed.
        lastValidatedXmlFile = result.getXmlFormFile();
        // Replaces any earlier output with this run's console text.
        taErrors.setText(result.getConsoleOutput());
        switch (result.getResult()) {
            case 1: // validated without errors
                pStatus.add(new JLabel("The selected form has been validated without errors.",
                        new ImageIcon(getClass().getResource("/ok.png")), JLabel.LEFT));
                break;
            case 2: // validated with warnings
                pStatus.add(new JLabel("The selected form can be uploaded but there were some warnings.",
                        new ImageIcon(getClass().getResource("/warning.png")), JLabel.LEFT));
                break;
            case 3: // form errors
                pStatus.add(new JLabel("The selected form has errors!",
                        new ImageIcon(getClass().getResource("/error.png")), JLabel.LEFT));
                setFormInstallable(false);
                break;
            case 4: // internal error
                pStatus.add(new JLabel("TorlaTro Sync has encountered an internal error!",
                        new ImageIcon(getClass().getResource("/error.png")), JLabel.LEFT));
                setFormInstallable(false);
                break;
            default:
                break;
        }
        pStatus.repaint();
        pStatus.revalidate();
    }

    @Override
    public void onEscPressed() {
        // Esc closes the dialog the same way the Close button does, by hiding and disposing it.
        closeDialog();
    }

}
