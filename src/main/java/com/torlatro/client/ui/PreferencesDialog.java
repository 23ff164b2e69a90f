/*
 * Modal Swing dialog that edits the application's stored preferences: a General tab built here,
 * three option panels on their own tabs, and an OK/Cancel row below. Each time it is shown,
 * setVisible(true) makes every panel load the stored values and refresh which controls are
 * enabled, so edits abandoned through Cancel or Esc are replaced on the next showing. All buttons
 * and checkboxes route through actionPerformed by action command, and the checkbox commands only
 * re-run updateUIAccordingToSelections. OK checks the storage path and the auto-clean day count,
 * then saves the three panels and this one in that order, and hides the dialog only if no save
 * throws. Values are read from and written to the static BriefcasePreferences accessors; between a
 * load and a save they live only in the components.
 */
package com.torlatro.client.ui;

import com.torlatro.client.util.ComponentUtils;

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
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.FileSystemException;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * The Preferences dialog box for the TorlaTro application.
 */
public class PreferencesDialog extends JDialog implements EscapableWindow, ActionListener, WindowWithToggleableUI {

    /**
     * Inclusive bounds for the auto-clean day count. Only the OK handler enforces them, and only
     * while the auto-clean checkbox is ticked: 10 and 365 pass, 9 and 366 are rejected.
     */
    private static final int MINIMUM_DAYS_THRESHOLD = 10;
    private static final int MAXIMUM_DAYS_THRESHOLD = 365;

    /**
     * Action commands. Each component this dialog listens to is given one of these strings, and
     * actionPerformed tells events apart by comparing the command with them, so two components
     * sharing a string would run the same branch. OK_COMMAND and CANCEL_COMMAND double as the
     * button captions.
     */
    private static final String OK_COMMAND = "OK";
    private static final String CANCEL_COMMAND = "Cancel";
    private static final String LOCAL_STORAGE_COMMAND = "LocalStorageChange";
    private static final String AUTO_CLEAN_CHECK_COMMAND = "AutoCleanCheck";
    /**
     * Built once from the two thresholds, so it reads "...between 10 and 365." and follows any
     * change to them. It is shown both for out-of-range numbers and for text that does not parse.
     */
    private static final String AUTO_CLEAN_DAYS_ERROR_MESSAGE = "To auto-clean submissions, please choose a number of days between "
            + MINIMUM_DAYS_THRESHOLD + " and " + MAXIMUM_DAYS_THRESHOLD + ".";
    private static final String SHOW_TEST_FORMS_COMMAND = "ShowTestFormsCommand";
    private static final String APPLY_CORRECTIONS_COMMAND = "ApplyCorrectionsCommand";
    private static final String FIELD_VALUE_FOR_MISSING_FIELD_COMMAND = "FieldValueForMissingFieldCommand";
    private static final String EXCLUDE_NOTES_COMMAND = "ExcludeNotesCommand";

    /**
     * Components are kept as fields because loadPreferences, savePreferences or
     * updateUIAccordingToSelections read or change them after construction. The descriptive labels
     * are kept only so they can be enabled and disabled along with their checkbox.
     */
    private final JTextField tfAutoCleanSubmissions;
    private final JLabel lblAutoCleanSubmissions1;
    private final JLabel lblAutoCleanSubmissions2;
    private final JCheckBox cbAutoCleanSubmissions;
    private JTextField tfLocalStoragePath;
    /**
     * The three other tabs. This dialog loads, refreshes and saves each of them alongside its own
     * General tab.
     */
    private ExportOptionsPanel exportOptionsTab;
    private CsvOptionsPanel csvOptionsPanel;
    private InternetOptionsPanel internetOptionsPanel;
    private final JCheckBox cbShowTestForms;
    private final JLabel lblShowTestForms;
    private final JCheckBox cbApplyCorrections;
    private final JLabel lblApplyCorrections;

    /**
     * Three mutually exclusive choices, joined in one ButtonGroup at the end of the constructor.
     * They are stored as two booleans; see savePreferences.
     */
    private final JRadioButton rbGroupTreatmentUseGroups;
    private final JRadioButton rbGroupTreatmentDoNotExportGroups;
    private final JRadioButton rbGroupTreatmentIgnoreGroups;

    private final JCheckBox cbFieldValueForMissingFields;
    private final JLabel lblFieldValueForMissingFields;
    private final JCheckBox cbExcludeNotes;
    private final JLabel lblExcludeNotes;
    private final JTextField tfFieldValueForMissingFields;

