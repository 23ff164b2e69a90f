/*
 * Runs the main sync window end to end between a temporary local storage folder and a drive
 * folder, then checks the files on each side. Before each test, preferences are cleared and a
 * folder with a unique name is made under /media; the test is skipped if /media is not writable.
 * That folder and all windows are removed after each test. The UI tests set the storage directory,
 * start LocalSyncFrame, click the source and destination buttons and pick the drive in the drive
 * dialog. They then press GO!, tick All items and press GO! again. Two tests call
 * ExternalDriveSource and MergeFormsAction directly, without the frame.
 */
package com.torlatro.client.ui;

import static com.torlatro.Gui.closeAllWindows;
import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;
import static com.torlatro.Gui.waitFor;
import static com.torlatro.TestFiles.STORAGE;
import static com.torlatro.TestFiles.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.model.TransferFailedEvent;
import org.vellalia.briefcase.util.FileSystemUtils;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.userinput.ExternalDriveSource;
import com.torlatro.client.userinput.InvalidInputException;
import com.torlatro.client.userinput.merge.LocalStorageMerger;
import com.torlatro.client.userinput.merge.MergeFormsAction;
import com.torlatro.client.util.Device;

/**
 * Local storage to an external drive and back, through the main window. A drive is a folder in
 * /media, where the program looks for drives on Linux; each test makes its own and removes it.
 */
public class ExternalDriveSyncTest {

	/**
	 * Synced storage goes into this folder on the drive, so every drive path below starts at
	 * drive/SYNC.
	 */
	private static final String SYNC = "TorlaTro Client Sync";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File drive;

	@Before
	public void makeDrive() throws Exception {
		// Assume skips the test rather than failing it, and @After still runs, with drive still
		// null.
		Assume.assumeTrue("drives are looked for in /media", new File("/media").canWrite());
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		// nanoTime gives each test its own folder name, so folders from other runs do not collide.
		drive = new File("/media", "torlatro-test-drive-" + System.nanoTime());
		assertTrue(drive.mkdir());
	}

	@After
	public void closeFrameAndDrive() throws Exception {
		closeAllWindows();
		if (drive != null) {
			FileUtils.deleteDirectory(drive);
		}
	}

	@Test
	public void localStorageToExternalDriveMirrorsFormsDatasetsAndLicence() throws Exception {
		// The storage folder is named STORAGE inside a fresh temporary folder. start() is given
		// its parent, because the preference names the parent.
		File storage = storage();
		File house = new File(storage, "forms by id/FORMID - house");
		write(house, "form.xml", form("house", "Household survey", "name"));
		submission(house, "uuid_1", "Ann");
		write(house, "instances/uuid_1/photo.jpg", "jpg");
		write(house, "media/list.csv", "a,b");
		// This form uses the older layout, forms/<title>, beside the forms by id/FORMID - <id>
		// layout.
		write(new File(storage, "forms/Legacy crops"), "form.xml", form("crops", "Legacy crops", "name"));
		dataset(storage, "hh");
		write(storage, "client.lic", "licence bytes");
		File syncDir = new File(drive, SYNC);
		// left on the drive by an earlier sync; the mirror removes it
		submission(new File(syncDir, "forms by id/FORMID - house"), "uuid_gone", "Old");

		start(storage.getParentFile());
		choose("LOCAL_STORAGE_AS_SOURCE", "EXTERNAL_DRIVE_AS_DESTINATION");
		syncAllItems();

		File driveHouse = new File(syncDir, "forms by id/FORMID - house");
		// The submission must reach the drive with exactly the same content.
		assertEquals(FileUtils.readFileToString(new File(house, "instances/uuid_1/submission.xml"), "UTF-8"),
				FileUtils.readFileToString(new File(driveHouse, "instances/uuid_1/submission.xml"), "UTF-8"));
		assertTrue(new File(driveHouse, "instances/uuid_1/photo.jpg").isFile());
		assertTrue(new File(driveHouse, "media/list.csv").isFile());
		// uuid_gone existed only on the drive, and after the sync it is gone.
		assertFalse(new File(driveHouse, "instances/uuid_gone").exists());
		// a form keeps its place: the legacy folder is named after the form, not its id
		assertTrue(new File(syncDir, "forms/Legacy crops/form.xml").isFile());
		assertTrue(new File(syncDir, "datasets/DATASET - hh/data.csv").isFile());
		assertTrue(FileUtils.contentEquals(new File(storage, "client.lic"), new File(syncDir, "client.lic")));
	}

