/*
 * LicenseDownloader sends progress text through setProgressMessage, then handleResult calls one of
 * the three outcome methods.
 */
package com.torlatro.client.license;

public interface LicenseDownloadListener {
    
    public void setProgressMessage (String message);
    
    public void onValidLicenseInstalled (String message);
    
    public void onInvalidLicenseInstalled (String message);
    
    public void onLicenseDownloadError (LicenseDownloadResult result);
    
}
