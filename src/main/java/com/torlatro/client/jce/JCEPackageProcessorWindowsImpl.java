package com.torlatro.client.jce;

import com.torlatro.client.util.KeyUtils;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

/**
 * The {@link JCEPackageProcessor} for Windows. Java 8u161 and later (so every JRE this client
 * runs on) ship the unlimited-strength policy; it only needs to be selected with the security
 * property {@code crypto.policy}, which takes effect if no cipher has been set up yet. Nothing is
 * downloaded or installed.
 */
public class JCEPackageProcessorWindowsImpl implements JCEPackageProcessor {

    @Override
    public boolean enableUnlimitedStrength() {
        try {
            if (!KeyUtils.isJCEUnlimitedStrengthInstalled()) {
                Security.setProperty("crypto.policy", "unlimited");
            }
            return KeyUtils.isJCEUnlimitedStrengthInstalled();
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
