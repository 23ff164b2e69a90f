/*
 * Checked exception thrown by BaseFormParserForJavaRosa for each failed check, with the JavaRosa
 * or XML error as the cause when there is one.
 */
package org.vellalia.aggregate.exception;

/**
 * A form definition could not be parsed into a complete form, or lacks a part a form must have.
 * The cause is the underlying parse error, if any.
 */
public class ODKIncompleteSubmissionData extends Exception {

	private static final long serialVersionUID = 1L;

	public ODKIncompleteSubmissionData(String message) {
		super(message);
	}

	public ODKIncompleteSubmissionData(String message, Throwable cause) {
		super(message, cause);
	}
}
