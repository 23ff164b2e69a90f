/*
 * Filter that returns the repeated flag the retriever derives from repeat depth.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

/**
 * Accepts repeated fields: repeat-group nodes and the fields inside repeats.
 */
public class FormFieldFilterRepeatedImpl implements FormFieldFilter {

	@Override
	public boolean accept(FormField field) {
		return field.isRepeatedField();
	}
}
