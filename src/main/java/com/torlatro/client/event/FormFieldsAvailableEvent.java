/*
 * Event pairing a form id with its list of FormField objects; the list is stored and returned as
 * the same reference it was given.
 */
package com.torlatro.client.event;

import com.torlatro.commons.forms.client.FormField;

import java.util.List;

public class FormFieldsAvailableEvent {

	private List<FormField> formFields;

	private String formId;

	public FormFieldsAvailableEvent(String formId, List<FormField> formFields) {
		this.formFields = formFields;
		this.formId = formId;
	}

	public List<FormField> getFormFields() {
		return formFields;
	}

	public String getFormId() {
		return this.formId;
	}
}
