package com.torlatro.client.stata;

import com.torlatro.commons.forms.JRFormField;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a subset of fields that belong to a single repeat group
 * 
 * @see com.torlatro.client.stata.StataTemplateGenerationStrategyMultipleFilesImpl
 *
 */
public class MiniForm implements Comparable<MiniForm> {
	/**
	 * Repeat group bounding the fields of this {@link MiniForm}
	 */
	private JRFormField groupField;
	private List<JRFormField> formFields;
	
	public MiniForm() {
		// Starts with an empty mutable list that callers fill by adding fields.
		setFormFields(new ArrayList<JRFormField>());
	}
	
	public MiniForm(JRFormField groupField) {
		this();
		this.groupField = groupField;
	}

	public JRFormField getGroupField() {
		return groupField;
	}

	public void setGroupField(JRFormField groupField) {
		this.groupField = groupField;
	}

	public java.util.List<JRFormField> getFormFields() {
		return formFields;
	}

	public void setFormFields(java.util.List<JRFormField> formFields) {
		this.formFields = formFields;
	}

	@Override
	public int compareTo(MiniForm other) {
		// Orders by group long name. Both forms need a group field, so ones made with the no-arg
		// constructor cannot be compared.
		return this.getGroupField().longName().compareTo(other.getGroupField().longName());
	}
}
