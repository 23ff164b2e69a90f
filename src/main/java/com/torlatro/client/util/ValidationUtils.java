/*
 * Checks user-entered paths and names before they are used. Each method returns a readable error
 * string on the first failed check and null when everything passes, so callers test for null
 * rather than catching exceptions. The two directory validators run the same ordered chain: blank
 * input, existence, is-a-directory, then two FileSystemUtils checks that reject folders inside an
 * ODK device tree or inside the storage tree. The PEM check covers only presence, existence and
 * extension, and key names are checked against a fixed character set.
 */
package com.torlatro.client.util;

import com.torlatro.commons.utils.SharedUtils;

import java.io.File;

import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * This utility provides validation methods for some objects (for now, only
 * strings).
 * 
 */
public final class ValidationUtils {

    /**
     * Validates the passed directory string for correctness.
     * 
     * @param exportDirectory
     *            the String to validate
     * @param title
     *            the title to use in case of some error message.
     * @return null if the string passed validates, or a descriptive error if
     *         not.
     */
    public static String validateExportDirectory(
        final String exportDirectory,
        final String title) {
        // Whitespace-only input counts as missing, so "   " fails here rather than producing a
        // File for a blank path.
        if (exportDirectory == null
            || exportDirectory.trim().length() == 0) {
            return title + " directory was not specified.";
        }
        // The trimmed string is used for every later check, so leading or trailing spaces typed by
        // the user do not make an existing folder look missing.
        File testCsvDirectory = new File(exportDirectory.trim());
        if (!testCsvDirectory.exists()) {
            return "The CSV export directory does not exist.";
        }
        if (!testCsvDirectory.isDirectory()) {
            return "You must specify a directory";
        }
        // The checks stop at the first failure, so a path that is both missing and inside a device
        // folder reports only that it does not exist.
        if (FileSystemUtils.isUnderODKFolder(testCsvDirectory)) {
            return "The directory you have chosen appears to be within an ODK Device directory";
        }
        if (FileSystemUtils.isUnderBriefcaseFolder(testCsvDirectory)) {
            return "Please choose a folder that is outside the TorlaTro Sync Storage tree.";
        }
        return null;
    }

    /**
     * Validates a Stata directory for correctness.
     * 
     * @param stataDirectory
     *            the String to validate
     * @return null if the string passed validates, or a descriptive error if
     *         not.
     */
    public static String validateStataDirectory(final String stataDirectory) {
        if (stataDirectory == null || stataDirectory.trim().length() == 0) {
            return "Stata directory was not specified.";
        }
        File stataDir = new File(stataDirectory.trim());
        if (!stataDir.exists()) {
            return "Stata directory does not exist.";
        }
        if (!stataDir.isDirectory()) {
            return "The selected Stata location is not a directory.";
        }
        if (FileSystemUtils.isUnderODKFolder(stataDir)) {
            return "The Stata directory you have chosen appears to be within an ODK Device directory.";
        }
        if (FileSystemUtils.isUnderBriefcaseFolder(stataDir)) {
            return "Please choose a folder that is outside the TorlaTro Sync Storage tree.";
        }
        return null;
    }

    /**
     * Validates a PEM file location.
     * 
     * @param pemFilePath
     *            the pem file
     * @return null if the string passed validates, or a descriptive error if
     *         not.
     */
    public static String validatePemFile(final String pemFilePath) {
        if (pemFilePath == null || pemFilePath.trim().length() == 0) {
            return "Form Export Error: PEM file was not specified.";
        }
        // The File is built from the string as given; only the blank check above trims it.
        File pemFile = new File(pemFilePath);
        if (!pemFile.exists()) {
            return "Form Export Error: No PrivateKey file for encrypted form";
        }
        // The extension test ignores case, so "key.PEM" passes while "key.pem.txt" fails. It runs
        // after the existence check, so a missing file reports the missing-key message instead.
        if (!pemFile.getName().toLowerCase().endsWith(".pem")) {
            return "Private key file does not have a PEM extension";
        }
        return null;
    }

    /**
     * Validates a given key name for correctness.
     * 
     * @param keyName
     *            the key name to validate
     * @return true if the key name is valid, false otherwise.
     */
    public static boolean isKeyNameValid(String keyName) {
        // Allowed characters are lowercase ASCII letters, digits, underscore and hyphen, with no
        // uppercase letters; SharedUtils.doValidate performs the actual test against that set.
        return SharedUtils.doValidate(keyName, "0123456789abcdefghijklmnopqrstuvwxyz_-", 1);
    }
}
