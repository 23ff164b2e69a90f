/*
 * A Swing panel that edits four CSV export preferences: a custom value separator, a line-break
 * replacement, wide-format repeat groups and select_multiple column export. loadPreferences copies
 * the stored values from BriefcasePreferences into the controls, and savePreferences writes the
 * controls back. loadPreferences does not set which controls are enabled, so
 * updateUIAccordingToSelections must run after it for the text fields and labels to match their
 * checkboxes. A tab character appears in the text fields as the two characters backslash and t,
 * and is turned back into a real tab on save. That way a loaded tab survives being saved again.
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

/**
 * The panel listens to its own checkboxes, so each toggle re-runs the enable/disable pass.
 */
public class CsvOptionsPanel extends JPanel implements ActionListener {

	/**
	 * These action command strings are only compared inside actionPerformed, to tell the four
	 * checkboxes apart.
	 */
	private static final String CHANGE_DEFAULT_SEPARATOR_COMMAND = "ChangeDefaultSeparatorCommand";
	private static final String LINEBREAK_REPLACER_COMMAND = "LinebreakReplacerCommand";
	private static final String USE_WIDE_FORMAT_COMMAND = "UseWideFormatCommand";
	private static final String EXPORT_SELECT_MULTIPLE_COLUMN_COMMAND = "ExportSelectMultipleColumns";

	private JCheckBox cbChangeDefaultValueSeparator;
	private JLabel lblChangeDefaultValueSeparator;
	private JTextField tfChangeDefaultValueSeparator;
	private JCheckBox cbLineBreakReplacer;
	private JLabel lblLineBreakReplacer;
	private JTextField tfLineBreakReplacer;
	private final JCheckBox cbUseWideFormat;
	private final JLabel lblUseWideFormat;

	private final JCheckBox cbExportSelectMultipleColumns;
	private final JLabel lblExportSelectMultipleColumns;

