/*
 * Base class for the calculation builder's types. getUIFields stores the field list and has the
 * subclass fill a two-column grid; getFormula then reads the inputs the subclass created and
 * assembles the formula text. getUIFields must run before getFormula, because subclasses create
 * their input boxes in addFields. The helpers pass field lookup, number checks and quoting to the
 * constraint base class, so both builders follow the same rules.
 */
package com.torlatro.client.calculations.type;

import com.torlatro.client.constraints.type.AbstractConstraintSwing;
import com.torlatro.client.ui.FieldSuggestBox;
import com.torlatro.client.ui.SwingUIWrapper;
import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.forms.client.FormField;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JPanel;

/**
 * One calculation type of the calculation builder: a small panel whose inputs build a formula in
 * XLSForm notation, where <code>${name}</code> refers to a field.
 */
public abstract class AbstractCalculationSwing
{
	/** The fields of the form; null when no form is loaded. */
	protected List<FormField> formFields;

	/**
	 * Builds the panel of this type, offering the given fields (null when no form is loaded).
	 */
	public Component getUIFields(List<FormField> fields)
	{
		// Stored before addFields runs, because subclasses pass this list to the boxes they create
		// there.
		formFields = fields;
		// Zero rows and two columns means the grid grows by one row for each label and input pair,
		// with 5 pixel gaps.
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		addFields(panel);
		return panel;
	}

	/**
	 * Adds the labelled inputs of this type with ComponentUtils.createLabeledContainerForCalculation.
	 */
	protected abstract void addFields(JPanel panel);

	/**
	 * Whether this type builds a formula; the Build button is enabled only then.
	 */
	public boolean buildsCalculation()
	{
		return true;
	}

	/**
	 * The formula in XLSForm notation.
	 * 
	 * @throws ValidationException
	 *             when an input is missing or invalid; its element is the input concerned
	 */
	public abstract String getFormula() throws ValidationException;

	/**
	 * HTML description shown above the built formula.
	 */
	public String getSubTitle()
	{
		return "Copy the expression below to your clipboard by pressing ctrl+c or cmd+c, then paste it into the <b>calculation</b> column of a <b>calculate</b> field in your form definition.";
	}

	/**
	 * The text typed or chosen in a field box, trimmed.
	 */
	protected static String getText(FieldSuggestBox box)
	{
		return SwingUIWrapper.with(box).getText().trim();
	}

	/**
	 * The reference <code>${name}</code> to the field named in the box.
	 * 
	 * @throws ValidationException
	 *             when the box is empty, or fields are known and none has this name
	 */
	protected String getFieldReference(FieldSuggestBox box, String message) throws ValidationException
	{
		// asFieldReference accepts a bare name or one already wrapped as ${name}, so typing age or
		// ${age} gives the same reference.
		String reference = asFieldReference(getText(box));
		if (reference == null)
		{
			throw new ValidationException(message, box);
		}
		return reference;
	}

	/**
	 * The reference <code>${name}</code> to the named field, or null when the name is empty or
	 * fields are known and none has this name.
	 */
	protected String asFieldReference(String name)
	{
		// Delegates to the shared static version, so the field list stored by getUIFields decides
		// whether names are checked at all.
		return AbstractConstraintSwing.asFieldReference(formFields, name);
	}

	protected static boolean isNumber(String text)
	{
		return AbstractConstraintSwing.isNumber(text);
	}

	protected static String quote(String text, Object element) throws ValidationException
	{
		return AbstractConstraintSwing.quote(text, element);
	}
}
