/*
 * Lets the user pick an export directory and an optional private-key file, checks both, saves them
 * to preferences, and exports the selected forms and datasets as CSV into that directory.
 * getInputComponent builds the panel once and fills both fields from BriefcasePreferences; the
 * other methods read those text fields, so that call must come first. sink decides whether any
 * selected form is encrypted and so needs the key file, groups client datasets under the form IDs
 * that feed them, exports each form in one or two preprocessing passes, and then exports each
 * dataset. It reports progress and errors on the EventBus and stops when the termination future is
 * cancelled. performAfterSinkTasks can then run a mail merge, launch the files in a "thenrun"
 * subfolder and clean out old submissions, each only when its preference is on.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.datasets.ClientDatasetDb;
import com.torlatro.client.datasets.DatasetExporter;
import com.torlatro.client.datasets.DatasetExporterClientImpl;
import com.torlatro.client.datasets.DatasetExporterServerImpl;
import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.datasets.LocalDatasetDefinition;
import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.event.InvalidInputEvent;
import com.torlatro.client.event.UserInputChangedEvent;
import com.torlatro.client.export.FormPreprocessor;
import com.torlatro.client.export.FormPreprocessorImpl;
import com.torlatro.client.export.SyncSession;
import com.torlatro.client.model.ExportException;
import com.torlatro.client.userinput.autoclean.SubmissionsDataCleanerImpl;
import com.torlatro.client.userinput.mailmerge.MailMergeProcess;
import com.torlatro.client.userinput.mailmerge.MailMergeProcessImpl;
import com.torlatro.client.userinput.process.FileLauncher;
import com.torlatro.client.userinput.process.FileLauncherImpl;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.KeyUtils;
import com.torlatro.client.util.ValidationUtils;
import com.torlatro.commons.datasets.xml.DataLinkClassDef;
import com.torlatro.commons.datasets.xml.DataLinkDef;
import com.torlatro.commons.datasets.xml.DataLinkTypeDef;
import com.torlatro.commons.datasets.xml.DatasetTypeDef;
import com.torlatro.commons.datasets.xml.DefinitionDef;
import com.torlatro.commons.forms.FormFieldRetriever;
import com.torlatro.commons.forms.FormFieldRetrieverImpl;
import com.torlatro.commons.forms.client.FormField;
import com.torlatro.commons.forms.filter.FormFieldFilter;
import com.torlatro.commons.forms.filter.FormFieldFilterRepeatedImpl;
import com.torlatro.commons.utils.SharedUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang.StringUtils;
import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.ExportFailedEvent;
import org.vellalia.briefcase.model.ExportProgressEvent;
import org.vellalia.briefcase.model.ExportType;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.IDefinition;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.ui.ExportFolderChooser;
import org.vellalia.briefcase.ui.PrivateKeyFileChooser;
import org.vellalia.briefcase.ui.WrappedFileChooser;
import org.vellalia.briefcase.util.ExportAction;

/**
 * Sink. Export to local CSV files.
 * 
 */
public class LocalCSVDestination implements Destination {

  /**
   * ButtonListener compares each event's action command with these two strings to tell which
   * Browse button was pressed.
   */
  private final static String CHOOSE_DIRECTORY_COMMAND = "ChooseDirectoryCommand";
  private final static String CHOOSE_PEM_FILE_COMMAND = "ChoosePEMFileCommand";

  private final static String BROWSE = "Browse...";

  // Used for the process feature
  private final static String THEN_RUN_DIRECTORY_NAME = "thenrun";

  /**
   * These are created by the first getInputComponent call and stay null until then, so every
   * method that reads the fields or buttons depends on that call having happened.
   */
  private JComponent panel;
  private JTextField txtExportDirectory;
  private JTextField txtPemFile;
  private JButton btnChooseExportDirectory;
  private JButton btnChoosePemFile;

