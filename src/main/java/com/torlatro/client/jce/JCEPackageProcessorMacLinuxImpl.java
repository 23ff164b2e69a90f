package com.torlatro.client.jce;

/**
 * The {@link JCEPackageProcessor} for Mac and Linux.
 */
public class JCEPackageProcessorMacLinuxImpl implements JCEPackageProcessor {
}
