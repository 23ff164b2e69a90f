/*
 * Drives the main window's sync from server to local storage against a test sync server that has a
 * password account and an account that signs in through an identity provider. setUp clears the
 * preferences, starts the server, points storage at a new folder and opens a fresh main window.
 * The tests choose the server source, press GO, and answer each message dialog from the test
 * thread, waiting for it to close so that the next lookup finds the next dialog. After a pull, the
 * test reads the files in local storage. tearDown resets the static sign-in cookie, so one test's
 * session cannot carry into another.
 */
package com.torlatro.client.userinput;

import static com.torlatro.Gui.closeAllWindows;
import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;
import static com.torlatro.Gui.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlatro.ServerFixture;
import com.torlatro.client.datasets.LocalDatasetDefinition;
import com.torlatro.client.ui.JCheckBoxTree;
import com.torlatro.client.ui.LocalSyncFrame;
import com.torlatro.client.ui.ServerConnectionDetailsPanel;
import com.torlatro.client.ui.UserInputRadioButton;
import com.torlatro.client.ui.WorkbookTreeNode;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.ui.MessageStrings;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * The main window's Server → Local storage sync against the stand-in sync server.
 */
public class ServerSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Started in setUp with both accounts and stopped in tearDown.
	 */
	private ServerFixture fixture;
	/**
	 * Storage folder the sync creates under parent. The dataset's data.csv is read from here.
	 */
	private File storage;

	@Before
	public void setUp() throws Exception {
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		fixture = new ServerFixture(tmp.newFolder(), "alice@example.org:secret", "sso@example.org");
		File parent = tmp.newFolder();
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());
		storage = new File(parent, "TorlaTro Sync Storage");
		// a frame an earlier test left would answer this test's events too
		closeAllWindows();
		LocalSyncFrame.main(new String[0]);
		waitFor(() -> LocalSyncFrame.get() != null && LocalSyncFrame.get().isShowing()
				&& LocalSyncFrame.get().getJMenuBar().getMenu(0).isEnabled());
	}

	@After
	public void tearDown() throws Exception {
		closeAllWindows();
		// The cookie is static and outlives the window, so it is reset after every test.
		ServerAbstractUserInput.setExtAuthCookie(null);
		fixture.stop();
	}

	@Test
	public void pullsTheChosenItemsOfTheServerTreeIntoLocalStorage() throws Exception {
		// A wrong password first, which makes GO end in the 401 dialog before the corrected retry.
		chooseServerSource("alice@example.org", "wrong");
		clickGo();
		assertEquals(MessageStrings.INVALID_URL_ERROR_MESSAGE_401, answerDialog(JOptionPane.OK_OPTION));

		onEdt(() -> {
			panel().getPasswordField().setText("secret");
			return null;
		});
		clickGo();
		JCheckBoxTree<?> tree = waitFor(() -> find(JCheckBoxTree.class, t -> true));
		WorkbookTreeNode<?> root = (WorkbookTreeNode<?>) tree.getModel().getRoot();
		// the test form stays hidden; the group holds the form and the dataset it names
		assertArrayEquals(new String[] { "Baseline", "Market prices" }, labels(root));
		WorkbookTreeNode<?> baseline = root.getChildren().get(0);
		assertArrayEquals(new String[] { "Household survey", "Villages" }, labels(baseline));

		// Checking the group node also checks its form and its dataset, so both are pulled.
		onEdt(() -> tree.checkNode((WorkbookTreeNode) baseline, true));
		clickGo();
		// Waits for the final status before any file is read.
		waitFor(() -> find(JTextArea.class, t -> t.getText().startsWith("Completed successfully!")));

		// the licence refresh before the pull was refused, and the pull went on
		onEdt(() -> {
			find(JButton.class, b -> b.getText().equals("Details...")).doClick();
			return null;
		});
		assertTrue(waitFor(() -> find(JTextComponent.class, t -> t.getText().contains(
				"this user doesn't have permission to download a new license file")) != null));

		List<BriefcaseFormDefinition> forms = FileSystemUtils.getBriefcaseFormList();
		// Only the checked group's form reaches storage, with its media file, its attachment and
		// its submissions.
		assertEquals(1, forms.size());
		assertEquals("household", forms.get(0).getId());
		File formFolder = forms.get(0).getFormDirectory();
		assertEquals("village\nAlpha\n", FileUtils.readFileToString(new File(formFolder, "media/villages.csv"), "UTF-8"));
		assertEquals("JPEG uuid:h-2", FileUtils.readFileToString(new File(formFolder, "instances/uuid_h-2/p2.jpg"), "UTF-8"));
		assertTrue(new File(formFolder, "instances/uuid_h-1/submission.xml").isFile());
		List<LocalDatasetDefinition> datasets = FileSystemUtils.getBriefcaseDatasetList();
		// The dataset named by the group arrives with its data.csv.
		assertEquals("villages", datasets.get(0).getId());
		assertEquals("village,pop\nAlpha,120\n", FileUtils.readFileToString(
				new File(storage, "datasets/DATASET - villages/data.csv"), "UTF-8"));
	}

	@Test
	public void browserSignInHandsTheSessionBackSoTheListingSucceeds() throws Exception {
		chooseServerSource("sso@example.org", "");
		clickGo();
		// Two dialogs in a row: the first says the account signs in elsewhere, the second says no
		// browser could be launched.
		assertTrue(answerDialog(JOptionPane.OK_OPTION).startsWith("This account signs in through its identity provider."));
		// no browser here: the frame says so, and the test goes to the sign-in page itself
		assertTrue(answerDialog(JOptionPane.OK_OPTION).contains("could not launch the default browser"));

		// The next parameter points back at the local listener on port 7967, which receives the
		// session.
		URL signIn = new URL(fixture.url() + "/ext-auth.html?u=sso%40example.org&next="
				+ URLEncoder.encode("http://localhost:7967/sync/ext-auth", "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) signIn.openConnection();
		assertEquals(200, connection.getResponseCode());
		// HttpURLConnection follows the redirect, so its final URL shows the session was handed to
		// the listener.
		assertTrue(connection.getURL().toString().startsWith("http://localhost:7967/sync/ext-auth?session="));

		clickGo();
		JCheckBoxTree<?> tree = waitFor(() -> find(JCheckBoxTree.class, t -> true));
		// With the session stored, the listing now succeeds and shows both top-level nodes.
		assertEquals(2, ((WorkbookTreeNode<?>) tree.getModel().getRoot()).getChildren().size());
	}

	/**
	 * Chooses server to local storage and fills in the connection fields in one event-thread call,
	 * so they are set before the next GO.
	 */
	private void chooseServerSource(String email, String password) throws Exception {
		onEdt(() -> {
			find(UserInputRadioButton.class, b -> b.getId().equals("SERVER_AS_SOURCE")).doClick();
			find(UserInputRadioButton.class, b -> b.getId().equals("LOCAL_STORAGE_AS_DESTINATION")).doClick();
			panel().getServerNameField().setText("demo");
			panel().getUsernameField().setText(email);
			panel().getPasswordField().setText(password);
			return null;
		});
	}

	private static ServerConnectionDetailsPanel panel() {
		return find(ServerConnectionDetailsPanel.class, p -> true);
	}

	/**
	 * The lookup is repeated on the event thread and clicks the enabled GO found there. Unlike the
	 * other helpers, it does not wait for the button to go away.
	 */
	private static void clickGo() throws Exception {
		waitFor(() -> find(JButton.class, b -> b.getText().equals("GO!") && b.isEnabled()));
		onEdt(() -> {
			find(JButton.class, b -> b.getText().equals("GO!") && b.isEnabled()).doClick();
			return null;
		});
	}

	/** Waits for a message dialog, answers it and returns its message. */
	private static String answerDialog(int answer) throws Exception {
		JOptionPane pane = waitFor(() -> find(JOptionPane.class, p -> true));
		// The message is read on the event thread, and String.valueOf also handles a message that
		// is not a String.
		String message = String.valueOf(onEdt(() -> pane.getMessage()));
		onEdt(() -> {
			pane.setValue(answer);
			return null;
		});
		// Waits for the pane to close, so a following call finds the next dialog and not this one.
		waitFor(() -> !pane.isShowing());
		return message;
	}

	/**
	 * Labels of the direct children in tree order, for comparison with assertArrayEquals.
	 */
	private static String[] labels(WorkbookTreeNode<?> node) {
		List<String> labels = new ArrayList<String>();
		for (WorkbookTreeNode<?> child : node.getChildren()) {
			labels.add(child.getLabel());
		}
		return labels.toArray(new String[labels.size()]);
	}
}
