/*
 * Membership filter over an array of integer type codes.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

/**
 * Accepts the fields whose JavaRosa data type is one of the given types.
 */
public class FormFieldTypeFilter implements FormFieldFilter {

	private final int[] types;

	public FormFieldTypeFilter(int[] types) {
		this.types = types;
	}

	@Override
	public boolean accept(FormField field) {
		// An empty array accepts nothing; duplicate codes in the array change nothing.
		for (int type : types) {
			if (field.getType() == type)
				return true;
		}
		return false;
	}
}
