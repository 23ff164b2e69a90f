/*
 * Filter that combines a select_one type check with FormField.areChoiceValuesNumeric.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

import org.javarosa.core.model.Constants;

/**
 * Accepts select_one fields (type 7) whose choice values are all integers, the ones that get Stata
 * value labels; select_multiple answers are lists and stay text.
 */
public class FormFieldFilterNumericChoicesImpl implements FormFieldFilter {

	@Override
	public boolean accept(FormField field) {
		// The type is checked first, so choice values are scanned only for select_one fields.
		return field.getType() == Constants.DATATYPE_CHOICE && field.areChoiceValuesNumeric();
	}
}