	public CsvOptionsPanel() {

		// BorderLayout lets the grid panel below take the whole area of this panel.
		setLayout(new BorderLayout());

		JPanel panelCenter = new JPanel();
		panelCenter.setBorder(new EmptyBorder(5, 5, 5, 5));
		add(panelCenter, BorderLayout.CENTER);
		GridBagLayout gblPanelCenter = new GridBagLayout();
		panelCenter.setLayout(gblPanelCenter);

		cbChangeDefaultValueSeparator = new JCheckBox("Override the default value separator in .csv files?");
		cbChangeDefaultValueSeparator.setActionCommand(CHANGE_DEFAULT_SEPARATOR_COMMAND);
		cbChangeDefaultValueSeparator.addActionListener(this);
		cbChangeDefaultValueSeparator.setFont(cbChangeDefaultValueSeparator.getFont().deriveFont(Font.BOLD));
		// The grid has rows 0 to 8: each checkbox spans all three columns on an even row, and its
		// detail sits on the odd row below it.
		final GridBagConstraints gbcCheckbox = new GridBagConstraints();
		gbcCheckbox.fill = GridBagConstraints.HORIZONTAL;
		gbcCheckbox.weightx = 1;
		gbcCheckbox.gridwidth = 3;
		gbcCheckbox.insets = new Insets(10, 0, 5, 0);
		gbcCheckbox.anchor = GridBagConstraints.WEST;
		gbcCheckbox.gridx = 0;
		gbcCheckbox.gridy = 0;
		panelCenter.add(cbChangeDefaultValueSeparator, gbcCheckbox);

		lblChangeDefaultValueSeparator = new JLabel("Use this to separate columns in .csv files:");
		final GridBagConstraints gbcLblChangeDefaultValueSeparator = new GridBagConstraints();
		// The 30-pixel left inset indents the label under its checkbox.
		gbcLblChangeDefaultValueSeparator.insets = new Insets(0, 30, 5, 5);
		gbcLblChangeDefaultValueSeparator.anchor = GridBagConstraints.WEST;
		gbcLblChangeDefaultValueSeparator.gridx = 0;
		gbcLblChangeDefaultValueSeparator.gridy = 1;
		panelCenter.add(lblChangeDefaultValueSeparator, gbcLblChangeDefaultValueSeparator);

		tfChangeDefaultValueSeparator = new JTextField();
		GridBagConstraints gbcTfChangeDefaultValueSeparator = new GridBagConstraints();
		gbcTfChangeDefaultValueSeparator.anchor = GridBagConstraints.WEST;
		gbcTfChangeDefaultValueSeparator.weightx = 1;
		// A JTextField with no text and no column count has almost no preferred width, so ipadx
		// adds 50 pixels to keep the field wide enough to type in.
		gbcTfChangeDefaultValueSeparator.ipadx = 50;
		gbcTfChangeDefaultValueSeparator.insets = new Insets(0, 0, 5, 5);
		gbcTfChangeDefaultValueSeparator.gridx = 1;
		gbcTfChangeDefaultValueSeparator.gridy = 1;
		panelCenter.add(tfChangeDefaultValueSeparator, gbcTfChangeDefaultValueSeparator);

		cbLineBreakReplacer = new JCheckBox("Replace line-breaks in exported data?");
		cbLineBreakReplacer.setActionCommand(LINEBREAK_REPLACER_COMMAND);
		cbLineBreakReplacer.addActionListener(this);
		cbLineBreakReplacer.setFont(cbLineBreakReplacer.getFont().deriveFont(Font.BOLD));
		final GridBagConstraints gbcCheckboxLBR = new GridBagConstraints();
		gbcCheckboxLBR.fill = GridBagConstraints.HORIZONTAL;
		gbcCheckboxLBR.weightx = 1;
		gbcCheckboxLBR.gridwidth = 3;
		gbcCheckboxLBR.insets = new Insets(10, 0, 5, 0);
		gbcCheckboxLBR.anchor = GridBagConstraints.WEST;
		gbcCheckboxLBR.gridx = 0;
		gbcCheckboxLBR.gridy = 2;
		panelCenter.add(cbLineBreakReplacer, gbcCheckboxLBR);

		lblLineBreakReplacer = new JLabel("Use this instead of line-breaks:");
		final GridBagConstraints gbcLblLineBreakReplacer = new GridBagConstraints();
		gbcLblLineBreakReplacer.insets = new Insets(0, 30, 5, 5);
		gbcLblLineBreakReplacer.anchor = GridBagConstraints.WEST;
		gbcLblLineBreakReplacer.gridx = 0;
		gbcLblLineBreakReplacer.gridy = 3;
		panelCenter.add(lblLineBreakReplacer, gbcLblLineBreakReplacer);

		tfLineBreakReplacer = new JTextField();
		GridBagConstraints gbcTfLineBreakReplacer = new GridBagConstraints();
		gbcTfLineBreakReplacer.anchor = GridBagConstraints.WEST;
		gbcTfLineBreakReplacer.weightx = 1;
		gbcTfLineBreakReplacer.ipadx = 50;
		gbcTfLineBreakReplacer.insets = new Insets(0, 0, 5, 5);
		gbcTfLineBreakReplacer.gridx = 1;
		gbcTfLineBreakReplacer.gridy = 3;
		panelCenter.add(tfLineBreakReplacer, gbcTfLineBreakReplacer);

		cbUseWideFormat = new JCheckBox("Export repeat groups in \"wide\" format?");
		cbUseWideFormat.setActionCommand(USE_WIDE_FORMAT_COMMAND);
		cbUseWideFormat.addActionListener(this);
		cbUseWideFormat.setFont(cbUseWideFormat.getFont().deriveFont(Font.BOLD));
		final GridBagConstraints gbcCheckboxUseWideFormat = new GridBagConstraints();
		gbcCheckboxUseWideFormat.fill = GridBagConstraints.HORIZONTAL;
		gbcCheckboxUseWideFormat.weightx = 1;
		gbcCheckboxUseWideFormat.gridwidth = 3;
		gbcCheckboxUseWideFormat.insets = new Insets(10, 0, 5, 0);
		gbcCheckboxUseWideFormat.anchor = GridBagConstraints.WEST;
		gbcCheckboxUseWideFormat.gridx = 0;
		gbcCheckboxUseWideFormat.gridy = 4;
		panelCenter.add(cbUseWideFormat, gbcCheckboxUseWideFormat);
		
		lblUseWideFormat = new JLabel("Output \"(title)_WIDE.csv\" files with all repeated data.");
		final GridBagConstraints gbcLblUseWideFormat = new GridBagConstraints();
		// This label has no text field beside it, so it spans all three columns like its checkbox.
		gbcLblUseWideFormat.gridwidth = 3;
		gbcLblUseWideFormat.insets = new Insets(0, 30, 5, 0);
		gbcLblUseWideFormat.anchor = GridBagConstraints.WEST;
		gbcLblUseWideFormat.gridx = 0;
		gbcLblUseWideFormat.gridy = 5;
		panelCenter.add(lblUseWideFormat, gbcLblUseWideFormat);

		cbExportSelectMultipleColumns = new JCheckBox("Export select_multiple responses as series of 1/0 columns?");
		cbExportSelectMultipleColumns.setActionCommand(EXPORT_SELECT_MULTIPLE_COLUMN_COMMAND);
		cbExportSelectMultipleColumns.addActionListener(this);
		cbExportSelectMultipleColumns.setFont(cbExportSelectMultipleColumns.getFont().deriveFont(Font.BOLD));
		final GridBagConstraints gbcCheckboxExportSelectMultipleColumns = new GridBagConstraints();
		gbcCheckboxExportSelectMultipleColumns.fill = GridBagConstraints.HORIZONTAL;
		gbcCheckboxExportSelectMultipleColumns.weightx = 1;
		gbcCheckboxExportSelectMultipleColumns.gridwidth = 3;
		gbcCheckboxExportSelectMultipleColumns.insets = new Insets(10, 0, 5, 0);
		gbcCheckboxExportSelectMultipleColumns.anchor = GridBagConstraints.WEST;
		gbcCheckboxExportSelectMultipleColumns.gridx = 0;
		gbcCheckboxExportSelectMultipleColumns.gridy = 6;
		panelCenter.add(cbExportSelectMultipleColumns, gbcCheckboxExportSelectMultipleColumns);

		lblExportSelectMultipleColumns = new JLabel("Automatically output select_multiple responses as a series of columns.");
		final GridBagConstraints gbcLblExportSelectMultipleColumns = new GridBagConstraints();
		gbcLblExportSelectMultipleColumns.gridwidth = 3;
		gbcLblExportSelectMultipleColumns.insets = new Insets(0, 30, 5, 0);
		gbcLblExportSelectMultipleColumns.anchor = GridBagConstraints.WEST;
		gbcLblExportSelectMultipleColumns.gridx = 0;
		gbcLblExportSelectMultipleColumns.gridy = 7;
		panelCenter.add(lblExportSelectMultipleColumns, gbcLblExportSelectMultipleColumns);
		
		// An empty label on the last row with weighty 1 takes all spare vertical space, which
		// keeps the option rows packed at the top of the panel.
		JLabel glueLabel = new JLabel();
		GridBagConstraints gbcGlue = new GridBagConstraints();
		gbcGlue.anchor = GridBagConstraints.NORTHWEST;
		gbcGlue.gridwidth = 2;
		gbcGlue.weighty = 1;
		gbcGlue.weightx = 1;
		gbcGlue.ipadx = 50;
		gbcGlue.gridx = 0;
		gbcGlue.gridy = 8;
		panelCenter.add(glueLabel, gbcGlue);
	}

