/*
 * Exercises the local Wi-Fi sync server end to end. setUp points local storage at a temporary
 * folder holding one form with a media file, and sets the local network to loopback. It then
 * starts the server with its dialog and shows the dialog from the event thread. Tests fetch the
 * form list, form, manifest and media over HTTP, and push forms from a second folder with
 * TransferToServer as a client would. They answer the dialog's prompts and read its counter labels
 * to see what the server recorded. Closing the dialog stops the server.
 */
package com.torlatro.client.webserver;

import static com.torlatro.Gui.closeAllWindows;
import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;
import static com.torlatro.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlatro.ServerFixture;
import com.torlatro.TestFiles;
import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.network.NetInfo;
import com.torlatro.client.ui.LocalWiFiDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.util.TransferToServer;
import org.vellalia.briefcase.util.WebUtils;

/**
 * Tools › "Sync via local wi-fi network...": the Wi-Fi sync server with its dialog, started as the
 * main window starts them once the licence allows it, serving local storage to devices and taking
 * what another client pushes (TransferToServer in client mode, from a folder outside local
 * storage).
 */
public class WebServerTest {

	/**
	 * Loopback address and port of the server. The expected download, manifest and media URLs are
	 * built from it and compared as exact text, so the server must advertise this same base.
	 */
	private static final String BASE = "http://127.0.0.1:7968";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The storage folder under the preference parent, from which the server serves forms and into
	 * which it writes what is pushed.
	 */
	private File storage;
	/**
	 * A separate folder acting as another client's storage; every pushed form comes from here,
	 * never from local storage.
	 */
	private File other;

	@Before
	public void setUp() throws Exception {
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		// Sets the local network to the single loopback address that the test's requests come
		// from; tearDown clears the property again.
		System.setProperty(NetInfo.LOCAL_NETWORK_PROPERTY, "127.0.0.1/32");
		File parent = tmp.newFolder();
		storage = new File(parent, TestFiles.STORAGE);
		// storeForm returns the form file, so its parent is the form's folder; the CSV placed in
		// its media folder is what the manifest later lists.
		File household = TestFiles.storeForm(parent, "household", TestFiles.form("household", "Household survey", "name", "photo")).getParentFile();
		FileUtils.writeStringToFile(new File(household, "media/villages.csv"), "village\nAlpha\n", "UTF-8");
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());
		other = tmp.newFolder();

