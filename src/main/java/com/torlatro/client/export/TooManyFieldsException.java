/*
 * Checked exception that records the id of the form it concerns.
 */
package com.torlatro.client.export;

public class TooManyFieldsException extends Exception {

	private final String formId;
	
	public TooManyFieldsException(String formId) {
		this.formId = formId;
	}

	public String getFormId() {
		return formId;
	}
	
}
