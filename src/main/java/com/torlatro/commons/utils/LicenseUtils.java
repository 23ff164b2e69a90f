/*
 * Locates the client licence file in a folder, returning null rather than a path when it is
 * absent.
 */
package com.torlatro.commons.utils;

import java.io.File;

/**
 * Static helpers for the client licence file, {@code client.lic}.
 */
public final class LicenseUtils {

    private static final String CLIENT_LICENSE_FILE_NAME = "client.lic";

    private LicenseUtils() {
    }

    /**
     * Returns {@code folder/client.lic} if it exists, otherwise null (also for a null folder).
     */
    public static File getClientLicenseFileIfExists(File folder) {
        if (folder == null) {
            return null;
        }
        File licenseFile = new File(folder, CLIENT_LICENSE_FILE_NAME);
        // exists is also true for a directory of that name; ClientLicense's isFile check then
        // treats it as no file.
        return licenseFile.exists() ? licenseFile : null;
    }
}