    /**
     * Create the dialog.
     */
    public PreferencesDialog(Window parent) {
        // Document-modal, so setVisible(true) blocks until the dialog is hidden. Closing the
        // window only hides it, so the same instance can be shown again with its components
        // intact.
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setTitle("Preferences");
        setBounds(100, 100, 540, 606);
        getContentPane().setLayout(new BorderLayout());
        {
            // The tabs fill the centre of the content pane and the button row sits at the south,
            // so resizing the dialog grows only the tabs.
            final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
            tabbedPane.setBorder(new EmptyBorder(5, 5, 0, 5));
            getContentPane().add(tabbedPane, BorderLayout.CENTER);
            {
                // The General tab is a three-column GridBagLayout using rows 0 to 3 and 8 to 20.
                // Column 0 holds captions and checkboxes, and column 1 holds the short inputs
                // beside their captions. Rows 4 to 7 are empty, and GridBagLayout gives empty rows
                // no height, so no gap appears.
                final JPanel tabGeneral = new JPanel();
                tabGeneral.setBorder(new EmptyBorder(5, 5, 5, 5));
                tabbedPane.addTab("General options", null, tabGeneral, null);
                tabGeneral.setLayout(new GridBagLayout());
                {
                    // Row 0 is a nested grid: the caption spans its top row, and below it the path
                    // field (weightx 1) takes the spare width beside the Change button.
                    final JPanel localStoragePanel = new JPanel();
                    GridBagConstraints gbc_localStoragePanel = new GridBagConstraints();
                    gbc_localStoragePanel.fill = GridBagConstraints.HORIZONTAL;
                    gbc_localStoragePanel.weightx = 1.0;
                    gbc_localStoragePanel.gridwidth = 3;
                    gbc_localStoragePanel.insets = new Insets(0, 0, 5, 0);
                    gbc_localStoragePanel.anchor = GridBagConstraints.NORTHWEST;
                    gbc_localStoragePanel.gridx = 0;
                    gbc_localStoragePanel.gridy = 0;
                    tabGeneral.add(localStoragePanel, gbc_localStoragePanel);
                    localStoragePanel.setLayout(new GridBagLayout());
                    {
                        final JLabel lblLocalStorage = new JLabel("TorlaTro local storage location:");
                        lblLocalStorage.setFont(lblLocalStorage.getFont().deriveFont(Font.BOLD));
                        final GridBagConstraints gbc_lblLocalStorage = new GridBagConstraints();
                        gbc_lblLocalStorage.fill = GridBagConstraints.HORIZONTAL;
                        gbc_lblLocalStorage.gridwidth = 3;
                        gbc_lblLocalStorage.insets = new Insets(5, 0, 5, 0);
                        gbc_lblLocalStorage.anchor = GridBagConstraints.NORTHWEST;
                        gbc_lblLocalStorage.gridx = 0;
                        gbc_lblLocalStorage.gridy = 0;
                        localStoragePanel.add(lblLocalStorage, gbc_lblLocalStorage);
                    }
                    {
                      tfLocalStoragePath = new JTextField();
                      // Not editable: the path changes only through the Change button. Its text is
                      // read back by the OK handler and by savePreferences.
                      tfLocalStoragePath.setEditable(false);
                      tfLocalStoragePath.setColumns(10);
                      final GridBagConstraints gbc_tfLocalStoragePath = new GridBagConstraints();
                      gbc_tfLocalStoragePath.weightx = 1.0;
                      gbc_tfLocalStoragePath.gridwidth = 2;
                      gbc_tfLocalStoragePath.insets = new Insets(0, 0, 0, 5);
                      gbc_tfLocalStoragePath.fill = GridBagConstraints.HORIZONTAL;
                      gbc_tfLocalStoragePath.gridx = 0;
                      gbc_tfLocalStoragePath.gridy = 1;
                      localStoragePanel.add(tfLocalStoragePath, gbc_tfLocalStoragePath);
                    }

                    // Triggers LOCAL_STORAGE_COMMAND, which actionPerformed handles by opening the
                    // storage-location chooser.
                    final JButton changeLocalStorageButton = new JButton("Change...");
                    changeLocalStorageButton.setActionCommand(LOCAL_STORAGE_COMMAND);
                    changeLocalStorageButton.addActionListener(this);
                    final GridBagConstraints gbc_btnLocalStorage = new GridBagConstraints();
                    gbc_btnLocalStorage.gridwidth = 3;
                    gbc_btnLocalStorage.anchor = GridBagConstraints.WEST;
                    gbc_btnLocalStorage.gridx = 2;
                    gbc_btnLocalStorage.gridy = 1;
                    localStoragePanel.add(changeLocalStorageButton, gbc_btnLocalStorage);
                }
                {
                    // Rows 1 to 3 hold this checkbox and, indented 30 pixels below it, the
                    // captions and day field. updateUIAccordingToSelections enables those only
                    // while the checkbox is ticked.
                    cbAutoCleanSubmissions = new JCheckBox("Auto-clean submissions from local storage?");
                    cbAutoCleanSubmissions.setActionCommand(AUTO_CLEAN_CHECK_COMMAND);
                    cbAutoCleanSubmissions.addActionListener(this);
                    cbAutoCleanSubmissions.setFont(cbAutoCleanSubmissions.getFont().deriveFont(Font.BOLD));
                    final GridBagConstraints gbc_chckbxAutoCleanSubmissions = new GridBagConstraints();
                    gbc_chckbxAutoCleanSubmissions.fill = GridBagConstraints.HORIZONTAL;
                    gbc_chckbxAutoCleanSubmissions.weightx = 1.0;
                    gbc_chckbxAutoCleanSubmissions.gridwidth = 3;
                    gbc_chckbxAutoCleanSubmissions.insets = new Insets(10, 0, 5, 0);
                    gbc_chckbxAutoCleanSubmissions.anchor = GridBagConstraints.NORTHWEST;
                    gbc_chckbxAutoCleanSubmissions.gridx = 0;
                    gbc_chckbxAutoCleanSubmissions.gridy = 1;
                    tabGeneral.add(cbAutoCleanSubmissions, gbc_chckbxAutoCleanSubmissions);
                }
                {
                    lblAutoCleanSubmissions1 = new JLabel(
                            "Clean exported submissions with submission date");
                    final GridBagConstraints gbc_lblAutoCleanSubmissions1 = new GridBagConstraints();
                    gbc_lblAutoCleanSubmissions1.gridwidth = 3;
                    gbc_lblAutoCleanSubmissions1.insets = new Insets(0, 30, 5, 0);
                    gbc_lblAutoCleanSubmissions1.anchor = GridBagConstraints.WEST;
                    gbc_lblAutoCleanSubmissions1.gridx = 0;
                    gbc_lblAutoCleanSubmissions1.gridy = 2;
                    tabGeneral.add(lblAutoCleanSubmissions1, gbc_lblAutoCleanSubmissions1);
                }
                {
                  lblAutoCleanSubmissions2 = new JLabel("more than this many days old:");
                  final GridBagConstraints gbc_lblAutoCleanSubmissions2 = new GridBagConstraints();
                  gbc_lblAutoCleanSubmissions2.anchor = GridBagConstraints.WEST;
                  gbc_lblAutoCleanSubmissions2.insets = new Insets(0, 30, 5, 5);
                  gbc_lblAutoCleanSubmissions2.gridx = 0;
                  gbc_lblAutoCleanSubmissions2.gridy = 3;
                  tabGeneral.add(lblAutoCleanSubmissions2, gbc_lblAutoCleanSubmissions2);
                }
                {
                  tfAutoCleanSubmissions = new JTextField();
                  final GridBagConstraints gbc_tfAutoCleanSubmissions = new GridBagConstraints();
                  gbc_tfAutoCleanSubmissions.insets = new Insets(0, 0, 5, 5);
                  gbc_tfAutoCleanSubmissions.anchor = GridBagConstraints.WEST;
                  // The field has no column count and no fill, so ipadx widens it by 50 pixels
                  // beyond its small preferred width.
                  gbc_tfAutoCleanSubmissions.ipadx = 50;
                  gbc_tfAutoCleanSubmissions.gridx = 1;
                  gbc_tfAutoCleanSubmissions.gridy = 3;
                  tabGeneral.add(tfAutoCleanSubmissions, gbc_tfAutoCleanSubmissions);
                }
                {
                  // skipped a row
                    final JLabel lblGroupTreatment = new JLabel(
                            "Treatment of enclosing groups in exports:");
                    lblGroupTreatment.setFont(lblGroupTreatment.getFont().deriveFont(Font.BOLD));
                    final GridBagConstraints gbc_lblGroupTreatment = new GridBagConstraints();
                    gbc_lblGroupTreatment.fill = GridBagConstraints.HORIZONTAL;
                    gbc_lblGroupTreatment.weightx = 1.0;
                    gbc_lblGroupTreatment.gridwidth = 3;
                    gbc_lblGroupTreatment.insets = new Insets(10, 10, 5, 0);
                    gbc_lblGroupTreatment.anchor = GridBagConstraints.WEST;
                    gbc_lblGroupTreatment.gridx = 0;
                    gbc_lblGroupTreatment.gridy = 8;
                    tabGeneral.add(lblGroupTreatment, gbc_lblGroupTreatment);
                }
                {
                    // Rows 8 to 11 hold the bold caption and the three group-treatment radio
                    // buttons, indented 25 pixels.
                    rbGroupTreatmentUseGroups = new JRadioButton(
                            "Add groups to exported field names (\"groupname-fieldname\").");
                    final GridBagConstraints gbc_rbGroupTreatmentUseGroups = new GridBagConstraints();
                    gbc_rbGroupTreatmentUseGroups.gridwidth = 3;
                    gbc_rbGroupTreatmentUseGroups.insets = new Insets(0, 25, 5, 0);
                    gbc_rbGroupTreatmentUseGroups.anchor = GridBagConstraints.WEST;
                    gbc_rbGroupTreatmentUseGroups.gridx = 0;
                    gbc_rbGroupTreatmentUseGroups.gridy = 9;
                    tabGeneral.add(rbGroupTreatmentUseGroups, gbc_rbGroupTreatmentUseGroups);
                }
                {
                    rbGroupTreatmentDoNotExportGroups = new JRadioButton(
                            "Exclude groups, but still use them internally.");
                    final GridBagConstraints gbc_rbGroupTreatmentDoNotExportGroups = new GridBagConstraints();
                    gbc_rbGroupTreatmentDoNotExportGroups.gridwidth = 3;
                    gbc_rbGroupTreatmentDoNotExportGroups.insets = new Insets(0, 25, 5, 0);
                    gbc_rbGroupTreatmentDoNotExportGroups.anchor = GridBagConstraints.WEST;
                    gbc_rbGroupTreatmentDoNotExportGroups.gridx = 0;
                    gbc_rbGroupTreatmentDoNotExportGroups.gridy = 10;
                    tabGeneral.add(rbGroupTreatmentDoNotExportGroups, gbc_rbGroupTreatmentDoNotExportGroups);
                }
                {
                    rbGroupTreatmentIgnoreGroups = new JRadioButton(
                            "Ignore groups so fields with same name export together (slowest).");
                    final GridBagConstraints gbc_rbGroupTreatmentIgnoreGroups = new GridBagConstraints();
                    gbc_rbGroupTreatmentIgnoreGroups.gridwidth = 3;
                    gbc_rbGroupTreatmentIgnoreGroups.insets = new Insets(0, 25, 5, 0);
                    gbc_rbGroupTreatmentIgnoreGroups.anchor = GridBagConstraints.WEST;
                    gbc_rbGroupTreatmentIgnoreGroups.gridx = 0;
                    gbc_rbGroupTreatmentIgnoreGroups.gridy = 11;
                    tabGeneral.add(rbGroupTreatmentIgnoreGroups, gbc_rbGroupTreatmentIgnoreGroups);
                }
                {
                    // Rows 12 to 19 hold four checkbox-and-detail pairs: exclude notes,
                    // missing-field value, test forms and corrections.
                    // updateUIAccordingToSelections enables each detail row from its checkbox.
                    cbExcludeNotes = new JCheckBox("Exclude note fields from exports?");
                    cbExcludeNotes.setActionCommand(EXCLUDE_NOTES_COMMAND);
                    cbExcludeNotes.addActionListener(this);
                    cbExcludeNotes.setFont(cbExcludeNotes.getFont().deriveFont(Font.BOLD));
                    final GridBagConstraints gbc_cbExcludeNotes = new GridBagConstraints();
                    gbc_cbExcludeNotes.fill = GridBagConstraints.HORIZONTAL;
                    gbc_cbExcludeNotes.weightx = 1.0;
                    gbc_cbExcludeNotes.gridwidth = 3;
                    gbc_cbExcludeNotes.insets = new Insets(10, 0, 5, 0);
                    gbc_cbExcludeNotes.anchor = GridBagConstraints.WEST;
                    gbc_cbExcludeNotes.gridx = 0;
                    gbc_cbExcludeNotes.gridy = 12;
                    tabGeneral.add(cbExcludeNotes, gbc_cbExcludeNotes);
                }
                {
                    lblExcludeNotes = new JLabel(
                            "(Note fields do not include any data, so they are always blank.)");
                    final GridBagConstraints gbc_lblExcludeNotes = new GridBagConstraints();
                    gbc_lblExcludeNotes.insets = new Insets(0, 30, 5, 5);
                    gbc_lblExcludeNotes.gridwidth = 3;
                    gbc_lblExcludeNotes.anchor = GridBagConstraints.WEST;
                    gbc_lblExcludeNotes.gridx = 0;
                    gbc_lblExcludeNotes.gridy = 13;
                    tabGeneral.add(lblExcludeNotes, gbc_lblExcludeNotes);
                }
                {
                    cbFieldValueForMissingFields = new JCheckBox("Field value to include for missing values");
                    cbFieldValueForMissingFields.setActionCommand(FIELD_VALUE_FOR_MISSING_FIELD_COMMAND);
                    cbFieldValueForMissingFields.addActionListener(this);
                    cbFieldValueForMissingFields.setFont(cbFieldValueForMissingFields.getFont().deriveFont(
                            Font.BOLD));
                    final GridBagConstraints gbc_cbFieldValueForMissingFields = new GridBagConstraints();
                    gbc_cbFieldValueForMissingFields.fill = GridBagConstraints.HORIZONTAL;
                    gbc_cbFieldValueForMissingFields.weightx = 1.0;
                    gbc_cbFieldValueForMissingFields.gridwidth = 3;
                    gbc_cbFieldValueForMissingFields.insets = new Insets(10, 0, 5, 0);
                    gbc_cbFieldValueForMissingFields.anchor = GridBagConstraints.WEST;
                    gbc_cbFieldValueForMissingFields.gridx = 0;
                    gbc_cbFieldValueForMissingFields.gridy = 14;
                    tabGeneral.add(cbFieldValueForMissingFields, gbc_cbFieldValueForMissingFields);
                }
                {
                    lblFieldValueForMissingFields = new JLabel(
                            "Value to output for values not present in submissions:");
                    final GridBagConstraints gbc_lblFieldValueForMissingFields = new GridBagConstraints();
                    gbc_lblFieldValueForMissingFields.insets = new Insets(0, 30, 5, 5);
                    gbc_lblFieldValueForMissingFields.anchor = GridBagConstraints.WEST;
                    gbc_lblFieldValueForMissingFields.gridx = 0;
                    gbc_lblFieldValueForMissingFields.gridy = 15;
                    tabGeneral.add(lblFieldValueForMissingFields, gbc_lblFieldValueForMissingFields);
                }
                {
                    tfFieldValueForMissingFields = new JTextField();
                    final GridBagConstraints gbc_tfFieldValueForMissingFields = new GridBagConstraints();
                    gbc_tfFieldValueForMissingFields.anchor = GridBagConstraints.WEST;
                    gbc_tfFieldValueForMissingFields.fill = GridBagConstraints.HORIZONTAL;
                    gbc_tfFieldValueForMissingFields.weightx = 1.0;
                    gbc_tfFieldValueForMissingFields.insets = new Insets(0, 0, 5, 5);
                    // Sits in column 1 of row 15 beside its caption, and stretches across the
                    // spare width because of weightx 1.
                    gbc_tfFieldValueForMissingFields.gridx = 1;
                    gbc_tfFieldValueForMissingFields.gridy = 15;
                    tabGeneral.add(tfFieldValueForMissingFields, gbc_tfFieldValueForMissingFields);
                }
                {
                    cbShowTestForms = new JCheckBox("Show test forms?");
                    cbShowTestForms.setActionCommand(SHOW_TEST_FORMS_COMMAND);
                    cbShowTestForms.addActionListener(this);
                    cbShowTestForms.setFont(cbShowTestForms.getFont().deriveFont(Font.BOLD));
                    final GridBagConstraints gbc_cbShowTestForms = new GridBagConstraints();
                    gbc_cbShowTestForms.fill = GridBagConstraints.HORIZONTAL;
                    gbc_cbShowTestForms.weightx = 1.0;
                    gbc_cbShowTestForms.gridwidth = 3;
                    gbc_cbShowTestForms.insets = new Insets(5, 0, 5, 0);
                    gbc_cbShowTestForms.anchor = GridBagConstraints.WEST;
                    gbc_cbShowTestForms.gridx = 0;
                    gbc_cbShowTestForms.gridy = 16;
                    tabGeneral.add(cbShowTestForms, gbc_cbShowTestForms);
                }
                {
                    lblShowTestForms = new JLabel("List forms whose titles begin with \"TEST - \".");
                    final GridBagConstraints gbc_lblShowTestForms = new GridBagConstraints();
                    gbc_lblShowTestForms.gridwidth = 3;
                    gbc_lblShowTestForms.insets = new Insets(0, 30, 5, 0);
                    gbc_lblShowTestForms.anchor = GridBagConstraints.WEST;
                    gbc_lblShowTestForms.gridx = 0;
                    gbc_lblShowTestForms.gridy = 17;
                    tabGeneral.add(lblShowTestForms, gbc_lblShowTestForms);
                }
                {
                    cbApplyCorrections = new JCheckBox("Apply corrections?");
                    cbApplyCorrections.setActionCommand(APPLY_CORRECTIONS_COMMAND);
                    cbApplyCorrections.addActionListener(this);
                    cbApplyCorrections.setFont(cbApplyCorrections.getFont().deriveFont(
                            Font.BOLD));
                    final GridBagConstraints gbc_cbApplyCorrections = new GridBagConstraints();
                    gbc_cbApplyCorrections.fill = GridBagConstraints.HORIZONTAL;
                    gbc_cbApplyCorrections.weightx = 1.0;
                    gbc_cbApplyCorrections.gridwidth = 3;
                    gbc_cbApplyCorrections.insets = new Insets(5, 0, 5, 0);
                    gbc_cbApplyCorrections.anchor = GridBagConstraints.WEST;
                    gbc_cbApplyCorrections.gridx = 0;
                    gbc_cbApplyCorrections.gridy = 18;
                    tabGeneral.add(cbApplyCorrections, gbc_cbApplyCorrections);
                }
                {
                    lblApplyCorrections = new JLabel("Export reviewed and corrected data");
                    final GridBagConstraints gbc_lblApplyCorrections = new GridBagConstraints();
                    gbc_lblApplyCorrections.gridwidth = 3;
                    gbc_lblApplyCorrections.insets = new Insets(0, 30, 5, 0);
                    gbc_lblApplyCorrections.anchor = GridBagConstraints.WEST;
                    gbc_lblApplyCorrections.gridx = 0;
                    gbc_lblApplyCorrections.gridy = 19;
                    tabGeneral.add(lblApplyCorrections, gbc_lblApplyCorrections);
                }
                // Give it a "spring" so space goes at the bottom
                {
                    // Row 20 comes last, and its weighty of 1 is the only vertical weight in the
                    // tab. All extra height therefore lands here, and the rows above stay packed
                    // at the top.
                    final JLabel spacer = new JLabel();
                    final GridBagConstraints gbc_spacer = new GridBagConstraints();
                    gbc_spacer.anchor = GridBagConstraints.NORTHWEST;
                    gbc_spacer.gridwidth = 3;
                    gbc_spacer.weighty = 1.0;
                    gbc_spacer.weightx = 1.0;
                    gbc_spacer.ipadx = 50;
                    gbc_spacer.gridx = 0;
                    gbc_spacer.gridy = 20;
                    tabGeneral.add(spacer, gbc_spacer);
                }
            }
            {
                // The export tab is handed this dialog and the General tab's use-groups radio
                // button. That button must therefore already be created when this line runs.
                exportOptionsTab = new ExportOptionsPanel(this, rbGroupTreatmentUseGroups);
                tabbedPane.addTab("Export options", null, exportOptionsTab, null);
            }
            {
                csvOptionsPanel = new CsvOptionsPanel();
                tabbedPane.addTab(".csv options", null, csvOptionsPanel, null);
            }
            {
                internetOptionsPanel = new InternetOptionsPanel();
                tabbedPane.addTab("Internet options", null, internetOptionsPanel, null);
            }
        }
        {
            // Right-aligned button row. OK is added before Cancel, so it appears first.
            final JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                final JButton btnOK = new JButton(OK_COMMAND);
                btnOK.setActionCommand(OK_COMMAND);
                btnOK.addActionListener(this);
                buttonPane.add(btnOK);
                // Pressing Enter in the dialog triggers OK through the root pane's default button,
                // running the same checks as a click.
                getRootPane().setDefaultButton(btnOK);
            }
            {
                final JButton btnCancel = new JButton(CANCEL_COMMAND);
                btnCancel.setActionCommand(CANCEL_COMMAND);
                btnCancel.addActionListener(this);
                buttonPane.add(btnCancel);
            }
        }