  // Used for the process feature
  private MailMergeProcess mailMergeProcess = new MailMergeProcessImpl();
  /**
   * Both collaborators are used only in performAfterSinkTasks, and each only when its preference
   * is switched on.
   */
  private FileLauncher fileLauncher = new FileLauncherImpl();

  @Override
  public JComponent getInputComponent() {
    // The panel is built only once; later calls return the same instance, so the chosen paths
    // survive repeated calls.
    if (panel == null) {
      panel = new JPanel();
      panel.setBorder(new EmptyBorder(5, 5, 5, 0));
      ButtonListener buttonListener = new ButtonListener();
      GridBagLayout gbl_panel = new GridBagLayout();
      panel.setLayout(gbl_panel);

      JLabel lblExportTo = new JLabel("Export to:");
      GridBagConstraints gbc_lblExportTo = new GridBagConstraints();
      gbc_lblExportTo.anchor = GridBagConstraints.EAST;
      gbc_lblExportTo.insets = new Insets(0, 0, 5, 5);
      gbc_lblExportTo.gridx = 0;
      gbc_lblExportTo.gridy = 4;
      panel.add(lblExportTo, gbc_lblExportTo);

      txtExportDirectory = new JTextField();
      // The field is neither focusable nor editable, so its text changes only through the Browse
      // dialog or the saved preference.
      txtExportDirectory.setFocusable(false);
      txtExportDirectory.setEditable(false);
      GridBagConstraints gbc_txtExportDirectory = new GridBagConstraints();
      // Only the text-field column gets horizontal weight, so extra width goes to the path and not
      // to the label or button columns.
      gbc_txtExportDirectory.weightx = 1.0;
      gbc_txtExportDirectory.fill = GridBagConstraints.HORIZONTAL;
      gbc_txtExportDirectory.insets = new Insets(0, 0, 5, 5);
      gbc_txtExportDirectory.gridx = 1;
      gbc_txtExportDirectory.gridy = 4;
      panel.add(txtExportDirectory, gbc_txtExportDirectory);

      btnChooseExportDirectory = new JButton(BROWSE);
      btnChooseExportDirectory.setActionCommand(CHOOSE_DIRECTORY_COMMAND);
      btnChooseExportDirectory.addActionListener(buttonListener);
      GridBagConstraints gbc_btnChooseExportDirectory = new GridBagConstraints();
      gbc_btnChooseExportDirectory.fill = GridBagConstraints.HORIZONTAL;
      gbc_btnChooseExportDirectory.insets = new Insets(0, 0, 5, 0);
      gbc_btnChooseExportDirectory.gridx = 2;
      gbc_btnChooseExportDirectory.gridy = 4;
      panel.add(btnChooseExportDirectory, gbc_btnChooseExportDirectory);

      JLabel lblPEMFileOptional = new JLabel("Private key file:");
      GridBagConstraints gbc_lblPemFileOptional = new GridBagConstraints();
      gbc_lblPemFileOptional.anchor = GridBagConstraints.WEST;
      gbc_lblPemFileOptional.insets = new Insets(0, 0, 0, 5);
      gbc_lblPemFileOptional.gridx = 0;
      gbc_lblPemFileOptional.gridy = 5;
      panel.add(lblPEMFileOptional, gbc_lblPemFileOptional);
      txtPemFile = new JTextField();
      txtPemFile.setFocusable(false);
      txtPemFile.setEditable(false);

      GridBagConstraints gbc_txtPemFile = new GridBagConstraints();
      gbc_txtPemFile.weightx = 1.0;
      gbc_txtPemFile.fill = GridBagConstraints.HORIZONTAL;
      gbc_txtPemFile.insets = new Insets(0, 0, 0, 5);
      gbc_txtPemFile.gridx = 1;
      gbc_txtPemFile.gridy = 5;
      panel.add(txtPemFile, gbc_txtPemFile);

      btnChoosePemFile = new JButton(BROWSE);
      btnChoosePemFile.setActionCommand(CHOOSE_PEM_FILE_COMMAND);
      btnChoosePemFile.addActionListener(buttonListener);
      GridBagConstraints gbc_btnChoosePemFile = new GridBagConstraints();
      gbc_btnChoosePemFile.insets = new Insets(0, 0, 0, 0);
      gbc_btnChoosePemFile.fill = GridBagConstraints.HORIZONTAL;
      gbc_btnChoosePemFile.gridx = 2;
      gbc_btnChoosePemFile.gridy = 5;
      panel.add(btnChoosePemFile, gbc_btnChoosePemFile);

      // The last saved paths become the defaults; a null preference leaves the field empty.
      String exportDirectory = BriefcasePreferences.getExportToCsvDirectory();
      if (exportDirectory != null) {
        txtExportDirectory.setText(exportDirectory);
      }

      String pemFilePath = BriefcasePreferences.getPemFilePath();
      if (pemFilePath != null) {
        txtPemFile.setText(pemFilePath);
      }
    }

    return panel;
  }

