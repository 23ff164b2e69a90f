/*
 * Asks the user for a server name, user name and password, and uses them to fetch and check a
 * license in the background. Clicking OK, pressing Enter, or an action in the details panel calls
 * downloadLicense. It validates and saves the input, disables the controls and starts a
 * LicenseDownloadWorker with this dialog as its listener. The worker's outcome comes back through
 * the listener callbacks. Success or an invalid license records the result in
 * validLicenseInstalled and closes the dialog. A download error re-enables the controls and then
 * either offers external authentication or asks whether to retry.
 */
package com.torlatro.client.license;

import com.torlatro.client.ui.EscapableWindow;
import com.torlatro.client.ui.InternetOptionsDialog;
import com.torlatro.client.ui.LocalSyncFrame;
import com.torlatro.client.ui.ServerConnectionDetailsPanel;
import com.torlatro.client.userinput.InputHandler;
import com.torlatro.client.userinput.InvalidInputException;
import com.torlatro.client.userinput.ServerAbstractUserInput;
import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.util.WebUtils;

/**
 * Dialog prompting the user to enter server information. When they do so, the server information is
 * verified and the corresponding license file is downloaded. If the verification is completed, the
 * dialog is closed. If the download fails, the user is asked whether to try again.
 *
 */
public class LicenseVerificationDialog extends JDialog implements EscapableWindow, ActionListener, LicenseDownloadListener {

   /**
    * Used both as the window title and as the title of every message box this dialog shows.
    */
   private static final String LICENSE_VERIFICATION_WINDOW_TITLE = "License verification";

   private static final String OK = "OK";
   /**
    * Action commands let the single actionPerformed method tell the three buttons apart, so each
    * button must keep its matching command.
    */
   private static final String OK_COMMAND = "OkCommand";

   private static final String INTERNET_OPTIONS = "Internet options...";
   private static final String INTERNET_OPTIONS_COMMAND = "InternetOptionsCommand";

   private static final String CANCEL = "Cancel";
   private static final String CANCEL_COMMAND = "CancelCommand";

   private final ServerConnectionDetailsPanel serverDetailsP;
   /**
    * Shown only while a download runs, because enableUI sets its visibility to the opposite of the
    * controls' enabled state.
    */
   private final JComponent loadingLabel;
   private final JButton okButton;
   private final JButton internetOptionsButton;
   private final JLabel progressLbl;
   /**
    * Starts as null and is set only by the two license callbacks, so a retry-declined error or a
    * cancel leaves it unchanged.
    */
   private Boolean validLicenseInstalled = null;

   /**
	* True if a valid license is installed (whether it was already installed, or downloaded during this session). Or false if the user attempted
	* to download/verify a license during this session, but a valid one was not found. Or null if the dialog has not yet been opened, or the
	* dialog was closed without a valid license having been installed.
	*/
   public Boolean getValidLicenseInstalled() {
      return validLicenseInstalled;
   }

   /**
    * Every time the dialog is shown, the panel is refreshed and the controls are re-enabled. A
    * dialog reopened after a failed attempt therefore starts usable, with OK enabled only if all
    * fields are filled.
    */
   @Override
   public void setVisible(boolean isVisible) {
      if (isVisible) {
         serverDetailsP.onAdded();
         enableUI(true);
      }

      super.setVisible(isVisible);
   }

