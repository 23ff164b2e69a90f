package com.torlatro.client.stata;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;

public final class StataUtils {
	
	/**
	 * Order matters: markup is stripped first, line breaks and double quotes become spaces and
	 * single quotes, and backslashes are escaped before backticks and $, so the backslashes added
	 * for those are not doubled. E.g. a$b becomes a\$b.
	 */
	protected static String statafyCaption(String caption) {
		
		// handle null
		if (caption == null) {
			return "";
		}
		
		// and strip out tag codes
		caption = Jsoup.parse(caption).text();
		caption = StringUtils.replace(caption, "\r\n", " ");
		caption = StringUtils.replace(caption, "\r", " ");
		caption = StringUtils.replace(caption, "\n", " ");
		caption = caption.replaceAll("[\\u201C\\u201D]", "'"); // Replace smart double quotes with single quotes
		// Replace double quotes, then escape backslashes, backticks and $ signs.
		caption = StringUtils.replace(caption, "\"", "'"); // Avoid the complexity of embedded quotes
		caption = StringUtils.replace(caption, "\\", "\\\\"); // escape the backslash
		caption = StringUtils.replace(caption, "`", "\\`"); // escape the backtick
		caption = StringUtils.replace(caption, "$", "\\$"); // escape the $ sign
		return caption;
	}
	
	/**
	 * Returns the recommended date format to use, based on the system settings of the current user.
	 * E.g. "MDY" for a system where the date format is "M/d/yyyy".
	 */
	public static String getSystemBasedStataDateFormat() {
		String dateFormat = null;
		
		// This is the default-style date pattern for the default locale.
		DateFormat shortDateFormat = DateFormat.getDateInstance();
		
		if (shortDateFormat instanceof SimpleDateFormat) {
			dateFormat = convertToStataFormat(((SimpleDateFormat)shortDateFormat).toPattern());
		}
		
		// MDY is used when the formatter is not a SimpleDateFormat or the pattern starts with
		// another letter.
		if (dateFormat == null) {
			dateFormat = "MDY";
		}
		
		return dateFormat;
	}
	
	/**
	 * Only the first letter and the position of the other two letters count, e.g. "dd.MM.yyyy"
	 * gives DMY and "yyyy-MM-dd" gives YMD. A missing letter has index -1, so it counts as coming
	 * first.
	 */
	protected static String convertToStataFormat(String pattern) {
		String dateFormat = null;
		
		if (pattern.startsWith("M")) {
			if (pattern.indexOf("d") < pattern.indexOf("y")) {
				dateFormat = "MDY";
			} else {
				dateFormat = "MYD";
			}
			
		} else if (pattern.startsWith("d")) {
			if (pattern.indexOf("M") < pattern.indexOf("y")) {
				dateFormat = "DMY";
			} else {
				dateFormat = "DYM";
			}
			
		} else if (pattern.startsWith("y")) {
			if (pattern.indexOf("d") < pattern.indexOf("M")) {
				dateFormat = "YDM";
			} else {
				dateFormat = "YMD";
			}
			
		} 
		
		return dateFormat;
	}

}
