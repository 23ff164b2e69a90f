// A small stand-in for the validator library (org.odk.validate), which no package registry
// serves. It holds only the members the project uses.
package org.odk.validate;

import java.io.File;

import org.javarosa.core.model.FormDef;

/**
 * The outcome of validating an XForm. Result codes: 1 = valid, 2 = valid with warnings,
 * 3 = invalid, 4 = unexpected error.
 */
public class FormValidationResult {

	private final int result;
	private final File xmlForm;
	private final FormDef formDef;
	private String formName;
	private final String consoleOutput;

	public FormValidationResult(int result, File xmlForm, FormDef formDef, String formName, String consoleOutput) {
		this.result = result;
		this.xmlForm = xmlForm;
		this.formDef = formDef;
		this.formName = formName;
		this.consoleOutput = consoleOutput;
	}

	public int getResult() {
		return result;
	}

	public File getXmlFormFile() {
		return xmlForm;
	}

	/**
	 * @return the parsed form, or null if it could not be parsed
	 */
	public FormDef getFormDef() {
		return formDef;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	/**
	 * @return the validator's messages, empty if there are none
	 */
	public String getConsoleOutput() {
		return consoleOutput;
	}
}
