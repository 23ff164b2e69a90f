package com.torlatro.commons.relevancies;

/**
 * The operators of a relevance condition; toString is the label shown in the operator combo, and
 * operate builds the XLSForm (XPath 1.0) expression.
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

	private final String label;

	private FieldOperandEnum(String label) {
		this.label = label;
	}

	/**
	 * Builds the condition. A FIELD operand (already ${name}) is used as it is; a VALUE operand is
	 * quoted, except for numeric fields compared with =, !=, &gt; or &lt; and for the lengths of
	 * LONGER/SHORTER. LONGER/SHORTER with a FIELD operand compare with that field's length.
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
			String compared = (isField || fieldGroup != FieldGroupEnum.NUMERIC) ? text : secondOperand.trim();
			return firstOperand + " " + label + " " + compared;
		case BEGINS:
			return "starts-with(" + firstOperand + ", " + text + ")";
		case ENDS:
			// XPath 1.0 has no ends-with: compare the tail of the same length.
			return "substring(" + firstOperand + ", string-length(" + firstOperand + ") - string-length("
					+ text + ") + 1) = " + text;
		case LONGER:
		case SHORTER:
			String length = isField ? "string-length(" + secondOperand + ")" : secondOperand.trim();
			return "string-length(" + firstOperand + ") " + (this == LONGER ? ">" : "<") + " " + length;
		case INCLUDES_SELECTION:
			return "selected(" + firstOperand + ", " + text + ")";
		case NOT_INCLUDES_SELECTION:
			return "not(selected(" + firstOperand + ", " + text + "))";
		default:
			throw new IllegalStateException("Unknown operator " + name());
		}
	}

	/** XPath 1.0 string literals have no escapes, so a value with an apostrophe goes in double quotes. */
	private static String quote(String value) {
		if (value.indexOf('\'') != -1 && value.indexOf('"') == -1)
			return "\"" + value + "\"";
		return "'" + value + "'";
	}

	@Override
	public String toString() {
		return label;
	}
}
