/*
 * Holds a format string for String.format, filled with a header and a value to make one HTML table
 * row.
 */
package org.vellalia.aggregate.constants.format;

/**
 * Text templates for KML files.
 */
public final class KmlConsts {

	/**
	 * One row of a placemark's data table; takes the (escaped) field header and value.
	 */
	public static final String KML_DATA_ITEM_TEMPLATE = "<tr><td>%s</td><td>%s</td></tr>";

	private KmlConsts() {
	}
}
