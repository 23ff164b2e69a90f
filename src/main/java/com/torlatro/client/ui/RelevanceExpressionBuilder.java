package com.torlatro.client.ui;

import com.torlatro.commons.expressions.DataBindingUtils;
import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.expressions.ValidationUtils;
import com.torlatro.commons.forms.client.FormField;
import com.torlatro.commons.relevancies.FieldGroupEnum;
import com.torlatro.commons.relevancies.FieldOperandEnum;
import com.torlatro.commons.relevancies.SecondOperandEnum;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * One condition row: field, operator, a Value/Field toggle, then one of three second-operand
 * editors (field box, free-text box or choice box), plus + and – buttons for the container.
 */
@SuppressWarnings("serial")
public class RelevanceExpressionBuilder extends JPanel {

	/** Empty space around the buttonBuilder. */
	private static final int BUTTON_IPADX = 0;

	/** The autocompletion box for the first field */
	private FieldSuggestBox firstFieldSuggestBox;

	/** The autocompletion box for the second field */
	private FieldSuggestBox secondFieldSuggestBox;

	private ChoiceSuggestBox choicesSuggestBox;

	private JComboBox fieldOperandList;

	/**
	 * Must agree with the Value radio button, which starts selected.
	 */
	private SecondOperandEnum selectedSecondOperandEnum = SecondOperandEnum.VALUE;

	private JTextField valueBox;

	private JButton btnAddNewBuilder;

	private JButton btnRemoveBuilder;

	/** Map containing all the available fields. */
	private Map<String, FormField> formFieldsMap = new HashMap<String, FormField>();

	/** Map containing the various operands which are used in a relevance expression. */
	private Map<String, SecondOperandEnum> secondOperandMap = new HashMap<String, SecondOperandEnum>();

