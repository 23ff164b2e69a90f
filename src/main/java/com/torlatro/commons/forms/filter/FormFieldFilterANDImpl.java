/*
 * Conjunction of filters that stops at the first rejection.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

/**
 * Accepts the fields that every one of the given filters accepts.
 */
public class FormFieldFilterANDImpl implements FormFieldFilter {

	private final FormFieldFilter[] filters;

	public FormFieldFilterANDImpl(FormFieldFilter[] filters) {
		this.filters = filters;
	}

	@Override
	public boolean accept(FormField field) {
		for (FormFieldFilter filter : filters) {
			if (!filter.accept(field))
				return false;
		}
		// An empty filter array accepts every field; a null array throws when accept runs.
		return true;
	}
}
