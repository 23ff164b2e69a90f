/*
 * Supplies the one routine both platform processors share: check the key-length limit, select the
 * unlimited policy when it is missing, and check again.
 */
package com.torlatro.client.jce;

import com.torlatro.client.util.KeyUtils;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

/**
 * Enables the unlimited-strength Java cryptography policy on one kind of operating system. Java
 * 8u161 and later (so every JRE this client runs on) ship the unlimited-strength policy on every
 * system; it only needs to be selected with the security property {@code crypto.policy}, which
 * takes effect if no cipher has been set up yet. Nothing is downloaded or installed.
 */
public interface JCEPackageProcessor {

    /**
     * Enables the unlimited-strength policy if needed.
     *
     * @return true when the running JRE now allows keys of the length the client needs
     */
    default boolean enableUnlimitedStrength() {
        try {
            // The property is set only when the check fails, so a JRE that already allows
            // unlimited keys is left as it is.
            if (!KeyUtils.isJCEUnlimitedStrengthInstalled()) {
                Security.setProperty("crypto.policy", "unlimited");
            }
            // The second check decides the result, so a property set too late yields false.
            return KeyUtils.isJCEUnlimitedStrengthInstalled();
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm during either check counts as failure.
            return false;
        }
    }
}
