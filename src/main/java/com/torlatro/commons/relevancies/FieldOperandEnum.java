/*
 * Each constant pairs a display label with a branch of operate, which assembles one condition
 * string from the field reference, the second operand and whether that operand is a field or a
 * literal. Literals are quoted once up front, and the switch decides per operator whether the
 * quoted or the raw form goes into the result.
 */
package com.torlatro.commons.relevancies;

/**
 * The operators of a relevance condition; toString is the label shown in the operator combo, and
 * operate builds the XLSForm expression (XPath with the form functions, such as ends-with and selected).
 */
public enum FieldOperandEnum {
	EQUAL("="),
	NOT_EQUAL("!="),
	GREATER(">"),
	LESS("<"),
	BEGINS("begins with"),
	ENDS("ends with"),
	LONGER("is longer than"),
	SHORTER("is shorter than"),
	INCLUDES_SELECTION("includes"),
	NOT_INCLUDES_SELECTION("does not include");

	/**
	 * Serves both as the combo label and, for the four comparison operators, as the XPath operator
	 * itself.
	 */
	private final String label;

	private FieldOperandEnum(String label) {
		this.label = label;
	}

	/**
	 * Builds the condition. A FIELD operand (already ${name}) is used as it is; a VALUE operand is
	 * quoted, except for numeric fields compared with =, !=, &gt; or &lt; and for a whole number
	 * given to LONGER/SHORTER, which is a length. LONGER/SHORTER with a FIELD operand or any other
	 * value compare with the length of that field or text.
	 *
	 * @param firstOperand  the field, as ${name}
	 * @param secondOperand a value, a choice name or ${name}
	 */
	public String operate(FieldGroupEnum fieldGroup, String firstOperand, String secondOperand,
			SecondOperandEnum secondOperandType) {
		boolean isField = secondOperandType == SecondOperandEnum.FIELD;
		String text = isField ? secondOperand : quote(secondOperand);

		switch (this) {
		case EQUAL:
		case NOT_EQUAL:
		case GREATER:
		case LESS:
			// Example: a NUMERIC field with value " 5 " gives "${age} = 5", while a text field
			// with value "yes" gives "${q} = 'yes'".
			String compared = (isField || fieldGroup != FieldGroupEnum.NUMERIC) ? text : secondOperand.trim();
			return firstOperand + " " + label + " " + compared;
		case BEGINS:
			return "starts-with(" + firstOperand + ", " + text + ")";
		case ENDS:
			return "ends-with(" + firstOperand + ", " + text + ")";
		case LONGER:
		case SHORTER:
			// a number is a length; a FIELD or any other value is compared by its own length
			String length = (!isField && secondOperand.trim().matches("\\d+")) ? secondOperand.trim()
					: "string-length(" + text + ")";
			return "string-length(" + firstOperand + ") " + (this == LONGER ? ">" : "<") + " " + length;
		case INCLUDES_SELECTION:
			return "selected(" + firstOperand + ", " + text + ")";
		case NOT_INCLUDES_SELECTION:
			return "not(selected(" + firstOperand + ", " + text + "))";
		default:
			// Every current constant has a case, so this is reached only if a constant is added
			// without a branch.
			throw new IllegalStateException("Unknown operator " + name());
		}
	}

	/** XPath 1.0 string literals have no escapes, so a value with an apostrophe goes in double quotes. */
	private static String quote(String value) {
		// Example: O'Brien is wrapped in double quotes, since it has an apostrophe and no double
		// quote.
		if (value.indexOf('\'') != -1 && value.indexOf('"') == -1)
			return "\"" + value + "\"";
		return "'" + value + "'";
	}

	@Override
	public String toString() {
		return label;
	}
}