	@Test
	public void externalDriveToLocalStorageAddsNewFormsAndSubmissionsAndKeepsLocalOnes() throws Exception {
		File syncDir = new File(drive, SYNC);
		File driveHouse = new File(syncDir, "forms by id/FORMID - house");
		write(driveHouse, "form.xml", form("house", "Household survey", "name"));
		submission(driveHouse, "uuid_1", "Ann");
		write(driveHouse, "instances/uuid_1/photo.jpg", "jpg");
		write(new File(syncDir, "forms/Legacy crops"), "form.xml", form("crops", "Legacy crops", "name"));
		submission(new File(syncDir, "forms/Legacy crops"), "uuid_3", "Maize");
		dataset(syncDir, "hh");
		write(syncDir, "client.lic", "licence bytes");
		// Local storage starts empty here, so every form and dataset must come from the drive.
		File storage = storage();

		start(storage.getParentFile());
		choose("EXTERNAL_DRIVE_AS_SOURCE", "LOCAL_STORAGE_AS_DESTINATION");
		syncAllItems();

		File house = new File(storage, "forms by id/FORMID - house");
		assertTrue(new File(house, "form.xml").isFile());
		assertTrue(new File(house, "instances/uuid_1/photo.jpg").isFile());
		// a form new to local storage goes to the new place
		assertTrue(new File(storage, "forms by id/FORMID - crops/instances/uuid_3/submission.xml").isFile());
		assertTrue(new File(storage, "datasets/DATASET - hh/definition.xml").isFile());
		assertTrue(FileUtils.contentEquals(new File(syncDir, "client.lic"), new File(storage, "client.lic")));

		// second run: only the new submission comes in, local changes stay
		write(house, "instances/uuid_1/submission.xml", "edited here");
		submission(driveHouse, "uuid_2", "Bob");
		syncAllItems();
		// The local edit survives, so submissions that already exist locally are not overwritten.
		assertEquals("edited here", FileUtils.readFileToString(new File(house, "instances/uuid_1/submission.xml"), "UTF-8"));
		assertTrue(new File(house, "instances/uuid_2/submission.xml").isFile());
		onEdt(() -> {
			find(JButton.class, b -> b.getText().equals("Details...")).doClick();
			return null;
		});
		JTextPane log = waitFor(() -> find(JTextPane.class, p -> true));
		// Details... opens a log, whose count of one new submission is uuid_2 alone.
		assertTrue(onEdt(log::getText).contains("Household survey: Merged into local storage (1 new submission)."));
	}

	@Test
	public void aDriveThatIsGoneIsRefusedWithoutMakingItsFolder() throws Exception {
		// This path under the drive is never created.
		File gone = new File(drive, "unplugged");
		BriefcasePreferences.setExternalDrivePath(gone.getAbsolutePath());
		ExternalDriveSource source = new ExternalDriveSource();
		onEdt(() -> source.getInputComponent());
		try {
			source.preValidate();
			fail();
		} catch (InvalidInputException e) {
			assertEquals("External drive error: Directory does not exist", e.getMessage());
		}
		// Validation refuses the path and also leaves the folder uncreated.
		assertFalse(gone.exists());
	}

	@Test
	public void aFormThatCannotBeMergedFailsTheTransferButTheOthersAreMerged() throws Exception {
		File storage = storage();
		// The storage directory is set directly, because this test runs no frame.
		BriefcasePreferences.setBriefcaseDirectoryProperty(storage.getParentFile().getAbsolutePath());
		// a file stands where the new form's folder would go
		write(new File(storage, "forms by id"), "FORMID - bad", "");
		File forms = new File(tmp.newFolder(), "forms by id");
		write(new File(forms, "FORMID - bad"), "form.xml", form("bad", "Bad", "name"));
		write(new File(forms, "FORMID - good"), "form.xml", form("good", "Good", "name"));
		List<FormStatus> statuses = new ArrayList<FormStatus>();
		// Index 0 is asserted below as bad and index 1 as good, so the test depends on the order
		// in which the forms are listed.
		for (BriefcaseFormDefinition def : FileSystemUtils.getBriefcaseFormList(new File[] { forms })) {
			statuses.add(new FormStatus(FormStatus.TransferType.SELECT_ONLY, def));
		}
		BlockingQueue<TransferFailedEvent> failed = new ArrayBlockingQueue<TransferFailedEvent>(1);
		EventSubscriber<TransferFailedEvent> subscriber = failed::add;
		// EventBus holds ordinary subscriptions weakly, so the method-reference subscriber is held
		// strongly. It is removed in finally so that later tests do not feed this queue.
		EventBus.subscribeStrongly(TransferFailedEvent.class, subscriber);
		try {
			new MergeFormsAction(new LocalStorageMerger(), statuses, new ArrayList<DatasetStatus>(),
					new TerminationFuture(true)).doAction();
			// poll waits up to 20 seconds, and null would mean that no failure event was
			// published.
			assertTrue(failed.poll(20, TimeUnit.SECONDS) != null);
		} finally {
			EventBus.unsubscribe(TransferFailedEvent.class, subscriber);
		}
		// the frame goes on with the forms whose definition is ok, now read from local storage
		assertFalse(statuses.get(0).isDefinitionOk());
		assertTrue(statuses.get(1).isDefinitionOk());
		// The good form's definition now points at its folder inside local storage, not at the
		// temporary source folder.
		assertEquals(new File(storage, "forms by id/FORMID - good"),
				((BriefcaseFormDefinition) statuses.get(1).getItemDefinition()).getFormDirectory());
	}