  @Override
  public void onAdded() {
    ComponentUtils.setFocusOn(btnChooseExportDirectory);
  }

  @Override
  public boolean isAllInfoAvailable() {
    // Only the directory is required at this stage; the key file is optional and is checked in
    // sink, and only when a selected form is encrypted.
    return (txtExportDirectory.getDocument().getLength() > 0);
  }

  @Override
  public void preValidate() throws InvalidInputException {
    String exportDirectory = getExportDirectory();
    // A non-null result is the error message to show; null means the path passed validation.
    String errorText = ValidationUtils.validateExportDirectory(exportDirectory, "Export");
    if (errorText != null) {
      throw new InvalidInputException(errorText);
    }

    // File.canWrite also returns false when the path does not exist, so a missing directory fails
    // here as well.
    File file = new File(exportDirectory);
    if (!file.canWrite()) {
      throw new InvalidInputException("CSV export destination error: No write access.");
    }

    try {
      // If there is a pem file, check that AES is available and if not, install it
      if (StringUtils.isNotBlank(getPemFilePath()) && !KeyUtils.isJCEUnlimitedStrengthInstalled()) {
        // If the upgrade fails, the key path is cleared instead of raising an error, so an
        // encrypted form later meets an empty key path in sink's validation.
        if (!KeyUtils.tryToUpgradeJCE()) {
          txtPemFile.setText("");
        }
      }
    } catch (NoSuchAlgorithmException e) {
      // A missing AES algorithm during the JCE check becomes an input error that carries the
      // library's own message.
      throw new InvalidInputException(KeyUtils.getNoAESErrorMessage());
    }
  }

  @Override
  public void persistUserInput() {
    // Persist this information so it is the default the next time the application is opened
    BriefcasePreferences.setExportToCsvDirectory(getExportDirectory());
    // The key path is saved exactly as displayed, which includes an empty path after a failed JCE
    // upgrade.
    BriefcasePreferences.setPemFilePath(getPemFilePath());
  }

  protected String getExportDirectory() {
    // The directory is trimmed, while getPemFilePath returns the key path untrimmed; the listener
    // trims that path only when it seeds the file dialog.
    return txtExportDirectory.getText().trim();
  }

  protected String getPemFilePath() {
    return txtPemFile.getText();
  }

  @Override
  public void setInputEnabled(boolean enabled) {
    // Only the buttons need toggling, because the text fields can never be edited directly.
    btnChooseExportDirectory.setEnabled(enabled);
    btnChoosePemFile.setEnabled(enabled);
  }

  @Override
  public String getWaitingMessage() {
    return "Select which forms and datasets to download and export.";
  }

  @Override
  public boolean supportsSinkingDatasets() {
    return true;
  }

