/*
 * Plain enum of field categories used when building relevance conditions; its constants carry no
 * data.
 */
package com.torlatro.commons.relevancies;

/**
 * The kind of a field as far as relevance conditions go; it decides the operators offered.
 */
public enum FieldGroupEnum {
	/**
	 * Compared without quotes by FieldOperandEnum.operate when the second operand is a value.
	 */
	NUMERIC,
	SELECT_ONE,
	SELECT_MULTIPLE,
	/** Any other field with a known, readable value (text with a caption, dates, geopoints, ...). */
	ALL_KNOWN_EXCEPT_CALCULATE_CALCULATE_HERE,
	/** Calculate fields, unknown fields and unknown names: every operator is offered. */
	CALCULATE_HERE_OR_UNKNOWN
}
