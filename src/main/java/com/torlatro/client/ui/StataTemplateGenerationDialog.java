/*
 * A dialog for generating Stata templates. The user picks local forms, a CSV export directory, a
 * Stata output directory and a long- or wide-format treatment of repeat groups, and the templates
 * are then generated on a background thread. The constructor only builds the layout. initialize
 * must run afterwards: it creates chkSelectAll, which setUIEnabled touches, and starts a
 * SwingWorker that loads the form list in place of a loading label. actionPerformed dispatches on
 * the action commands of both Browse buttons, the select-all checkbox, OK and Cancel. OK validates
 * the inputs, disables the controls and runs the generator in a second worker, whose done callback
 * calls finished to report the count and close.
 */
package com.torlatro.client.ui;

import com.torlatro.client.form.FormMetaData;
import com.torlatro.client.stata.StataTemplateGeneratorImpl;
import com.torlatro.client.stata.StataTemplateRepeatOption;
import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.UIConstants;
import com.torlatro.client.util.ValidationUtils;
import com.torlatro.client.util.file.FormMetaDataVisitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.ui.ExportFolderChooser;
import org.vellalia.briefcase.ui.WrappedFileChooser;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * Acts as its own action listener, so each button registers this instance and is told apart only
 * by its action command string.
 */
public class StataTemplateGenerationDialog extends JDialog implements ActionListener, EscapableWindow {
	private static final String BROWSE = "Browse...";
	private static final String OK = "OK";
	private static final String PLEASE_WAIT = "Please wait...";
	private static final String CANCEL = "Cancel";
	/**
	 * Serves both as the select-all checkbox label and as its action command, which
	 * actionPerformed matches.
	 */
	private static final String ALL_FORMS = "All forms";
	/**
	 * These command strings route button events to the matching branch in actionPerformed.
	 */
	private static final String CSV_LOCATION_SELECT_COMMAND = "CSVLocationSelectCommand";
	private static final String STATA_LOCATION_SELECT_COMMAND = "StataLocationSelectCommand";
	private static final String CANCEL_COMMAND = "CancelCommand";
	private static final String OK_COMMAND = "OkCommand";
	private static final String DIALOG_TITLE = "Generate Stata Templates";

	private JPanel formSelectionPanel;
	private JTextField tbCSVLocation;
	private JButton btnCSVBrowse;
	private JButton btnGo;
	private JButton btnCancel;
	private JTextField tbStataLocation;
	private JButton btnStataBrowse;
	
	/**
	 * Builds the JList of forms and carries the selected and enabled state that OK and
	 * setUIEnabled read and change.
	 */
	private FormRenderer<FormMetaData, JList> formRenderer;
	
	/**
	 * Shown to the user in the group-names label and handed unchanged to the template generator;
	 * the dialog never modifies it.
	 */
	private boolean includeGroupNamesInVariableNamesSetting;
	/**
	 * Stays null until the load worker succeeds in building the list.
	 */
	private JList formsContainer;
	private JCheckBox chkSelectAll;
	/**
	 * Visible exactly while the controls are disabled, as setUIEnabled toggles it inversely.
	 */
	private final JComponent loadingLabel;
	private final JRadioButton longFormatRb;
	private final JRadioButton wideFormatRb;

