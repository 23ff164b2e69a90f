/*
 * Wraps a form ID and version in a FormMeta with no title, and offers static helpers that format a
 * version for display and decide whether one form's version is newer than another's.
 */
package com.torlatro.commons.utils;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

/**
 * A form known by its ID and version, with helpers to show and compare form versions.
 */
public class FormInfo {

    private final FormMeta formMeta;

    /**
     * @param version may be null or blank for a form without a version
     */
    public FormInfo(String formId, String version) {
        this.formMeta = new FormMeta(formId, null, version);
    }

    public FormMeta getFormMeta() {
        return formMeta;
    }

    /**
     * The version for display, e.g. "v:3" for the prefix "v:"; "" when the form has no version.
     */
    public String getVersionInfoForUI(String prefix) {
        // A null prefix works too: createVersionStringUI treats it as "", so version "3" then
        // shows as "3".
        return createVersionStringUI(prefix, formMeta.getVersion(), null);
    }

    /**
     * Returns prefix + version + suffix (a null prefix or suffix counts as ""), or "" when the
     * version is blank. E.g. ("v:", "3", null) gives "v:3".
     */
    public static String createVersionStringUI(String prefix, String version, String suffix) {
        if (StringUtils.isBlank(version)) {
            return "";
        }
        return StringUtils.defaultString(prefix) + version + StringUtils.defaultString(suffix);
    }

    /**
     * Returns true when b's version is newer than a's. Versions are compared as numbers when both
     * are numeric, otherwise as strings; a blank version is the oldest. E.g. (a="2", b="10") is
     * true, (a="3", b="3") and (a="5", b="") are false.
     */
    public static boolean isVersionNewer(FormInfo a, FormInfo b) {
        // trimToEmpty maps a null version to "", so null and blank versions take the same path
        // below.
        String versionA = StringUtils.trimToEmpty(a.getFormMeta().getVersion());
        String versionB = StringUtils.trimToEmpty(b.getFormMeta().getVersion());
        // Checked before versionA, so two blank versions compare as not newer.
        if (versionB.isEmpty()) {
            return false;
        }
        if (versionA.isEmpty()) {
            return true;
        }
        try {
            // BigDecimal compares by value, so "1.0" and "1.00" are equal, and "2" against "10"
            // gives true where a string comparison would give false.
            return new BigDecimal(versionB).compareTo(new BigDecimal(versionA)) > 0;
        } catch (NumberFormatException e) {
            // Reached when either side is not numeric; the comparison goes character by character,
            // so "v9" counts as newer than "v10".
            return versionB.compareTo(versionA) > 0;
        }
    }
}
