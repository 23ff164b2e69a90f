/*
 * Static string helpers for export output: unquoting values, shortening dash-joined labels,
 * joining form, group and repeat labels with dashes, and quoting values for separator-delimited
 * text.
 */
package com.torlatro.client.export;

import org.apache.commons.lang.StringUtils;

public class ExportUtils {

    /** Helper method to strip the double-quotes surrounding a string value. */
    public static String stripOutValueContainers(String value) {
        if (value == null)
            return null;

        // Requiring a length above 1 leaves a lone quote character unchanged, while a value
        // written as "abc" with its quotes becomes abc.
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length()-1);
        }
        return value;
    }

    public static String forceShortName(String label) {
        if (label == null)
            return null;

        // Only the text after the last dash is kept, so a-b-c gives c, and a label ending in a
        // dash yields an empty string.
        int lastIndexOf = label.lastIndexOf("-");

        if (lastIndexOf != -1)
            return label.substring(lastIndexOf+1);

        return label;
    }

    /**
     * Empty parts are skipped and a dash goes only between parts that are present, so (null, "G",
     * "R") gives G-R and all-empty input gives "".
     */
    public static String buildOrganizingLabel(String formName, String groupLabel, String repeatLabel) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.isNotEmpty(formName) ? formName : "");
        if (StringUtils.isNotEmpty(groupLabel)) {
            if (sb.length() > 0)
                sb.append("-");
            sb.append(groupLabel);
        }
        if (StringUtils.isNotEmpty(repeatLabel)) {
            if (sb.length() > 0)
                sb.append("-");
            sb.append(repeatLabel);
        }
        
        return sb.toString();
    }

    public static String surroundWithQuotesIfNeeded(String value, String separator) {
        if (value == null)
            return "";
        
        // Inner quotes are doubled before wrapping, so a"b with separator , becomes "a""b".
        if (value.contains("\n") || value.contains("\"") || value.contains(separator)) {
            String escapedValue = value.replace("\"", "\"\"");
            value = "\"" + escapedValue + "\"";
        }
        return value;
    }
}
