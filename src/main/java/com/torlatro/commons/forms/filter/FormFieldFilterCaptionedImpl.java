/*
 * Filter that rejects fields with a null, empty or whitespace-only caption.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

/**
 * Accepts the fields that have a non-blank caption.
 */
public class FormFieldFilterCaptionedImpl implements FormFieldFilter {

	@Override
	public boolean accept(FormField field) {
		// The null test comes first, so trim is never called on null.
		return field.getCaption() != null && field.getCaption().trim().length() > 0;
	}
}
