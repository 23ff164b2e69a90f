package com.torlatro.client.license;

import com.torlatro.client.ui.HyperlinkLabel;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.commons.utils.ClientLicense;
import com.torlatro.commons.utils.LicenseException;
import com.torlatro.commons.utils.LicensePropertyNotFoundException;
import com.torlatro.commons.utils.LicenseUtils;

import java.awt.Window;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * Static helpers around the client license file kept in the briefcase folder.
 */
public final class License {

    /**
     * Returns true if the installed client license (i.e. client.lic file) is older than the given number of days.
     *
     * @param days days to compare
     * @return true if older, false if not.
     */
    public static boolean isLicenseOlderThanSoManyDays(int days) {
        // A new ClientLicense is built on every call, and this class caches no license state.
        return new ClientLicense(getClientLicenseFileIfExists()).isLicenseOlderThanSoManyDays(days);
    }

    /**
     * Returns true if there is a valid, unexpired client licene installed. False otherwise.
     *
     * @return true if there is a valid unexpired lic installed.
     */
    public static boolean isLicenseValid() {
        return new ClientLicense(getClientLicenseFileIfExists()).isNotExpired();
    }

    /**
     * Returns true only if the installed client license supports offline sync. False otherwise (i.e.
     * if there is no license, if it cannot be read, or anything else).
     * @return true if the client license enables offline sync, otherwise false.
     * @throws LicensePropertyNotFoundException 
     */
    public static boolean isOfflineSyncSupported() throws LicensePropertyNotFoundException {
        try {
            File f = getClientLicenseFileIfExists();
            // With no license file, offline sync is denied before any ClientLicense is built.
            if (f == null || !f.exists()) {
                return false;
            }
            
            ClientLicense scl = new ClientLicense(f);
            
            return scl.supportsOfflineSync();
        } catch (LicenseException e) {
            e.printStackTrace();
            return false; // never let an exception make us permit offline sync
        }
    }
    
    /**
     * Follows the same rules as isOfflineSyncSupported, applied to the other pro features.
     */
    public static boolean areOtherProFeaturesSupported() throws LicensePropertyNotFoundException {
        try {
            File f = getClientLicenseFileIfExists();
            if (f == null || !f.exists()) {
                return false;
            }
            
            ClientLicense scl = new ClientLicense(f);
            
            return scl.supportsOtherProFeatures();
        } catch (LicenseException e) {
            e.printStackTrace();
            return false; // never let an exception make us permit the other pro features
        }
    }
    
    /**
     * Returns the client license file in the briefcase folder, if one exists.
     *
     * @return the installed client license file.
     */
    public static File getClientLicenseFileIfExists() {
        // Callers treat the result as possibly null or not existing.
        return LicenseUtils.getClientLicenseFileIfExists(FileSystemUtils.getBriefcaseFolder());
    }
    
    public static File getLicenseFileLocation() {
        // Fixed target path for a downloaded license. Unlike getClientLicenseFileIfExists, the
        // file need not exist yet.
        return new File(FileSystemUtils.getBriefcaseFolder(), "client.lic");
    }
    
    /**
     * If offline sync is missing, offers to update the license. Returns true only when the current
     * or newly installed license supports offline sync. Every other path returns false, and an
     * invalid new license ends the application.
     */
    public static boolean isOfflineSyncSupported (Window parentWindow) {
        
        boolean supported;
        
        try {
            supported = isOfflineSyncSupported();
        } catch (LicensePropertyNotFoundException e) {
            supported = false;
        }
        
        if (supported) {
            return true;
        }
        
        JComponent[] messages = new JComponent[] {
                ComponentUtils.createHtmlLabel("I'm sorry, but your Fieldform subscription does not include offline sync capability.<br/>" +
                        "Please see the manage subscription page for details and upgrade options."),
                new HyperlinkLabel("Manage Subscription", "https://account.vendor.example/private/manage-subscription.html"),
                ComponentUtils.createHtmlLabel("If you have recently updated your subscription, click the \"Update local license...\" button below.")
        };
        
        String[] options = { "Close", "Update local license..." };
        
        // The default button is "Update local license...", which is index 1. Closing the dialog
        // returns CLOSED_OPTION (-1) and is handled like "Close".
        int selectOne = JOptionPane.showOptionDialog(parentWindow, ComponentUtils.createMessage(messages),
                "Feature not supported...", JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        
        if (selectOne == 1) {
            // then attempt to authenticate & download new license file
            LicenseVerificationDialog loginDialog = new LicenseVerificationDialog(parentWindow);
            ComponentUtils.centerWindowInScreen(loginDialog);
            loginDialog.setVisible(true);
            Boolean validLicenseInstalled = loginDialog.getValidLicenseInstalled();
            
            // if user clicked cancel, install was canceled
            if (validLicenseInstalled == null) {
                return false;
            }
            
            // if installed license is not valid, exit the application
            if (!validLicenseInstalled) {
                System.exit(0);
                return false;
            }
                        
            // check the newly installed license and explain if offline sync is still unavailable
            try {
                // The license is checked again, since a newly installed one may still lack offline
                // sync.
                supported = isOfflineSyncSupported();
                
                if (!supported) {
                    JOptionPane.showMessageDialog(parentWindow, ComponentUtils.createMessage(new JComponent[] {
                            ComponentUtils.createHtmlLabel("I'm sorry, but your Fieldform subscription does not support offline sync."),
                            ComponentUtils.createHtmlLabel("Please login to the manage subscription page to view your subscription and upgrade options."),
                            new HyperlinkLabel("Manage Subscription", "https://account.vendor.example/private/manage-subscription.html")
                    }), "Feature not supported...", JOptionPane.ERROR_MESSAGE);
                }
            } catch (LicensePropertyNotFoundException e) {
                // A missing property gets its own message, separate from a plain "not supported".
                supported = false;
                
                JOptionPane.showMessageDialog(parentWindow, ComponentUtils.createMessage(new JComponent[] {
                        ComponentUtils.createHtmlLabel("I'm sorry, but this feature requires that your server be v1.22 or higher,<br/>" +
                                "and it requires that your subscription support offline sync. "),
                        ComponentUtils.createHtmlLabel("Please contact Fieldform support to request an upgrade."),
                        new HyperlinkLabel("Contact Support", "https://account.vendor.example/support/contact-support.html")
                }), "Upgrade required...", JOptionPane.ERROR_MESSAGE);
            }
            
            if (!supported) {
                return false;
            }
        } else {
            return false;
        }
        
        return true;
    }
}