	private File storage() throws Exception {
		File storage = new File(tmp.newFolder(), STORAGE);
		assertTrue(storage.mkdir());
		return storage;
	}

	private static void write(File dir, String path, String text) throws Exception {
		FileUtils.writeStringToFile(new File(dir, path), text, "UTF-8");
	}

	private static void submission(File formDir, String instance, String name) throws Exception {
		// The submission holds only a name element, with no instance ID.
		write(formDir, "instances/" + instance + "/submission.xml", "<data><name>" + name + "</name></data>");
	}

	private static void dataset(File base, String id) throws Exception {
		File dir = new File(base, "datasets/DATASET - " + id);
		write(dir, "definition.xml", "<dataset><definition id=\"" + id + "\" name=\"Households\" type=\"SERVER\"/></dataset>");
		write(dir, "data.csv", "hh_id\n7\n");
	}

	private static void start(File storageParent) throws Exception {
		BriefcasePreferences.setBriefcaseDirectoryProperty(storageParent.getAbsolutePath());
		LocalSyncFrame.main(new String[0]);
		// Start-up counts as done once the frame exists and its first menu is enabled.
		waitFor(() -> LocalSyncFrame.get() != null && LocalSyncFrame.get().getJMenuBar().getMenu(0).isEnabled());
	}

	/** Clicks the source and destination, then picks this test's drive in the drive dialog. */
	private void choose(String sourceId, String destinationId) throws Exception {
		onEdt(() -> {
			find(UserInputRadioButton.class, b -> b.getId().equals(sourceId)).doClick();
			find(UserInputRadioButton.class, b -> b.getId().equals(destinationId)).doClick();
			return null;
		});
		JButton choose = waitFor(() -> find(JButton.class, b -> b.getText().equals("Choose...")));
		// The click is queued because Choose... opens a dialog, which is then found by polling the
		// open windows.
		SwingUtilities.invokeLater(choose::doClick);
		Window dialog = waitFor(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof DriveSelectionDialog && w.isShowing()).findFirst().orElse(null));
		onEdt(() -> {
			JList<?> drives = find(dialog, JList.class, l -> true);
			for (int i = 0; i < drives.getModel().getSize(); i++) {
				// The list holds Device entries, and the one whose path is this test's drive
				// folder gets selected. If none matches, OK is still clicked with no selection.
				if (((Device) drives.getModel().getElementAt(i)).getPath().equals(drive.getAbsolutePath())) {
					drives.setSelectedIndex(i);
				}
			}
			find(dialog, JButton.class, b -> b.getText().equals("OK")).doClick();
			return null;
		});
		// A text field showing the drive's path confirms that the choice took effect.
		waitFor(() -> find(JTextField.class, f -> f.getText().equals(drive.getAbsolutePath())));
	}

	/** GO!, all items, GO!, and waits for the end of the sync. */
	private static void syncAllItems() throws Exception {
		JButton go = waitFor(() -> find(JButton.class, b -> b.getText().equals("GO!") && b.isEnabled()));
		onEdt(() -> {
			go.doClick();
			return null;
		});
		JCheckBox all = waitFor(() -> find(JCheckBox.class, c -> c.getText().equals("All items") && c.isEnabled()));
		onEdt(() -> {
			// doClick toggles the box, so it is clicked only when not already ticked.
			if (!all.isSelected()) {
				all.doClick();
			}
			find(JButton.class, b -> b.getText().equals("GO!") && b.isEnabled()).doClick();
			return null;
		});
		// The end of the sync is recognised by this exact status text.
		waitFor(() -> find(JTextArea.class, t -> t.getText().equals("Completed successfully!")));
	}
}
