/*
 * Selects structural entries by their type code 0, which the retriever gives to group and repeat
 * nodes.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

/**
 * Accepts group nodes: the type 0 entries of groups and repeat groups (not the fields inside them).
 */
public class FormFieldFilterGroupedImpl implements FormFieldFilter {

	@Override
	public boolean accept(FormField field) {
		return field.getType() == 0;
	}
}