  @Override
  public SyncSession sink(List<FormStatus> selectedForms, List<DatasetStatus> selectedDatasets,
      TerminationFuture terminationFuture) {
    // A single session collects the results of every form and dataset export, and it is returned
    // even on an early exit, so callers never get null from this method.
    SyncSession syncSession = new SyncSession();
    int size = selectedForms.size();
    if (size > 0) {
      // Exporting n form(s)...
      EventBus.publish(new ExportProgressEvent(null, "Exporting "
          + SharedUtils.getSingularOrPluralString(size, "form") + "..."));
    }

    // One form that is encrypted at file or field level is enough to require the key file for the
    // whole run.
    boolean isPemRequired = false;
    for (FormStatus member : selectedForms) {
      // The cast assumes that every selected form status carries a BriefcaseFormDefinition.
      BriefcaseFormDefinition formDef = (BriefcaseFormDefinition) member.getItemDefinition();
      if (formDef.isFileEncryptedForm() || formDef.isFieldEncryptedForm()) {
        isPemRequired = true;
        break;
      }
    }

    File pemFile = null;
    // The key file is validated only when it is needed. A failure stops sink before anything is
    // exported and returns the session with nothing added.
    if (isPemRequired) {
      String pemFilePath = getPemFilePath();
      String errorMessage = ValidationUtils.validatePemFile(pemFilePath);
      if (errorMessage != null) {
        EventBus.publish(new InvalidInputEvent("Cannot export forms: " + errorMessage));
        return syncSession;
      }
      pemFile = new File(pemFilePath);
    }

    // Compile a Map of datasets that contribute to a particular form ID
    Map<String, List<ClientDatasetDb>> datasetsByFormId = new HashMap<String, List<ClientDatasetDb>>();
    // For example, a client dataset D whose incoming form link points to form F adds F ->
    // [ClientDatasetDb for D]. A dataset linked to two forms appears under both IDs.
    for (DatasetStatus member : selectedDatasets) {
      IDefinition itemDef = member.getItemDefinition();
      // An invalid local dataset definition selected for export
      if (!(itemDef instanceof LocalDatasetDefinition)) {
        EventBus
            .publish(new InvalidInputEvent("An invalid dataset definition has been chosen: "
                + itemDef.getName() + ", ID=" + itemDef.getId()));
        return syncSession;
      }
      LocalDatasetDefinition localDatasetDef = (LocalDatasetDefinition) itemDef;
      DefinitionDef datasetDef = localDatasetDef.getDatasetDef().getDefinition();
      // Only client-type datasets are mapped to forms; every other type is exported later on its
      // own by the server exporter.
      if (datasetDef.getDatasetType().equals(DatasetTypeDef.CLIENT)) {
        for (DataLinkDef dataLink : datasetDef.getDataLinks().getDataLink()) {
          if (dataLink.getDataLinkClass().equals(DataLinkClassDef.FORM)
              && dataLink.getDataLinkType().equals(DataLinkTypeDef.INCOMING)) {
            String contributingFormId = dataLink.getLinkObjectId();
            boolean foundInSelectedForms = false;
            for (FormStatus formStatus : selectedForms) {
              if (formStatus.getId().equals(contributingFormId)) {
                foundInSelectedForms = true;
                break;
              }
            }

            // A contributing form that was not selected produces a warning. The break stops
            // scanning the rest of this dataset's links, but the outer loop continues and the
            // dataset is still exported later.
            if (!foundInSelectedForms) {
              EventBus.publish(new InvalidInputEvent("Will not be able to construct the desktop dataset '"
                  + datasetDef.getId()
                  + "' because the contributing form with id '"
                  + contributingFormId
                  + "' is not part of the export process."));
              break;
            }

            List<ClientDatasetDb> clientDatasets = datasetsByFormId.get(contributingFormId);
            if (clientDatasets == null) {
              clientDatasets = new ArrayList<ClientDatasetDb>();
              datasetsByFormId.put(contributingFormId, clientDatasets);
            }

            try {
              // A construction failure is reported to the user and to the debug log, and it also
              // ends the scan of this dataset's remaining links.
              clientDatasets.add(new ClientDatasetDb(localDatasetDef, true));
            } catch (Exception e) {
              EventBus.publish(new InvalidInputEvent("Will not be able to construct client dataset '"
                  + datasetDef.getId() + "': " + e.getMessage()));
              EventBus.publish(new DebugLogAppendEvent(e));
              break;
            }
          }
        }
      }
    }

    // Each form is exported on its own; an exception is reported for that form and the loop moves
    // on to the next one.
    for (FormStatus status : selectedForms) {
      try {
        File outputDir = new File(getExportDirectory());
        BriefcaseFormDefinition formDef = (BriefcaseFormDefinition) status.getItemDefinition();

        FormFieldRetriever fieldRetriever =
            new FormFieldRetrieverImpl(formDef.getFormDef(), formDef.getSubmissionElement(), true);
        List<FormField> leafFields = fieldRetriever.retrieveFields(true, true, false);

        FormFieldFilter repeatsFilter = new FormFieldFilterRepeatedImpl();
        // A non-empty filter result means the form has repeated fields, and these same fields are
        // tested against the user's field selections below.
        List<FormField> filteredFields = repeatsFilter.filter(leafFields);
        boolean areRepeatsPresent = (filteredFields.size() > 0);

        String formId = formDef.getId();
        String formVersion = status.getFormVersion();
        if (StringUtils.isBlank(formVersion)) {
          formVersion = FormPreprocessor.NO_VERSION;
        }

        // Each extra output is switched on only when three things hold: it is enabled globally,
        // the form is selected for it, and at least one of the form's repeated fields is among its
        // selected fields. For example, if Excel is enabled and the form is selected but none of
        // the repeated fields is chosen, exportExcel is false.
        boolean exportExcel = BriefcasePreferences.getExcelExportsEnabled()
            && BriefcasePreferences.getExcelExportsSelectedItems().contains(formId)
            && areAnyRepeatedFieldsSelected(filteredFields,
                BriefcasePreferences.getExcelExportsSelectedFields(formId));
        boolean exportSecondary = BriefcasePreferences.getSecondaryExportsEnabled()
            && BriefcasePreferences.getSecondaryExportsSelectedForms().contains(formId)
            && areAnyRepeatedFieldsSelected(filteredFields,
                BriefcasePreferences.getSecondaryExportsSelectedFields(formId));
        boolean exportKml = BriefcasePreferences.getKmlExportsEnabled()
            && BriefcasePreferences.getKmlExportsSelectedForms().contains(formId)
            && areAnyRepeatedFieldsSelected(filteredFields,
                BriefcasePreferences.getKmlExportsSelectedFields(formId));

        boolean ignoreGroups = BriefcasePreferences.getIgnoreGroups();
        boolean exportSelectMultipleAsColumns = BriefcasePreferences.getExportSelectMultipleColumns();

        // Any of these options forces a two-pass export through the preprocessor; otherwise a
        // single pass is used.
        if (exportSelectMultipleAsColumns || ignoreGroups || exportExcel || exportSecondary
            || exportKml || (areRepeatsPresent && BriefcasePreferences.getUseWideFormat())) {
          String majorReason = "Preprocessing your data because you have selected to ";
          String minorReason = null;

          // The reason comes from the first condition that matches, in this order, and only the
          // last branch can name several kinds. For example, with Excel and KML on it gives
          // "export repeated fields to Excel, KML".
          if (areRepeatsPresent && BriefcasePreferences.getUseWideFormat()) {
            minorReason = "export the WIDE format";
          } else if (exportSelectMultipleAsColumns) {
            minorReason = "export 1/0 columns for select_multiple fields";
          } else if (ignoreGroups) {
            minorReason = "ignore groups";
          } else {
            List<String> exportKinds = new ArrayList<String>();
            if (exportExcel) {
              exportKinds.add("Excel");
            }
            if (exportKml) {
              exportKinds.add("KML");
            }
            if (exportSecondary) {
              exportKinds.add("csv subsets");
            }
            minorReason = "export repeated fields to " + StringUtils.join(exportKinds, ", ");
          }

          String completeReason = majorReason + minorReason;

          EventBus.publish(new ExportProgressEvent(formDef, completeReason
              + "; this may take some time depending on the size of the data..."));
          // The same preprocessor object carries its state from the first pass into the second,
          // with only its mode changed in between.
          FormPreprocessor preprocessor = new FormPreprocessorImpl(FormPreprocessor.Mode.PASS1, completeReason);

          // Pass 1
          ExportAction.export(
              outputDir,
              ExportType.CSV,
              formDef,
              datasetsByFormId.get(formId),
              pemFile,
              terminationFuture,
              false,
              preprocessor,
              syncSession);
          // The second pass receives an empty dataset list, so the client datasets are fed only
          // during the first pass.
          preprocessor.setMode(FormPreprocessor.Mode.PASS2);
          // Pass2
          ExportAction.export(
              outputDir,
              ExportType.CSV,
              formDef,
              Collections.<ClientDatasetDb>emptyList(),
              pemFile,
              terminationFuture,
              false,
              preprocessor,
              syncSession);
        } else {
          FormPreprocessor preprocessor = new FormPreprocessorImpl(FormPreprocessor.Mode.SINGLE_PASS);
          ExportAction.export(
              outputDir,
              ExportType.CSV,
              formDef,
              datasetsByFormId.get(formId),
              pemFile,
              terminationFuture,
              false,
              preprocessor,
              syncSession);
        }

        // Cancellation is checked after each form. When cancelled, exit is allowed and the loop
        // stops; otherwise exit is blocked, and the line at the bottom of the loop then allows it
        // again.
        if (terminationFuture.isCancelled()) {
          terminationFuture.setExitAllowed(true);
          break;
        } else {
          terminationFuture.setExitAllowed(false);
        }
      } catch (Exception e) {
        EventBus.publish(new InvalidInputEvent("Export of " + status.getFormName()
            + " failed: " + e.getMessage()));
      }
      // This line is reached after a successful export and after a caught failure, so exit is
      // allowed between forms.
      terminationFuture.setExitAllowed(true);
    }

    size = selectedDatasets.size();
    if (size > 0) {
      // Exporting n dataset(s)...
      EventBus.publish(new ExportProgressEvent(null, "Exporting "
          + SharedUtils.getSingularOrPluralString(size, "dataset") + "..."));
    }

    // Datasets are exported after all forms, whatever happened to the forms. The cast holds
    // because the mapping loop already aborted sink for any definition that was not local.
    for (DatasetStatus status : selectedDatasets) {
      LocalDatasetDefinition localDatasetDefinition = (LocalDatasetDefinition) status.getItemDefinition();
      try {
        DatasetExporter datasetExporter;
        DatasetTypeDef datasetType = localDatasetDefinition.getDatasetDef().getDefinition().getDatasetType();
        // Client datasets get the client exporter; every other dataset type falls through to the
        // server exporter.
        switch (datasetType) {
        case CLIENT:
          datasetExporter = new DatasetExporterClientImpl(localDatasetDefinition, syncSession);
          break;
        default:
          datasetExporter = new DatasetExporterServerImpl(localDatasetDefinition, syncSession);
        }
        File outputDir = new File(getExportDirectory());
        datasetExporter.export(outputDir, terminationFuture);

        if (terminationFuture.isCancelled()) {
          terminationFuture.setExitAllowed(true);
          break;
        } else {
          terminationFuture.setExitAllowed(false);
        }
      } catch (ExportException e) {
        ExportFailedEvent exportFailedEvent = new ExportFailedEvent(localDatasetDefinition, e);
        EventBus.publish(exportFailedEvent);
      }
      terminationFuture.setExitAllowed(true);
    }

    return syncSession;
  }

