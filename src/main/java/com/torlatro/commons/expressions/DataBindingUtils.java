/*
 * Formats field names as ${...} variable references.
 */
package com.torlatro.commons.expressions;

/**
 * Turns field names into XLSForm variable references.
 */
public final class DataBindingUtils {

	private DataBindingUtils() {
	}

	/** "age" gives "${age}"; a name already written as ${...} is returned unchanged. */
	public static String asVariable(String fieldName) {
		// A null name throws NullPointerException here; trimming first means " ${age} " is still
		// recognised as already wrapped.
		String name = fieldName.trim();
		if (name.startsWith("${") && name.endsWith("}"))
			return name;
		return "${" + name + "}";
	}
}