        // Grouped only after all three buttons exist. The group starts with none selected, and
        // loadPreferences always selects one before the dialog first appears.
        final ButtonGroup exportGroupTreatment = new ButtonGroup();
        exportGroupTreatment.add(rbGroupTreatmentUseGroups);
        exportGroupTreatment.add(rbGroupTreatmentDoNotExportGroups);
        exportGroupTreatment.add(rbGroupTreatmentIgnoreGroups);
    }

    @Override
    public void setVisible(boolean b) {
      // Showing reloads everything first. Each sub-panel loads its stored values and then updates
      // its enabled states, and this tab does the same last, so enabled states match the freshly
      // loaded checkboxes. Hiding does no loading or saving.
      if ( b ) {
        exportOptionsTab.loadPreferences();
        exportOptionsTab.updateUIAccordingToSelections();
        csvOptionsPanel.loadPreferences();
        csvOptionsPanel.updateUIAccordingToSelections();
        internetOptionsPanel.loadPreferences();
        internetOptionsPanel.updateUIAccordingToSelections();
        // Loading must come before updateUIAccordingToSelections, because the update reads the
        // checkboxes that loading has just set.
        loadPreferences();
        updateUIAccordingToSelections();
      }
      // Because the dialog is modal, this call with true returns only after close hides the
      // dialog.
      super.setVisible(b);
    }

    /**
     * Writes the General tab's values to BriefcasePreferences; the OK handler calls it last, after
     * the sub-panels save. The path field shows the storage folder itself, but the stored value is
     * its parent: a field reading /data/store stores /data. loadLocalStoragePreference appends the
     * folder name again when loading.
     */
    protected void savePreferences() throws FileSystemException {
      String path = tfLocalStoragePath.getText();
      File briefcaseDir = new File(path);

      // Check that the parent directory exists, and if not,
      // throw FileSystemException:
      File parentDir = briefcaseDir.getParentFile();
      // The check runs before the write. A failing parent folder therefore throws
      // FileSystemException with the stored directory unchanged, and the OK handler shows the
      // exception's message and keeps the dialog open.
      FileSystemUtils.assertBriefcaseStorageLocationParentFolder(parentDir);
      BriefcasePreferences.setBriefcaseDirectoryProperty(parentDir.getAbsolutePath());

        BriefcasePreferences.setAutoCleanSubmissions(cbAutoCleanSubmissions.isSelected());
        Integer autoCleanDays;
        try
        {
            // Parsed without a range check: "30" stores 30, while an empty field or "abc" stores
            // null. When auto-clean is ticked, the OK handler has already rejected unparsable or
            // out-of-range text; when it is not ticked, unparsable text was cleared.
            autoCleanDays = Integer.parseInt(tfAutoCleanSubmissions.getText());
        }
        catch (NumberFormatException e)
        {
            autoCleanDays = null;
        }
        BriefcasePreferences.setAutoCleanSubmissionsDays(autoCleanDays);
        BriefcasePreferences.setShowTestForms(cbShowTestForms.isSelected());
        BriefcasePreferences.setApplyCorrections(cbApplyCorrections.isSelected());
        // The three radio buttons map onto two flags. Use groups gives include=true and
        // ignore=false, ignore groups gives include=false and ignore=true, and do-not-export gives
        // both false. loadPreferences decodes them with ignore taking precedence.
        BriefcasePreferences
                .setIncludeGroupNamesInCsvHeaders(rbGroupTreatmentUseGroups.isSelected());
        BriefcasePreferences.setIgnoreGroups(rbGroupTreatmentIgnoreGroups.isSelected());
        BriefcasePreferences.setExcludeNotes(cbExcludeNotes.isSelected());
        BriefcasePreferences.setMissingFieldsValueSubstitutionOverridden(cbFieldValueForMissingFields.isSelected());
        // The substitution text is saved whether or not its checkbox is ticked, alongside the
        // checkbox state stored on the line above.
        BriefcasePreferences.setMissingFieldsValueSubstitution(tfFieldValueForMissingFields.getText());
    }

    /**
     * Copies BriefcasePreferences into the General tab's components without touching enabled
     * states. setVisible calls updateUIAccordingToSelections right after this.
     */
    protected void loadPreferences() {
        loadLocalStoragePreference();
        cbAutoCleanSubmissions.setSelected(BriefcasePreferences.getAutoCleanSubmissions());
        // The stored count is read as an int and shown as decimal text, so 30 becomes "30".
        int autoCleanDays = BriefcasePreferences.getAutoCleanSubmissionsDays();
        tfAutoCleanSubmissions.setText(String.valueOf(autoCleanDays));
        cbShowTestForms.setSelected(BriefcasePreferences.getShowTestForms());
        cbApplyCorrections.setSelected(BriefcasePreferences.getApplyCorrections());
        // Ignore groups wins if set. Only otherwise does the include-group-names flag choose
        // between the other two buttons, so exactly one of the three ends up selected for any
        // stored combination.
        boolean ignoreGroups = BriefcasePreferences.getIgnoreGroups();
        rbGroupTreatmentIgnoreGroups.setSelected(ignoreGroups);
        if (!ignoreGroups)
        {
            if (BriefcasePreferences.getIncludeGroupNamesInCsvHeaders())
            {
                rbGroupTreatmentUseGroups.setSelected(true);
            }
            else
            {
                rbGroupTreatmentDoNotExportGroups.setSelected(true);
            }
        }
        cbExcludeNotes.setSelected(BriefcasePreferences.getExcludeNotes());
        cbFieldValueForMissingFields.setSelected(BriefcasePreferences.isMissingFieldsValueSubstitutionOverridden());
        tfFieldValueForMissingFields.setText(BriefcasePreferences.getMissingFieldsValueSubstitution());
    }

    /**
     * Shows the storage folder as the stored directory joined with the folder name from
     * FileSystemUtils, made absolute. With no stored directory the field is blank, and OK then
     * refuses to proceed. setFullUIEnabled(true) also calls this to refresh only the path.
     */
    private void loadLocalStoragePreference() {
        String path = BriefcasePreferences.getBriefcaseDirectoryIfSet();
        if ( path != null ) {
            File briefcaseDir = new File(path, FileSystemUtils.getBriefcaseDirectoryName());
            path = briefcaseDir.getAbsolutePath();
            tfLocalStoragePath.setText(path);
        } else {
            tfLocalStoragePath.setText("");
        }
    }

    /**
     * Hides without saving; Cancel and Esc both end here. The next setVisible(true) reloads stored
     * values over any edits left in the components.
     */
    protected void close() {
        setVisible(false);
    }

    @Override
    public void onEscPressed() {
        // Esc behaves exactly like Cancel: nothing is validated or saved.
        close();
    }

    @Override
    public void actionPerformed(ActionEvent event) {

        // Dispatches on the command string set in the constructor. A command matching none of the
        // branches does nothing.
        String cmd = event.getActionCommand();
        if (OK_COMMAND.equals(cmd)) {

            // First check: an empty or all-blank path shows an error and returns, leaving the
            // dialog open with nothing saved.
            String path = tfLocalStoragePath.getText();
            if (path == null || path.trim().length() == 0) {
                JOptionPane.showMessageDialog(this,
                        "Please select a location for the TorlaTro Local Storage.", "Invalid path.",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // With auto-clean ticked, the day text must parse as an integer within the inclusive
            // range. "10" and "365" pass; "5" and "400" fail the range test; "abc" and " 30" fail
            // to parse, since parseInt does not trim. Either failure shows the same message, moves
            // focus to the day field and returns without saving.
            if (cbAutoCleanSubmissions.isSelected()) {
                try {
                    Integer autoCleanDays = Integer.parseInt(tfAutoCleanSubmissions.getText());
                    if ( autoCleanDays < MINIMUM_DAYS_THRESHOLD || autoCleanDays > MAXIMUM_DAYS_THRESHOLD ) {
                      JOptionPane.showMessageDialog(this, AUTO_CLEAN_DAYS_ERROR_MESSAGE, "Invalid number of days.",
                          JOptionPane.ERROR_MESSAGE);
                      ComponentUtils.setFocusOn(tfAutoCleanSubmissions);
                      return;
                    }
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(this, AUTO_CLEAN_DAYS_ERROR_MESSAGE, "Invalid number of days.",
                            JOptionPane.ERROR_MESSAGE);
                    ComponentUtils.setFocusOn(tfAutoCleanSubmissions);
                    return;
                }
            } else {
                // clear an invalid number of days
                try {
                    // With auto-clean off, no range check applies. Any number, in range or not, is
                    // kept as typed, and only unparsable text is blanked, which savePreferences
                    // then stores as null.
                    Integer.parseInt(tfAutoCleanSubmissions.getText());
                } catch (NumberFormatException ex) {
                    tfAutoCleanSubmissions.setText("");
                }
            }

            // Saves in a fixed order: export, .csv and internet tabs, then this tab. The first
            // exception stops the sequence, its message is shown and the dialog stays open. Saves
            // that already completed are not undone here, and later ones do not run.
            try {
                exportOptionsTab.savePreferences();
                csvOptionsPanel.savePreferences();
                internetOptionsPanel.savePreferences();
                savePreferences();
            } catch ( Exception e ) {
                // The message comes from the exception itself, such as the FileSystemException
                // raised in savePreferences when the parent folder check fails.
                JOptionPane.showMessageDialog(this, e.getMessage(), "Error while saving preferences.",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Reached only when every save returned normally.
            close();
        } else if (CANCEL_COMMAND.equals(cmd)) {
            close();
        } else if (EXCLUDE_NOTES_COMMAND.equals(cmd)) {
            // Each checkbox command only refreshes enabled states. Values are read from the
            // components and stored only on OK.
            updateUIAccordingToSelections();
        } else if (FIELD_VALUE_FOR_MISSING_FIELD_COMMAND.equals(cmd)) {
            updateUIAccordingToSelections();
        } else if (AUTO_CLEAN_CHECK_COMMAND.equals(cmd)) {
            updateUIAccordingToSelections();
        } else if (SHOW_TEST_FORMS_COMMAND.equals(cmd)) {
            updateUIAccordingToSelections();
        } else if (APPLY_CORRECTIONS_COMMAND.equals(cmd)) {
            updateUIAccordingToSelections();
        } else if (LOCAL_STORAGE_COMMAND.equals(cmd)) {
            // Runs the storage-location chooser with this dialog as owner. The path field is not
            // rewritten here; loadLocalStoragePreference refreshes it from the stored preference
            // when setFullUIEnabled(true) is called or the dialog is next shown.
            FileSystemUtils.establishBriefcaseStorageLocation(this, true);
        }
    }

    /**
     * Enables each detail label and input only while its checkbox is ticked. Disabled fields keep
     * their text, and savePreferences still reads it. Runs after every load and on every checkbox
     * action.
     */
    private void updateUIAccordingToSelections() {
        boolean doAutoClean = cbAutoCleanSubmissions.isSelected();
        lblAutoCleanSubmissions1.setEnabled(doAutoClean);
        lblAutoCleanSubmissions2.setEnabled(doAutoClean);
        tfAutoCleanSubmissions.setEnabled(doAutoClean);
        lblShowTestForms.setEnabled(cbShowTestForms.isSelected());
        lblApplyCorrections.setEnabled(cbApplyCorrections.isSelected());
        lblExcludeNotes.setEnabled(cbExcludeNotes.isSelected());
        boolean doFillInMissingFields = cbFieldValueForMissingFields.isSelected();
        lblFieldValueForMissingFields.setEnabled(doFillInMissingFields);
        tfFieldValueForMissingFields.setEnabled(doFillInMissingFields);
    }

    @Override
    public void setFullUIEnabled(boolean enabled) {
        // Only true does anything: it refreshes the path field from whatever directory is stored
        // at that moment, without reloading the other controls. Passing false leaves every control
        // as it is.
        if ( enabled ) {
          // reload the local storage location
          loadLocalStoragePreference();
        }
    }
}
