package com.torlatro.client.util;

import com.torlatro.client.webserver.WebServer;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * Some commonly used methods for Client projects.
 *
 */
public final class ClientUtils {
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");
  public static final String FORM_BACKUP_SUFFIX = "_BACKUP";

  /**
   * Removes text in the given text up to and including the first character of
   * the first occurrence of the given token.
   *
   * @param text
   *          the text to remove text from
   * @param token
   *          the token to indicate how much text to remove
   * @return the remaining text, or the given text if it doesn't contain the token
   */
  public static String removeTextUpTo(final String text, final String token) {
    // Drops everything up to and including only the first character of the token, e.g. ("a::b",
    // "::") gives index 1 + 1 = 2, so ":b". An empty token always matches at 0 and drops the first
    // character.
    String result = text;

    if (text.contains(token)) {
      final int startIndex = text.indexOf(token) + 1;
      result = text.substring(startIndex);
    }

    return result;
  }

  public static Window getActiveWindow() {
    // Prefers the focused window and falls back to the active one; both can be null when no
    // application window is active.
    Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
    if (activeWindow == null) {
      activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }
    return activeWindow;
  }

  /**
   * Returns the first unused name counting from 1, e.g. "survey_BACKUP1", then "survey_BACKUP2".
   * Nothing is created, so the caller must create the file.
   */
  public static File getNextAvailableBackupLocation(final String formName) {
    int backupCount = 1;

    File backupFormFile =
        new File(FileSystemUtils.getBackupFormsFolder(),
            formName + FORM_BACKUP_SUFFIX + String.valueOf(backupCount));

    // Only checks upward from 1, so a gap is reused: if BACKUP1 is free it is returned even when
    // BACKUP2 exists.
    while (backupFormFile.exists()) {
      ++backupCount;
      backupFormFile =
          new File(FileSystemUtils.getBackupFormsFolder(),
              formName + FORM_BACKUP_SUFFIX + String.valueOf(backupCount));
    }

    return backupFormFile;
  }

  /**
   * Generates the URL for the given server name or IP address.
   *
   * @param serverName
   *          the server name or IP address of the TorlaTro server
   * @param onLocalhost
   *          whether to connect over http to port 7968 of the given host
   * @return the full URL including the protocol prefix.
   */
  public static String createServerUrl(final String serverName, final boolean onLocalhost) {
    // Null, empty and whitespace-only names are rejected before any URL is built.
    if (serverName == null || serverName.trim().equals("")) {
      throw new IllegalArgumentException("Please enter your serverName name in the Server field.");
    }

    String fullUrl;

    if (onLocalhost) {
      // The local URL keeps the name as given, untrimmed and in its original case.
      fullUrl = "http://" + serverName + ":" + WebServer.OFFLINE_SYNC_PORT;
    } else {
      // One server is hosted under a different domain than the others.
      final String serverNameLowerCase = serverName.trim().toLowerCase();

      if ("ifmr-tanjore".equals(serverNameLowerCase)) {
        fullUrl = String.format("https://%s.appspot.com", serverNameLowerCase);
      } else {
        fullUrl = String.format(getServerUrlPattern(), serverNameLowerCase);
      }
    }

    return fullUrl;
  }

  /**
   * Generates the URL for the given server name or IP address.
   *
   * @param serverName
   *          the server name or IP address of the TorlaTro server
   * @return the full URL including the https:// prefix.
   */
  public static String createServerUrl(final String serverName) {
    return createServerUrl(serverName, false);
  }

  /**
   * Prompts user to enter the server name and saves it to preferences.
   *
   * @param window
   *          the window to display the popup dialog over
   * @return the server name entered by the user
   */
  public static String promptForServerNameAndSave(final Window window)
      throws ServerNameMissingException {

    String serverName;

    // Re-prompts on blank input; Cancel returns null and aborts with an exception instead.
    do {
      serverName = JOptionPane.showInputDialog(window, "Please enter your TorlaTro server name:");

      if (serverName == null) {
        throw new ServerNameMissingException();
      }

    } while (serverName.trim().length() == 0);

    // Saved untrimmed, exactly as typed.
    BriefcasePreferences.setAggregate10ClientName(serverName);

    return serverName;
  }

  /**
   * Retrieve the form list path from system properties or configuration
   * property.
   *
   * @return the value of the form list path
   */
  public static String getFormListPath() {
    String formListPath = System.getProperty("formListPath");

    // A non-blank system property overrides the configuration file and is trimmed; a blank one is
    // ignored.
    if (formListPath != null && formListPath.trim().length() > 0) {
      formListPath = formListPath.trim();
    } else {
      formListPath =
          Config.getConfigurationProperty("formListPath",
              "TorlaTro_formlist");
    }

    return formListPath;
  }

  /**
   * Retrieve the server URL pattern from system properties or configuration
   * property: a format whose %s takes the server name, e.g.
   * "https://%s.syncserver.example". A pattern without %s names one server
   * for every name, e.g. "http://127.0.0.1:8089" for a stand-in.
   *
   * @return the value of the server URL pattern
   */
  public static String getServerUrlPattern() {
    String serverUrlPattern = System.getProperty("serverUrlPattern");

    if (serverUrlPattern != null && serverUrlPattern.trim().length() > 0) {
      serverUrlPattern = serverUrlPattern.trim();
    } else {
      serverUrlPattern =
          Config.getConfigurationProperty("serverUrlPattern",
              "https://%s.syncserver.example");
    }

    return serverUrlPattern;
  }

  public static String createLicenseDownloadUrl(final ServerConnectionInfo connection)
      throws UnsupportedEncodingException {

    // Yields "/goto.html?next=%2Fsupport%2Flicense%2Fclient.html"; the slashes are
    // percent-encoded.
    final String nextUrl = "/goto.html?next=" + URLEncoder.encode("/support/license/client.html", "UTF-8");

    String baseUrl = connection.getUrl();

    if (baseUrl.endsWith("/")) {
      baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    }

    return baseUrl + nextUrl;
  }
}