	/**
	 * The override flag is stored before its value, and each BriefcasePreferences setter may throw
	 * FileSystemException. If one throws, the settings already written stay written and the ones
	 * after it are not saved.
	 */
	protected void savePreferences() throws FileSystemException {
		boolean isChecked = cbChangeDefaultValueSeparator.isSelected();
		BriefcasePreferences.setCSVValuesSeparatorOverridden(isChecked);
		if (isChecked) {
			String separator = tfChangeDefaultValueSeparator.getText();
			// Only text that is all whitespace falls back to a comma. Other text is stored
			// untrimmed, so typing " ; " stores the spaces as part of the separator.
			if (separator.trim().length() == 0) {
				separator = ",";
			}
			// Only an exact two-character backslash-t entry becomes a tab; "\t\t" or " \t" are
			// stored literally.
			if (separator.equals("\\t")) {
				separator = "\t";
			}
			BriefcasePreferences.setCSVValuesSeparator(separator);
		} else {
			// With the override off, the stored separator is reset to a comma and the typed text
			// is dropped.
			BriefcasePreferences.setCSVValuesSeparator(",");
		}

		isChecked = cbLineBreakReplacer.isSelected();
		BriefcasePreferences.setLineBreakReplacerOverridden(isChecked);
		if (isChecked) {
			String lineBreakReplacer = tfLineBreakReplacer.getText();
			// Blank input becomes a single space, so typing just a space also ends up as " ".
			if (lineBreakReplacer.trim().length() == 0) {
				lineBreakReplacer = " ";
			}
			if (lineBreakReplacer.equals("\\t")) {
				lineBreakReplacer = "\t";
			}
			BriefcasePreferences.setLineBreakReplacer(lineBreakReplacer);
		} else {
			BriefcasePreferences.setLineBreakReplacer(" ");
		}

		BriefcasePreferences.setUseWideFormat(cbUseWideFormat.isSelected());

		BriefcasePreferences.setExportSelectMultipleColumns(cbExportSelectMultipleColumns.isSelected());
	}