   public LicenseVerificationDialog(Window owner) {
      // DOCUMENT_MODAL blocks input to the owner's window tree, and setVisible(true) does not
      // return until the dialog is hidden.
      super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
      setTitle(LICENSE_VERIFICATION_WINDOW_TITLE);
      // Every close path, including the window close box, ends in dispose, so an instance is not
      // meant to be reused after it closes.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setResizable(true);

      setIconImage(Toolkit.getDefaultToolkit().getImage(LicenseVerificationDialog.class.getResource("/surveyctoicon.png")));
      getContentPane().setLayout(new BorderLayout());

      JPanel contentPanel = new JPanel();
      contentPanel.setBorder(new EmptyBorder(15, 15, 15, 15));
      getContentPane().add(contentPanel, BorderLayout.CENTER);
      contentPanel.setLayout(new BorderLayout(0, 0));

      contentPanel.add(ComponentUtils.createWrappedLabel("We need to verify your TorlaTro license before continuing. Please enter your " +
            "server name, user name, and password to continue."), BorderLayout.NORTH);

      serverDetailsP = new ServerConnectionDetailsPanel(new ServerDetailsInputHandler(), false, false);
      serverDetailsP.setPreferredSize(new Dimension(500, 200));
      contentPanel.add(serverDetailsP, BorderLayout.CENTER);

      // A single space rather than empty text keeps the label at its line height, so the layout
      // does not jump when progress text appears.
      progressLbl = new JLabel(" ");
      contentPanel.add(progressLbl, BorderLayout.SOUTH);

      JPanel dummyPanel = new JPanel();
      dummyPanel.setLayout(new BorderLayout());
      JPanel okCancelPanel = new JPanel();
      okCancelPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      dummyPanel.add(okCancelPanel, BorderLayout.CENTER);
      getContentPane().add(dummyPanel, BorderLayout.SOUTH);

      loadingLabel = ComponentUtils.createLoadingLabel();
      okCancelPanel.add(loadingLabel);

      okButton = new JButton(OK);
      okButton.addActionListener(this);
      okButton.setActionCommand(OK_COMMAND);
      okCancelPanel.add(okButton);
      getRootPane().setDefaultButton(okButton); // ENTER will simulate a click

      JButton cancelButton = new JButton(CANCEL);
      cancelButton.setActionCommand(CANCEL_COMMAND);
      cancelButton.addActionListener(this);
      okCancelPanel.add(cancelButton);

      JPanel leftPanel = new JPanel();
      leftPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      dummyPanel.add(leftPanel, BorderLayout.WEST);

      internetOptionsButton = new JButton(INTERNET_OPTIONS);
      internetOptionsButton.addActionListener(this);
      internetOptionsButton.setActionCommand(INTERNET_OPTIONS_COMMAND);
      leftPanel.add(internetOptionsButton);

      // Sizes the window from the panel's 500x200 preferred size plus the label and button rows.
      pack();
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();

      // Dispatches on the action command, not on the source button; an unknown command is ignored.
      if (OK_COMMAND.equals(command)) {
         downloadLicense();
      } else if (CANCEL_COMMAND.equals(command)) {
         closeDialog();
      } else if (INTERNET_OPTIONS_COMMAND.equals(command)) {
         // The options dialog gets this dialog as owner so it stacks above it, and it is centred
         // on screen before being shown.
         InternetOptionsDialog iop = new InternetOptionsDialog(this);
         ComponentUtils.centerWindowInScreen(iop);
         iop.setVisible(true);
      }
   }

   /**
    * OK is enabled only when the details panel reports that every required value is present; this
    * runs after each edit and whenever the UI is re-enabled.
    */
   private void refreshUI() {
      okButton.setEnabled(serverDetailsP.isAllInfoAvailable());
   }

   /**
    * Passing false is used while a download runs: the spinner shows and inputs and buttons are
    * disabled. Passing true restores them, then refreshUI may disable OK again if a field is
    * empty. Cancel is never disabled, so the user can leave during a download.
    */
   private void enableUI(boolean isEnabled) {
      loadingLabel.setVisible(!isEnabled);
      serverDetailsP.setComponentsEnabled(isEnabled);
      okButton.setEnabled(isEnabled);
      internetOptionsButton.setEnabled(isEnabled);

      if (isEnabled) {
         refreshUI();
      }
   }

   @Override
   public void onEscPressed() {
      closeDialog();
   }

   /**
    * Hiding before disposing makes the blocked setVisible(true) call in the caller return; the
    * caller can then read getValidLicenseInstalled.
    */
   private void closeDialog() {
      setVisible(false);
      dispose();
   }

   private void downloadLicense() {
      // Checked here as well as through the OK button's state, because the panel's input handler
      // can call this method directly without going through the button.
      if (!serverDetailsP.isAllInfoAvailable()) {
         return;
      }

      try {
         serverDetailsP.preValidate();
      } catch (InvalidInputException e) {
         JOptionPane.showMessageDialog(this, e.getMessage(), "Invalid input...", JOptionPane.ERROR_MESSAGE);
         return;
      }

      // Input is saved only after pre-validation passes, and before the request starts, so a
      // failed download still keeps what was typed.
      serverDetailsP.persistUserInput();

      enableUI(false);

      ServerConnectionInfo serverInfo = createServerConnectionInfo();
      // The dialog stays disabled until one of the LicenseDownloadListener methods below runs.
      new LicenseDownloadWorker(this, serverInfo).execute();
   }