	public StataTemplateGenerationDialog(Window parent, boolean includeGroupNamesInVariableNamesSetting) {
		// Document modality blocks input to the parent's window hierarchy while this dialog is
		// open.
		super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
		formRenderer = new FormRendererJListImpl<FormMetaData>(true);
		this.includeGroupNamesInVariableNamesSetting = includeGroupNamesInVariableNamesSetting;
		
		setTitle(DIALOG_TITLE);
		
		setBounds(100, 100, 671, 560);
		getContentPane().setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), new BevelBorder(BevelBorder.RAISED, null, null, null, null)));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		contentPanel.setLayout(gbl_contentPanel);
		{
			formSelectionPanel = new JPanel();
			formSelectionPanel.setBorder(new TitledBorder(null, "Generate for which forms? ", TitledBorder.LEADING, TitledBorder.TOP, UIConstants.TITLED_BORDER_FONT, null));
			GridBagConstraints gbc_formsPanel = new GridBagConstraints();
			// Only this row has a vertical weight, so the form list takes all extra height when
			// the dialog is resized.
			gbc_formsPanel.weighty = 1.0;
			gbc_formsPanel.weightx = 1.0;
			// Spans the label, text field and Browse columns used by rows 3 and 4.
			gbc_formsPanel.gridwidth = 3;
			gbc_formsPanel.insets = new Insets(0, 5, 0, 5);
			gbc_formsPanel.fill = GridBagConstraints.BOTH;
			gbc_formsPanel.gridx = 0;
			gbc_formsPanel.gridy = 0;
			contentPanel.add(formSelectionPanel, gbc_formsPanel);
			formSelectionPanel.setLayout(new BorderLayout(0, 0));
		}
		
		JPanel repeatGroupTreatmentPanel = new JPanel();
		repeatGroupTreatmentPanel.setBorder(new TitledBorder(null, "Treatment of repeated data (if any): ", TitledBorder.LEADING, TitledBorder.TOP, UIConstants.TITLED_BORDER_FONT, null));
		GridBagConstraints gbc_repeatGroupsPanel = new GridBagConstraints();
		gbc_repeatGroupsPanel.weightx = 1.0;
		gbc_repeatGroupsPanel.gridwidth = 3;
		gbc_repeatGroupsPanel.insets = new Insets(10, 5, 0, 5);
		gbc_repeatGroupsPanel.fill = GridBagConstraints.BOTH;
		gbc_repeatGroupsPanel.gridx = 0;
		gbc_repeatGroupsPanel.gridy = 1;
		contentPanel.add(repeatGroupTreatmentPanel, gbc_repeatGroupsPanel);
		repeatGroupTreatmentPanel.setLayout(new BoxLayout(repeatGroupTreatmentPanel, BoxLayout.Y_AXIS));
		
		// Long format starts selected, so one repeat option is already chosen when the dialog
		// opens.
		longFormatRb = new JRadioButton("<html>Use the default, long-format .csv export files and save to long-format .dta files<br>(the default also if you have no repeat groups).</html>", true);
		wideFormatRb = new JRadioButton("<html>Use the wide-format .csv export file and save to a wide-format .dta file<br>(requires that your Sync preferences always be set to include wide-format exports, which is not the default).</html>");
		
		repeatGroupTreatmentPanel.add(longFormatRb);
		repeatGroupTreatmentPanel.add(wideFormatRb);
		
		// The group makes the two formats mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		bg.add(longFormatRb);
		bg.add(wideFormatRb);
		
		{
			JPanel groupNamesPanel = new JPanel();
			groupNamesPanel.setLayout(new BorderLayout(5, 5));
			groupNamesPanel.setBorder(new TitledBorder(null, "Treatment of group names: ", TitledBorder.LEADING, TitledBorder.TOP, UIConstants.TITLED_BORDER_FONT, null));

			GridBagConstraints gbc_groupNamesPanel = new GridBagConstraints();
			gbc_groupNamesPanel.weightx = 1.0;
			gbc_groupNamesPanel.insets = new Insets(10, 5, 0, 5);
			gbc_groupNamesPanel.fill = GridBagConstraints.BOTH;
			gbc_groupNamesPanel.gridwidth = 3;
			gbc_groupNamesPanel.gridx = 0;
			gbc_groupNamesPanel.gridy = 2;
			
			contentPanel.add(groupNamesPanel, gbc_groupNamesPanel);
			
			JLabel label = new JLabel();
			// The wording follows the setting: true gives "will be included ... set to include",
			// false gives "will NOT be included ... set to NOT include".
			label.setText("<html><p>Group names will " + (includeGroupNamesInVariableNamesSetting ? "be" : "NOT be") + " included in variable names because Sync is currently set to " + (includeGroupNamesInVariableNamesSetting ? "" : "NOT ") + "include group names in exported column headers.</p></html>");
			label.setForeground(Color.BLUE);
			label.setBorder(new EmptyBorder(5, 5, 5, 5));
			
			groupNamesPanel.add(label, BorderLayout.CENTER);
			
		}
		
		JLabel lblCSVDirectory = new JLabel("CSV directory:");
		GridBagConstraints gbc_lblCSVDirectory = new GridBagConstraints();
		gbc_lblCSVDirectory.anchor = GridBagConstraints.EAST;
		gbc_lblCSVDirectory.insets = new Insets(10, 5, 5, 5);
		gbc_lblCSVDirectory.gridx = 0;
		gbc_lblCSVDirectory.gridy = 3;
		contentPanel.add(lblCSVDirectory, gbc_lblCSVDirectory);
		
		tbCSVLocation = new JTextField();
		// Read-only, so the path changes only through Browse or the saved preference.
		tbCSVLocation.setEditable(false);
		GridBagConstraints gbc_tbCSVReportLocation = new GridBagConstraints();
		gbc_tbCSVReportLocation.weightx = 1.0;
		gbc_tbCSVReportLocation.fill = GridBagConstraints.HORIZONTAL;
		gbc_tbCSVReportLocation.insets = new Insets(10, 0, 5, 5);
		gbc_tbCSVReportLocation.gridx = 1;
		gbc_tbCSVReportLocation.gridy = 3;
		contentPanel.add(tbCSVLocation, gbc_tbCSVReportLocation);
		tbCSVLocation.setColumns(10);
		
		btnCSVBrowse = new JButton(BROWSE);
		btnCSVBrowse.setActionCommand(CSV_LOCATION_SELECT_COMMAND);
		btnCSVBrowse.addActionListener(this);
		
		GridBagConstraints gbc_btnCSVBrowse = new GridBagConstraints();
		gbc_btnCSVBrowse.insets = new Insets(10, 0, 5, 5);
		gbc_btnCSVBrowse.gridx = 2;
		gbc_btnCSVBrowse.gridy = 3;
		contentPanel.add(btnCSVBrowse, gbc_btnCSVBrowse);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				// The loading label sits left of OK in the right-aligned button row.
				loadingLabel = ComponentUtils.createLoadingLabel();
				buttonPane.add(loadingLabel);
				btnGo = new JButton(OK);
				btnGo.setActionCommand(OK_COMMAND);
				btnGo.addActionListener(this);
				buttonPane.add(btnGo);
				// Pressing Enter in the dialog triggers OK.
				getRootPane().setDefaultButton(btnGo);
			}
			{
				btnCancel = new JButton(CANCEL);
				btnCancel.setActionCommand(CANCEL_COMMAND);
				btnCancel.addActionListener(this);
				buttonPane.add(btnCancel);
			}
		}
		
		{
			// Added after the button pane in code, but gridy 4 places this row below the CSV row,
			// because GridBagLayout positions by constraints, not by insertion order.
			JLabel lblStataDirectory = new JLabel("Stata directory:");
			GridBagConstraints gbc_lblStataDirectory = new GridBagConstraints();
			gbc_lblStataDirectory.anchor = GridBagConstraints.EAST;
			gbc_lblStataDirectory.insets = new Insets(0, 5, 5, 5);
			gbc_lblStataDirectory.gridx = 0;
			gbc_lblStataDirectory.gridy = 4;
			contentPanel.add(lblStataDirectory, gbc_lblStataDirectory);
			
			tbStataLocation = new JTextField();
			tbStataLocation.setEditable(false);
			tbStataLocation.setColumns(10);
			GridBagConstraints gbc_tbStataLocation = new GridBagConstraints();
			gbc_tbStataLocation.weightx = 1.0;
			gbc_tbStataLocation.insets = new Insets(0, 0, 5, 5);
			gbc_tbStataLocation.fill = GridBagConstraints.HORIZONTAL;
			gbc_tbStataLocation.gridx = 1;
			gbc_tbStataLocation.gridy = 4;
			contentPanel.add(tbStataLocation, gbc_tbStataLocation);
			
			btnStataBrowse = new JButton(BROWSE);
			btnStataBrowse.setActionCommand(STATA_LOCATION_SELECT_COMMAND);
			btnStataBrowse.addActionListener(this);
			GridBagConstraints gbc_btnStataBrowse = new GridBagConstraints();
			gbc_btnStataBrowse.insets = new Insets(0, 0, 5, 5);
			gbc_btnStataBrowse.gridx = 2;
			gbc_btnStataBrowse.gridy = 4;
			contentPanel.add(btnStataBrowse, gbc_btnStataBrowse);
		}
	}

	
	/**
	 * Must run after the constructor and before any call to setUIEnabled, since it creates
	 * chkSelectAll. It also pre-fills both paths from preferences, disables the controls and
	 * starts the asynchronous form load.
	 */
	public void initialize() {
		chkSelectAll = new JCheckBox(ALL_FORMS);
		// Hidden until the load finishes, and shown then only when there is more than one form.
		chkSelectAll.setVisible(false);
		chkSelectAll.addActionListener(this);
		chkSelectAll.setActionCommand(ALL_FORMS);
		// A placeholder that the load worker's done callback removes with removeAll.
		formSelectionPanel.add(ComponentUtils.createLoadingLabel("The forms are being loaded, please wait..."), BorderLayout.CENTER);

		// A null preference leaves the field empty. This dialog reads the CSV path from the export
		// preference but, on OK, writes back only the Stata directory and the form selection.
		String savedCSVDirectory = BriefcasePreferences.getExportToCsvDirectory();
		if(savedCSVDirectory != null) {
			tbCSVLocation.setText(savedCSVDirectory);
		}

		String savedStataDirectory = BriefcasePreferences.getStataDirectory();
		if(savedStataDirectory != null) {
			tbStataLocation.setText(savedStataDirectory);
		}

		// Keeps every input off while the forms load in the background.
		setUIEnabled(false);
		
		// Closing through the window frame hides and disposes the dialog, like Cancel and Esc.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog();
			}
		});

		// doInBackground runs off the event thread; done runs back on it, so Swing components are
		// only touched in done.
		final SwingWorker<List<FormMetaData>, Integer> worker = new SwingWorker<List<FormMetaData>, Integer>() {
			@Override
			protected List<FormMetaData> doInBackground() throws Exception {
				List<FormMetaData> briefcaseFormList = FileSystemUtils.getBriefcaseFormList(new FormMetaDataVisitor());
				// Sorting uses FormMetaData's natural ordering.
				Collections.sort(briefcaseFormList);
				return briefcaseFormList;
			}
			
			@Override
			protected void done() {
				super.done();
				try {
					// get rethrows a failure from doInBackground wrapped in an exception, which
					// lands in the catch below.
					List<FormMetaData> forms = this.get();
					// The forms chosen last time are checked again.
					List<String> savedSelectedFormIds = BriefcasePreferences.getStataSelectedForms();
					for (FormMetaData form : forms) {
						// Matching is by form id, so saved ids for forms no longer present are
						// simply ignored.
						if (savedSelectedFormIds.contains(form.getId())) form.setSelected(true);
					}
					// Removes the loading placeholder before the checkbox and list are added.
					formSelectionPanel.removeAll();
					formSelectionPanel.add(chkSelectAll, BorderLayout.NORTH);
					// The checkbox starts unchecked even when every form was restored as selected.
					chkSelectAll.setVisible(forms.size() > 1);
					chkSelectAll.setSelected(false);
					formsContainer = formRenderer.createContainer(forms);
					
					formSelectionPanel.add(new JScrollPane(formsContainer), BorderLayout.CENTER);
					
					setUIEnabled(true);
					ComponentUtils.setFocusOn(formsContainer);
				} catch (Exception e) {
					e.printStackTrace();
					// On failure the controls are re-enabled, but the panel shows the error text
					// instead of a list and formsContainer stays null.
					setUIEnabled(true);
					formSelectionPanel.removeAll();
					formSelectionPanel.add(ComponentUtils.createLoadingLabel("Error reading local forms: " + e.getMessage(), false), BorderLayout.CENTER);
				}
			}
		};
		worker.execute();
		
	}
	
	
	/**
	 * Called through EscapableWindow when Esc is pressed, and closes the dialog the same way
	 * Cancel does.
	 */
	public void onEscPressed() {
		closeDialog();
	}

	private void closeDialog() {
		// Hiding, then disposing, releases the dialog's native window resources.
		setVisible(false);
		dispose();
	}

	/**
	 * Returns the trimmed path, or an empty string when none was chosen; the validators on OK
	 * receive that value as is.
	 */
	protected String getCSVDirectory() {
		return tbCSVLocation.getText().trim();
	}
	
	protected String getStataDirectory() {
		return tbStataLocation.getText().trim();
	}
	

	@Override
	public void actionPerformed(ActionEvent e) {
		// Message and chooser dialogs are parented to whichever window holds keyboard focus when
		// the event fires.
		final Window parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();

		String actionCommand = e.getActionCommand();
		
		if(CSV_LOCATION_SELECT_COMMAND.equals(actionCommand)) {
			WrappedFileChooser fileChooser = new WrappedFileChooser(parent, new ExportFolderChooser(parent));

			String oldCsvLocation = getCSVDirectory();

			// The chooser opens at the current path only when one is set.
			if(oldCsvLocation != null && oldCsvLocation.trim().length() != 0) {
				File defaultFile = new File(oldCsvLocation.trim());
				fileChooser.setSelectedFile(defaultFile);
			}
			
			int val = fileChooser.showDialog();
			// Cancelling the chooser or choosing nothing leaves the field unchanged; a choice
			// stores the absolute path and moves focus to OK.
			if(val == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
				String path = fileChooser.getSelectedFile().getAbsolutePath();
				tbCSVLocation.setText(path);
				ComponentUtils.setFocusOn(btnGo);
			}
		} else if(STATA_LOCATION_SELECT_COMMAND.equals(actionCommand)) {
			WrappedFileChooser fileChooser = new WrappedFileChooser(parent, new ExportFolderChooser(parent));
			
			String oldStataDirectory = getStataDirectory();

			if(oldStataDirectory != null && oldStataDirectory.trim().length() != 0) {
				File defaultFile = new File(oldStataDirectory.trim());
				fileChooser.setSelectedFile(defaultFile);
			}
			
			int val = fileChooser.showDialog();
			if(val == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
				String path = fileChooser.getSelectedFile().getAbsolutePath();
				tbStataLocation.setText(path);
				ComponentUtils.setFocusOn(btnGo);
			}
		} else if(ALL_FORMS.equals(actionCommand)) {
			// Only the select-all checkbox carries this command; its new state is applied to every
			// form in the renderer.
			JCheckBox chkSource = (JCheckBox) e.getSource();
			formRenderer.setObjectsSelected(chkSource.isSelected());
		} else if(OK_COMMAND.equals(actionCommand)) {
			
			// The checks run in order: CSV directory, Stata directory, at least one form, then
			// repeat option. The first failure shows a message, focuses the related control and
			// returns before any work starts.
			String csvDirectory = getCSVDirectory();
			String validationMessage = ValidationUtils.validateExportDirectory(csvDirectory, "Export");
			
			if(validationMessage != null) {
				JOptionPane.showMessageDialog(parent, validationMessage, "Invalid input...", JOptionPane.ERROR_MESSAGE);
				
				ComponentUtils.setFocusOn(btnCSVBrowse);
				return;
			}
			
			String stataDirectory = getStataDirectory();
			validationMessage = ValidationUtils.validateStataDirectory(stataDirectory);
			
			if(validationMessage != null) {
				JOptionPane.showMessageDialog(parent, validationMessage, "Invalid input...", JOptionPane.ERROR_MESSAGE);
				
				ComponentUtils.setFocusOn(btnStataBrowse);
				return;
			}
			
			final List<FormMetaData> selectedForms = formRenderer.getSelectedObjects();
			
			if(selectedForms.size() == 0) {
				JOptionPane.showMessageDialog(parent, "Please select at least one form.", "No form is selected", JOptionPane.WARNING_MESSAGE);
				
				ComponentUtils.setFocusOn(formsContainer);
				
				return;
			}
			
			// Final so that the anonymous worker below can capture it.
			final StataTemplateRepeatOption repeatOption;
			if (longFormatRb.isSelected()) {
				repeatOption = StataTemplateRepeatOption.LONG_FORMAT;
			} else if (wideFormatRb.isSelected()) {
				repeatOption = StataTemplateRepeatOption.WIDE_FORMAT;
			} else {
				JOptionPane.showMessageDialog(parent, "Please select how the repeated data should be treated.", "Warning...", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// The controls are disabled before the worker starts, so OK cannot launch a second run
			// while the button reads "Please wait...".
			setUIEnabled(false);
			
			final SwingWorker<Integer, Integer> worker = new SwingWorker<Integer, Integer>() {
				int requestedTemplatesCount;
				
				@Override
				protected Integer doInBackground() throws Exception {
					// Stored in the worker so that done can compare it with the generated count.
					requestedTemplatesCount = selectedForms.size();
					int generatedCount = 0;
					try {
						// Preferences are saved before generation, so they persist even if
						// generation throws.
						BriefcasePreferences.setStataSelectedForms(selectedForms);
						BriefcasePreferences.setStataDirectory(stataDirectory);

						generatedCount = new StataTemplateGeneratorImpl(includeGroupNamesInVariableNamesSetting).generateTemplates(selectedForms, new File(csvDirectory), new File(stataDirectory), repeatOption);
					} catch(final Exception e) {
						e.printStackTrace();
						// shown on the event thread
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(parent, e.getMessage(), "Error generating Stata templates...", JOptionPane.ERROR_MESSAGE);
							}
						});
					}
					
					return generatedCount;
				}
				
				@Override
				protected void done() {
					super.done();
					
					try {
						// The catch here handles only what get itself still throws, since
						// doInBackground already catches its own exceptions.
						Integer result = this.get();
						finished(result, requestedTemplatesCount);
					} catch(Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(parent, e.getMessage(), "Error generating Stata templates...", JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			worker.execute();
		} else if(CANCEL_COMMAND.equals(actionCommand)) {
			closeDialog();
		}
	}
	
	/**
	 * Re-enables the controls, stays silent and open when nothing was generated, and otherwise
	 * reports and closes. For example, with 5 requested and 3 generated, the message reads "3
	 * Stata templates have been created successfully!" followed by "(2 forms were skipped.)".
	 */
	public void finished(int generatedCount, int requestedCount) {
		setUIEnabled(true);
		
		if(generatedCount == 0) return;
		
		String notSuccessReportMessage = "";
		if(generatedCount < requestedCount) {
			notSuccessReportMessage = ClientUtils.LINE_SEPARATOR + " (" + (requestedCount - generatedCount) + " forms were skipped.)";
		}
		
		JOptionPane.showMessageDialog(this, "" + generatedCount + " Stata templates have been created successfully!" + notSuccessReportMessage + ClientUtils.LINE_SEPARATOR + ClientUtils.LINE_SEPARATOR + "Note: This dialog will now close.", "Success!", JOptionPane.INFORMATION_MESSAGE);
		
		closeDialog();
	}
	
	/**
	 * Toggles every input together, shows the loading label while disabled and swaps the OK
	 * caption to the wait text.
	 */
	private void setUIEnabled(boolean enabled) {
		loadingLabel.setVisible(!enabled);
		formRenderer.setObjectsEnabled(enabled);
		tbCSVLocation.setEnabled(enabled);
		tbStataLocation.setEnabled(enabled);
		btnCSVBrowse.setEnabled(enabled);
		btnStataBrowse.setEnabled(enabled);
		chkSelectAll.setEnabled(enabled);
		btnCancel.setEnabled(enabled);
		btnGo.setEnabled(enabled);
		btnGo.setText(enabled ? OK : PLEASE_WAIT);
	}
}
