package org.vellalia.briefcase.util;

/**
 * Writes the CSV files of one form's submissions; the worker behind {@link ExportAction}.
 */
public class ExportToCsv {

	/**
	 * @return the value with every character other than a letter, a digit or '_' replaced by '_',
	 *         so that it can be part of a CSV column header. Example: "uuid:1a-2b" gives
	 *         "uuid_1a_2b".
	 */
	public static String getSafeValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replaceAll("[^\\p{L}\\p{N}_]", "_");
	}
}
