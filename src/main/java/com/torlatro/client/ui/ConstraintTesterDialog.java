/*
 * Runs a two-step modal dialog that checks a constraint expression against a sample answer. Step
 * one takes an existing field or a field type, plus a constraint and a required flag. Next pulls
 * each ${name} reference into a prior-entries table and switches to step two, where Test builds a
 * ConstraintTestRequest from both steps and shows the ConstraintTesterImpl result. The constructor
 * only builds widgets; initialize() must run afterwards to attach listeners, seed the table and
 * start loading the form's fields. formFields is written by that background load and read by
 * listeners on the event thread; all buttons are routed through actionPerformed by their action
 * command.
 */
package com.torlatro.client.ui;

import com.torlatro.client.form.FormMetaData;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.commons.constraints.ConstraintTesterImpl;
import com.torlatro.commons.constraints.client.ConstraintTestRequest;
import com.torlatro.commons.constraints.client.ConstraintTestResponse;
import com.torlatro.commons.constraints.client.FieldType;
import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.expressions.ValidationUtils;
import com.torlatro.commons.forms.FormFieldRetriever;
import com.torlatro.commons.forms.FormFieldRetrieverImpl;
import com.torlatro.commons.forms.client.FormField;
import com.torlatro.commons.utils.FormUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.apache.commons.lang.StringUtils;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.instance.TreeElement;
import org.vellalia.briefcase.util.TransferAction;

/**
 * The dialog is its own ActionListener for the Next, Back, Test, + and - buttons, and onEscPressed
 * closes it.
 */
public class ConstraintTesterDialog extends InitializableDialog implements EscapableWindow, ActionListener
{
	/**
	 * Each command string must match the value set on its button through setActionCommand or
	 * createGoButton, or actionPerformed will ignore the click.
	 */
	private static final String NEXT_COMMAND = "NextCommand";
	private static final String BACK_COMMAND = "BackCommand";
	private static final String ADD_PRIOR_FIELD_COMMAND = "AddPriorFieldCommand";
	private static final String REMOVE_PRIOR_FIELD_COMMAND = "RemovePriorFieldCommand";
	private static final String TEST_COMMAND = "TestCommand";

	// The tester needs a non-empty name for the current field; when no existing field
	// is chosen, aNonEmptyFieldName is used instead.
	static private final String A_NON_EMPTY_FIELD_NAME = "aNonEmptyFieldName";
	
	/**
	 * The table starts with 2 rows; the limits of 1 and 5 are kept only by enabling and disabling
	 * the +/- buttons in checkAddRemoveButtons.
	 */
	static private final int INITIAL_PRIOR_FIELDS_NUMBER = 2, MINIMUM_PRIOR_FIELDS = 1, MAXIMUM_PRIOR_FIELDS = 5;
	
	/**
	 * N_A is the only existing-field item when no fields can be loaded, and
	 * createConstraintTestRequest swaps it for A_NON_EMPTY_FIELD_NAME.
	 */
	private static final String N_A = "N/A", CLOSE = "Close", NEXT = "Next", BACK = "Back", TEST = "Test";
	
	/**
	 * Set at the end of initialize so a second call adds no duplicate listeners, type items or
	 * table rows.
	 */
	private boolean initialized = false;
	private FormMetaData formMetaData;
	
	/**
	 * Stays null until the background load succeeds, and stays null for pseudo-forms or a missing
	 * formMetaData; the existing-field listener does nothing while it is null.
	 */
	private List<FormField> formFields;
	
	private final JTextField tfConstraint;
	private final JPanel loadingFieldsIcon;
	private final JComboBox cbExistingFields, cbFieldType;
	private final JCheckBox cbRequired;
	private final JButton btnAddNewPriorField, btnRemovePriorField;
	private final JTextField tbAnswer;
	private final JTable priorEntriesTable;
	private final JPanel step1Panel;
	private final JPanel step2Panel;
	/**
	 * Read-only copy of tfConstraint shown on step two; it is refreshed only by Next.
	 */
	private final JTextArea taConstraint;
	private final JLabel lblType;
	private final JButton btnTest;
	private final JButton btnNext;
	private final JLabel lblResultContainer;
	
