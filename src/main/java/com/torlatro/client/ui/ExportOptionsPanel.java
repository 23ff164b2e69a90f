/*
 * Builds a vertical form of export settings, keeps it in step with the stored BriefcasePreferences
 * flags, and opens the dialogs that manage per-form export selections. loadPreferences copies five
 * stored flags into the five bold checkboxes, and savePreferences writes the same five back. Every
 * checkbox and button reports to actionPerformed through its own action command. Toggling a
 * checkbox re-runs updateUIAccordingToSelections, which enables or disables the note or Manage
 * button tied to that checkbox. The Manage and Stata buttons open new dialogs parented to
 * containerDialog.
 */
package com.torlatro.client.ui;

import com.torlatro.client.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.FileSystemException;

/**
 * Panel used to configure various export options
 * 
 */
public class ExportOptionsPanel extends JPanel implements ActionListener {
	/**
	 * Parent window handed to every SelectItemsDialog and StataTemplateGenerationDialog opened
	 * from actionPerformed.
	 */
	private final JDialog containerDialog;
	/**
	 * Belongs to the caller and is only read when Stata templates are generated. It may be null,
	 * in which case the stored preference is used instead.
	 */
	private final JRadioButton cbIncludeGroupNamesInCsvHeaders;
	/**
	 * The five checkboxes below are the only state savePreferences writes. Each one gates exactly
	 * one component in updateUIAccordingToSelections: mail merge gates its note, other processors
	 * gates its note, and Excel, KML and secondary each gate their Manage button.
	 */
	private final JCheckBox cbAutoRunMailMerge;
	private final JCheckBox cbAutoOtherProcessors;
	private final JCheckBox cbExcelExports;
	private final JButton btnExcelExports;
	private final JCheckBox cbKmlExports;
	private final JButton btnManageKmlExports;
	private final JCheckBox cbSecondaryExports;
	private final JButton btnManageSecondaryExports;
	/**
	 * Wrapped-text notes that sit under their checkboxes; they are disabled whenever that checkbox
	 * is cleared.
	 */
	private final JTextArea taAutoRunMailMerge;
	private final JTextArea taAutoRunOtherProcessors;

	/**
	 * actionPerformed matches these strings with equals, so each must stay distinct or a later
	 * branch becomes unreachable. ENABLE commands come from checkboxes and SELECT commands from
	 * the Manage buttons.
	 */
	private static final String EXCEL_EXPORTS_ENABLE_COMMAND = "ExcelExportsEnableCommand";
	private static final String EXCEL_EXPORTS_SELECT_COMMAND = "ExcelExportsSelectCommand";
	private static final String KML_EXPORTS_ENABLE_COMMAND = "KmlExportsEnableCommand";
	private static final String KML_EXPORTS_SELECT_COMMAND = "KmlExportsSelectCommand";
	private static final String SECONDARY_EXPORTS_ENABLE_COMMAND = "SecondaryExportsEnableCommand";
	private static final String SECONDARY_EXPORTS_SELECT_COMMAND = "SecondaryExportsSelectCommand";
	private static final String STATA_GENERATION_COMMAND = "StataGenerationCommand";
	private static final String AUTO_RUN_MAIL_MERGE_COMMAND = "AutoRunMailMergeCommand";
	private static final String AUTO_RUN_OTHER_PROCESSORS_COMMAND = "AutoRunOtherProcessorsCommand";