   /**
    * Builds a fresh connection object, HTTP client and context on each call, so the external-auth
    * path in the error handler gets its own copy. Server name and user name are trimmed and
    * lower-cased, so " MyServer " becomes "myserver" before createServerUrl sees it; the password
    * is left as typed.
    */
   private ServerConnectionInfo createServerConnectionInfo() {
      String serverUrl = ClientUtils.createServerUrl(serverDetailsP.getServerNameField().getText().trim().toLowerCase(), false);
      String userName = serverDetailsP.getUsernameField().getText().trim().toLowerCase();
      char[] password = serverDetailsP.getPasswordField().getPassword();

      ServerConnectionInfo serverInfo = new ServerConnectionInfo(serverUrl, userName, password, false);

      HttpClient httpClient = WebUtils.createHttpClient(60000, 3);
      HttpContext localContext = WebUtils.createHttpContext();

      // When a stored external-auth cookie exists, it is added to the context's cookie store so
      // requests made with this context send it. This assumes the context created just above
      // already holds a store under that attribute.
      BasicClientCookie extAuthCookie = ServerAbstractUserInput.getExtAuthCookie();

      if (extAuthCookie != null) {
         CookieStore cookieStore = (CookieStore) localContext.getAttribute("http.cookie-store");
         cookieStore.addCookie(extAuthCookie);
      }

      serverInfo.setHttpClient(httpClient);
      serverInfo.setHttpContext(localContext);

      return serverInfo;
   }

   /**
    * A valid license ends the session: the result is recorded as true and the dialog closes.
    */
   @Override
   public void onValidLicenseInstalled(String message) {
      System.out.println(message);

      validLicenseInstalled = true;
      closeDialog();
   }

   /**
    * The progress text is cleared and the result is recorded as false before the message box. The
    * dialog then closes, with no option to retry.
    */
   @Override
   public void onInvalidLicenseInstalled(String errorMessage) {
      setProgressMessage(" ");

      validLicenseInstalled = false;
      JOptionPane.showMessageDialog(this, errorMessage, LICENSE_VERIFICATION_WINDOW_TITLE, JOptionPane.INFORMATION_MESSAGE);

      closeDialog();
   }

   /**
    * The controls are re-enabled first so that the dialog is usable whether the user retries or
    * not.
    */
   @Override
   public void onLicenseDownloadError(LicenseDownloadResult downloadResult) {
      String errorMessage = downloadResult.getErrorMessage();

      setProgressMessage(" ");
      enableUI(true);
      serverDetailsP.onAdded();

      // When external authentication is needed, the browser prompt replaces the retry question and
      // the dialog stays open. If building the download URL throws an encoding error, the trace is
      // printed and the normal retry question follows.
      if (downloadResult.isExternalAuthRequired()) {
         final String pleaseRetryMessage = "Do you want to open a browser window so that you can authenticate via your provider and " +
               "download the license file manually?";
         errorMessage = errorMessage + ClientUtils.LINE_SEPARATOR + pleaseRetryMessage;

         ServerConnectionInfo serverInfo = createServerConnectionInfo();

         try {

            LocalSyncFrame.promptForExternalAuthentication(this, serverInfo, errorMessage, ClientUtils.createLicenseDownloadUrl(serverInfo),
                  false);
            return;

         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
      }

      final String errorPrefix = "I'm sorry, but we could not verify your TorlaTro license. ";
      final String errorSuffix = "Would you like to try again?";
      final String backToVerifyQuestion = errorPrefix + ClientUtils.LINE_SEPARATOR + "(error: " + errorMessage + ")" + ClientUtils.LINE_SEPARATOR + ClientUtils.LINE_SEPARATOR + errorSuffix;

      // In JOptionPane, YES_OPTION and OK_OPTION are both 0, so Yes keeps the dialog open for
      // another attempt. No, or closing the box, closes the dialog and leaves
      // validLicenseInstalled as it was.
      int choice = JOptionPane.showConfirmDialog(this, backToVerifyQuestion, LICENSE_VERIFICATION_WINDOW_TITLE, JOptionPane.YES_NO_OPTION);

      if (choice != JOptionPane.OK_OPTION) {
         closeDialog();
      }
   }

   /**
    * Lets the download worker report progress text; the callbacks reset it to a single space when
    * they finish.
    */
   @Override
   public void setProgressMessage(String progressMessage) {
      progressLbl.setText(progressMessage);
   }

   /**
    * Connects the details panel back to this dialog: an action in a field starts the download, and
    * each text change updates whether OK is enabled.
    */
   class ServerDetailsInputHandler implements InputHandler {

      @Override
      public void onActionPerformed(ActionEvent e) {
         downloadLicense();
      }

      @Override
      public void onInputChanged(DocumentEvent e) {
         refreshUI();
      }

   }

}
