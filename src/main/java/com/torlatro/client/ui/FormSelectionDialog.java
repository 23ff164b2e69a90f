/*
 * Lets the user choose one locally stored form, or a new-form entry, from a single-select list and
 * keeps the choice for the caller. initialize must be called after construction: it shows a
 * loading label and disabled buttons, then a background worker reads and sorts the form list and,
 * on the event thread, puts it into the panel. Select, a double-click on an item or Enter records
 * the selected entry and closes the dialog; Cancel, Escape and closing the window close it without
 * recording one, so getSelectedFormMetadata returns null.
 */
package com.torlatro.client.ui;

import com.torlatro.client.form.FormMetaData;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.file.FormMetaDataVisitor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.vellalia.briefcase.util.FileSystemUtils;

public class FormSelectionDialog extends JDialog implements ActionListener, EscapableWindow
{
    private static final String PLEASE_WAIT = "Please wait...";
    private static final String SELECT = "Select";
    private static final String CANCEL = "Cancel";

    private static final String SELECT_COMMAND = "OkCommand";
    private static final String CANCEL_COMMAND = "CancelCommand";

    private final JPanel formSelectionPanel;
    private JButton btnSelect;
    private JButton btnCancel;
    private JList formsContainer;

    /**
     * Single-select renderer, so the list's highlight decides which form is selected.
     */
    private FormRenderer<FormMetaData, JList> formRenderer = new FormRendererJListImpl<FormMetaData>(false);

    /**
     * Stays null unless a selection is confirmed, which is how the caller tells that the dialog
     * was cancelled.
     */
    private FormMetaData selectedFormMetaData = null;
    private final JTextArea helpTA;

