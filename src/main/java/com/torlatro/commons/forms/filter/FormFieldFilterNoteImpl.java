/*
 * Filter that pairs the read-only flag with a non-group type, so a group entry never counts as a
 * note.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

/**
 * Accepts notes: read-only fields that are not group nodes.
 */
public class FormFieldFilterNoteImpl implements FormFieldFilter {

	@Override
	public boolean accept(FormField field) {
		return field.isReadOnly() && field.getType() != 0;
	}
}
