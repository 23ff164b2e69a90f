/*
 * Base class for the constraint builder's types. getUIFields lays out a two-column grid once: the
 * subclass adds label rows and full-width hints, then the error-message row and a filler are
 * appended, all placed by a shared row counter. getConstraintText reads the inputs the subclass
 * created there. The static helpers for numbers, field references and quoting are public because
 * the calculation types reuse them.
 */
package com.torlatro.client.constraints.type;

import com.torlatro.client.ui.FieldSuggestBox;
import com.torlatro.client.ui.SwingUIWrapper;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.commons.expressions.DataBindingUtils;
import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.forms.client.FormField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One constraint type of the constraint builder: a small panel whose inputs build a constraint in
 * XLSForm notation, where <code>.</code> is the current answer and <code>${name}</code> another
 * field. The panel ends with the optional error message shown when the constraint fails.
 */
public abstract class AbstractConstraintSwing
{
	/** The fields of the form; null when no form is loaded. */
	protected final List<FormField>	formFields;

	private final JTextField		tfViolationText	= new JTextField(20);

	private JPanel					uiFields;

	/**
	 * Next free grid row; addRow and addHint each take one row and advance the counter, so rows
	 * appear in the order they are added.
	 */
	private int						row				= 0;

	protected AbstractConstraintSwing(List<FormField> formFields)
	{
		this.formFields = formFields;
	}

	/**
	 * Builds the panel on the first call and returns the same panel afterwards.
	 */
	public JComponent getUIFields()
	{
		// Caching means repeated calls return the same inputs the user typed into, and addFields
		// runs only once.
		if (uiFields == null)
		{
			uiFields = new JPanel(new GridBagLayout());
			addFields();
			if (buildsConstraint())
			{
				addRow("Error message:", tfViolationText);
			}
			// Filler that keeps the rows at the top of the panel.
			GridBagConstraints filler = new GridBagConstraints();
			filler.gridx = 0;
			filler.gridy = row;
			// The filler sits below the last row and takes all spare height; for example, after
			// three rows it goes into row 3.
			filler.weighty = 1;
			uiFields.add(new JLabel(), filler);
		}
		return uiFields;
	}

	/**
	 * Adds the inputs of this type with addRow and addHint.
	 */
	protected abstract void addFields();

	/**
	 * The label is right-aligned in column 0, and the component stretches across column 1, which
	 * takes all spare width; both use the current row.
	 */
	protected void addRow(String label, JComponent component)
	{
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.anchor = GridBagConstraints.EAST;
		labelConstraints.insets = new Insets(5, 0, 5, 5);
		labelConstraints.gridx = 0;
		labelConstraints.gridy = row;
		uiFields.add(new JLabel(label), labelConstraints);

		GridBagConstraints componentConstraints = new GridBagConstraints();
		componentConstraints.fill = GridBagConstraints.HORIZONTAL;
		componentConstraints.weightx = 1;
		componentConstraints.insets = new Insets(5, 0, 5, 0);
		componentConstraints.gridx = 1;
		componentConstraints.gridy = row;
		uiFields.add(component, componentConstraints);
		row++;
	}

	protected void addHint(String hint)
	{
		GridBagConstraints hintConstraints = new GridBagConstraints();
		hintConstraints.fill = GridBagConstraints.HORIZONTAL;
		hintConstraints.weightx = 1;
		hintConstraints.insets = new Insets(5, 0, 10, 0);
		hintConstraints.gridx = 0;
		hintConstraints.gridy = row;
		// The hint spans both columns and has a larger bottom inset, which separates it from the
		// inputs below.
		hintConstraints.gridwidth = 2;
		uiFields.add(ComponentUtils.createHint(hint), hintConstraints);
		row++;
	}

	/**
	 * Whether this type builds a constraint; the Build button is enabled only then.
	 */
	public boolean buildsConstraint()
	{
		return true;
	}

	/**
	 * The constraint in XLSForm notation.
	 * 
	 * @throws ValidationException
	 *             when an input is missing or invalid; its element is the input concerned
	 */
	public abstract String getConstraintText() throws ValidationException;

	/**
	 * The error message entered by the user, possibly empty.
	 */
	public String getConstraintViolationText()
	{
		return tfViolationText.getText().trim();
	}

	/**
	 * HTML notes shown under the constraint; empty when there are none.
	 */
	public String getAdditionalNotes()
	{
		return "";
	}

	/**
	 * The text typed or chosen in a field box, trimmed.
	 */
	protected static String getText(FieldSuggestBox box)
	{
		return SwingUIWrapper.with(box).getText().trim();
	}

	public static boolean isNumber(String text)
	{
		// Accepts an optional minus sign with digits and an optional fraction, or a fraction
		// alone: 12, -3.5, 7. and .5 pass; 1e3, +4 and an empty text do not.
		return text.matches("-?(\\d+(\\.\\d*)?|\\.\\d+)");
	}

	/**
	 * The reference to the named field as <code>${name}</code>, or null when fields are known and
	 * none has this name.
	 */
	protected String asFieldReference(String name)
	{
		return asFieldReference(formFields, name);
	}

	/**
	 * The reference <code>${name}</code> to the named field, or null when the name is empty or
	 * fields are known and none has this name. The calculation types use it too.
	 */
	public static String asFieldReference(List<FormField> formFields, String name)
	{
		// A wrapped ${name} is unwrapped first, so ${age} and age give the same result; a bare ${}
		// unwraps to empty and yields null.
		String shortName = name.startsWith("${") && name.endsWith("}") ? name.substring(2, name.length() - 1) : name;
		if (shortName.length() == 0)
		{
			return null;
		}
		// With no form loaded, every non-empty name is accepted unchecked; with a form loaded,
		// only an exact, case-sensitive match on a field's short name passes.
		if (formFields != null)
		{
			boolean found = false;
			for (FormField field : formFields)
			{
				if (field.shortName().equals(shortName))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				return null;
			}
		}
		return DataBindingUtils.asVariable(shortName);
	}

	/**
	 * Puts a text in quotes for an expression, choosing the quote that the text does not contain.
	 */
	public static String quote(String text, Object element) throws ValidationException
	{
		// Single quotes are preferred: ab gives 'ab' and it's gives "it's"; a text holding both
		// kinds has no quote left to use, so it is rejected.
		if (text.indexOf('\'') < 0)
		{
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0)
		{
			return "\"" + text + "\"";
		}
		throw new ValidationException("The text cannot contain both single and double quotes.", element);
	}

	/**
	 * Joins the lower and upper bound conditions with "and"; either may be null, not both.
	 */
	protected static String joinBounds(String lower, String upper)
	{
		// Callers pass null for a missing bound and check beforehand that both are not null; if
		// both are null, this returns null.
		if (lower == null)
		{
			return upper;
		}
		if (upper == null)
		{
			return lower;
		}
		return lower + " and " + upper;
	}
}