		// The dialog is built on the event thread and handed to the server before it is shown.
		LocalWiFiDialog dialog = onEdt(() -> new LocalWiFiDialog(null));
		WebServer.startOfflineSyncServer(dialog);
		// The dialog is shown in a queued task that calls stopServer as soon as setVisible
		// returns; this is how clicking Close ends the server in the first test. invokeLater keeps
		// setUp itself from waiting inside setVisible.
		SwingUtilities.invokeLater(() -> {
			dialog.setVisible(true);
			try {
				WebServer.stopServer();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Tests start only once the dialog is on screen, since their helpers search the open
		// windows for labels, buttons and prompts.
		waitFor(() -> dialog.isShowing());
	}

	@After
	public void tearDown() throws Exception {
		// Windows are closed first, and stopServer runs again here so a server left running by a
		// failed test does not carry into the next one.
		closeAllWindows();
		WebServer.stopServer();
		System.clearProperty(NetInfo.LOCAL_NETWORK_PROPERTY);
	}

	@Test
	public void servesLocalFormsToDevicesTakesSubmissionsAndStopsWhenTheDialogCloses() throws Exception {
		// The advertised version 3 comes from TestFiles.form, and both URLs must be built on BASE.
		String formList = get("/TorlaTro_formlist");
		assertTrue(formList, formList.contains("<form id=\"household\" name=\"Household survey\" version=\"3\" downloadUrl=\""
				+ BASE + "/forms/household/form.xml\" manifestUrl=\"" + BASE + "/forms/household/manifest\"/>"));
		// The served definition must equal the stored form.xml read as UTF-8 text.
		assertEquals(FileUtils.readFileToString(new File(storage, "forms by id/FORMID - household/form.xml"), "UTF-8"),
				get("/forms/household/form.xml"));
		assertTrue(get("/forms/household/manifest").contains("url=\"" + BASE + "/forms/household/media/villages.csv\""));
		assertEquals("village\nAlpha\n", get("/forms/household/media/villages.csv"));
		// After these requests the dialog counts exactly one form definition sent.
		label("Form definitions sent so far: 1");

		// The pushing side gets the same form version and a copy of the server's media. The push
		// therefore sends only submissions, no prompt appears, and the received-definitions
		// counter stays at 0.
		File household = TestFiles.storeForm(other, "household", TestFiles.form("household", "Household survey",
				"name", "photo")).getParentFile();
		FileUtils.copyDirectory(new File(storage, "forms by id/FORMID - household/media"), new File(household, "media"));
		// Two submissions are pushed, one with a JPEG attachment and one without, and both count
		// as new.
		ServerFixture.submission(household, "uuid:w-1", "w1.jpg");
		ServerFixture.submission(household, "uuid:w-2", null);
		assertEquals("Uploaded 2 new submission(s), 0 already on the server", push("household").get());
		// The instance folder replaces the uuid's colon with an underscore: uuid:w-1 is stored
		// under uuid_w-1.
		assertEquals("JPEG uuid:w-1", FileUtils.readFileToString(new File(storage,
				"forms by id/FORMID - household/instances/uuid_w-1/w1.jpg"), "UTF-8"));
		label("Submissions received so far: 2");
		label("Form definitions received so far: 0");

		// a broken submission is an error the dialog hands to the debug log
		List<Object> logged = new ArrayList<Object>();
		EventSubscriber<DebugLogAppendEvent> subscriber = e -> logged.add(e.getMessage());
		// A strong subscription keeps the lambda reachable from the bus; the finally block removes
		// it so it does not outlive this test.
		EventBus.subscribeStrongly(DebugLogAppendEvent.class, subscriber);
		try {
			HttpURLConnection post = (HttpURLConnection) new URL(BASE + "/submission").openConnection();
			post.setDoOutput(true);
			post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
			// The multipart part carries truncated XML as the submission file; the server answers
			// 500, and the dialog passes the error to the debug log as an event.
			post.getOutputStream().write(("--b\r\nContent-Disposition: form-data; name=\"xml_submission_file\"; filename=\"submission.xml\"\r\n\r\n"
					+ "<data id=\r\n--b--\r\n").getBytes("UTF-8"));
			assertEquals(500, post.getResponseCode());
			waitFor(() -> !logged.isEmpty());
		} finally {
			EventBus.unsubscribe(DebugLogAppendEvent.class, subscriber);
		}

		assertTrue(WebServer.isRunning());
		onEdt(() -> {
			// Clicking Close on the event thread ends setVisible in setUp's queued task, which
			// then calls stopServer; waitFor observes the change.
			find(JButton.class, b -> "Close".equals(b.getText())).doClick();
			return null;
		});
		waitFor(() -> !WebServer.isRunning());
	}

	@Test
	public void takesIncomingFormDefinitionsOnlyAsThePromptsAllow() throws Exception {
		// visits exists only in the other folder, so pushing it makes the server ask about a new
		// form.
		File visits = TestFiles.storeForm(other, "visits", TestFiles.form("visits", "Visit log", "place")).getParentFile();
		ServerFixture.submission(visits, "uuid:v-1", null);
		File localVisits = new File(storage, "forms by id/FORMID - visits");

		Future<String> push = push("visits");
		// Declining fails the push with a status ending in the formUpload message and creates no
		// local folder. The second push is accepted, and it stores both the form and its
		// submission.
		answer("A device wants to send data for a new form (form ID visits).", JOptionPane.NO_OPTION);
		assertTrue(push.get(), push.get().endsWith("/formUpload: The new form visits was declined."));
		assertFalse(localVisits.exists());
		push = push("visits");
		answer("A device wants to send data for a new form (form ID visits).", JOptionPane.YES_OPTION);
		assertEquals("Uploaded 1 new submission(s), 0 already on the server", push.get());
		assertTrue(new File(localVisits, "instances/uuid_v-1/submission.xml").isFile());
		label("Form definitions received so far: 1");

		// Version 4 differs from the stored version 3, so the push prompts for a new version;
		// accepting replaces both form.xml and the media CSV.
		File household = TestFiles.storeForm(other, "household", TestFiles.form("household", "Household survey", "name")
				.replace("version=\"3\"", "version=\"4\"")).getParentFile();
		FileUtils.writeStringToFile(new File(household, "media/villages.csv"), "village\nBeta\n", "UTF-8");
		push = push("household");
		answer("A device wants to send data for a new form version (form ID household, version 4).", JOptionPane.YES_OPTION);
		push.get();
		File localHousehold = new File(storage, "forms by id/FORMID - household");
		assertTrue(FileUtils.readFileToString(new File(localHousehold, "form.xml"), "UTF-8").contains("version=\"4\""));
		assertEquals("village\nBeta\n", FileUtils.readFileToString(new File(localHousehold, "media/villages.csv"), "UTF-8"));

		// Same version but changed media: the attachment prompt appears, and declining it leaves
		// the Beta CSV in place while the status reports zero submissions.
		FileUtils.writeStringToFile(new File(household, "media/villages.csv"), "village\nGamma\n", "UTF-8");
		push = push("household");
		answer("An incoming form definition for form ID household has one or more attachments", JOptionPane.NO_OPTION);
		assertEquals("Uploaded 0 new submission(s), 0 already on the server", push.get());
		assertEquals("village\nBeta\n", FileUtils.readFileToString(new File(localHousehold, "media/villages.csv"), "UTF-8"));
		label("Form definitions received so far: 2");
	}

	/** Pushes a form of the other folder as a client on the local wi-fi does; gives its last status. */
	private Future<String> push(String id) throws Exception {
		// The path follows the same layout as local storage: the storage name, then "forms by
		// id/FORMID - " plus the id.
		File formDirectory = new File(other, TestFiles.STORAGE + "/forms by id/FORMID - " + id);
		FormStatus status = new FormStatus(FormStatus.TransferType.SELECT_ONLY,
				new BriefcaseFormDefinition(formDirectory, new File(formDirectory, "form.xml")));
		// Connects straight to BASE with an empty user name and an empty password.
		ServerConnectionInfo sci = new ServerConnectionInfo(BASE, "", new char[0], true);
		sci.setHttpClient(WebUtils.createHttpClient(60000));
		sci.setHttpContext(WebUtils.createHttpContext());
		// The push runs on a new thread so the test can answer the server's prompts while it
		// waits; get() returns the status string once doAction finishes.
		return Executors.newSingleThreadExecutor().submit(() -> {
			new TransferToServer(sci, new TerminationFuture(false), Collections.singletonList(status), false).doAction();
			return status.getStatusString();
		});
	}

	/**
	 * Waits for an option pane whose message starts with the given text, then sets the chosen
	 * option on the event thread, which closes that prompt with the answer.
	 */
	private static void answer(String messageStart, int option) throws Exception {
		JOptionPane pane = waitFor(() -> find(JOptionPane.class, p -> String.valueOf(p.getMessage()).startsWith(messageStart)));
		onEdt(() -> {
			pane.setValue(option);
			return null;
		});
	}

	/**
	 * Passes once some open window shows a label with exactly this text, waiting for it through
	 * waitFor.
	 */
	private static void label(String text) throws Exception {
		waitFor(() -> find(JLabel.class, l -> text.equals(l.getText())));
	}

	/**
	 * Fetches a path under BASE and returns the body decoded as UTF-8.
	 */
	private static String get(String path) throws Exception {
		try (InputStream in = new URL(BASE + path).openStream()) {
			return IOUtils.toString(in, "UTF-8");
		}
	}
}
