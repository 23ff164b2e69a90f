/*
 * Works on lists of FormField in place: it adds two metadata export columns and rewrites XForm
 * constraints into XLSForm ${name} references. The rewrite splits each constraint into quoted
 * literals, copied unchanged, and the text between them, where PATH_PATTERN finds node paths and
 * replacePaths substitutes the last step's local name. Both entry points change the list or its
 * fields and return nothing.
 */
package com.torlatro.commons.utils;

import com.torlatro.commons.forms.client.FormField;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.javarosa.core.model.Constants;

/**
 * Helpers on lists of form fields (not to be confused with com.torlatro.client.util.FormUtils).
 */
public final class FormUtils {

	/** Export column with the date the server received the submission; the first CSV column. */
	private static final String SUBMISSION_DATE_FIELD = "SubmissionDate";

	/** Export column with the unique key of the submission; the last CSV column. */
	private static final String KEY_FIELD = "KEY";

	/** An XML name, optionally with a namespace prefix. */
	private static final String NAME = "[A-Za-z_][\\w.\\-]*(?::[A-Za-z_][\\w.\\-]*)?";

	/**
	 * An absolute path (/data/grp/q) or a relative one (../q, ../../grp/q) that is neither part of a
	 * longer step nor followed by a predicate or call.
	 */
	private static final Pattern PATH_PATTERN = Pattern.compile("(?<![\\w.)\\]}$:/])(?:/|(?:\\.\\.?/)+)"
			+ NAME + "(?:/" + NAME + ")*(?![\\w.\\-:/\\[(])");

	private FormUtils() {
	}

	/**
	 * Adds the export columns that are not form fields: SubmissionDate (dateTime, first) and KEY
	 * (text, last), as metadata fields, unless a field of that name is already in the list.
	 *
	 * @param exportable whether the added fields are offered as export columns
	 */
	public static void addMetadataFields(List<FormField> fields, boolean exportable) {
		// Inserting at index 0 makes SubmissionDate the first field; the name check keeps a second
		// call from adding duplicates.
		if (!contains(fields, SUBMISSION_DATE_FIELD))
			fields.add(0, createMetadataField(SUBMISSION_DATE_FIELD, Constants.DATATYPE_DATE_TIME, exportable));
		if (!contains(fields, KEY_FIELD))
			fields.add(createMetadataField(KEY_FIELD, Constants.DATATYPE_TEXT, exportable));
	}

	private static boolean contains(List<FormField> fields, String longName) {
		for (FormField field : fields) {
			// Compares longName exactly, case included, so a field named "key" does not block
			// adding KEY.
			if (field.longName().equals(longName))
				return true;
		}
		return false;
	}

	private static FormField createMetadataField(String name, int type, boolean exportable) {
		FormField field = new FormField(name, type, 1);
		field.setMetadataField(true);
		field.setExportable(exportable);
		return field;
	}

	/**
	 * Rewrites each field's constraint from XForm to XLSForm notation: every path to a field
	 * (/formId/grp/q, ../q) becomes ${q}, the current node stays ".", and string literals are
	 * left alone. The last step of a path names the field, so the instance root (named after the
	 * form or not) needs no special treatment.
	 */
	public static void translateXMLConstraintsToXLSConstraints(String formId, List<FormField> fields) {
		for (FormField field : fields) {
			String constraint = field.getConstraint();
			if (constraint != null && constraint.length() > 0)
				field.setConstraint(toXLSNotation(constraint));
		}
	}

	private static String toXLSNotation(String xpath) {
		StringBuilder result = new StringBuilder();
		int start = 0;
		while (start < xpath.length()) {
			// Each pass handles one unquoted stretch, then one quoted literal; e.g. ". > /d/a and
			// . != 'x/y'" becomes ". > ${a} and . != 'x/y'".
			int quote = nextQuote(xpath, start);
			if (quote == -1) {
				result.append(replacePaths(xpath.substring(start)));
				break;
			}
			result.append(replacePaths(xpath.substring(start, quote)));
			// Searches for the same quote character that opened the literal, so a double quote
			// inside single quotes does not end it.
			int end = xpath.indexOf(xpath.charAt(quote), quote + 1);
			// An unclosed quote runs to the end of the expression, which is then copied as is and
			// ends the loop.
			end = (end == -1) ? xpath.length() : end + 1;
			result.append(xpath, quote, end);
			start = end;
		}
		return result.toString();
	}

	private static int nextQuote(String text, int from) {
		for (int i = from; i < text.length(); i++) {
			if (text.charAt(i) == '\'' || text.charAt(i) == '"')
				return i;
		}
		return -1;
	}

	private static String replacePaths(String expression) {
		StringBuffer result = new StringBuffer();
		Matcher matcher = PATH_PATTERN.matcher(expression);
		while (matcher.find()) {
			String path = matcher.group();
			// Takes the text after the last slash, e.g. "../../grp/q" gives "q".
			String step = path.substring(path.lastIndexOf('/') + 1);
			// a namespace prefix is no part of the field name
			String name = step.substring(step.indexOf(':') + 1);
			// quoteReplacement keeps the $ from being read by appendReplacement as a group
			// reference.
			matcher.appendReplacement(result, Matcher.quoteReplacement("${" + name + "}"));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
