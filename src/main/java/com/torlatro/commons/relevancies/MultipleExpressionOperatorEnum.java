/*
 * Defines the two joiners for a list of conditions, each pairing a display label with the XPath
 * operator placed between conditions.
 */
package com.torlatro.commons.relevancies;

/**
 * How several conditions are joined: all of them must hold, or any of them.
 */
public enum MultipleExpressionOperatorEnum {
	ALL("All", " and "),
	ANY("Any", " or ");

	private final String label;
	private final String operatorString;

	private MultipleExpressionOperatorEnum(String label, String operatorString) {
		this.label = label;
		this.operatorString = operatorString;
	}

	/** The XPath operator placed between two conditions, with its spaces. */
	public String getOperatorString() {
		return operatorString;
	}

	@Override
	public String toString() {
		// String conversion yields the label, e.g. "Any" rather than ANY.
		return label;
	}
}
