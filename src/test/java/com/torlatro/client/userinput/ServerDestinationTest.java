/*
 * Drives the main window's Server destination against a test sync server and against a second
 * client found on the loopback network. setUp stores two forms: household with three submissions,
 * one of them with an attachment, and visits with none. It then starts the main window, chooses
 * local storage as source and server as destination, fills in the connection fields, and keeps the
 * destination taken from the radio button. Calls to sink that open a dialog run on their own
 * executor thread, so the test thread can answer the dialog and then wait on the future. tearDown
 * clears the network property, which the wi-fi tests set for the scan.
 */
package com.torlatro.client.userinput;

import static com.torlatro.Gui.closeAllWindows;
import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;
import static com.torlatro.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlatro.Cli;
import com.torlatro.ServerFixture;
import com.torlatro.TestFiles;
import com.torlatro.client.network.NetInfo;
import com.torlatro.client.ui.LocalSyncFrame;
import com.torlatro.client.ui.ServerConnectionDetailsPanel;
import com.torlatro.client.ui.UserInputRadioButton;
import com.torlatro.client.webserver.WiFiPeer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.model.TransferAbortEvent;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * Destination "Server" of the main window, from where the code goes on once the licence allows
 * it (ServerDestination.preValidate and sink): a push to the stand-in sync server, and a push to
 * another client on the local wi-fi network found by a loopback-only scan.
 */
public class ServerDestinationTest {

	/**
	 * A fresh folder for each test, holding local storage and, where used, the server's and the
	 * peer's storage.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File parent;
	/**
	 * Taken from the radio button in setUp. The tests call preValidate and sink on it directly.
	 */
	private ServerDestination destination;

