/*
 * Null-tolerant static helpers that detect and strip the repeat-marker suffix of field names.
 */
package com.torlatro.commons.forms.client;

/**
 * String helpers for field names. A field name that stands for every instance of a repeated field
 * ends with the repeat marker "_*" (as in Stata's name_* wildcard): "age_*" covers "age_1", "age_2_1", ...
 */
public final class FieldInfoUtils {

	/** The suffix that marks a repeated field name. */
	private static final String REPEAT_MARKER = "_*";

	private FieldInfoUtils() {
	}

	/** True when the name ends with the repeat marker "_*". */
	public static boolean isRepeated(String fieldName) {
		// Null gives false; only the exact two-character suffix counts, so "age_" and "age*" are
		// not repeated.
		return fieldName != null && fieldName.endsWith(REPEAT_MARKER);
	}

	/** The name without the repeat marker ("age_*" gives "age"); other names are returned unchanged. */
	public static String asBase(String fieldName) {
		if (isRepeated(fieldName))
			return fieldName.substring(0, fieldName.length() - REPEAT_MARKER.length());
		return fieldName;
	}
}