	/**
	 * Only lays out twelve rows, gridy 0 to 11. Until loadPreferences and
	 * updateUIAccordingToSelections run, every checkbox starts unselected and every note and
	 * button starts enabled.
	 */
	public ExportOptionsPanel(JDialog containerDialog,
			JRadioButton cbIncludeGroupNamesInCsvHeaders) {
		this.containerDialog = containerDialog;
		this.cbIncludeGroupNamesInCsvHeaders = cbIncludeGroupNamesInCsvHeaders;

		// Putting contentPanel in CENTER lets it take all the space this panel is given.
		setLayout(new BorderLayout());

		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		add(contentPanel, BorderLayout.CENTER);
		// Every row uses gridx 0 with gridwidth 2, so all components span the same columns. The
		// result is effectively one column whose order is set only by gridy.
		GridBagLayout gbl_panel = new GridBagLayout();
		contentPanel.setLayout(gbl_panel);

		/* Auto-run mail merge */
		cbAutoRunMailMerge = new JCheckBox(
				"Auto-run mail merge after export.");
		// The bold font marks each checkbox as the heading of a group; the items belonging to it
		// are indented by a left inset of 30.
		cbAutoRunMailMerge.setFont(cbAutoRunMailMerge.getFont().deriveFont(
				Font.BOLD));
		cbAutoRunMailMerge.setActionCommand(AUTO_RUN_MAIL_MERGE_COMMAND);
		cbAutoRunMailMerge.addActionListener(this);
		GridBagConstraints gbc_autoRunMailMerge = new GridBagConstraints();
		gbc_autoRunMailMerge.fill = GridBagConstraints.HORIZONTAL;
		gbc_autoRunMailMerge.gridwidth = 2;
		gbc_autoRunMailMerge.weightx = 1.0;
		gbc_autoRunMailMerge.anchor = GridBagConstraints.WEST;
		// The first row has no top inset; later group headings use a top inset of 10 to separate
		// groups.
		gbc_autoRunMailMerge.insets = new Insets(0, 0, 5, 0);
		gbc_autoRunMailMerge.gridx = 0;
		gbc_autoRunMailMerge.gridy = 0;
		contentPanel.add(cbAutoRunMailMerge, gbc_autoRunMailMerge);

		/* Note about auto-run mail merge */
		String autoRunMailMergeNote = "If enabled, FORMID_template.docx files in your CSV export directory will be auto-merged with your exported CSV files.";
		taAutoRunMailMerge = ComponentUtils
				.createWrappedLabel(autoRunMailMergeNote);
		GridBagConstraints gbc_autoRunMailMergeNote = new GridBagConstraints();
		gbc_autoRunMailMergeNote.weightx = 1.0;
		gbc_autoRunMailMergeNote.fill = GridBagConstraints.BOTH;
		gbc_autoRunMailMergeNote.gridwidth = 2;
		// A left inset of 30 indents the note under its checkbox. fill BOTH with weightx 1.0 lets
		// the wrapped text widen with the panel and reflow.
		gbc_autoRunMailMergeNote.insets = new Insets(0, 30, 5, 0);
		gbc_autoRunMailMergeNote.gridx = 0;
		gbc_autoRunMailMergeNote.gridy = 1;
		contentPanel.add(taAutoRunMailMerge, gbc_autoRunMailMergeNote);

		/* Auto-run other processors */
		cbAutoOtherProcessors = new JCheckBox(
				"Auto-run other processors after export.");
		cbAutoOtherProcessors.setFont(cbAutoOtherProcessors.getFont().deriveFont(
				Font.BOLD));
		cbAutoOtherProcessors.setActionCommand(AUTO_RUN_OTHER_PROCESSORS_COMMAND);
		cbAutoOtherProcessors.addActionListener(this);
		GridBagConstraints gbc_autoOtherProcessors = new GridBagConstraints();
		gbc_autoOtherProcessors.fill = GridBagConstraints.HORIZONTAL;
		gbc_autoOtherProcessors.gridwidth = 2;
		gbc_autoOtherProcessors.weightx = 1.0;
		gbc_autoOtherProcessors.anchor = GridBagConstraints.WEST;
		gbc_autoOtherProcessors.insets = new Insets(10, 0, 5, 0);
		gbc_autoOtherProcessors.gridx = 0;
		gbc_autoOtherProcessors.gridy = 2;
		contentPanel.add(cbAutoOtherProcessors, gbc_autoOtherProcessors);

		/* Note about auto-run other processors */
		String autoRunOtherProcessorsNote = "If enabled, all files in the \"thenrun\" subdirectory of your CSV export directory will be executed after every CSV export.";
		taAutoRunOtherProcessors = ComponentUtils
				.createWrappedLabel(autoRunOtherProcessorsNote);
		GridBagConstraints gbc_autoRunOtherProcessorsNote = new GridBagConstraints();
		gbc_autoRunOtherProcessorsNote.weightx = 1.0;
		gbc_autoRunOtherProcessorsNote.fill = GridBagConstraints.BOTH;
		gbc_autoRunOtherProcessorsNote.gridwidth = 2;
		gbc_autoRunOtherProcessorsNote.insets = new Insets(0, 30, 5, 0);
		gbc_autoRunOtherProcessorsNote.gridx = 0;
		gbc_autoRunOtherProcessorsNote.gridy = 3;
		contentPanel.add(taAutoRunOtherProcessors,
				gbc_autoRunOtherProcessorsNote);

		/* Button to generate Stata templates */
		JButton btnGenerateStataTemplates = new JButton(
				"Generate Stata templates...");
		// This button has no checkbox, and updateUIAccordingToSelections never touches it, so it
		// stays enabled. Adding the listener before setting the command is harmless because the
		// command is read only when an event fires.
		btnGenerateStataTemplates.addActionListener(this);
		btnGenerateStataTemplates.setActionCommand(STATA_GENERATION_COMMAND);
		GridBagConstraints gbc_btnGenerateStataTemplates = new GridBagConstraints();
		gbc_btnGenerateStataTemplates.gridwidth = 2;
		gbc_btnGenerateStataTemplates.insets = new Insets(10, 30, 5, 0);
		gbc_btnGenerateStataTemplates.anchor = GridBagConstraints.WEST;
		gbc_btnGenerateStataTemplates.gridx = 0;
		gbc_btnGenerateStataTemplates.gridy = 4;
		contentPanel.add(btnGenerateStataTemplates,
				gbc_btnGenerateStataTemplates);

		/* Excel exports */
		cbExcelExports = new JCheckBox(
				"Export and merge to Excel files for some forms and datasets.");
		cbExcelExports.setFont(cbExcelExports.getFont().deriveFont(Font.BOLD));
		cbExcelExports.setActionCommand(EXCEL_EXPORTS_ENABLE_COMMAND);
		cbExcelExports.addActionListener(this);
		GridBagConstraints gbc_cbDownloadExcel = new GridBagConstraints();
		gbc_cbDownloadExcel.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbDownloadExcel.gridwidth = 2;
		gbc_cbDownloadExcel.weightx = 1.0;
		gbc_cbDownloadExcel.anchor = GridBagConstraints.WEST;
		gbc_cbDownloadExcel.insets = new Insets(10, 0, 5, 0);
		gbc_cbDownloadExcel.gridx = 0;
		gbc_cbDownloadExcel.gridy = 5;
		contentPanel.add(cbExcelExports, gbc_cbDownloadExcel);

		btnExcelExports = new JButton("Manage Excel exports...");
		btnExcelExports.setActionCommand(EXCEL_EXPORTS_SELECT_COMMAND);
		btnExcelExports.addActionListener(this);
		GridBagConstraints gbc_btnManageExcelExports = new GridBagConstraints();
		// Manage buttons set no fill, so they keep their preferred width; the NORTHWEST anchor
		// pins them to the left edge of their cell.
		gbc_btnManageExcelExports.anchor = GridBagConstraints.NORTHWEST;
		gbc_btnManageExcelExports.weightx = 1.0;
		gbc_btnManageExcelExports.gridwidth = 2;
		gbc_btnManageExcelExports.insets = new Insets(0, 30, 5, 0);
		gbc_btnManageExcelExports.gridx = 0;
		gbc_btnManageExcelExports.gridy = 6;
		contentPanel.add(btnExcelExports, gbc_btnManageExcelExports);

		/* KML exports */
		cbKmlExports = new JCheckBox(
				"Export Google Earth .kml files for some forms.");
		cbKmlExports.setFont(cbKmlExports.getFont().deriveFont(Font.BOLD));
		cbKmlExports.setActionCommand(KML_EXPORTS_ENABLE_COMMAND);
		cbKmlExports.addActionListener(this);
		GridBagConstraints gbc_cbDownloadKml = new GridBagConstraints();
		gbc_cbDownloadKml.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbDownloadKml.gridwidth = 2;
		gbc_cbDownloadKml.weightx = 1.0;
		gbc_cbDownloadKml.anchor = GridBagConstraints.WEST;
		gbc_cbDownloadKml.insets = new Insets(10, 0, 5, 0);
		gbc_cbDownloadKml.gridx = 0;
		gbc_cbDownloadKml.gridy = 7;
		contentPanel.add(cbKmlExports, gbc_cbDownloadKml);

		btnManageKmlExports = new JButton("Manage .kml exports...");
		btnManageKmlExports.setActionCommand(KML_EXPORTS_SELECT_COMMAND);
		btnManageKmlExports.addActionListener(this);
		GridBagConstraints gbc_btnManageKmlExports = new GridBagConstraints();
		gbc_btnManageKmlExports.anchor = GridBagConstraints.NORTHWEST;
		gbc_btnManageKmlExports.weightx = 1.0;
		gbc_btnManageKmlExports.gridwidth = 2;
		gbc_btnManageKmlExports.insets = new Insets(0, 30, 5, 0);
		gbc_btnManageKmlExports.gridx = 0;
		gbc_btnManageKmlExports.gridy = 8;
		contentPanel.add(btnManageKmlExports, gbc_btnManageKmlExports);

		/* Secondary exports */
		cbSecondaryExports = new JCheckBox(
				"Export subsets of .csv data for some forms.");
		cbSecondaryExports.setFont(cbSecondaryExports.getFont().deriveFont(
				Font.BOLD));
		cbSecondaryExports.setActionCommand(SECONDARY_EXPORTS_ENABLE_COMMAND);
		cbSecondaryExports.addActionListener(this);
		GridBagConstraints gbc_cbDownloadCsvSubsets = new GridBagConstraints();
		gbc_cbDownloadCsvSubsets.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbDownloadCsvSubsets.gridwidth = 2;
		gbc_cbDownloadCsvSubsets.weightx = 1.0;
		gbc_cbDownloadCsvSubsets.anchor = GridBagConstraints.WEST;
		gbc_cbDownloadCsvSubsets.insets = new Insets(10, 0, 5, 0);
		gbc_cbDownloadCsvSubsets.gridx = 0;
		gbc_cbDownloadCsvSubsets.gridy = 9;
		contentPanel.add(cbSecondaryExports, gbc_cbDownloadCsvSubsets);

		btnManageSecondaryExports = new JButton("Manage .csv subsets...");
		btnManageSecondaryExports
				.setActionCommand(SECONDARY_EXPORTS_SELECT_COMMAND);
		btnManageSecondaryExports.addActionListener(this);
		GridBagConstraints gbc_btnManageCsvSubsets = new GridBagConstraints();
		gbc_btnManageCsvSubsets.anchor = GridBagConstraints.NORTHWEST;
		gbc_btnManageCsvSubsets.weightx = 1.0;
		gbc_btnManageCsvSubsets.gridwidth = 2;
		gbc_btnManageCsvSubsets.insets = new Insets(0, 30, 5, 0);
		gbc_btnManageCsvSubsets.gridx = 0;
		gbc_btnManageCsvSubsets.gridy = 10;
		contentPanel.add(btnManageSecondaryExports, gbc_btnManageCsvSubsets);

		/* Spacer */
		JLabel spacer = new JLabel();
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.anchor = GridBagConstraints.NORTHWEST;
		gbc_label.gridwidth = 2;
		// The spacer is the only component with a nonzero weighty, so it absorbs all extra height
		// and keeps the rows above packed at the top. ipadx 50 widens its minimum size.
		gbc_label.weighty = 1;
		gbc_label.weightx = 1;
		gbc_label.ipadx = 50;
		gbc_label.gridx = 0;
		gbc_label.gridy = 11;
		contentPanel.add(spacer, gbc_label);
	}

