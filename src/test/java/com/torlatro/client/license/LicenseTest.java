/*
 * Checks that the client's License refuses every licence file placed in the storage folder: no
 * file, an unparsable file, files that claim every feature, and a file fetched by
 * LicenseDownloader from a local HTTP server. Before each test, preferences are cleared and the
 * storage directory is pointed at a fresh temporary folder, so License reads client.lic from
 * there. assertRefused holds the three checks that together make up a refusal.
 */
package com.torlatro.client.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.util.WebUtils;

import com.sun.net.httpserver.HttpServer;
import com.torlatro.commons.utils.LicensePropertyNotFoundException;

/**
 * The licence in the storage folder is refused whatever it holds; no licence file passes.
 */
public class LicenseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File licenseFile;

	@Before
	public void storageFolder() throws Exception {
		// Clearing the preferences node keeps a storage directory or other setting left by an
		// earlier test out of this one.
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		BriefcasePreferences.setBriefcaseDirectoryProperty(tmp.getRoot().getAbsolutePath());
		File storage = new File(tmp.getRoot(), "TorlaTro Sync Storage");
		assertTrue(storage.mkdir());
		// Only write() or a download creates this file, so the first check in the refusal test
		// runs with no licence at all.
		licenseFile = new File(storage, "client.lic");
	}

	@Test
	public void missingUnreadableExpiredAndUnsignedLicencesAreRefused() throws Exception {
		assertRefused();
		write("supportsOfflineSync=\\uZZZZ\n"); // unreadable: a malformed escape
		assertRefused();
		// both claim every feature; neither carries anything that could be verified
		for (String expiry : new String[] { "expires=2001-01-01", "expires=2999-12-31" }) {
			write(expiry + "\nsupportsOfflineSync=true\nsupportsOtherProFeatures=true\n");
			assertRefused();
			assertFalse(License.areOtherProFeaturesSupported());
		}
	}

	@Test(expected = LicensePropertyNotFoundException.class)
	public void aLicenceWithoutTheOfflineSyncPropertyRaisesPropertyNotFound() throws Exception {
		// ServerSource reads this as a licence from a server older than v1.22 and downloads anew
		write("expires=2999-12-31\n");
		License.isOfflineSyncSupported();
	}

	@Test
	public void aDownloadedLicenceThatCannotBeVerifiedIsReportedInvalid() throws Exception {
		// A free loopback port is bound, and a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/goto.html", exchange -> {
			byte[] body = "supportsOfflineSync=true\n".getBytes(StandardCharsets.UTF_8);
			// The length is given before the body is written, so the reply is sent with a fixed
			// Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		List<String> outcome = new ArrayList<String>();
		try {
			ServerConnectionInfo sci = new ServerConnectionInfo("http://127.0.0.1:" + server.getAddress().getPort(),
					"user@demo.example", "secret".toCharArray(), false);
			sci.setHttpClient(WebUtils.createHttpClient(60000, 3));
			sci.setHttpContext(WebUtils.createHttpContext());
			// outcome is checked as soon as execute() returns, so the test depends on the listener
			// callbacks having run by then. Only a single "invalid" entry, with no "valid" and no
			// error, passes.
			new LicenseDownloader(new LicenseDownloadListener() {
				public void setProgressMessage(String message) {
				}

				public void onValidLicenseInstalled(String message) {
					outcome.add("valid");
				}

				public void onInvalidLicenseInstalled(String message) {
					outcome.add("invalid");
				}

				public void onLicenseDownloadError(LicenseDownloadResult result) {
					outcome.add("error: " + result.getErrorMessage());
				}
			}, sci).execute();
		} finally {
			// The server is stopped even if the download throws, and stop(0) does not wait for
			// open exchanges.
			server.stop(0);
		}
		assertEquals("[invalid]", outcome.toString());
		// A licence reported as invalid is still left on disk, and it is still refused afterwards.
		assertTrue(licenseFile.isFile());
		assertRefused();
	}

	private void write(String content) throws Exception {
		// ISO-8859-1 is the encoding Properties.load(InputStream) uses, so each byte written here
		// is read back as the same character.
		Files.write(licenseFile.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void assertRefused() throws Exception {
		assertFalse(License.isLicenseValid());
		// A refused licence also counts as older than 30 days.
		assertTrue(License.isLicenseOlderThanSoManyDays(30));
		assertFalse(License.isOfflineSyncSupported());
	}
}