	/**
	 * Reverses the tab mapping in savePreferences: a stored tab is shown as backslash-t, so an
	 * unchanged field saves back as the same tab.
	 */
	protected void loadPreferences() {
		cbChangeDefaultValueSeparator.setSelected(BriefcasePreferences.isCSVValuesSeparatorOverridden());
		String separator = BriefcasePreferences.getCSVValuesSeparator();
		if (separator.equals("\t")) {
			separator = "\\t";
		}
		tfChangeDefaultValueSeparator.setText(separator);

		cbLineBreakReplacer.setSelected(BriefcasePreferences.isLineBreakReplacerOverridden());
		String lineBreakReplacer = BriefcasePreferences.getLineBreakReplacer();
		if (lineBreakReplacer.equals("\t")) {
			lineBreakReplacer = "\\t";
		}
		tfLineBreakReplacer.setText(lineBreakReplacer);

		cbUseWideFormat.setSelected(BriefcasePreferences.getUseWideFormat());

		cbExportSelectMultipleColumns.setSelected(BriefcasePreferences.getExportSelectMultipleColumns());
	}

	protected void close() {
		// Only hides the panel; it stays built and can be shown again.
		setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final String actionCommand = e.getActionCommand();
		if (CHANGE_DEFAULT_SEPARATOR_COMMAND.equals(actionCommand)) {
			updateUIAccordingToSelections();
		} else if (LINEBREAK_REPLACER_COMMAND.equals(actionCommand)) {
			updateUIAccordingToSelections();
		} else if(USE_WIDE_FORMAT_COMMAND.equals(actionCommand)){
			updateUIAccordingToSelections();
		} else if(EXPORT_SELECT_MULTIPLE_COLUMN_COMMAND.equals(actionCommand)){
			updateUIAccordingToSelections();
		}

	}

	/**
	 * Recomputes all four enabled states from the current checkboxes, whichever one changed, so
	 * calling it again has no further effect. The wide-format and select_multiple options have
	 * only a label to enable or disable.
	 */
	protected void updateUIAccordingToSelections() {
		boolean isChecked = cbChangeDefaultValueSeparator.isSelected();
		lblChangeDefaultValueSeparator.setEnabled(isChecked);
		tfChangeDefaultValueSeparator.setEnabled(isChecked);

		isChecked = cbLineBreakReplacer.isSelected();
		lblLineBreakReplacer.setEnabled(isChecked);
		tfLineBreakReplacer.setEnabled(isChecked);
		
		isChecked = cbUseWideFormat.isSelected();
		lblUseWideFormat.setEnabled(isChecked);
		
		isChecked = cbExportSelectMultipleColumns.isSelected();
		lblExportSelectMultipleColumns.setEnabled(isChecked);

	}

}
