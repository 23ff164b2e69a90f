/*
 * Immutable pair of flags, fixed at construction: whether the Python-based feature is supported,
 * and whether the add-on should be used for it.
 */
package com.torlatro.client.xlsform;

/**
 * Information object that describes the combination of features supported in
 * the system.
 * 
 */
public class PythonSupport {

    private final boolean featureSupported;

    private final boolean useAddon;

    public PythonSupport(boolean featureSupported, boolean useAddon) {
        this.featureSupported = featureSupported;
        this.useAddon = useAddon;
    }

    public boolean isFeatureSupported() {
        return featureSupported;
    }

    public boolean isUseAddon() {
        return useAddon;
    }
}
