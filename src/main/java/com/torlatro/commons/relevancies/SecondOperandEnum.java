/*
 * Lists the two kinds of second operand for a condition, each carrying its radio-button label and
 * whether a form field must be picked for it.
 */
package com.torlatro.commons.relevancies;

/**
 * What the second operand of a condition is: a typed value or another field.
 */
public enum SecondOperandEnum {
	VALUE("Value", false),
	/**
	 * FIELD is the only constant with requiresFormField true.
	 */
	FIELD("Field", true);

	private final String label;
	private final boolean requiresFormField;

	private SecondOperandEnum(String label, boolean requiresFormField) {
		this.label = label;
		this.requiresFormField = requiresFormField;
	}

	/** The radio-button text. */
	public String getLabel() {
		return label;
	}

	/** True when the operand is chosen among the form's fields. */
	public boolean isRequiresFormField() {
		return requiresFormField;
	}
}
