/*
 * Exclusion filter that compares each field's long name exactly and case-sensitively.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

/**
 * Accepts the fields whose long name (e.g. "meta-instanceID") is not among the given names.
 */
public class FormFieldFilterExcludeImpl implements FormFieldFilter {

	private final String[] names;

	public FormFieldFilterExcludeImpl(String[] names) {
		this.names = names;
	}

	@Override
	public boolean accept(FormField field) {
		// A linear scan per field; an empty array rejects nothing, and a null entry never matches.
		for (String name : names) {
			if (field.longName().equals(name))
				return false;
		}
		return true;
	}
}
