/*
 * Shows a modal prompt that offers to fetch the add-on file from the configured server, then
 * downloads it on a background worker while a progress bar and label track the bytes received.
 * download() builds the dialog, centres it and blocks in setVisible until the dialog is disposed,
 * then returns addOnDownloaded, which only onDownloadFinished and cancel set. The Download button
 * resolves a server name, disables itself and starts DownloadSwingWorker. Cancel either signals
 * that worker or closes the dialog directly. The worker writes the response body to a file named
 * by getRequiredFilename, reports progress through publish and process, and ends in done, which
 * closes the dialog with the outcome.
 */
package com.torlatro.client.xlsform;

import com.torlatro.client.ui.EscapableWindow;
import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.ServerNameMissingException;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.util.WebUtils;

/**
 * A dialog to download the TorlaTro Sync add-on
 * 
 */
public class AddonDownloaderDialog extends JDialog implements EscapableWindow,
    ActionListener {

    /**
     * Passed as is to WebUtils.createHttpClient when the worker builds its client.
     */
    public static final int SERVER_CONNECTION_TIMEOUT = 60000;

    /**
     * Used both as the button text and as its action command, which actionPerformed compares
     * against.
     */
    public static final String DOWNLOAD_COMMAND = "Download";

    public static final String CANCEL_COMMAND = "Cancel";

    /**
     * Read by download() after the modal dialog closes; stays false unless the worker's result was
     * true.
     */
    private boolean addOnDownloaded = false;

    private final PyxformAddon pyxformAddon;

    private final JProgressBar progressBar;

    private final JLabel lblProgress;

    private final JButton downloadButton;

    private final JComponent loadingLabel;

    /**
     * Null until the first Download click; actionPerformed uses this to decide whether Cancel
     * signals a running download or just closes the dialog.
     */
    private SwingWorker<Boolean, Integer> downloadSwingWorker;

    public boolean isAddOnDownloaded() {
        return addOnDownloaded;
    }

    /**
     * Creates and shows the downloader dialog. The returned boolean indicates
     * whether the add-on was actually downloaded or not.
     * 
     * @param pyxformAddon
     *            the add-on to download.
     * @param parent
     *            the parent of the window.
     * @return whether the add-on was downloaded or not.
     */
    public static boolean download(
        PyxformAddon pyxformAddon,
        Window parent) {
        AddonDownloaderDialog downloader =
            new AddonDownloaderDialog(parent, pyxformAddon);
        ComponentUtils.centerWindowInScreen(downloader);
        // Blocks here because the dialog is document-modal, so the flag read on the next line
        // reflects how the dialog was closed.
        downloader.setVisible(true);
        return downloader.isAddOnDownloaded();
    }

    /**
     * Creates the downloader dialog.
     * 
     * @param parent
     *            the parent of the window.
     * @param pyxformAddon
     *            the add-on to download.
     */
    public AddonDownloaderDialog(Window parent, PyxformAddon pyxformAddon) {
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        this.pyxformAddon = pyxformAddon;

        String text;
        
        // Any status other than NOT_DOWNLOADED, DOWNLOADED_UPDATED included, gets the "updated
        // version" wording.
        if (pyxformAddon.getPyxformAddonStatus().equals(PyxformAddonStatus.NOT_DOWNLOADED)) {
            text = "This feature requires a TorlaTro Sync add-on "
                + "that can be downloaded from your server. Do you want to have "
                + "Sync download this for you?";
        } else {
            text = "This feature requires a TorlaTro Sync add-on "
                    + "that can be downloaded from your server. This add-on "
                    + "has been updated. Do you want to have "
                    + "Sync download the updated version for you?";
        }

        setTitle("Add-on required...");
        setBounds(100, 100, 400, 250);
        setResizable(false);
        getContentPane().setLayout(new BorderLayout());

        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        GridBagLayout gblContentPanel = new GridBagLayout();
        contentPanel.setLayout(gblContentPanel);

        JTextArea label = ComponentUtils.createWrappedLabel(text);
        GridBagConstraints gbcLabel = new GridBagConstraints();
        gbcLabel.weightx = 1.0;
        gbcLabel.insets = new Insets(0, 5, 5, 0);
        gbcLabel.fill = GridBagConstraints.BOTH;
        gbcLabel.gridx = 0;
        gbcLabel.gridy = 0;
        contentPanel.add(label, gbcLabel);

        // Starts as "0/0" and is replaced with kilobyte counts once the response size is known.
        lblProgress = new JLabel("0/0");
        GridBagConstraints gbcLblProgress = new GridBagConstraints();
        gbcLblProgress.anchor = GridBagConstraints.SOUTHWEST;
        gbcLblProgress.insets = new Insets(0, 5, 5, 0);
        gbcLblProgress.weightx = 1;
        // The vertical weight makes this row take spare height, and the south-west anchor keeps
        // the label at the bottom of its cell.
        gbcLblProgress.weighty = 1;
        gbcLblProgress.gridx = 0;
        gbcLblProgress.gridy = 1;
        contentPanel.add(lblProgress, gbcLblProgress);

        progressBar = new JProgressBar();
        GridBagConstraints gbcProgressBar = new GridBagConstraints();
        gbcProgressBar.insets = new Insets(0, 5, 5, 0);
        gbcProgressBar.fill = GridBagConstraints.HORIZONTAL;
        gbcProgressBar.weightx = 1;
        gbcProgressBar.gridx = 0;
        gbcProgressBar.gridy = 2;
        contentPanel.add(progressBar, gbcProgressBar);

        JTextArea hintText = ComponentUtils
            .createHint("NOTE: The add-on will be downloaded in the same place as TorlaTro Sync "
                + "itself so that it can be used. If you are planning to move TorlaTro Sync then "
                + "please also move the add-on file so that you will not have to download it again.");
        GridBagConstraints gbcHintText = new GridBagConstraints();
        gbcHintText.insets = new Insets(0, 5, 5, 0);
        gbcHintText.fill = GridBagConstraints.HORIZONTAL;
        gbcHintText.weightx = 1;
        gbcHintText.gridx = 0;
        gbcHintText.gridy = 3;
        contentPanel.add(hintText, gbcHintText);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
        getContentPane().add(buttonPane, BorderLayout.SOUTH);

        // Hidden until a download starts; setUIEnabled always shows it in the opposite state to
        // the Download button.
        loadingLabel = ComponentUtils.createLoadingLabel();
        loadingLabel.setVisible(false);
        buttonPane.add(loadingLabel);

        downloadButton = new JButton(DOWNLOAD_COMMAND);
        downloadButton.setActionCommand(DOWNLOAD_COMMAND);
        downloadButton.addActionListener(this);
        buttonPane.add(downloadButton);
        // Pressing Enter in the dialog triggers Download.
        getRootPane().setDefaultButton(downloadButton);

        JButton cancelButton = new JButton(CANCEL_COMMAND);
        cancelButton.setActionCommand(CANCEL_COMMAND);
        cancelButton.addActionListener(this);
        buttonPane.add(cancelButton);
    }

    /**
     * dispose releases the window and ends the modal wait in download().
     */
    protected void closeDialog() {
        this.dispose();
        this.setVisible(false);
    }

    /*
     * Listener for download and cancel buttons
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (DOWNLOAD_COMMAND.equals(cmd)) {
            // The saved server name is used if present. Otherwise the user is asked, and a
            // ServerNameMissingException closes the dialog with no download.
            String serverName =
                BriefcasePreferences.getAggregate10ClientName();
            if (StringUtils.isBlank(serverName)) {
                try {
                    serverName = ClientUtils.promptForServerNameAndSave(this);
                } catch (ServerNameMissingException e) {
                    cancel();
                    return;
                }
            }
            // Download is disabled before the worker starts, so a second click cannot launch a
            // parallel download; Cancel stays active.
            setUIEnabled(false);
            downloadSwingWorker = new DownloadSwingWorker(serverName);
            downloadSwingWorker.execute();
        } else if (CANCEL_COMMAND.equals(cmd)) {
            if (downloadSwingWorker != null) {
                // cancel(false) does not interrupt the worker thread. The copy loop notices the
                // cancel at its next buffer, and done then closes the dialog.
                downloadSwingWorker.cancel(false);
            } else {
                cancel();
            }
        }
    }

    private void setUIEnabled(boolean flag) {
        downloadButton.setEnabled(flag);
        loadingLabel.setVisible(!flag);
    }

    /**
     * Appends "/client/" and the URL-encoded add-on file name to the server URL; URLEncoder turns
     * spaces into "+" and escapes other reserved characters.
     */
    private String createDownloadUrl(String serverName)
        throws UnsupportedEncodingException {
        String result =
            ClientUtils.createServerUrl(serverName)
                + "/client/"
                + URLEncoder.encode(pyxformAddon.getRequiredFilename(), "UTF-8");
        return result;
    }

    /**
     * Fired after the download process is finished.
     * 
     * @param downloadSuccess
     *            whether the download was successful or not.
     */
    protected void onDownloadFinished(boolean downloadSuccess) {
        // The flag is set before closing, so download() sees the final value when setVisible
        // returns.
        this.addOnDownloaded = downloadSuccess;
        closeDialog();
    }

    /**
     * Cancels this download.
     */
    protected void cancel() {
        this.addOnDownloaded = false;
        closeDialog();
    }

    @Override
    public void onEscPressed() {
        // Closes the dialog without touching any running worker.
        cancel();
    }

    private class DownloadSwingWorker extends SwingWorker<Boolean, Integer> {

        private String serverName;

        /**
         * Total response size in kilobytes, rounded to one decimal; written on the worker thread
         * and read when the progress label is updated.
         */
        private float size;

        private DownloadSwingWorker(String serverName) {
            this.serverName = serverName;
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            // Runs off the event thread, so the blocking request and file copy do not freeze the
            // dialog.
            HttpClient httpclient = WebUtils.createHttpClient(SERVER_CONNECTION_TIMEOUT);
            String url = createDownloadUrl(serverName);
            HttpResponse response =
                httpclient.execute(WebUtils.createOpenRosaHttpGet(new URL(url)
                    .toURI()));
            StatusLine status = response.getStatusLine();
            int code = status.getStatusCode();
            if (code == HttpStatus.SC_OK) {
                HttpEntity respEntity = response.getEntity();
                final long contentLength = respEntity.getContentLength();

                // Converts bytes to kilobytes at one decimal, rounding half up: a length of 5000
                // gives 5000/1024 = 4.88, shown as 4.9.
                size =
                    new BigDecimal(contentLength / 1024f).setScale(1,
                        RoundingMode.HALF_UP).floatValue();

                // the components are changed on the event thread
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The bar's maximum is the byte count, matching the cumulative byte totals
                        // published during the copy.
                        progressBar.setMaximum((int) contentLength);
                        lblProgress.setText("Downloading... 0/" + size + " KB");
                    }
                });
                InputStream input = null;
                FileOutputStream output = null;
                // A relative path, so the file is resolved against the process's working
                // directory.
                File destFile =
                    new File(pyxformAddon.getRequiredFilename());
                try {
                    input = respEntity.getContent();
                    output = new FileOutputStream(destFile);
                    byte[] buffer = new byte[4096];
                    int n = 0;
                    int total = 0;
                    // A read may return fewer than 4096 bytes; n holds the count actually read,
                    // and only those bytes are written.
                    while (-1 != (n = input.read(buffer))) {
                        // Checked before each write, so a cancel takes effect after at most one
                        // more buffer has been read.
                        if (isCancelled()) {
                            // Download cancelled. return quit.
                            return Boolean.FALSE;
                        }
                        output.write(buffer, 0, n);
                        total += n;
                        // Publishes the running total rather than the chunk size, so process can
                        // show it directly.
                        publish(total);
                    }
                } finally {
                    IOUtils.closeQuietly(output);
                    // A cancelled download leaves a partial file, which is removed here after the
                    // output is closed. If deletion fails, the file is scheduled for removal when
                    // the JVM exits.
                    if (isCancelled()) {
                        if (!destFile.delete()) {
                            destFile.deleteOnExit();
                        }
                    }
                }
            } else {
                // The Runnable captures status and code, so the error dialog can be built later on
                // the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(AddonDownloaderDialog.this,
                            "Cannot download add-on:" + ClientUtils.LINE_SEPARATOR
                                + ClientUtils.LINE_SEPARATOR + "Reason: "
                                + status.getReasonPhrase() + " (" + code + ")",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    }
                });
                // Returning false makes done close the dialog as not downloaded.
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        protected void process(List<Integer> chunks) {
            // the latest count published
            int n = chunks.get(chunks.size() - 1);
            // Several publish calls can be merged into one process call on the event thread; only
            // the last and largest total matters.
            progressBar.setValue(n);
            // Uses the same kilobyte rounding as size: 2048 bytes shows as 2.0 KB.
            float progress =
                new BigDecimal(n / 1024f).setScale(1, RoundingMode.HALF_UP)
                    .floatValue();
            lblProgress.setText("Downloading... " + progress + "/" + size
                + " KB");
        }

        @Override
        protected void done() {
            try {
                // get() rethrows a worker failure wrapped in ExecutionException, or throws
                // CancellationException after Cancel, so this path sees only normal completion.
                Boolean downloadSuccess = get();
                // The controls are re-enabled only on this path; the catch branch closes the
                // dialog without doing so.
                setUIEnabled(true);
                onDownloadFinished(downloadSuccess);
            } catch (Exception e) {
                // Download was cancelled: ignore. Otherwise, show the error.
                if (!(e instanceof CancellationException)) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(AddonDownloaderDialog.this,
                        "Error while downloading offline-validation add-on."
                            + ClientUtils.LINE_SEPARATOR
                            + ClientUtils.LINE_SEPARATOR + "Reason: "
                            + e.getMessage(), "Error.",
                        JOptionPane.ERROR_MESSAGE);

                }
                // Every failure, cancellation included, closes the dialog with addOnDownloaded
                // false.
                onDownloadFinished(false);
            }
        }
    }
}
