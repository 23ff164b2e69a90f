// A small stand-in for the validator library (org.odk.validate), which no package registry
// serves. It checks a form by parsing it with JavaRosa.
package org.odk.validate;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.javarosa.core.model.FormDef;
import org.javarosa.xform.parse.XFormParseException;
import org.javarosa.xform.parse.XFormParser;

/**
 * Validates an XForm by parsing it with JavaRosa.
 */
public final class FormValidator {

	private FormValidator() {
	}

	/**
	 * @return result 1 if the form parses, 3 with the parser's error if it does not, 4 on an
	 *         unexpected error (e.g. the file cannot be read)
	 */
	public static FormValidationResult validateXForm(File xmlForm) {
		String formName = xmlForm.getName();
		if (formName.contains(".")) {
			formName = formName.substring(0, formName.lastIndexOf('.'));
		}

		try (Reader reader = new InputStreamReader(new FileInputStream(xmlForm), "UTF-8")) {
			FormDef formDef = new XFormParser(reader).parse();
			return new FormValidationResult(1, xmlForm, formDef, formName, "");
		} catch (Exception e) {
			int index = ExceptionUtils.indexOfType(e, XFormParseException.class);
			if (index < 0) {
				return new FormValidationResult(4, xmlForm, null, formName, describe(e, e));
			}
			Throwable parseException = ExceptionUtils.getThrowables(e)[index];
			return new FormValidationResult(3, xmlForm, null, formName, describe(parseException, e));
		}
	}

	/**
	 * @return the message of error, followed by the message of the root of the stack if that
	 *         differs
	 */
	private static String describe(Throwable error, Throwable stack) {
		String message = String.valueOf(error.getMessage());
		Throwable root = ExceptionUtils.getRootCause(stack);
		if (root != null && root != error && root.getMessage() != null && !message.contains(root.getMessage())) {
			message += System.lineSeparator() + "Caused by: " + root.getMessage();
		}
		return message;
	}
}
