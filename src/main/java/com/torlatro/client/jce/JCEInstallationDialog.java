/*
 * Asks the current operating system's JCE processor to enable unlimited-strength cryptography and
 * returns the result, showing a modal error dialog first only when it failed.
 */
package com.torlatro.client.jce;

import com.torlatro.client.util.OsUtils;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Enables the unlimited-strength Java cryptography policy through the processor of the current
 * operating system, and tells the user when that did not work.
 */
public final class JCEInstallationDialog {

    /**
     * Only static use; the private constructor keeps instances from being created.
     */
    private JCEInstallationDialog() {
    }

    /**
     * @param parent the window to show a failure message over
     * @return true when the unlimited-strength policy is in force
     */
    public static boolean start(Window parent) {
        boolean success = OsUtils.getOS().getJcePackageProcessor().enableUnlimitedStrength();
        if (!success) {
            // showMessageDialog blocks until the user closes it, so false is returned only after
            // that.
            JOptionPane.showMessageDialog(parent,
                    "The unlimited-strength Java Cryptography Extension could not be enabled for this Java installation.",
                    "Upgrade failed", JOptionPane.ERROR_MESSAGE);
        }
        return success;
    }
}
