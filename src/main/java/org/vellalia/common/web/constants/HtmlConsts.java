/*
 * Holds a shared HTML closing tag for markup built as plain strings.
 */
package org.vellalia.common.web.constants;

/**
 * HTML fragments.
 */
public final class HtmlConsts {

	public static final String TABLE_CLOSE = "</table>";

	private HtmlConsts() {
	}
}
