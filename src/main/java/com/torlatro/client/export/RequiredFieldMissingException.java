/*
 * Checked exception carrying the name of a configured field that the form lacks, so callers can
 * report it.
 */
package com.torlatro.client.export;

public class RequiredFieldMissingException extends Exception {

	private final String fieldName;
	
	public RequiredFieldMissingException(String fieldName) {
		this.fieldName = fieldName;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
}
