/*
 * Mutable request bean that carries everything the constraint tester reads, with no validation of
 * its own. The tester treats a null answer, constraint or prior-entry map as empty, but it
 * dereferences the current field, so that field must be set.
 */
package com.torlatro.commons.constraints.client;

import com.torlatro.commons.forms.client.FormField;

import java.util.Map;

/**
 * One constraint test: the field under test (its name and type), whether it is required, the
 * answer, the constraint in XLSForm notation ("." and ${name}) and the answers of earlier fields.
 */
public class ConstraintTestRequest {

	private FormField currentField;
	private boolean required;
	private String answer;
	private String constraint;
	/**
	 * The tester trims the keys, and it ignores an entry named like the current field in favour of
	 * the answer.
	 */
	private Map<String, String> priorEntries;

	public FormField getCurrentField() {
		return currentField;
	}

	public void setCurrentField(FormField currentField) {
		this.currentField = currentField;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getConstraint() {
		return constraint;
	}

	public void setConstraint(String constraint) {
		this.constraint = constraint;
	}

	/** Field name to answer, for the ${name} references of the constraint. */
	public Map<String, String> getPriorEntries() {
		return priorEntries;
	}

	public void setPriorEntries(Map<String, String> priorEntries) {
		this.priorEntries = priorEntries;
	}
}
