/*
 * Downloads the client license file from the server named in the connection info and reports
 * progress and outcome to a listener. downloadLicense does the HTTP work: it sends credentials
 * when a username is set, writes a 200 response body to the license file location, and turns a 403
 * or 401 into an error message. handleResult then checks whether the installed license is valid
 * and picks the matching listener callback. execute runs both steps on the calling thread and
 * turns any exception into an error result; LicenseDownloadWorker runs the same two steps with the
 * download on a background thread.
 */
package com.torlatro.client.license;

import com.torlatro.client.util.ClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.ui.MessageStrings;
import org.vellalia.briefcase.util.WebUtils;

public class LicenseDownloader {

    public static final int LICENSE_DOWNLOAD_MAX_REDIRECTS = 3;

    // receives the progress messages and the outcome of the download
    private final LicenseDownloadListener licenseDownloadListener;

    /**
     * Supplies the download URL, the HTTP client, the shared HTTP context and the credentials.
     */
    private final ServerConnectionInfo serverInfo;

    public LicenseDownloader(LicenseDownloadListener licenseDownloadListener,
            ServerConnectionInfo serverInfo) {

        this.licenseDownloadListener = licenseDownloadListener;
        this.serverInfo = serverInfo;
    }

    public void execute() {
        LicenseDownloadResult result;
        try {
            result = downloadLicense();
        } catch (Exception e) {
            e.printStackTrace();
            result = new LicenseDownloadResult();
            result.setErrorMessage("Error on automatic download of the license: " + e.getMessage());
        }

        handleResult(result);
    }

    protected LicenseDownloadResult downloadLicense() throws Exception {
        
        LicenseDownloadResult result = new LicenseDownloadResult();

        // Sent before any network work, so the listener shows activity even if URL building or the
        // request fails.
        publishProgress("Downloading new Sync license file...");
        String downloadUrl = ClientUtils.createLicenseDownloadUrl(serverInfo);
        URI u = new URL(downloadUrl).toURI();
        String errorMessage = null;

        HttpGet req = WebUtils.createOpenRosaHttpGet(u);
        HttpClient httpclient = serverInfo.getHttpClient();
        HttpContext localContext = serverInfo.getHttpContext();

        // Skipped when the username is null or empty, which leaves any credentials already in the
        // context untouched.
        if (serverInfo.getUsername() != null && serverInfo.getUsername().length() != 0) {
            if (!WebUtils.hasCredentials(localContext, serverInfo.getUsername(),
                    u.getHost())) {
                // drop the cached, out-of-date credentials
                WebUtils.clearAllCredentials(localContext);
                
                // now add the current credentials (rather than what's
                // in the cache)
                WebUtils.addCredentials(localContext, serverInfo.getUsername(),
                        serverInfo.getPassword(), u.getHost());
            }
        }
        
        WebUtils.setSctoHeaders(req);

        // Uses the shared context, so credentials added above stay cached for later requests on
        // the same server info.
        HttpResponse response = httpclient.execute(req, localContext);

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 200) {
            // Overwrites client.lic in the briefcase folder, replacing any license already
            // installed there.
            File licenseFile = License.getLicenseFileLocation();

            FileOutputStream f = null;
            try {
                f = new FileOutputStream(licenseFile);

                IOUtils.copy(response.getEntity().getContent(), f);

                f.flush();
            } finally {
                // Runs even when the copy throws; the exception still propagates and the caller
                // turns it into an error result.
                IOUtils.closeQuietly(f);
            }

            // Reached only after the whole body was copied without an exception.
            result.setDownloadedLicense(true);
        } else if (statusCode == 403) {
            errorMessage = "I'm sorry but this user doesn't have permission to download a new "
                    + "license file.";
        } else if (statusCode == 401) {
            // Picks the message in this order: the expired-credentials header, then the
            // external-auth header, then the generic 401 text. If the external-auth header is
            // present but blank, the flag is still true while the generic text is used.
            String expiredCredentialsMsg = null;
            boolean externalAuthRequired = false;

            Header scto_expired_credentials_header = response
                    .getFirstHeader("X-SCTO-EXPIRED_CREDENTIALS");
            if (scto_expired_credentials_header != null) {
                expiredCredentialsMsg = scto_expired_credentials_header.getValue();
            }

            // did we get a message?
            if (StringUtils.isBlank(expiredCredentialsMsg)) {
                Header scto_ext_auth_header = response.getFirstHeader("X-SCTO-EXT-AUTH");
                if (scto_ext_auth_header != null) {
                    expiredCredentialsMsg = scto_ext_auth_header.getValue();
                    externalAuthRequired = true;
                }
            }

            // did we still not get a message?
            if (StringUtils.isBlank(expiredCredentialsMsg)) {
                expiredCredentialsMsg = MessageStrings.INVALID_URL_ERROR_MESSAGE_401;
            }

            result.setExternalAuthRequired(externalAuthRequired);
            errorMessage = expiredCredentialsMsg;
        }
    
        // Any other status, such as 404 or 500, reaches here with a null message and
        // downloadedLicense false.
        result.setErrorMessage(errorMessage);

        return result;
    }

    protected void handleResult(LicenseDownloadResult result) {
        // Validity is checked after the file is written, so a downloaded but expired license goes
        // to onInvalidLicenseInstalled rather than to the error path.
        if (result.isDownloadedLicense()) {
            if (License.isLicenseValid()) {
                licenseDownloadListener.onValidLicenseInstalled("Successfully installed a " + "new license file!");
            } else {
                licenseDownloadListener.onInvalidLicenseInstalled("I'm sorry. Because your subscription " + "to Fieldform has ended, you may not continue "
                        + "using this client software.");
            }
        } else {
            licenseDownloadListener.onLicenseDownloadError(result);
        }
    }

    /**
     * Forwards on the calling thread; downloadLicense calls it directly, so under
     * LicenseDownloadWorker the first message comes from the background thread.
     */
    public void publishProgress(String progressMessage) {
        licenseDownloadListener.setProgressMessage(progressMessage);
    }
    
}
