/*
 * Builds small HTML fragments by plain string concatenation.
 */
package org.vellalia.common.web.constants;

/**
 * Helpers for building HTML text.
 */
public final class HtmlStrUtil {

	/**
	 * @return the content between an opening and a closing tag, e.g. "&lt;tr&gt;content&lt;/tr&gt;"
	 *         for tag "tr". The content is not escaped.
	 */
	public static String wrapWithHtmlTags(String tag, String content) {
		// For example, tag "td" and content "5" give "<td>5</td>".
		return "<" + tag + ">" + content + "</" + tag + ">";
	}

	private HtmlStrUtil() {
	}
}