	/**
	 * Writes the five flags in this order. If a setter throws FileSystemException, the setters
	 * after it do not run, so earlier flags can be stored while later ones are not. The item lists
	 * edited in the Manage dialogs are not saved here.
	 */
	protected void savePreferences() throws FileSystemException {
		BriefcasePreferences
				.setAutoRunMailMergeTemplates(cbAutoRunMailMerge.isSelected());
		BriefcasePreferences.setAutoRunOtherProcessors(cbAutoOtherProcessors
				.isSelected());
		BriefcasePreferences.setExcelExportsEnabled(cbExcelExports.isSelected());
		BriefcasePreferences.setKmlExportsEnabled(cbKmlExports.isSelected());
		BriefcasePreferences.setSecondaryExportsEnabled(cbSecondaryExports
				.isSelected());
	}

	/**
	 * setSelected does not fire an ActionEvent, so actionPerformed is not reached.
	 * updateUIAccordingToSelections must be called after this to bring the notes and buttons in
	 * line with the loaded flags.
	 */
	protected void loadPreferences() {
		cbAutoRunMailMerge.setSelected(BriefcasePreferences
				.getAutoRunMailMergeTemplates());
		cbAutoOtherProcessors.setSelected(BriefcasePreferences
				.getAutoRunOtherProcessors());
		cbExcelExports.setSelected(BriefcasePreferences.getExcelExportsEnabled());
		cbKmlExports.setSelected(BriefcasePreferences.getKmlExportsEnabled());
		cbSecondaryExports.setSelected(BriefcasePreferences.getSecondaryExportsEnabled());
	}

