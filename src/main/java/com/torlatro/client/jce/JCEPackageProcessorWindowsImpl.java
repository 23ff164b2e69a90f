package com.torlatro.client.jce;

/**
 * The {@link JCEPackageProcessor} for Windows.
 */
public class JCEPackageProcessorWindowsImpl implements JCEPackageProcessor {
}