	/**
	 * formFields may be null. In that case the map stays empty, no field-change listener is
	 * attached, and every field resolves to CALCULATE_HERE_OR_UNKNOWN.
	 */
	@SuppressWarnings("unchecked")
	public RelevanceExpressionBuilder(
			final RelevanceExpressionContainer relevanceExpressionContainer,
			List<FormField> formFields) {

		// Store the fields in a map.
		if (formFields != null) {
			for (FormField formField : formFields) {
				// When short names repeat, the first field with that name is kept.
				if (!formFieldsMap.containsKey(formField.shortName()))
					formFieldsMap.put(formField.shortName(), formField);
			}
		}

		// Initialize the second operand Map.
		secondOperandMap.put(SecondOperandEnum.VALUE.getLabel(), SecondOperandEnum.VALUE);
		secondOperandMap.put(SecondOperandEnum.FIELD.getLabel(), SecondOperandEnum.FIELD);

		setLayout(new GridBagLayout());

		/*
		 * Label field
		 */
		{
			JLabel fieldLabel = new JLabel("Field: ");
			add(fieldLabel, createGridBagConstraints(0, null, null, null));
		}

		{
			/*
			 * First field suggest box
			 */
			firstFieldSuggestBox = new FieldSuggestBox(formFields);
			add(firstFieldSuggestBox, createGridBagConstraints(1, null, null, null));

			// This listener reads fieldOperandList, which is assigned further down. That is fine
			// only because the listener runs on events after construction.
			if (formFields != null) {
				// Add an action listener whenever we select a different field.
				firstFieldSuggestBox.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {

						// Captured before removeAllItems clears the selection. If the old operator
						// is not in the new list, setSelectedItem leaves the first newly added
						// operator selected.
						Object selectedItem = fieldOperandList.getSelectedItem();

						// Get an enum that corresponds to the data type of this field.
						FieldGroupEnum fieldGroupEnum = getFieldGroup(formFieldsMap.get(firstFieldSuggestBox.getSelectedItem()));

						List<FieldOperandEnum> operandEnums = new ArrayList<FieldOperandEnum>();

						fieldOperandList.removeAllItems();

						switch (fieldGroupEnum) {
						case NUMERIC:
							operandEnums.add(FieldOperandEnum.EQUAL);
							operandEnums.add(FieldOperandEnum.NOT_EQUAL);
							operandEnums.add(FieldOperandEnum.GREATER);
							operandEnums.add(FieldOperandEnum.LESS);

							break;

						case SELECT_ONE:
							operandEnums.add(FieldOperandEnum.EQUAL);
							operandEnums.add(FieldOperandEnum.NOT_EQUAL);

							break;

						case SELECT_MULTIPLE:
							operandEnums.add(FieldOperandEnum.INCLUDES_SELECTION);
							operandEnums.add(FieldOperandEnum.NOT_INCLUDES_SELECTION);

							break;

						case ALL_KNOWN_EXCEPT_CALCULATE_CALCULATE_HERE:
							operandEnums.add(FieldOperandEnum.EQUAL);
							operandEnums.add(FieldOperandEnum.NOT_EQUAL);
							operandEnums.add(FieldOperandEnum.BEGINS);
							operandEnums.add(FieldOperandEnum.ENDS);
							operandEnums.add(FieldOperandEnum.LONGER);
							operandEnums.add(FieldOperandEnum.SHORTER);

							break;

						case CALCULATE_HERE_OR_UNKNOWN:
							// add all operands to the list.
							operandEnums.addAll(Arrays.asList(FieldOperandEnum.values()));
							break;
						}

						// Add these to the currently selected list.
						for (FieldOperandEnum enum1 : operandEnums)
							fieldOperandList.addItem(enum1);

						// Reset the last selected item.
						fieldOperandList.setSelectedItem(selectedItem);

						// Update the operands of this widget
						updateOperands();
					}
				});
			}

		}

		{
			/*
			 * Field Operand ComboBox
			 */
			fieldOperandList = new SpecialComboBox();
			// Starts with every operator, matching the unknown group that applies before any field
			// is chosen.
			for (FieldOperandEnum enum1 : FieldOperandEnum.values())
				fieldOperandList.addItem(enum1);
			add(fieldOperandList, createGridBagConstraints(2, null, null, null));
		}

		JPanel secondOperandTypePanel = new JPanel();
		{
			/*
			 * Second operand panel.
			 */
			{
				secondOperandTypePanel.setLayout(new GridBagLayout());
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 0;
				// RELATIVE with a fixed gridx stacks the two radio buttons vertically.
				gbc.gridy = GridBagConstraints.RELATIVE;
				gbc.anchor = GridBagConstraints.WEST;

				ButtonGroup secondOperandButtonGroup = new ButtonGroup();

				// Value radio button
				{
					final JRadioButton radioButtonValue = new JRadioButton(
							SecondOperandEnum.VALUE.getLabel(), true);
					radioButtonValue.setVisible(true);
					radioButtonValue.addItemListener(new ItemListener() {

						@Override
						public void itemStateChanged(ItemEvent e) {
							if (e.getStateChange() == ItemEvent.SELECTED) {
								selectedSecondOperandEnum = SecondOperandEnum.VALUE;
								updateOperands();
							}
						}
					});
					secondOperandButtonGroup.add(radioButtonValue);
					secondOperandTypePanel.add(radioButtonValue, gbc);
				}
				{
					// Field/Calc radio button
					final JRadioButton radioButtonOption = new JRadioButton(
							SecondOperandEnum.FIELD.getLabel(), false);
					radioButtonOption.setVisible(true);
					radioButtonOption.addItemListener(new ItemListener() {

						@Override
						public void itemStateChanged(ItemEvent e) {
							if (e.getStateChange() == ItemEvent.SELECTED) {
								selectedSecondOperandEnum = SecondOperandEnum.FIELD;
								updateOperands();
							}
						}
					});
					secondOperandButtonGroup.add(radioButtonOption);
					secondOperandTypePanel.add(radioButtonOption, gbc);
				}

				// Add operand(Value/Field) type
				add(secondOperandTypePanel, createGridBagConstraints(3, null, null, null));
			}

			/*
			 * Second Operand (Field/Calculate)
			 */
			{
				// Starts visible. The updateOperands call at the end of the constructor sets the
				// real visibility of all three editors.
				secondFieldSuggestBox = new FieldSuggestBox(formFields);
				add(secondFieldSuggestBox, createGridBagConstraints(4, null, 1.0, null));
			}

			/*
			 * Second Operand (Value)
			 */
			{
				valueBox = new JTextField();
				valueBox.setVisible(false);
				add(valueBox, createGridBagConstraints(5, null, 1.0, null));
			}

			/*
			 * Box to select choices, if appropriate.
			 */
			{
				// Empty placeholder. Real choices are supplied by updateOperands when a select
				// field is chosen with Value.
				Map<String, String> dummyChoices = new HashMap<String, String>();

				choicesSuggestBox = new ChoiceSuggestBox(dummyChoices);
				choicesSuggestBox.setVisible(false);
				add(choicesSuggestBox, createGridBagConstraints(6, null, 1.0, null));
			}
		}

		// Add the buttons for adding and removing builders.
		{
			/*
			 * (+) Button
			 */
			{
				btnAddNewBuilder = new JButton("+");
				btnAddNewBuilder.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						relevanceExpressionContainer.addNewExpressionBuilder();
					}
				});
				add(btnAddNewBuilder, createGridBagConstraints(7, BUTTON_IPADX, null,
						GridBagConstraints.EAST));
			}

			/*
			 * (-) Button
			 */
			{
				btnRemoveBuilder = new JButton("-");
				btnRemoveBuilder.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						relevanceExpressionContainer.removeExpressionBuilder(RelevanceExpressionBuilder.this);
					}
				});
				add(btnRemoveBuilder, createGridBagConstraints(8, BUTTON_IPADX, null, null));
			}
		}

		/*
		 * Initialize the current state of the component.
		 */

		// Update the operands of this builder
		updateOperands();
	}

	/**
	 * Every cell is on row 0 at column x. A null argument keeps the GridBagConstraints default:
	 * ipadx 0, weightx 0, anchor CENTER.
	 */
	private GridBagConstraints createGridBagConstraints(int x, Integer iPadX, Double weightX,
			Integer anchor) {

		GridBagConstraints editBuilderGbc = new GridBagConstraints();
		editBuilderGbc.fill = GridBagConstraints.HORIZONTAL;
		editBuilderGbc.gridx = x;
		editBuilderGbc.gridy = 0;
		if (iPadX != null)
			editBuilderGbc.ipadx = iPadX;
		if (weightX != null)
			editBuilderGbc.weightx = weightX;
		if (anchor != null)
			editBuilderGbc.anchor = anchor;
		editBuilderGbc.insets = new Insets(0, 0, 0, 0);

		return editBuilderGbc;
	}

	/**
	 * Exactly one second-operand editor is shown. Select fields compared with a Value use the
	 * choice box. Otherwise the operand's isRequiresFormField picks between the field box and the
	 * text box.
	 */
	private void updateOperands() {
		SecondOperandEnum secondOperandEnum = getSelectedSecondOperandEnum();

		// Add either a static list if the operand 1 has select one or select many.
		// Get an enum that corresponds to the data type of this field.
		FieldGroupEnum fieldGroupType = getFieldGroup(formFieldsMap.get(firstFieldSuggestBox.getSelectedItem()));

		if ((fieldGroupType == FieldGroupEnum.SELECT_ONE || fieldGroupType == FieldGroupEnum.SELECT_MULTIPLE)
				&& secondOperandEnum == SecondOperandEnum.VALUE) {
			secondFieldSuggestBox.setVisible(false);
			valueBox.setVisible(false);
			// Not null here, because a select group is returned only for a field found in the map.
			FormField formField = formFieldsMap.get(firstFieldSuggestBox.getSelectedItem());

			boolean appearanceContainsSearch = false;
			if (formField.getAppearance() != null) {
				int indexOf = formField.getAppearance().indexOf("search(");
				if (indexOf != -1) {
					// "search(" is 7 characters long, so a ")" must appear after the opening. For
					// example, "search('x')" counts, while a bare "search(" does not.
					appearanceContainsSearch = formField.getAppearance().substring(indexOf+7).indexOf(")") != -1;
				}
			}

			// With a search() appearance, only keep the choices whose names are numeric.
			Map<String, String> choices;
			if (appearanceContainsSearch) {
				// LinkedHashMap keeps the filtered choices in the order getChoices iterates them.
				choices = new LinkedHashMap<String, String>();
				for (Map.Entry<String, String> entry : formField.getChoices().entrySet()) {
					// Names such as "12", "-3" or "2.5" are kept. A name such as "yes" is dropped.
					if (entry.getKey().matches("-?\\d+(\\.\\d+)?")) {
						choices.put(entry.getKey(), entry.getValue());
					}
				}
			} else {
				choices = formField.getChoices();
			}

			choicesSuggestBox.updateChoices(choices);
			choicesSuggestBox.setVisible(true);
		} else {
			// Show the second operand as a field suggest box.
			boolean operandRequiresField = secondOperandEnum.isRequiresFormField();
			secondFieldSuggestBox.setVisible(operandRequiresField);
			// Show the second operand as a value textbox.
			valueBox.setVisible(!operandRequiresField);
			choicesSuggestBox.setVisible(false);
		}
	}

	/**
	 * Validation runs in order: first field, then the second field or numeric value. The first
	 * failure throws, and the whole row produces no expression.
	 */
	public String getRelevanceExpression() throws ValidationException {

		SwingUIWrapper wrapper = SwingUIWrapper.with(firstFieldSuggestBox);
		ValidationUtils.assertHasNoEmptyText(wrapper, "Please enter a field name before continuing.");
		String firstOperand = wrapper.getText();

		// Try to read the field into an actual variable.
		firstOperand = DataBindingUtils.asVariable(firstOperand);

		// Get an enum that corresponds to the data type of this field.
		FieldGroupEnum fieldGroupType = getFieldGroup(formFieldsMap.get(firstFieldSuggestBox
				.getSelectedItem()));

		FieldOperandEnum fieldOperandEnum = getSelectedFieldOperandEnum();
		SecondOperandEnum secondOperandEnum = getSelectedSecondOperandEnum();

		String secondOperand;
		if (secondOperandEnum == SecondOperandEnum.FIELD) {

			SwingUIWrapper secondWrapper = SwingUIWrapper.with(secondFieldSuggestBox);
			ValidationUtils.assertHasNoEmptyText(secondWrapper,
					"Please enter a field name before continuing.");

			secondOperand = secondWrapper.getText();

			// Try to read the field into an actual variable.
			secondOperand = DataBindingUtils.asVariable(secondOperand);

		}

		else if (secondOperandEnum == SecondOperandEnum.VALUE) {
			if (fieldGroupType == FieldGroupEnum.SELECT_ONE
					|| fieldGroupType == FieldGroupEnum.SELECT_MULTIPLE) {
				// Select fields take the chosen choice name, with no emptiness check in this
				// method.
				secondOperand = choicesSuggestBox.getSelectedValue();

			} else {
				secondOperand = valueBox.getText();

				// Only numeric fields require a value. Other field types accept empty text.
				if (fieldGroupType == FieldGroupEnum.NUMERIC) {
					ValidationUtils.assertHasNoEmptyText(SwingUIWrapper.with(valueBox),
							"Please enter a numeric value for comparison.");
					// This follows the non-empty check, so together they require an actual number.
					ValidationUtils.assertContainsNumberOrNothing(SwingUIWrapper.with(valueBox),
							"Please enter a numeric value for comparison.");
				}
			}

		} else
			throw new ValidationException("Please select a value from the drop down box.",
					fieldOperandList);

		// Finally, create the relevance expression
		String relevanceExpression = fieldOperandEnum.operate(fieldGroupType, firstOperand,
				secondOperand, secondOperandEnum);

		return relevanceExpression;
	}

	protected FieldOperandEnum getSelectedFieldOperandEnum() {
		return (FieldOperandEnum) fieldOperandList.getSelectedItem();
	}

	protected SecondOperandEnum getSelectedSecondOperandEnum() {
		return selectedSecondOperandEnum;
	}

	public void setAddButtonEnabled(boolean enabled) {
		btnAddNewBuilder.setEnabled(enabled);
	}

	public void setRemoveButtonEnabled(boolean enabled) {
		btnRemoveBuilder.setEnabled(enabled);
	}

	/**
	 * Maps a field's type code to the group that decides which operators and editors are offered.
	 * A null field and any code not listed fall through to CALCULATE_HERE_OR_UNKNOWN.
	 */
	private FieldGroupEnum getFieldGroup(FormField formField) {

		if (formField != null) {
			/*
			 * There are several types e.g. note, secret, int, decimal etc. We will try to classify
			 * the field into either of the groups, as are defined in the FieldGroupEnum.
			 */
			switch (formField.getType()) {

			case 7:
				return FieldGroupEnum.SELECT_ONE;

			case 8:
				return FieldGroupEnum.SELECT_MULTIPLE;

			case 2:
			case 3:
				return FieldGroupEnum.NUMERIC;

			// A caption or metadata flag puts these fields in the known group. Otherwise they are
			// treated as unknown and get every operator.
			case 1:
				/*
				 * There is an ambiguity here, as both readable and non-readable text fields remain
				 * of the same type "TEXT". For our purposes, it actually makes sense to include all
				 * text fields as ones that have a value, except when they are termed "unknown".
				 * 
				 * This is because these "unknown" text fields may actually correspond to "calculate
				 * " fields in XLSForms, which are not readable anyway.
				 */
				if (formField.getCaption() != null || formField.isMetadataField())
					return FieldGroupEnum.ALL_KNOWN_EXCEPT_CALCULATE_CALCULATE_HERE;
				else
					return FieldGroupEnum.CALCULATE_HERE_OR_UNKNOWN;

			case 4:
			case 5:
			case 6:
			case 9:
			case 10:
			case 11:
			case 12:
				return FieldGroupEnum.ALL_KNOWN_EXCEPT_CALCULATE_CALCULATE_HERE;
			}
		}

		return FieldGroupEnum.CALCULATE_HERE_OR_UNKNOWN;
	}

}