	/**
	 * Hides only this panel. containerDialog stays as it is, and nothing is saved.
	 */
	protected void close() {
		this.setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Dispatches on the command string, not the event source, so a component only reaches a
		// branch through the command it was given.
		String evtCommand = evt.getActionCommand();

		// All five checkbox commands lead to the same full refresh rather than toggling one
		// component. This keeps every dependent component consistent even if several selections
		// changed.
		if (AUTO_RUN_MAIL_MERGE_COMMAND.equals(evtCommand)) {
			updateUIAccordingToSelections();
		} else if (AUTO_RUN_OTHER_PROCESSORS_COMMAND.equals(evtCommand)) {
			updateUIAccordingToSelections();
		} else if (EXCEL_EXPORTS_ENABLE_COMMAND.equals(evtCommand)) {
			updateUIAccordingToSelections();
		} else if (EXCEL_EXPORTS_SELECT_COMMAND.equals(evtCommand)) {
			// A new dialog is built on each click and seeded with the Excel selection list stored
			// at that moment in BriefcasePreferences. No state is carried over from an earlier
			// dialog.
			SelectItemsDialog selectDialog = new SelectItemsDialog(
					containerDialog,
					"Manage Excel Exports",
					"Select the forms, datasets, and individual fields to also export in Excel files. The selected data will be exported to Excel whenever the associated CSV files are exported, and you can manually add columns to these Excel files; if an Excel file already exists at the time of export, then new data will be merged with old data.",
					new ButtonCreatorForExcelExportsDialog(),
					BriefcasePreferences.getExcelExportsSelectedItems(),
					new ItemsSelectionHandlerForExcelExports());
			selectDialog.initialize();
			ComponentUtils.centerWindowInScreen(selectDialog);

			selectDialog.setVisible(true);
		} else if (KML_EXPORTS_ENABLE_COMMAND.equals(evtCommand)) {
			updateUIAccordingToSelections();
		} else if (KML_EXPORTS_SELECT_COMMAND.equals(evtCommand)) {
			// Same pattern as the Excel branch, seeded with the stored KML form list and its own
			// button creator and selection handler.
			SelectItemsDialog selectDialog = new SelectItemsDialog(
					containerDialog,
					"Manage .kml exports",
					"On CSV export, .kml files will also be exported for the forms checked below, including data for the fields you select.",
					new ButtonCreatorForKMLExports(),
					BriefcasePreferences.getKmlExportsSelectedForms(),
					new ItemsSelectionHandlerForKMLExports());
			selectDialog.initialize();
			ComponentUtils.centerWindowInScreen(selectDialog);

			selectDialog.setVisible(true);
		} else if (SECONDARY_EXPORTS_ENABLE_COMMAND.equals(evtCommand)) {
			updateUIAccordingToSelections();
		} else if (SECONDARY_EXPORTS_SELECT_COMMAND.equals(evtCommand)) {
			// Same pattern again, seeded with the stored secondary-export form list and its own
			// button creator and selection handler.
			SelectItemsDialog selectDialog = new SelectItemsDialog(
					containerDialog,
					"Manage .csv subsets",
					"On CSV export, extra .csv files will also be exported for the forms checked below, including only the data for the fields you select.",
					new ButtonCreatorForSecondaryExports(),
					BriefcasePreferences.getSecondaryExportsSelectedForms(),
					new ItemsSelectionHandlerForSecondaryExports());
			selectDialog.initialize();
			ComponentUtils.centerWindowInScreen(selectDialog);

			selectDialog.setVisible(true);
		} else if (STATA_GENERATION_COMMAND.equals(evtCommand)) {
			/*
			 * Pass the current setting of the 'Include group names' button to
			 * the Stata generation dialog, falling back to the saved
			 * preference when no button was given
			 */
			boolean includeGroupNames;

			// For example, with no button given, the stored preference decides. With a button, its
			// live state decides, even if that state has not been saved yet.
			if (cbIncludeGroupNamesInCsvHeaders == null) {
				includeGroupNames = BriefcasePreferences
						.getIncludeGroupNamesInCsvHeaders();
			} else {
				includeGroupNames = cbIncludeGroupNamesInCsvHeaders
						.isSelected();
			}

			// A new dialog is created on each click and receives only the resolved
			// includeGroupNames flag.
			StataTemplateGenerationDialog stataTemplateDialog = new StataTemplateGenerationDialog(
					containerDialog, includeGroupNames);
			ComponentUtils.centerWindowInScreen(stataTemplateDialog);
			stataTemplateDialog.initialize();
			stataTemplateDialog.setVisible(true);
		}
	}

	/**
	 * Ties each dependent component's enabled state to its checkbox. For example, clearing the
	 * Excel checkbox disables Manage Excel exports. Stored selections are left unchanged, because
	 * nothing here writes preferences.
	 */
	protected void updateUIAccordingToSelections() {
		taAutoRunMailMerge.setEnabled(cbAutoRunMailMerge.isSelected());
		taAutoRunOtherProcessors.setEnabled(cbAutoOtherProcessors.isSelected());
		btnExcelExports.setEnabled(cbExcelExports.isSelected());
		btnManageKmlExports.setEnabled(cbKmlExports.isSelected());
		btnManageSecondaryExports.setEnabled(cbSecondaryExports.isSelected());
	}
}