	@Before
	public void setUp() throws Exception {
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		parent = tmp.newFolder();
		// getParentFile gives the form folder, and ServerFixture.submission writes instances into
		// it.
		File household = TestFiles.storeForm(parent, "household", TestFiles.form("household", "Household survey", "name", "photo")).getParentFile();
		ServerFixture.submission(household, "uuid:h-1", null);
		// The third argument names an attachment. Only uuid:h-3 has one, p3.jpg, which is checked
		// on the receiving side.
		ServerFixture.submission(household, "uuid:h-3", "p3.jpg");
		ServerFixture.submission(household, "uuid:h-4", null);
		TestFiles.storeForm(parent, "visits", TestFiles.form("visits", "Visit log", "place"));
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());
		// Closed first, so no frame left by an earlier test is found by the lookups below.
		closeAllWindows();
		LocalSyncFrame.main(new String[0]);
		// An enabled first menu shows that the window has finished starting up and can take
		// clicks.
		waitFor(() -> LocalSyncFrame.get() != null && LocalSyncFrame.get().isShowing()
				&& LocalSyncFrame.get().getJMenuBar().getMenu(0).isEnabled());
		destination = onEdt(() -> {
			find(UserInputRadioButton.class, b -> b.getId().equals("LOCAL_STORAGE_AS_SOURCE")).doClick();
			UserInputRadioButton server = find(UserInputRadioButton.class, b -> b.getId().equals("SERVER_AS_DESTINATION"));
			server.doClick();
			panel().getServerNameField().setText("demo");
			panel().getUsernameField().setText("alice@example.org");
			panel().getPasswordField().setText("secret");
			// The cast holds because the SERVER_AS_DESTINATION button carries a ServerDestination
			// as its user input.
			return (ServerDestination) server.getUserInput();
		});
	}

	@After
	public void tearDown() throws Exception {
		closeAllWindows();
		// Cleared because it is a JVM-wide system property, and a range left behind would limit
		// the network scan of later tests.
		System.clearProperty(NetInfo.LOCAL_NETWORK_PROPERTY);
	}

	@Test
	public void pushesStoredSubmissionsWithAttachmentsToTheServerAndSkipsFormsItLacks() throws Exception {
		ServerFixture fixture = new ServerFixture(tmp.newFolder(), "alice@example.org:secret");
		File serverForm = new File(fixture.folder, "forms by id/FORMID - household");
		try {
			// The server copy is changed to version 2 while the local copy stays at 3, which makes
			// sink ask whether to go on.
			FileUtils.writeStringToFile(new File(serverForm, "form.xml"), TestFiles.form("household", "Household survey",
					"name", "photo").replace("version=\"3\"", "version=\"2\""), "UTF-8");
			// a cancelled run sends nothing
			TerminationFuture cancelled = new TerminationFuture(false);
			cancelled.markAsCancelled(new TransferAbortEvent("stop"));
			List<FormStatus> forms = localForms();
			// Run on another thread because sink waits on the dialog that answer then handles from
			// here.
			Future<?> push = Executors.newSingleThreadExecutor().submit(() -> destination.sink(forms, Collections.emptyList(), cancelled));
			// the local version is newer than the server's: the user may go on
			answer("Continue");
			push.get();
			// Status and storage show the cancelled run stopped before any upload.
			assertEquals("Cancelled before the upload", forms.get(0).getStatusString());
			assertFalse(new File(serverForm, "instances/uuid_h-3").exists());

			push = Executors.newSingleThreadExecutor().submit(() -> destination.sink(forms, Collections.emptyList(), new TerminationFuture(false)));
			answer("Continue");
			push.get();
			// Of the three stored submissions, two are sent and one is counted as already on the
			// server.
			assertEquals("Uploaded 2 new submission(s), 1 already on the server", forms.get(0).getStatusString());
			// visits has no form on the server, so its status uses the format with the form's
			// title, and nothing is created for it.
			assertEquals(String.format(ServerDestination.NO_FORM_ON_SERVER_MESSAGE_FORMAT, "Visit log"), forms.get(1).getStatusString());
			assertEquals("JPEG uuid:h-3", FileUtils.readFileToString(new File(serverForm, "instances/uuid_h-3/p3.jpg"), "UTF-8"));
			assertTrue(new File(serverForm, "instances/uuid_h-4/submission.xml").isFile());
			assertFalse(new File(fixture.folder, "forms by id/FORMID - visits").exists());
		} finally {
			fixture.stop();
		}
	}

	@Test
	public void clientOnLocalWifiFindsASecondInstanceOnLoopbackAndPushesIntoItsStorage() throws Exception {
		File peerParent = tmp.newFolder();
		File peerForm = TestFiles.storeForm(peerParent, "household", TestFiles.form("household", "Household survey", "name", "photo")).getParentFile();
		// The second instance runs on its own thread over its own storage and loopback range. get
		// later returns its console output after it ends.
		Future<Cli> peer = Executors.newSingleThreadExecutor().submit(() -> Cli.run(WiFiPeer.class, peerParent.getPath(), "127.0.0.1/30", "3"));
		// Waits until the peer accepts connections, so the scan below cannot run before the peer
		// is listening.
		waitForPort();
		// Limits this instance's scan to the same small loopback range the peer listens on.
		System.setProperty(NetInfo.LOCAL_NETWORK_PROPERTY, "127.0.0.1/30");
		actAsClient();
		onEdt(() -> {
			destination.preValidate();
			return null;
		});
		// preValidate put the address of the peer it found into the server field.
		assertEquals("127.0.0.1", panel().getServerNameField().getText());

		// Only household is pushed, because visits does not exist in the peer's storage.
		List<FormStatus> forms = localForms().subList(0, 1);
		destination.sink(forms, Collections.emptyList(), new TerminationFuture(false));
		// The peer starts with no instances, so all three count as new.
		assertEquals("Uploaded 3 new submission(s), 0 already on the server", forms.get(0).getStatusString());
		Cli result = peer.get();
		assertTrue(result.out + result.err, result.out.contains("Submissions received so far: 3"));
		assertEquals("JPEG uuid:h-3", FileUtils.readFileToString(new File(peerForm, "instances/uuid_h-3/p3.jpg"), "UTF-8"));
		assertTrue(new File(peerForm, "instances/uuid_h-4/submission.xml").isFile());
	}

	@Test
	public void aScanThatFindsNoClientSaysSoAndGoesBackToServerMode() throws Exception {
		System.setProperty(NetInfo.LOCAL_NETWORK_PROPERTY, "127.0.0.1/30");
		actAsClient();
		InvalidInputException e = onEdt(() -> {
			try {
				destination.preValidate();
				return null;
			} catch (InvalidInputException ex) {
				return ex;
			}
		});
		assertEquals("Could not find client acting as local server on same local wi-fi network.", e.getMessage());
		assertFalse(panel().isSyncToClient());
		assertEquals("demo", panel().getServerNameField().getText());
	}

	@Test
	public void aRefusedSwitchToClientModeLeavesTheServerFieldsAsTheyAre() throws Exception {
		SwingUtilities.invokeLater(() -> panel().getActAsClientCb().doClick());
		// the licence has no offline sync here
		answer("Close");
		// Waits until the dialog has closed before the second click.
		waitFor(() -> find(JOptionPane.class, p -> true) == null);
		onEdt(() -> {
			panel().getActAsClientCb().doClick();
			return null;
		});
		assertEquals("demo", panel().getServerNameField().getText());
		assertEquals("secret", new String(panel().getPasswordField().getPassword()));
	}

	/**
	 * Returns the first connection panel found in the open windows.
	 */
	private static ServerConnectionDetailsPanel panel() {
		return find(ServerConnectionDetailsPanel.class, p -> true);
	}

	/** Ticks "Client on local wi-fi" and does what the panel does once the licence allows it. */
	private static void actAsClient() throws Exception {
		onEdt(() -> {
			panel().getActAsClientCb().setSelected(true);
			// getDeclaredMethod with setAccessible is needed to reach updateUIElements.
			Method update = ServerConnectionDetailsPanel.class.getDeclaredMethod("updateUIElements");
			update.setAccessible(true);
			return update.invoke(panel());
		});
	}

	/** The forms of local storage, as the main window hands them to the destination. */
	private static List<FormStatus> localForms() {
		List<FormStatus> forms = new ArrayList<FormStatus>();
		for (BriefcaseFormDefinition form : FileSystemUtils.getBriefcaseFormList()) {
			forms.add(new FormStatus(FormStatus.TransferType.SELECT_ONLY, form));
		}
		return forms;
	}

	/**
	 * Setting the pane's value closes its dialog with that option, as clicking the button would.
	 */
	private static void answer(String option) throws Exception {
		JOptionPane pane = waitFor(() -> find(JOptionPane.class, p -> true));
		onEdt(() -> {
			pane.setValue(option);
			return null;
		});
	}

	/**
	 * Tries up to 300 times, 100 ms apart, about 30 seconds in all. A successful connection means
	 * the peer listens on port 7968, and the socket is closed at once.
	 */
	private static void waitForPort() throws Exception {
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 7968)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("the second instance did not start");
	}
}
