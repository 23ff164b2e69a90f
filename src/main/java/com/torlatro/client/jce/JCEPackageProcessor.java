package com.torlatro.client.jce;

/**
 * Enables the unlimited-strength Java cryptography policy on one kind of operating system.
 */
public interface JCEPackageProcessor {

    /**
     * Enables the unlimited-strength policy if needed.
     *
     * @return true when the running JRE now allows keys of the length the client needs
     */
    boolean enableUnlimitedStrength();
}