    // ///////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    public void initialize()
    {
        formSelectionPanel.add(ComponentUtils.createLoadingLabel("The forms are being loaded, please wait..."),
                BorderLayout.CENTER);

        // Runs before the list exists, so the renderer call inside is skipped and only the buttons
        // are disabled.
        setUIEnabled(false);

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                closeDialog();
            }
        });

        // Reads the form list off the event thread; done runs back on the event thread, where it
        // is allowed to change components.
        SwingWorker<List<FormMetaData>, Integer> worker = new SwingWorker<List<FormMetaData>, Integer>()
        {
            @Override
            protected List<FormMetaData> doInBackground() throws Exception
            {
                FormMetaDataVisitor fileVisitor = new FormMetaDataVisitor();

                List<FormMetaData> formMetaData = FileSystemUtils.getBriefcaseFormList(fileVisitor);

                // Sorted by FormMetaData's natural ordering.
                Collections.sort(formMetaData);

                return formMetaData;
            }

            @Override
            protected void done()
            {
                super.done();

                try
                {
                    List<FormMetaData> formMetaData = get();

                    // Added after sorting, so the new-form entry is always last in the list.
                    FormMetaData newForm = new FormMetaData("[ NEW FORM ]", true);
                    formMetaData.add(newForm);

                    // Removes the loading label before the list is added in its place.
                    formSelectionPanel.removeAll();
                    // createContainer also selects the first item, so some form is highlighted as
                    // soon as the list appears.
                    formsContainer = formRenderer.createContainer(formMetaData);
                    formSelectionPanel.add(new JScrollPane(formsContainer), BorderLayout.CENTER);

                    formsContainer.addMouseListener(new MouseAdapter()
                    {
                        @Override
                        public void mouseClicked(MouseEvent e)
                        {
                            // Only a double-click on a list that has a selected item picks a form.
                            if ((e.getClickCount() == 2) && (formsContainer.getSelectedIndex() != -1))
                            {
                                // Double-click detected
                                selectAndClose();
                            }
                        }
                    });

                    setUIEnabled(true);

                    ComponentUtils.setFocusOn(formsContainer);
                }
                catch (Exception e)
                {
                    // On a failure while loading the list, the buttons are still re-enabled so the
                    // user can cancel, and the panel shows the error text instead of a list.
                    e.printStackTrace();

                    setUIEnabled(true);

                    formSelectionPanel.removeAll();
                    formSelectionPanel.add(ComponentUtils.createLoadingLabel("Error reading local forms: "
                            + e.getMessage(), false), BorderLayout.CENTER);
                }
            }
        };

        worker.execute();
    }

    /**
     * Records the selected entry and closes; with nothing selected it warns, keeps the dialog open
     * and returns focus to the list.
     */
    private void selectAndClose()
    {
        List<FormMetaData> formSelected = this.formRenderer.getSelectedObjects();

        if (!formSelected.isEmpty())
        {
            // The renderer is single-select, so the first selected entry is the only one.
            this.selectedFormMetaData = formSelected.get(0);
            this.closeDialog();
        }
        else
        {
            JOptionPane.showMessageDialog(this, "Please select one form.", "No form is selected",
                    JOptionPane.WARNING_MESSAGE);

            ComponentUtils.setFocusOn(this.formsContainer);
        }
    }

    @Override
    public void onEscPressed()
    {
        closeDialog();
    }

    /**
     * Hides and then releases the dialog's resources; a later call to getSelectedFormMetadata
     * still returns the recorded entry.
     */
    private void closeDialog()
    {
        setVisible(false);
        dispose();
    }

    /**
     * Both buttons share this listener and are told apart by their action commands.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        String command = e.getActionCommand();

        if (SELECT_COMMAND.equals(command))
        {
            this.selectAndClose();
        }
        else if (CANCEL_COMMAND.equals(command))
        {
            closeDialog();
        }
    }

    /**
     * Create the dialog.
     */
    public FormSelectionDialog(Window owner)
    {
        // Document-modal: blocks input to the owner's window hierarchy while it is shown.
        super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
        setTitle("Select a form...");
        setBounds(100, 100, 330, 400);
        getContentPane().setLayout(new BorderLayout());
        {
            JPanel panel = new JPanel();
            panel.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 0, 5), new BevelBorder(BevelBorder.RAISED, null,
                    null, null, null)));
            getContentPane().add(panel, BorderLayout.CENTER);
            {
                panel.setLayout(new GridBagLayout());

                formSelectionPanel = new JPanel();
                {
                    GridBagConstraints gbc_formListScrollPane = new GridBagConstraints();
                    gbc_formListScrollPane.insets = new Insets(5, 5, 5, 5);
                    gbc_formListScrollPane.weighty = 1.0;
                    gbc_formListScrollPane.weightx = 1.0;
                    gbc_formListScrollPane.fill = GridBagConstraints.BOTH;
                    gbc_formListScrollPane.gridx = 0;
                    gbc_formListScrollPane.gridy = 0;
                    gbc_formListScrollPane.gridwidth = 3;
                    panel.add(formSelectionPanel, gbc_formListScrollPane);
                    formSelectionPanel.setLayout(new BorderLayout(0, 0));
                }

                {
                    helpTA = ComponentUtils
                            .createWrappedLabel("Note: list contains only forms already downloaded from server. If your form isn't listed, either download data first or select [NEW FORM] above.");
                    GridBagConstraints gbc_taHelp = new GridBagConstraints();
                    gbc_taHelp.insets = new Insets(0, 5, 5, 5);
                    gbc_taHelp.gridx = 0;
                    gbc_taHelp.gridy = 1;
                    gbc_taHelp.weightx = 1;
                    gbc_taHelp.fill = GridBagConstraints.HORIZONTAL;
                    panel.add(helpTA, gbc_taHelp);
                }
            }
        }
        {
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                btnSelect = new JButton(SELECT);
                buttonPane.add(btnSelect);
                btnSelect.setActionCommand(SELECT_COMMAND);
                btnSelect.addActionListener(this);

                // Makes Enter trigger Select while the dialog has focus.
                getRootPane().setDefaultButton(btnSelect);
            }
            {
                btnCancel = new JButton(CANCEL);
                buttonPane.add(btnCancel);
                btnCancel.setActionCommand(CANCEL_COMMAND);
                btnCancel.addActionListener(this);
            }
        }
    }

    /**
     * Disabling also relabels Select as the wait text, and enabling turns it back into Select.
     */
    private void setUIEnabled(boolean enabled)
    {
        formRenderer.setObjectsEnabled(enabled);
        btnCancel.setEnabled(enabled);
        btnSelect.setEnabled(enabled);
        btnSelect.setText(enabled ? SELECT : PLEASE_WAIT);
    }

    public FormMetaData getSelectedFormMetadata()
    {
        return this.selectedFormMetaData;
    }
}