	@Override
	public void initialize()
	{
		// Repeat calls return here, leaving the widgets as the first call set them up.
		if (initialized)
			return;
		
		/* Select field type */
		for (FieldType type : FieldType.values())
			cbFieldType.addItem(type.getLabel());
		
		/*
		 * When an existing field is selected from cbExistingFields, apply its type, required
		 * status and constraint to the other inputs, and fill the prior entries from the constraint.
		 */
		cbExistingFields.addActionListener(new ActionListener()
		{
			// Copies the chosen field's type, required flag and constraint into step one, then
			// rebuilds the prior-entry names from that constraint.
			public void actionPerformed(ActionEvent evt)
			{
				// Covers selections made before loading ends or when loading never ran.
				if (formFields == null)
					return;
				
				// The combo is editable, so this may be typed text; the blank first item means no
				// field is chosen.
				String fieldName = cbExistingFields.getSelectedItem().toString();
				if (StringUtils.isBlank(fieldName))
				{
					/* No field selected: nothing to apply. */
					return;
				}
				
				// Matches on shortName, and the first match wins; a typed name that matches no
				// field leaves every input unchanged.
				for (FormField field : formFields)
				{
					if (!field.shortName().equals(fieldName))
						continue;
					
					/* Set field type, if it maps to a known type */
					FieldType fieldType = FieldType.getByJavarosaType(field.getType());
					// A field whose javarosa type has no FieldType keeps whatever type is
					// currently selected.
					if (fieldType != null)
					{
						/* Avoid scenario in which this cbField modification triggers a cbField
						 * modification in the other cbField, triggering a cbField modification 
						 * in this, triggering a cbField modification in the other, etc., by first 
						 * removing all ActionListeners from the other cbField, then adding them all
						 * back when we're done modifying the field. */
						ActionListener[] actionListeners = cbFieldType.getActionListeners();
						for (ActionListener al : actionListeners)
							cbFieldType.removeActionListener(al);
						
						// Relies on the combo items being in FieldType ordinal order, as added in
						// initialize.
						cbFieldType.setSelectedIndex(fieldType.ordinal());
						
						for (ActionListener al : actionListeners)
							cbFieldType.addActionListener(al);
					}
					
					/* Set required checkbox */
					cbRequired.setSelected(field.isRequired());
					
					/* Set constraint */
					String constraint = field.getConstraint();
					tfConstraint.setText(constraint);
					
					/* Set prior entries */
					((DefaultTableModel)priorEntriesTable.getModel()).setNumRows(INITIAL_PRIOR_FIELDS_NUMBER);
					populatePriorEntries(constraint);
					// Row count may have changed in both directions, so the +/- buttons are
					// refreshed.
					checkAddRemoveButtons();
					break;
				}
			}
		});
		
		// Choosing a type by hand resets the existing-field combo to its first item (the blank
		// entry, or N_A), so the test no longer names that field.
		cbFieldType.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				if (formMetaData.isPseudoForm())
					/* Nothing to reset for a pseudo-form. */
					return;
				
				if (cbExistingFields.getItemCount() > 0) 
				{
					/* Avoid scenario in which this cbField modification triggers a cbField
					 * modification in the other cbField, triggering a cbField modification 
					 * in this, triggering a cbField modification in the other, etc., by first 
					 * removing all ActionListeners from the other cbField, then adding them all
					 * back when we're done modifying the field. */
					ActionListener[] actionListeners = cbExistingFields.getActionListeners();
					for (ActionListener al : actionListeners)
						cbExistingFields.removeActionListener(al);

					// Index 0 is the blank entry added by enableUI when fields were loaded, or N_A
					// when they were not.
					cbExistingFields.setSelectedIndex(0);
					
					for (ActionListener al : actionListeners)
						cbExistingFields.addActionListener(al);
				}
			}
		});
		
		
		// Initialize the table
		priorEntriesTable.setModel(new DefaultTableModel(new String[] {"Field name", "Entry"}, 0));
		
		// Seeds 2 empty rows; addPriorField keeps the +/- buttons in step with each row.
		for (int i = 0; i < INITIAL_PRIOR_FIELDS_NUMBER; i++)
			addPriorField(null);
		
		/* Load form fields */
		loadingFieldsIcon.add(ComponentUtils.createLoadingLabel());
		
		// Without metadata, or for a pseudo-form, nothing is loaded and enableUI(false) runs at
		// once on the calling thread.
		boolean hasFields = formMetaData != null && !formMetaData.isPseudoForm();
		if (hasFields)
			TransferAction.backgroundRun(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The whole read runs off the event thread through
						// TransferAction.backgroundRun; any failure in it goes to the catch below.
						FormDef formDef = formMetaData.createBriefcaseFormDefinition(true);
						TreeElement root = formDef.getMainInstance().getRoot();
						FormFieldRetriever ffr = new FormFieldRetrieverImpl(formDef, root);
						formFields = ffr.retrieveFields(true, true, false);
						// Rewrites the loaded constraints in place; the existing-field listener
						// later copies these into tfConstraint and scans them for ${name}
						// references.
						FormUtils.translateXMLConstraintsToXLSConstraints(formMetaData.getId(), formFields);
						
						// This is reached only after a successful read and conversion. On failure,
						// the existing-field combo stays disabled and the loading label stays in
						// place. The UI is changed on the event thread.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								enableUI(true);
							}
						});
					}
					catch (Throwable t)
					{
						t.printStackTrace();
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								// Only this message is shown; enableUI is never called on this
								// path.
								JOptionPane.showMessageDialog(ConstraintTesterDialog.this, "Cannot read the fields from " +
										"the definition of the form. Please consult the debug.log", "Error", JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			});
		else
			enableUI(false);
		
		// The dialog always opens on step one.
		step2Panel.setVisible(false);
		checkAddRemoveButtons();
		initialized = true;
	}

	/**
	 * Fills column 0 with each distinct ${name} in the constraint, in order of first appearance,
	 * reusing rows before appending. Example: "${a} > ${b} and ${a} < 10" with 3 rows gives row0 =
	 * a, row1 = b, and row 2 blanked in both columns. Entry values in reused rows are kept. An
	 * empty constraint blanks every row. Called from the existing-field listener and from each
	 * Next.
	 */
	private void populatePriorEntries(String constraint)
	{
		// The set drops repeated names while keeping first-appearance order.
		Set<String> previousFieldNames = new LinkedHashSet<String>();
		// The next search starts just past the current "${", so every reference is visited. A "${"
		// with no "}" after it names no field.
		for (int offset = constraint.indexOf("${", 0); offset != -1 && constraint.indexOf("}", offset) != -1; offset = constraint.indexOf("${", offset+2))
		{
			// Takes the text between "${" and the first "}" after it; for "${age} > 3" at offset 0
			// this gives "age".
			String fieldName = constraint.substring(offset+2, constraint.indexOf("}", offset));
			if (!previousFieldNames.contains(fieldName))
				previousFieldNames.add(fieldName);
		}
		
		/* Populate prior fields */
		int i = 0;
		for (String fieldName : previousFieldNames)
		{
			// Existing rows are overwritten first; any further names each get a new row, so a long
			// constraint can grow the table past the + button's limit.
			if (i < priorEntriesTable.getRowCount())
				priorEntriesTable.setValueAt(fieldName, i, 0);
			else
				addPriorField(fieldName);
			
			i++;
		}
		
		/* Clear the remaining rows */
		for (int j = i; j < priorEntriesTable.getRowCount(); j++)
		{
			// Rows beyond the last reference lose both name and entry, so stale values are not
			// sent with the test.
			priorEntriesTable.setValueAt("", j, 0);
			priorEntriesTable.setValueAt("", j, 1);
		}
	}
	
	/**
	 * Ends the loading state on the event thread. With no fields the existing-field combo gets
	 * only N_A; otherwise it gets a blank entry plus every shortName, and column 0 of the table
	 * gets a combo editor with the same list.
	 */
	private void enableUI(boolean hasFields)
	{
		loadingFieldsIcon.removeAll();
		loadingFieldsIcon.repaint();
		
		// Enabled in both cases, so a field name can still be typed into the editable combo.
		cbExistingFields.setEnabled(true);

		if (!hasFields)
			cbExistingFields.addItem(N_A);
		else
		{
			cbExistingFields.addItem("");	// Empty entry for "no field selected"
			for (FormField field : formFields)
				cbExistingFields.addItem(field.shortName());
			
			/* For priorEntriesTable, to present optional fieldName combobox from which 
			 * the user can choose a field. */
			TableColumn tc = priorEntriesTable.getColumnModel().getColumn(0);
			// A separate combo from cbExistingFields; its blank first item lets a row stay
			// unnamed, and addPriorEntry skips such rows.
			JComboBox comboBox = new JComboBox();
			comboBox.addItem("");
			for (FormField field : formFields)
				comboBox.addItem(field.shortName());
			tc.setCellEditor(new DefaultCellEditor(comboBox));
		}
		
		// Enter activates Next only from this point on.
		getRootPane().setDefaultButton(btnNext);
	}
	
	/*
	 * ADD PRIOR FIELD
	 * Adds a prior field to the table.
	 */
	private void addPriorField(String fieldName)
	{
		((DefaultTableModel)priorEntriesTable.getModel()).addRow(
				new String[] { fieldName == null ? "" : fieldName, "" });
		// A null name is stored as "" so the row is later skipped by addPriorEntry rather than
		// holding null.
		checkAddRemoveButtons();
	}
	
	/*
	 * REMOVE PRIOR FIELD
	 * 	Removes the last row of the prior entries table.
	 */
	private void removeLastPriorField()
	{
		((DefaultTableModel)priorEntriesTable.getModel()).setNumRows(priorEntriesTable.getRowCount() - 1);
		// Dropping below MINIMUM_PRIOR_FIELDS is prevented only because the - button is disabled
		// at that count.
		checkAddRemoveButtons();
	}
	
	
	/*
	 * CHECK ADD/REMOVE BUTTONS STATUS
	 * 	Enables or disables the add and remove buttons depending on whether the table holds
	 * the minimum or the maximum number of prior fields.
	 */
	private void checkAddRemoveButtons()
	{
		// Example: 1 row enables only +, 5 rows only -, 2 to 4 rows both; any other count, such as
		// 6 rows from a long constraint, also enables both.
		if (priorEntriesTable.getRowCount() == MINIMUM_PRIOR_FIELDS)
		{
			btnAddNewPriorField.setEnabled(true);
			btnRemovePriorField.setEnabled(false);
		}
		else if (priorEntriesTable.getRowCount() == MAXIMUM_PRIOR_FIELDS)
		{
			btnAddNewPriorField.setEnabled(false);
			btnRemovePriorField.setEnabled(true);
		}
		else
		{
			btnAddNewPriorField.setEnabled(true);
			btnRemovePriorField.setEnabled(true);
		}
	}
	
	/* ------------------------------------------------------------------------------------
	 * CONSTRAINT TEST REQUEST
	 * Creates a ConstraintTestRequest from the information present in the dialog.
	 * ------------------------------------------------------------------------------------
	 */
	private ConstraintTestRequest createConstraintTestRequest()
	{
		// 1. CurrentField attributes:
		//		field name
		//    field type (1 for text, 3 otherwise)
		//    field required status
		FieldType fieldType = FieldType.getByLabel(cbFieldType.getSelectedItem().toString());
		// Any type other than TEXT is sent as DATATYPE_DECIMAL.
		boolean isNumeric = !fieldType.equals(FieldType.TEXT);
		// May be a loaded field name, typed text, the blank entry or N_A.
		String fieldName = cbExistingFields.getSelectedItem().toString();
		
		int actualFieldType = isNumeric ? Constants.DATATYPE_DECIMAL : Constants.DATATYPE_TEXT;
		// The tester needs a non-empty name, so blank and N_A both become the placeholder name.
		if (StringUtils.isBlank(fieldName) || fieldName.equals(N_A))
			fieldName = A_NON_EMPTY_FIELD_NAME;
		FormField currentField = new FormField(fieldName, actualFieldType, 1);
		
		// 2. New constraint request
		ConstraintTestRequest ctr = new ConstraintTestRequest();
		ctr.setCurrentField(currentField);
		ctr.setRequired(cbRequired.isSelected());
		// The answer is passed raw; the tester decides whether it fits the field type and the
		// required flag.
		ctr.setAnswer(tbAnswer.getText());
		// Read from step one's field, which matches taConstraint because Back is the only way to
		// change it.
		ctr.setConstraint(tfConstraint.getText());

		// 3. PriorEntries
		Map<String,String> priorEntries = new LinkedHashMap<String,String>();
		// Every write path stores a String in these cells, so toString never meets null here.
		for (int i = 0; i < priorEntriesTable.getRowCount(); i++)
			addPriorEntry(priorEntries, 
					priorEntriesTable.getValueAt(i, 0).toString(), priorEntriesTable.getValueAt(i, 1).toString());

		ctr.setPriorEntries(priorEntries);
		return ctr;
	}

	
	/*
	 * ADD PRIOR ENTRY
	 * 	Adds the entry to the map unless the field name is blank.
	 */
	private void addPriorEntry(Map<String, String> priorEntries, String fieldName, String value)
	{
		// Whitespace-only names count as blank. A repeated name keeps its first position, but the
		// later row's value replaces the earlier one: rows (a, 1) and (a, 2) give {a=2}.
		if (fieldName.trim().equals(""))
			return;
		
		priorEntries.put(fieldName, value);
	}
	
	/*
	 * ACTION PERFORMED 
	 * 		>> This method is invoked upon button interaction.
	 * 
	 *	NEXT_COMMAND 
	 *		if tfConstraint is empty, prints an error message and cancels next operation;
	 *		i.e., user does not advance to the next panel.
	 *		if tfConstraint is not empty all fieldNames referenced by user in constraint
	 *		are automatically populated into priorEntries.
	 *		Then, the display is changed from where user inputs constraint, cb info to
	 *		where user inserts prior and test entries.
	 *		Also, upon next selection, btnTest becomes the default rootPane button.
	 *		Also, and finally, constraint info is replicated at the top of the second
	 *		panel so to allow comparison for user.
	 *	BACK_COMMAND
	 *		displays step1Panel and makes btnNext the default button again.
	 *	ADD_PRIOR_FIELD_COMMAND
	 *		Adds another prior field input to the second step.
	 *	REMOVE_PRIOR_FIELD_COMMAND
	 *		Removes one prior field from the second step.
	 *	TEST_COMMAND
	 *		Tests the user's answer against the specified constraint/s.
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Dispatches on the action command set on each button; unknown commands do nothing.
		String action = e.getActionCommand();
		
		if (NEXT_COMMAND.equals(action))
		{
			// Cleared while Next is handled; both the success and the error path set it again.
			getRootPane().setDefaultButton(null);
			try
			{
				// Throws ValidationException with this message when the constraint is empty, which
				// skips the rest of this block.
				ValidationUtils.assertHasNoEmptyText(SwingUIWrapper.with(tfConstraint), 
						"Please enter a constraint to test.");
				String constraint = tfConstraint.getText();
				// Rescans on every Next, so names edited on step two are overwritten after Back
				// and Next, while entry values in reused rows stay.
				populatePriorEntries(constraint);
				
				taConstraint.setText(constraint);
				String fieldTypeName = "Field type: " + cbFieldType.getSelectedItem();
				if (cbRequired.isSelected())
					fieldTypeName += " (required)";
				lblType.setText(fieldTypeName);
				
				// Clears the PASS/FAIL result of an earlier test so it is not shown against a new
				// constraint.
				lblResultContainer.setText("");
				
				showStep(step2Panel, step1Panel);
				
				getRootPane().setDefaultButton(btnTest);
				ComponentUtils.setFocusOn(tbAnswer);
			}
			catch (ValidationException ve)
			{
				JOptionPane.showMessageDialog(ConstraintTesterDialog.this, 
						ve.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				
				// On error the dialog stays on step one with Next as the default button again.
				getRootPane().setDefaultButton(btnNext);
				
				// Focus moves only when the exception carries a JComponent.
				Object context = ve.getElement();
				if (context != null && (context instanceof JComponent))
					ComponentUtils.setFocusOn((JComponent)context);
			}
		}
		else if (BACK_COMMAND.equals(action))
		{
			// Back keeps the table, the answer and the last result; they are reused on the next
			// Next.
			showStep(step1Panel, step2Panel);
			
			getRootPane().setDefaultButton(btnNext);
		}
		else if (ADD_PRIOR_FIELD_COMMAND.equals(action))
		{
			addPriorField(null);
		}
		else if (REMOVE_PRIOR_FIELD_COMMAND.equals(action))
		{
			removeLastPriorField();
		}
		else if (TEST_COMMAND.equals(action))
		{
			getRootPane().setDefaultButton(null);
			
			try
			{
				// Built fresh from the current widgets on each click, and tested by a new
				// ConstraintTesterImpl each time.
				ConstraintTestRequest request = createConstraintTestRequest();
				ConstraintTestResponse response = new ConstraintTesterImpl().testConstraint(request);
				lblResultContainer.setText("");
				// Every listed case puts Test back as the default button; a result not listed
				// leaves the label empty and no default button.
				switch (response.getResult())
				{
					case -200:	// invalid constraint
						// The tester's message fills the ${MESSAGE} placeholder; changing the
						// constraint needs step one, reached through Back.
						JOptionPane.showMessageDialog(ConstraintTesterDialog.this, 
								"There was an error evaluating your constraint (${MESSAGE}).".replace("${MESSAGE}", response.getMessage()) +
								" Please click Back, correct your constraint, and then continue.", "Error", JOptionPane.ERROR_MESSAGE);
						ComponentUtils.setFocusOn(tbAnswer);
						getRootPane().setDefaultButton(btnTest);
						break;
						
					case -100:	// non-numeric input for a numeric field
						JOptionPane.showMessageDialog(ConstraintTesterDialog.this, 
								"Since this is a numeric field, you cannot enter non-numeric characters.", "Error", JOptionPane.ERROR_MESSAGE);
						ComponentUtils.setFocusOn(tbAnswer);
						
						getRootPane().setDefaultButton(btnTest);
						break;
					case 0:	// pass
						lblResultContainer.setText("PASS");
						// The label's colour is set on each result, so PASS and FAIL never show
						// the other's colour.
						lblResultContainer.setForeground(Color.GREEN);
						
						getRootPane().setDefaultButton(btnTest);
						break;
					case 1:	// required field left empty
						JOptionPane.showMessageDialog(ConstraintTesterDialog.this, 
								"Since this is a required field, you must enter something.", "Error", JOptionPane.ERROR_MESSAGE);
						ComponentUtils.setFocusOn(tbAnswer);
						
						getRootPane().setDefaultButton(btnTest);
						break;
					case 2:	// fail
						lblResultContainer.setText("FAIL");
						lblResultContainer.setForeground(Color.RED);
						
						getRootPane().setDefaultButton(btnTest);
						break;
				}
			}
			catch (Throwable t)
			{
				// Catches anything thrown while building or running the test; the default button
				// stays cleared on this path.
				t.printStackTrace();
				JOptionPane.showMessageDialog(ConstraintTesterDialog.this, "Cannot test constraint: " +
						t.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/*
	 * SHOW STEP
	 * 
	 * @param showPanel the panel to show
	 * @param hidePanel the panel to hide
	 */
	private void showStep(JPanel showPanel, JPanel hidePanel)
	{
		// Both step panels share grid cell (0, 0), so visibility alone decides which step is
		// shown.
		showPanel.setVisible(true);
		hidePanel.setVisible(false);
	}
	
	public ConstraintTesterDialog(Window owner, FormMetaData formMetaData) 
	{
		// DOCUMENT_MODAL blocks input to the owner's window hierarchy while the dialog is open.
		super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
		setTitle("CONSTRAINT TESTER");
		// May be null; initialize then skips loading and shows N_A.
		this.formMetaData = formMetaData;
		setBounds(100, 100, 530, 510);
		GridBagLayout gridBagLayout = new GridBagLayout();
		getContentPane().setLayout(gridBagLayout);
		
		
		/* -----------------------------------------------------------------------------------------
		 * FIRST STEP
		 ----------------------------------------------------------------------------------------*/

		// MAIN PANEL
		step1Panel = new JPanel();
		// Placed in the same cell as step2Panel, with fill BOTH and full weights so whichever
		// panel is visible fills the dialog.
		GridBagConstraints gbc_step1Panel = new GridBagConstraints();
		gbc_step1Panel.insets = new Insets(20, 20, 20, 20);
		gbc_step1Panel.weighty = 1.0;
		gbc_step1Panel.weightx = 1.0;
		gbc_step1Panel.fill = GridBagConstraints.BOTH;
		gbc_step1Panel.gridx = 0;
		gbc_step1Panel.gridy = 0;
		getContentPane().add(step1Panel, gbc_step1Panel);
		step1Panel.setLayout(new BorderLayout(0, 0));
		
		JPanel step1ContentPanel = new JPanel();
		step1ContentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		step1Panel.add(step1ContentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_step1ContentPanel = new GridBagLayout();
		step1ContentPanel.setLayout(gbl_step1ContentPanel);
		
		JTextArea tblblNewLabel = ComponentUtils.createWrappedLabel(
				"To test the constraint for an existing field, choose that field from the list provided "
				+ "(if any). To test a new constraint, select the field type and enter the constraint expression.");
		GridBagConstraints gbc_tblblNewLabel = new GridBagConstraints();
		gbc_tblblNewLabel.gridwidth = 2;
		gbc_tblblNewLabel.insets = new Insets(0, 0, 25, 0);
		gbc_tblblNewLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_tblblNewLabel.weightx = 1.0;
		gbc_tblblNewLabel.gridx = 0;
		gbc_tblblNewLabel.gridy = 0;
		step1ContentPanel.add(tblblNewLabel, gbc_tblblNewLabel);
		
		JLabel lblExistingFields = new JLabel("Existing fields:");
		GridBagConstraints gbc_lblExistingFields = new GridBagConstraints();
		gbc_lblExistingFields.gridwidth = 2;
		gbc_lblExistingFields.anchor = GridBagConstraints.WEST;
		gbc_lblExistingFields.insets = new Insets(0, 0, 5, 0);
		gbc_lblExistingFields.gridx = 0;
		gbc_lblExistingFields.gridy = 1;
		step1ContentPanel.add(lblExistingFields, gbc_lblExistingFields);
		
		cbExistingFields = new JComboBox();
		// Editable so a field name can be typed as well as picked.
		cbExistingFields.setEditable(true);
		cbExistingFields.setEnabled(false);	// Don't allow change until all fields are loaded.
		GridBagConstraints gbc_cbExistingFields = new GridBagConstraints();
		gbc_cbExistingFields.weightx = 1.0;
		gbc_cbExistingFields.gridwidth = 2;
		gbc_cbExistingFields.anchor = GridBagConstraints.WEST;
		gbc_cbExistingFields.insets = new Insets(0, 0, 15, 0);
		gbc_cbExistingFields.gridx = 0;
		gbc_cbExistingFields.gridy = 2;
		step1ContentPanel.add(cbExistingFields, gbc_cbExistingFields);
		
		JLabel lblFieldType = new JLabel("Field type:");
		GridBagConstraints gbc_lblFieldType = new GridBagConstraints();
		gbc_lblFieldType.gridwidth = 2;
		gbc_lblFieldType.anchor = GridBagConstraints.WEST;
		gbc_lblFieldType.insets = new Insets(0, 0, 5, 0);
		gbc_lblFieldType.gridx = 0;
		gbc_lblFieldType.gridy = 3;
		step1ContentPanel.add(lblFieldType, gbc_lblFieldType);
		
		cbFieldType = new JComboBox();
		cbFieldType.setEditable(true);
		GridBagConstraints gbc_cbFieldType = new GridBagConstraints();
		gbc_cbFieldType.weightx = 1.0;
		gbc_cbFieldType.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbFieldType.gridwidth = 2;
		gbc_cbFieldType.anchor = GridBagConstraints.WEST;
		gbc_cbFieldType.insets = new Insets(0, 0, 15, 0);
		gbc_cbFieldType.gridx = 0;
		gbc_cbFieldType.gridy = 4;
		step1ContentPanel.add(cbFieldType, gbc_cbFieldType);
		
		JLabel lblConstraint = new JLabel("Constraint:");
		GridBagConstraints gbc_lblConstraint = new GridBagConstraints();
		gbc_lblConstraint.gridwidth = 2;
		gbc_lblConstraint.anchor = GridBagConstraints.WEST;
		gbc_lblConstraint.insets = new Insets(0, 0, 5, 0);
		gbc_lblConstraint.gridx = 0;
		gbc_lblConstraint.gridy = 5;
		step1ContentPanel.add(lblConstraint, gbc_lblConstraint);
		
		tfConstraint = new JTextField();
		GridBagConstraints gbc_tfConstraint = new GridBagConstraints();
		gbc_tfConstraint.gridwidth = 2;
		gbc_tfConstraint.insets = new Insets(0, 0, 15, 0);
		gbc_tfConstraint.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfConstraint.gridx = 0;
		gbc_tfConstraint.gridy = 6;
		step1ContentPanel.add(tfConstraint, gbc_tfConstraint);
		tfConstraint.setColumns(10);
		
		cbRequired = new JCheckBox("Required?");
		GridBagConstraints gbc_cbRequired = new GridBagConstraints();
		gbc_cbRequired.gridwidth = 2;
		gbc_cbRequired.insets = new Insets(0, 0, 5, 0);
		gbc_cbRequired.weighty = 1.0;
		gbc_cbRequired.anchor = GridBagConstraints.NORTHWEST;
		gbc_cbRequired.gridx = 0;
		gbc_cbRequired.gridy = 7;
		step1ContentPanel.add(cbRequired, gbc_cbRequired);
		
		// Sits in column 1 of the existing-field row, anchored east, so the loading label appears
		// beside the combo until enableUI removes it.
		loadingFieldsIcon = new JPanel();
		GridBagConstraints gbc_loadingFieldsIcon = new GridBagConstraints();
		gbc_loadingFieldsIcon.anchor = GridBagConstraints.EAST;
		gbc_loadingFieldsIcon.insets = new Insets(0, 0, 15, 0);
		gbc_loadingFieldsIcon.gridx = 1;
		gbc_loadingFieldsIcon.gridy = 2;
		step1ContentPanel.add(loadingFieldsIcon, gbc_loadingFieldsIcon);
		
		JPanel step1ButtonPanel = new JPanel();
		step1Panel.add(step1ButtonPanel, BorderLayout.SOUTH);
		GridBagLayout gbl_step1ButtonPanel = new GridBagLayout();
		step1ButtonPanel.setLayout(gbl_step1ButtonPanel);
		
		EscapableButton btnCloseStep1 = new EscapableButton(CLOSE);
		GridBagConstraints gbc_btnCloseStep1 = new GridBagConstraints();
		gbc_btnCloseStep1.weightx = 1.0;
		gbc_btnCloseStep1.anchor = GridBagConstraints.WEST;
		gbc_btnCloseStep1.insets = new Insets(5, 5, 5, 5);
		gbc_btnCloseStep1.gridx = 0;
		gbc_btnCloseStep1.gridy = 0;
		step1ButtonPanel.add(btnCloseStep1, gbc_btnCloseStep1);
		
		btnNext = new JButton(NEXT);
		btnNext.setActionCommand(NEXT_COMMAND);
		// Clicks go to actionPerformed through NEXT_COMMAND.
		btnNext.addActionListener(this);
		
		GridBagConstraints gbc_btnNext = new GridBagConstraints();
		gbc_btnNext.insets = new Insets(5, 5, 5, 5);
		gbc_btnNext.weightx = 1.0;
		gbc_btnNext.anchor = GridBagConstraints.EAST;
		gbc_btnNext.gridx = 1;
		gbc_btnNext.gridy = 0;
		step1ButtonPanel.add(btnNext, gbc_btnNext);
		
		
		/*
		 * SECOND STEP
		 */
		step2Panel = new JPanel();
		// Same cell and constraints as step1Panel; initialize hides it at first.
		GridBagConstraints gbc_step2Panel = new GridBagConstraints();
		gbc_step2Panel.insets = new Insets(20, 20, 20, 20);
		gbc_step2Panel.weighty = 1.0;
		gbc_step2Panel.weightx = 1.0;
		gbc_step2Panel.fill = GridBagConstraints.BOTH;
		gbc_step2Panel.gridx = 0;
		gbc_step2Panel.gridy = 0;
		getContentPane().add(step2Panel, gbc_step2Panel);
		
		step2Panel.setLayout(new BorderLayout(0, 0));
		
		JPanel step2ContentPanel = new JPanel();
		step2ContentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		step2Panel.add(step2ContentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_step2ContentPanel = new GridBagLayout();
		step2ContentPanel.setLayout(gbl_step2ContentPanel);
		
		JLabel lblConstraint2 = new JLabel("Constraint:");
		GridBagConstraints gbc_lblConstraint2 = new GridBagConstraints();
		gbc_lblConstraint2.anchor = GridBagConstraints.WEST;
		gbc_lblConstraint2.insets = new Insets(0, 0, 15, 5);
		gbc_lblConstraint2.gridx = 0;
		gbc_lblConstraint2.gridy = 0;
		step2ContentPanel.add(lblConstraint2, gbc_lblConstraint2);
		
		// Shows the constraint as read-only wrapped text; Next fills it.
		taConstraint = ComponentUtils.createWrappedLabel("");
		GridBagConstraints gbc_taConstraint = new GridBagConstraints();
		gbc_taConstraint.gridwidth = 2;
		gbc_taConstraint.weightx = 1.0;
		gbc_taConstraint.insets = new Insets(0, 0, 15, 0);
		gbc_taConstraint.fill = GridBagConstraints.BOTH;
		gbc_taConstraint.gridx = 1;
		gbc_taConstraint.gridy = 0;
		step2ContentPanel.add(taConstraint, gbc_taConstraint);
		
		lblType = new JLabel("Field type:");
		GridBagConstraints gbc_lblType = new GridBagConstraints();
		gbc_lblType.gridwidth = 3;
		gbc_lblType.insets = new Insets(0, 0, 15, 5);
		gbc_lblType.anchor = GridBagConstraints.WEST;
		gbc_lblType.gridx = 0;
		gbc_lblType.gridy = 1;
		step2ContentPanel.add(lblType, gbc_lblType);
		
		JPanel panelModifyPriorEntries = new JPanel();
		GridBagConstraints gbc_panelModifyPriorEntries = new GridBagConstraints();
		gbc_panelModifyPriorEntries.weightx = 1.0;
		gbc_panelModifyPriorEntries.weighty = 1.0;
		gbc_panelModifyPriorEntries.gridwidth = 3;
		gbc_panelModifyPriorEntries.insets = new Insets(0, 0, 15, 0);
		gbc_panelModifyPriorEntries.fill = GridBagConstraints.BOTH;
		gbc_panelModifyPriorEntries.gridx = 0;
		gbc_panelModifyPriorEntries.gridy = 2;
		step2ContentPanel.add(panelModifyPriorEntries, gbc_panelModifyPriorEntries);
		GridBagLayout gbl_panelModifyPriorEntries = new GridBagLayout();
		panelModifyPriorEntries.setLayout(gbl_panelModifyPriorEntries);
		
		JLabel lblPriorEntriesTitle = new JLabel("Prior entries (if constraint requires):");
		GridBagConstraints gbc_lblPriorEntriesTitle = new GridBagConstraints();
		gbc_lblPriorEntriesTitle.weightx = 1.0;
		gbc_lblPriorEntriesTitle.anchor = GridBagConstraints.WEST;
		gbc_lblPriorEntriesTitle.insets = new Insets(0, 0, 5, 5);
		gbc_lblPriorEntriesTitle.gridx = 0;
		gbc_lblPriorEntriesTitle.gridy = 0;
		panelModifyPriorEntries.add(lblPriorEntriesTitle, gbc_lblPriorEntriesTitle);
		
		// createGoButton gets this dialog and the command, so + and - clicks reach
		// actionPerformed.
		btnAddNewPriorField = ComponentUtils.createGoButton("+", ADD_PRIOR_FIELD_COMMAND, this, 
				LocalSyncFrame.GO_BUTTON_SIZE, LocalSyncFrame.GO_BUTTON_FONT);
		GridBagConstraints gbc_btnAddNewPriorField = new GridBagConstraints();
		gbc_btnAddNewPriorField.anchor = GridBagConstraints.EAST;
		gbc_btnAddNewPriorField.insets = new Insets(0, 0, 5, 5);
		gbc_btnAddNewPriorField.gridx = 1;
		gbc_btnAddNewPriorField.gridy = 0;
		panelModifyPriorEntries.add(btnAddNewPriorField, gbc_btnAddNewPriorField);
		btnAddNewPriorField.setIconTextGap(0);
		
		btnRemovePriorField = ComponentUtils.createGoButton("-", REMOVE_PRIOR_FIELD_COMMAND, this, 
				LocalSyncFrame.GO_BUTTON_SIZE, LocalSyncFrame.GO_BUTTON_FONT);
		
		GridBagConstraints gbc_btnRemovePriorField = new GridBagConstraints();
		gbc_btnRemovePriorField.insets = new Insets(0, 0, 5, 0);
		gbc_btnRemovePriorField.anchor = GridBagConstraints.EAST;
		gbc_btnRemovePriorField.gridx = 2;
		gbc_btnRemovePriorField.gridy = 0;
		panelModifyPriorEntries.add(btnRemovePriorField, gbc_btnRemovePriorField);
		
		JScrollPane priorEntriesScrollPane = new JScrollPane();

		GridBagConstraints gbc_priorEntriesScrollPane = new GridBagConstraints();
		gbc_priorEntriesScrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_priorEntriesScrollPane.weighty = 1.0;
		gbc_priorEntriesScrollPane.weightx = 1.0;
		gbc_priorEntriesScrollPane.gridwidth = 3;
		gbc_priorEntriesScrollPane.fill = GridBagConstraints.BOTH;
		gbc_priorEntriesScrollPane.gridx = 0;
		gbc_priorEntriesScrollPane.gridy = 1;
		panelModifyPriorEntries.add(priorEntriesScrollPane, gbc_priorEntriesScrollPane);
		
		priorEntriesTable = new JTable();
		priorEntriesTable.putClientProperty("terminateEditOnFocusLost", true);	// commit a cell edit when the table loses focus
		priorEntriesScrollPane.setViewportView(priorEntriesTable);
		
		JLabel lblTestEntry = new JLabel("Entry to test:");
		GridBagConstraints gbc_lblTestEntry = new GridBagConstraints();
		gbc_lblTestEntry.insets = new Insets(0, 0, 5, 0);
		gbc_lblTestEntry.anchor = GridBagConstraints.WEST;
		gbc_lblTestEntry.gridwidth = 3;
		gbc_lblTestEntry.gridx = 0;
		gbc_lblTestEntry.gridy = 3;
		step2ContentPanel.add(lblTestEntry, gbc_lblTestEntry);
		
		tbAnswer = new JTextField();
		GridBagConstraints gbc_tbAnswer = new GridBagConstraints();
		gbc_tbAnswer.gridwidth = 3;
		gbc_tbAnswer.insets = new Insets(0, 0, 15, 0);
		gbc_tbAnswer.fill = GridBagConstraints.HORIZONTAL;
		gbc_tbAnswer.gridx = 0;
		gbc_tbAnswer.gridy = 4;
		step2ContentPanel.add(tbAnswer, gbc_tbAnswer);
		tbAnswer.setColumns(10);
		
		JPanel testPanel = new JPanel();
		testPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc_testPanel = new GridBagConstraints();
		gbc_testPanel.gridwidth = 3;
		gbc_testPanel.weightx = 1.0;
		gbc_testPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_testPanel.anchor = GridBagConstraints.WEST;
		gbc_testPanel.insets = new Insets(0, 0, 30, 5);
		gbc_testPanel.gridx = 0;
		gbc_testPanel.gridy = 5;
		step2ContentPanel.add(testPanel, gbc_testPanel);
		
		btnTest = new JButton(TEST);
		btnTest.setActionCommand(TEST_COMMAND);
		btnTest.addActionListener(this);
		
		GridBagConstraints gbc_btnTest = new GridBagConstraints();
		gbc_btnTest.anchor = GridBagConstraints.WEST;
		gbc_btnTest.insets = new Insets(0, 0, 0, 5);
		gbc_btnTest.gridx = 0;
		gbc_btnTest.gridy = 0;
		testPanel.add(btnTest, gbc_btnTest);
		
		JLabel lblResult = new JLabel("Result:");
		lblResult.setFont(lblResult.getFont().deriveFont(Font.BOLD));
		GridBagConstraints gbc_lblResult = new GridBagConstraints();
		gbc_lblResult.insets = new Insets(0, 0, 0, 5);
		gbc_lblResult.anchor = GridBagConstraints.WEST;
		gbc_lblResult.gridx = 1;
		gbc_lblResult.gridy = 0;
		testPanel.add(lblResult, gbc_lblResult);
		
		// Empty until a Test returns PASS or FAIL; Next clears it again.
		lblResultContainer = new JLabel("");
		lblResultContainer.setFont(lblResultContainer.getFont().deriveFont(Font.BOLD));
		GridBagConstraints gbc_lblResultContainer = new GridBagConstraints();
		gbc_lblResultContainer.weightx = 1.0;
		gbc_lblResultContainer.anchor = GridBagConstraints.WEST;
		gbc_lblResultContainer.insets = new Insets(0, 0, 0, 5);
		gbc_lblResultContainer.gridx = 2;
		gbc_lblResultContainer.gridy = 0;
		testPanel.add(lblResultContainer, gbc_lblResultContainer);		
		
		JPanel step2ButtonPanel = new JPanel();
		step2Panel.add(step2ButtonPanel, BorderLayout.SOUTH);
		GridBagLayout gbl_step2ButtonPanel = new GridBagLayout();
		step2ButtonPanel.setLayout(gbl_step2ButtonPanel);
		
		// Back returns to step one through BACK_COMMAND.
		JButton btnBack = new JButton(BACK);
		btnBack.setActionCommand(BACK_COMMAND);
		btnBack.addActionListener(this);
		GridBagConstraints gbc_btnBack = new GridBagConstraints();
		gbc_btnBack.anchor = GridBagConstraints.WEST;
		gbc_btnBack.weightx = 1.0;
		gbc_btnBack.insets = new Insets(5, 5, 5, 5);
		gbc_btnBack.gridx = 0;
		gbc_btnBack.gridy = 0;
		step2ButtonPanel.add(btnBack, gbc_btnBack);
		
		EscapableButton btnCloseStep2 = new EscapableButton(CLOSE);
		GridBagConstraints gbc_btnCloseStep2 = new GridBagConstraints();
		gbc_btnCloseStep2.anchor = GridBagConstraints.EAST;
		gbc_btnCloseStep2.weightx = 1.0;
		gbc_btnCloseStep2.insets = new Insets(5, 5, 5, 5);
		gbc_btnCloseStep2.gridx = 1;
		gbc_btnCloseStep2.gridy = 0;
		step2ButtonPanel.add(btnCloseStep2, gbc_btnCloseStep2);
	}

	/**
	 * Escape hides and disposes the dialog from either step; Close buttons are EscapableButton
	 * instances.
	 */
	@Override
	public void onEscPressed() 
	{
		setVisible(false);
		dispose();
	}
}
