/*
 * Loads the licence file once, in the constructor, into either a Properties object or a problem
 * message, and answers every query from that fixed state. The expiry and age checks ignore the
 * file entirely. The two feature checks share supportsFeature, which reports a load failure as the
 * unchecked LicenseException, then a missing property as the checked
 * LicensePropertyNotFoundException, and otherwise answers false. Nothing is reread after
 * construction, so a later change to the file has no effect on an existing instance.
 */
package com.torlatro.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The client licence, {@code client.lic}, read as {@link Properties}.
 * <p>
 * This class fails closed. The licence's format and its integrity check (signature) are defined
 * nowhere in this client and no verification key exists, so <b>no licence file can be verified,
 * and a file is never accepted as valid</b>: {@link #isNotExpired()} is always false,
 * {@link #isLicenseOlderThanSoManyDays(int)} always true, and no feature is ever reported as
 * supported. The same holds for a missing or unreadable file. Accepting a licence needs the
 * issuer's format and verification key, which must come from the licence issuer.
 * <p>
 * The feature checks read the properties {@value #OFFLINE_SYNC_PROPERTY} and
 * {@value #OTHER_PRO_FEATURES_PROPERTY}; these names are this class's own, as the real ones are
 * unknown. A missing property raises {@link LicensePropertyNotFoundException}; a missing or
 * unreadable file raises {@link LicenseException}.
 */
public class ClientLicense {

    /**
     * Keys looked up with containsKey; only their presence is checked, never their values.
     */
    public static final String OFFLINE_SYNC_PROPERTY = "supportsOfflineSync";
    public static final String OTHER_PRO_FEATURES_PROPERTY = "supportsOtherProFeatures";

    /**
     * Null when the file is missing or unreadable.
     */
    private final Properties properties;
    /**
     * Set exactly when properties is null, so one of the two fields is always non-null;
     * supportsFeature throws it as the message.
     */
    private final String readProblem;

    /**
     * Never throws: a null, missing or unreadable file gives an invalid licence.
     */
    public ClientLicense(File licenseFile) {
        Properties read = null;
        String problem = null;
        // isFile rejects directories and nonexistent paths alike, so both get the "no file"
        // message rather than an IOException.
        if (licenseFile == null || !licenseFile.isFile()) {
            problem = "There is no client license file.";
        } else {
            try (InputStream in = new FileInputStream(licenseFile)) {
                read = new Properties();
                read.load(in);
            } catch (IOException | IllegalArgumentException e) {
                // Discards any keys loaded before the failure, so a partly read file never reaches
                // the feature checks.
                read = null;
                problem = "The client license file cannot be read: " + e.getMessage();
            }
        }
        this.properties = read;
        this.readProblem = problem;
    }

    /**
     * Always false: no licence can be verified (see the class comment).
     */
    public boolean isNotExpired() {
        return false;
    }

    /**
     * Always true: an unverified licence counts as too old (see the class comment).
     */
    public boolean isLicenseOlderThanSoManyDays(int days) {
        // The days argument is ignored; any value, including zero or a negative one, gives true.
        return true;
    }

    /**
     * Never true: an unverified licence grants no feature.
     *
     * @throws LicensePropertyNotFoundException if the licence has no {@value #OFFLINE_SYNC_PROPERTY}
     *                                          property
     * @throws LicenseException                 if the licence file is missing or unreadable
     */
    public boolean supportsOfflineSync() throws LicensePropertyNotFoundException {
        return supportsFeature(OFFLINE_SYNC_PROPERTY);
    }

    /**
     * Never true: an unverified licence grants no feature.
     *
     * @throws LicensePropertyNotFoundException if the licence has no
     *                                          {@value #OTHER_PRO_FEATURES_PROPERTY} property
     * @throws LicenseException                 if the licence file is missing or unreadable
     */
    public boolean supportsOtherProFeatures() throws LicensePropertyNotFoundException {
        return supportsFeature(OTHER_PRO_FEATURES_PROPERTY);
    }

    private boolean supportsFeature(String property) throws LicensePropertyNotFoundException {
        if (properties == null) {
            throw new LicenseException(readProblem);
        }
        // Presence alone matters: a key with an empty value passes this check and still yields
        // false below.
        if (!properties.containsKey(property)) {
            throw new LicensePropertyNotFoundException("The client license has no '" + property + "' property.");
        }
        // The property is there, but the licence cannot be verified, so it grants nothing.
        return false;
    }
}
