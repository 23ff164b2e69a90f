/*
 * Single-method filter contract; the default filter method applies accept across a list and keeps
 * the list's element type.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

import java.util.ArrayList;
import java.util.List;

/**
 * A predicate on form fields; filter keeps the accepted fields, in order, in a new mutable list.
 */
public interface FormFieldFilter {

	boolean accept(FormField field);

	default <T extends FormField> List<T> filter(List<T> fields) {
		// Always a fresh list, and the input list is left unchanged; a null input throws.
		List<T> accepted = new ArrayList<T>();
		for (T field : fields) {
			if (accept(field))
				accepted.add(field);
		}
		return accepted;
	}
}
