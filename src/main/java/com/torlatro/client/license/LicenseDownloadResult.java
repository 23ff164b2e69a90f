package com.torlatro.client.license;

/**
 * Outcome of one download attempt. By default no license was downloaded and there is no message.
 * downloadLicense leaves the message null for statuses other than 200, 401 and 403.
 */
public class LicenseDownloadResult {

    /**
     * Was a license downloaded successfully?
     */
    private boolean downloadedLicense = false;

    /**
     * If downloadedLicense is false, then the errorMessage will be a message describing 
     * why the download failed.
     */
    private String errorMessage;

    /**
     * If downloadedLicense is false because of a 401 on the download, then this tells 
     * whether the server asked for external authentication.
     */
    private boolean externalAuthRequired;

    public boolean isDownloadedLicense() {
        return downloadedLicense;
    }

    public void setDownloadedLicense(boolean downloadedLicense) {
        this.downloadedLicense = downloadedLicense;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isExternalAuthRequired() {
        return externalAuthRequired;
    }

    public void setExternalAuthRequired(boolean externalAuthRequired) {
        this.externalAuthRequired = externalAuthRequired;
    }
}