  /**
   * Check if any of the selected fields are relevant to the set of available fields
   * 
   * @param leafFields
   *          the set of available fields
   * @param selectedFields
   *          the subset of fields to be checked
   * @return true if at least one available field is among the selected fields
   */
  private boolean areAnyRepeatedFieldsSelected(List<FormField> leafFields, List<String> selectedFields) {
    // A null or empty list on either side gives false, so a form without repeated fields never
    // turns on the Excel, secondary or KML exports.
    if (leafFields == null || leafFields.isEmpty() || selectedFields == null || selectedFields.isEmpty()) {
      return false;
    }
    for (FormField aField : leafFields) {
      // Fields are matched by their long name, and the method returns at the first match.
      if (selectedFields.contains(aField.longName())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void performAfterSinkTasks(List<FormStatus> transferredForms) {
    if (BriefcasePreferences.getAutoRunMailMergeTemplates()) {
      // The export directory is passed as all three path arguments of the merge.
      mailMergeProcess.mergeSynchronously(transferredForms, getExportDirectory(),
          getExportDirectory(), getExportDirectory());
    }
    
    if (BriefcasePreferences.getAutoRunOtherProcessors()) {
      // The files to launch are taken from the "thenrun" subfolder of the export directory.
      fileLauncher.executeFiles(new File(getExportDirectory(), THEN_RUN_DIRECTORY_NAME));
    }

    if (BriefcasePreferences.getAutoCleanSubmissions()) {
      SubmissionsDataCleanerImpl cleaner = new SubmissionsDataCleanerImpl();
      // Cleanup covers only the transferred forms, using the age in days stored in preferences.
      cleaner.deleteSubmittedDataOlderThanSoManyDays(transferredForms,
          BriefcasePreferences.getAutoCleanSubmissionsDays());
    }
  }

  class ButtonListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // The focused window becomes the dialog's parent; this can be null when no window has focus.
      Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();

      if (CHOOSE_DIRECTORY_COMMAND.equals(e.getActionCommand())) {
        WrappedFileChooser chooser = new WrappedFileChooser(window, new ExportFolderChooser(window));
        String exportDirectory = getExportDirectory();
        // The dialog starts at the current path only when that path is not blank.
        if (exportDirectory != null && exportDirectory.trim().length() != 0) {
          chooser.setSelectedFile(new File(exportDirectory.trim()));
        }
        if (chooser.showDialog() == JFileChooser.APPROVE_OPTION) {
          // Only an approved, non-null selection changes the field. It is stored as an absolute
          // path, and UserInputChangedEvent is published so listeners can check the input again,
          // for example through isAllInfoAvailable.
          if (chooser.getSelectedFile() != null) {
            String absoluteFilename = chooser.getSelectedFile().getAbsolutePath();
            txtExportDirectory.setText(absoluteFilename);
            EventBus.publish(new UserInputChangedEvent());
          }
        }
      } else if (CHOOSE_PEM_FILE_COMMAND.equals(e.getActionCommand())) {
        WrappedFileChooser chooser = new WrappedFileChooser(window, new PrivateKeyFileChooser(window));
        String pemFilePath = getPemFilePath();
        if (pemFilePath != null && pemFilePath.trim().length() != 0) {
          chooser.setSelectedFile(new File(pemFilePath.trim()));
        }
        if (chooser.showDialog() == JFileChooser.APPROVE_OPTION) {
          if (chooser.getSelectedFile() != null) {
            String absoluteFilename = chooser.getSelectedFile().getAbsolutePath();
            txtPemFile.setText(absoluteFilename);
            EventBus.publish(new UserInputChangedEvent());
          }
        }
      }
    }
  }
}
