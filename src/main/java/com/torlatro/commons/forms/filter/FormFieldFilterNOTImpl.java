/*
 * Wrapper that inverts the answer of another filter.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

/**
 * Accepts the fields the inner filter rejects.
 */
public class FormFieldFilterNOTImpl implements FormFieldFilter {

	private final FormFieldFilter inner;

	public FormFieldFilterNOTImpl(FormFieldFilter inner) {
		this.inner = inner;
	}

	@Override
	public boolean accept(FormField field) {
		// A null inner filter throws here, not at construction.
		return !inner.accept(field);
	}
}
