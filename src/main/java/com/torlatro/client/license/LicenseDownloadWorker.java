/*
 * Runs LicenseDownloader's blocking download on a SwingWorker background thread and hands the
 * result back on the event thread. Any failure thrown by the download is turned into an error
 * result in done, so handleResult always receives a result object.
 */
package com.torlatro.client.license;

import java.util.List;

import javax.swing.SwingWorker;

import org.vellalia.briefcase.model.ServerConnectionInfo;

public class LicenseDownloadWorker extends SwingWorker<LicenseDownloadResult, String> {
    
    private final LicenseDownloader licenseDownloader;

    public LicenseDownloadWorker(LicenseDownloadListener licenseDownloadListener,
            ServerConnectionInfo serverInfo) {
        
        // reuse the non-swing code
        licenseDownloader = new LicenseDownloader(licenseDownloadListener, serverInfo);
    }

    @Override
    protected LicenseDownloadResult doInBackground() throws Exception {
        return licenseDownloader.downloadLicense();
    }

    @Override
    protected void process(List<String> chunks) {
        // Swing can merge several published messages into one batch; only the first message of
        // each batch reaches the listener.
        if (chunks != null && chunks.size() > 0) {
            licenseDownloader.publishProgress(chunks.get(0));
        }
    }

    @Override
    protected void done() {
        LicenseDownloadResult result;
        try {
            // get rethrows a background failure wrapped in an exception, so it is caught here and
            // replaced by an error result for the listener.
            result = get();
        } catch (Exception e) {
            e.printStackTrace();
            result = new LicenseDownloadResult();
            result.setErrorMessage("Error on manual download of the license: " + e.getMessage());
        }

        licenseDownloader.handleResult(result);
    }

}
