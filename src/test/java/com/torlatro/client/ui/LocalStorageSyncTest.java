/*
 * Each test lays out local storage and a drive sync folder under temporary folders and writes the
 * chosen source and destination to preferences. It then starts the main window and drives it by
 * button text on the event thread, checking files on disk after each run. Two tests run a nested
 * class in a separate JVM through Cli, so that the exit status shows whether the program ended.
 * The helpers split clicks into those that wait (click) and those that return at once because a
 * modal may follow (clickLater). Check-box lists are read through their renderer and clicked with
 * a mouse event.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.model.TransferAbortEvent;

import com.torlatro.Cli;

/**
 * The main window's sync flow with local storage as source or destination, the scheduled sync,
 * the clean-up of local storage, and how Cancel/Close and the termination future end a run. The
 * other side of each flow is an external drive (a folder of the test); local storage cannot be
 * both source and destination.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class LocalStorageSyncTest {

	// These are the names of the source and destination choices, and start writes them to
	// preferences before the window is started.
	private static final String LOCAL_SOURCE = "LOCAL_STORAGE_AS_SOURCE";
	private static final String DRIVE_SOURCE = "EXTERNAL_DRIVE_AS_SOURCE";
	private static final String LOCAL_DESTINATION = "LOCAL_STORAGE_AS_DESTINATION";
	private static final String DRIVE_DESTINATION = "EXTERNAL_DRIVE_AS_DESTINATION";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// The local storage folder under the storage directory; makeStorage and put lay out its forms
	// and datasets.
	private File storage;
	// The sync folder inside the external drive, where the drive side of each run keeps its forms
	// and where the tests look for copied files.
	private File driveSync;

	@Before
	public void makeStorage() throws Exception {
		// a window left by an earlier test must not take this test's events
		closeAllWindows();
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		File parent = tmp.newFolder();
		File drive = tmp.newFolder();
		storage = new File(parent, STORAGE);
		driveSync = new File(drive, "TorlaTro Client Sync");
		// Local storage starts with two forms of two submissions each, plus one dataset with a
		// definition and data: three items in all.
		put(storage, "households", "Household survey", "h1", "h2");
		put(storage, "visits", "Visit log", "v1", "v2");
		write(new File(storage, "datasets/DATASET - hhlist/definition.xml"),
				"<dataset><definition id=\"hhlist\" name=\"Household list\" type=\"SERVER\"/></dataset>");
		write(new File(storage, "datasets/DATASET - hhlist/data.csv"), "hh_id\n1\n");
		// Both paths are set only after the files exist, and each test starts the window itself.
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());
		BriefcasePreferences.setExternalDrivePath(drive.getAbsolutePath());
	}

	@After
	public void closeWindows() throws Exception {
		closeAllWindows();
	}

	@Test
	public void localStorageListsItsItemsSyncsTheChosenOnesAndRemembersThem() throws Exception {
		start(LOCAL_SOURCE, DRIVE_DESTINATION);
		// Waiting for an enabled Close checks that the window is idle before the first run.
		button("Close");
		click(button("GO!"));
		// The list has three rows, the two forms and the dataset, none checked yet.
		JList list = waitFor(() -> find(JList.class, l -> l.getModel().getSize() == 3));
		assertEquals(Arrays.asList("[ ] Household survey", "[ ] Visit log", "[ ] Household list"), labels(list));
		click(waitFor(() -> find(JCheckBox.class, c -> "All items".equals(c.getText()))));
		// Waits for Cancel to be enabled, which shows the run is waiting for the chosen items. The
		// next GO! starts the transfer.
		button("Cancel");
		click(button("GO!"));

		waitForStatus("Completed successfully!");
		button("Close");
		// One submission, one form definition and the dataset data stand for everything copied to
		// the drive's sync folder.
		for (String path : new String[] { "forms by id/FORMID - households/instances/uuid_h2/submission.xml",
				"forms by id/FORMID - visits/form.xml", "datasets/DATASET - hhlist/data.csv" }) {
			assertTrue(path, new File(driveSync, path).isFile());
		}
		click(button("Details..."));
		String log = waitFor(() -> find(JTextPane.class, p -> p.getText().contains("Completed successfully!"))).getText();
		assertTrue(log, log.startsWith("Retrieving available forms and datasets from: Local\n"));
		assertTrue(log, log.contains("All forms and datasets have been transferred successfully from: Local\n"));
		assertTrue(log, log.contains("Household survey: Synchronizing data...\nExported successfully: Household survey\n"));

		click(button("GO!"));
		// Listing again shows every item checked, so the choice made by All items was kept from
		// the previous run.
		JList again = waitFor(() -> find(JList.class, l -> l.getModel().getSize() == 3));
		assertEquals(Arrays.asList("[x] Household survey", "[x] Visit log", "[x] Household list"), labels(again));
	}

	@Test
	public void localStorageAsDestinationKeepsItsDataAndTheSyncCompletes() throws Exception {
		// The drive holds only visits, with a submission v3 that local storage lacks.
		put(driveSync, "visits", "Visit log", "v3");
		start(DRIVE_SOURCE, LOCAL_DESTINATION);
		click(button("GO!"));
		// The list comes from the drive, so it has one item, and toggle checks it as a mouse click
		// would.
		JList list = waitFor(() -> find(JList.class, l -> l.getModel().getSize() == 1));
		toggle(list, 0);
		click(button("GO!"));

		waitForStatus("Completed successfully!");
		// v1 shows the local submission was kept, v3 that the drive's one was added, and h2 that
		// the form outside the run was left alone.
		for (String instance : new String[] { "visits/instances/uuid_v1", "visits/instances/uuid_v3",
				"households/instances/uuid_h2" }) {
			assertTrue(instance, new File(storage, "forms by id/FORMID - " + instance + "/submission.xml").isFile());
		}
	}

	@Test
	public void scheduleSyncRepeatsTheSyncOnceAListIsChosen() throws Exception {
		start(LOCAL_SOURCE, DRIVE_DESTINATION);
		JMenuItem schedule = toolsItem("Schedule sync...");
		// Clicked later because the answer is a modal message. Before any list is chosen, Schedule
		// sync only explains how it is used.
		clickLater(schedule);
		assertTrue(answer("OK").contains("select Schedule sync... to run on a schedule"));

		click(button("GO!"));
		// With the list shown and all items checked, Schedule sync opens its setup dialog instead
		// of the message.
		click(waitFor(() -> find(JCheckBox.class, c -> "All items".equals(c.getText()))));
		clickLater(schedule);
		ScheduleSetupDialog dialog = waitFor(() -> find(ScheduleSetupDialog.class, d -> true));
		onEdt(() -> {
			JTextField minutes = find(dialog, JTextField.class, f -> true);
			// the field takes ten characters, wherever the caret is
			minutes.setText("1234567890");
			minutes.setCaretPosition(0);
			// With ten characters already in place, the insert at the caret is refused and the
			// text stays unchanged.
			minutes.replaceSelection("5");
			assertEquals("1234567890", minutes.getText());
			// A fraction is accepted here. The small value keeps the gap before the repeat short,
			// which the later wait for h3 depends on.
			minutes.setText("0.1");
			return null;
		});
		click(waitFor(() -> find(dialog, JButton.class, b -> "Schedule".equals(b.getText()))));

		// After the first run, the status shows success followed by the time of the next run.
		waitFor(() -> find(JTextArea.class, a -> a.getText().startsWith("Completed successfully!\nWaiting to execute at ")));
		assertTrue(new File(driveSync, "forms by id/FORMID - households/instances/uuid_h2").isDirectory());
		// Once a schedule is set, the menu item no longer sets one up but answers with a message.
		clickLater(schedule);
		assertEquals("Reopen TorlaTro Sync to reschedule the sync.", answer("OK"));
		// A submission added after the first run can reach the drive only through a repeated run.
		put(storage, "households", "Household survey", "h3");
		waitFor(() -> new File(driveSync, "forms by id/FORMID - households/instances/uuid_h3/submission.xml").isFile());
	}

	@Test
	public void cleanLocalStorageDeletesDataOnlyOrDefinitionAndData() throws Exception {
		start(LOCAL_SOURCE, DRIVE_DESTINATION);
		clickLater(toolsItem("Clean local storage..."));
		// Clean local storage lists the same three items, each with the time of its latest data.
		JList list = waitFor(() -> find(JList.class, l -> l.getModel().getSize() == 3));
		for (String label : labels(list)) {
			assertTrue(label, label.contains("Latest data: "));
		}
		// index finds each item by its exact name inside the HTML label, so the dataset is named
		// with its (Dataset) suffix.
		toggle(list, index(list, "Household survey"));
		toggle(list, index(list, "Household list (Dataset)"));
		click(waitFor(() -> find(JRadioButton.class, r -> "Delete data only".equals(r.getText()))));
		clickLater(button("Clean up now"));
		// Yes confirms the deletion, and the question is checked as it comes back from answer.
		assertEquals("This will delete all submission data. Are you sure you want to continue?", answer("Yes"));

		// After clean-up the window shows a new list, so the old one is excluded in order to wait
		// for the rebuilt one.
		JList cleaned = waitFor(() -> find(JList.class, l -> l != list && l.getModel().getSize() == 3));
		assertTrue(labels(cleaned).get(index(cleaned, "Household survey")).contains("No data"));
		File households = new File(storage, "forms by id/FORMID - households");
		// Delete data only empties the instances folder but keeps the folder and the form
		// definition. For the dataset it removes data.csv and keeps the definition.
		assertEquals(0, new File(households, "instances").list().length);
		assertTrue(new File(households, "form.xml").isFile());
		assertFalse(new File(storage, "datasets/DATASET - hhlist/data.csv").exists());
		assertTrue(new File(storage, "datasets/DATASET - hhlist/definition.xml").isFile());

		// Visit log, untouched so far, is now removed entirely, leaving two items.
		toggle(cleaned, index(cleaned, "Visit log"));
		click(waitFor(() -> find(JRadioButton.class, r -> "Delete definition and data".equals(r.getText()))));
		clickLater(button("Clean up now"));
		answer("Yes");
		waitFor(() -> find(JList.class, l -> l.getModel().getSize() == 2));
		assertFalse(new File(storage, "forms by id/FORMID - visits").exists());
	}

	@Test
	public void cancelAfterTheListResetsTheWindowAndCloseTakesItsPlace() throws Exception {
		start(LOCAL_SOURCE, DRIVE_DESTINATION);
		click(button("GO!"));
		waitFor(() -> find(JList.class, l -> l.getModel().getSize() == 3));
		// Cancel after the list has appeared ends the run, and Close and GO! come back enabled in
		// its place.
		click(button("Cancel"));

		button("Close");
		button("GO!");
		waitForStatus("Awaiting user input...");
		// The placeholder text stands where the item list was, and no list remains.
		waitFor(() -> find(JLabel.class, l -> "(Form and dataset list to come from data source...)".equals(l.getText())));
		assertNull(onEdt(() -> find(JList.class, l -> true)));
	}

	@Test
	public void emptyStorageIsReportedAndTheWindowResets() throws Exception {
		// cleanDirectory empties the storage folder but keeps the folder itself.
		FileUtils.cleanDirectory(storage);
		start(LOCAL_SOURCE, DRIVE_DESTINATION);
		click(button("GO!"));

		// With nothing to list, a message is shown. After OK the window goes back to awaiting
		// input.
		assertEquals("There are no forms or datasets in the selected source!", answer("OK"));
		button("Close");
		button("GO!");
		waitForStatus("Awaiting user input...");
	}

	@Test
	public void closeEndsTheProgram() throws Exception {
		// Flushing writes the preferences set in makeStorage to the backing store, so the separate
		// JVM started next reads the same storage and drive paths.
		Preferences.userRoot().flush();
		Cli closed = Cli.run(CloseTheWindow.class);
		// The child's error output serves as the assertion message. Status 0 means Close ended the
		// program before the child's own exit with 3.
		assertEquals(closed.err, 0, closed.status);
	}

	@Test
	public void aCancelledRunEndsTheProgramOnlyOnceExitIsAllowed() throws Exception {
		Cli ended = Cli.run(ExitWhenAllowed.class);
		// Output stops after the first print and the status is 0, so allowing exit ended the JVM
		// at once, since exit had already been asked for.
		assertEquals("cancelled, waiting", ended.out);
		assertEquals(0, ended.status);
	}

	/** Run in its own JVM: opens the main window and clicks Close; exits with 3 if still running. */
	public static class CloseTheWindow {
		public static void main(String[] args) throws Exception {
			LocalSyncFrame.main(args);
			// The lambda yields the Close button only once the window has started and Tools is
			// enabled, and click presses it on the event thread.
			click(waitFor(() -> LocalSyncFrame.get() != null && LocalSyncFrame.get().getJMenuBar().getMenu(0).isEnabled()
					? find(JButton.class, b -> "Close".equals(b.getText())) : null));
			// Reached only if Close has not ended the JVM. The sleep gives it time, and status 3
			// then marks the failure.
			Thread.sleep(20000);
			System.exit(3);
		}
	}

	/** Run in its own JVM: a run that is writing is cancelled and asked to exit, then finishes. */
	public static class ExitWhenAllowed {
		public static void main(String[] args) {
			TerminationFuture run = new TerminationFuture(true);
			// Exit is held back, as for a run that is still writing, before the run is cancelled.
			run.setExitAllowed(false);
			run.markAsCancelled(new TransferAbortEvent("User canceled"));
			// Exit is asked for while it is not allowed, so the process goes on and prints the
			// cancelled state.
			run.setExitWhenPossible(true);
			System.out.print(run.isCancelled() ? "cancelled, waiting" : "not cancelled");
			// Allowing exit now is expected to end the JVM with status 0. The print and the exit
			// with 3 below run only if it does not.
			run.setExitAllowed(true);
			System.out.print(", not ended");
			System.exit(3);
		}
	}

	private static void start(String source, String destination) throws Exception {
		// The choices go into preferences before the window starts, so the window opens with this
		// source and destination.
		BriefcasePreferences.setSelectedSource(source);
		BriefcasePreferences.setSelectedDestination(destination);
		LocalSyncFrame.main(new String[0]);
		// The window counts as ready once it is showing and the Tools menu is enabled.
		waitFor(() -> LocalSyncFrame.get().isShowing() && LocalSyncFrame.get().getJMenuBar().getMenu(0).isEnabled());
	}

	/** A form in the new place under root (local storage or a drive's sync folder), with submissions. */
	private static void put(File root, String id, String title, String... instances) throws IOException {
		// Each form lives in its own folder under forms by id. Each submission sits in
		// instances/uuid_<name>/submission.xml with instanceID uuid:<name>, so h1 becomes
		// instances/uuid_h1.
		File formDir = new File(root, "forms by id/FORMID - " + id);
		write(new File(formDir, "form.xml"), form(id, title, "name"));
		for (String instance : instances) {
			write(new File(formDir, "instances/uuid_" + instance + "/submission.xml"), "<data id=\"" + id + "\"><name>"
					+ instance + "</name><meta><instanceID>uuid:" + instance + "</instanceID></meta></data>");
		}
	}

	private static void write(File file, String text) throws IOException {
		// Commons IO creates missing parent folders, so nested paths need no separate mkdirs.
		FileUtils.writeStringToFile(file, text, "UTF-8");
	}

	private static JButton button(String text) throws Exception {
		// Waits for a button that is both present and enabled. Called on its own, it checks the
		// window's state.
		return waitFor(() -> find(JButton.class, b -> text.equals(b.getText()) && b.isEnabled()));
	}

	private static void click(AbstractButton button) throws Exception {
		// Runs the click on the event thread and waits for it, so it suits only clicks that open
		// no modal dialog.
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	/** Clicks a button that opens a modal dialog, without waiting for the dialog to close. */
	private static void clickLater(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	private static JMenuItem toolsItem(String text) throws Exception {
		return onEdt(() -> {
			// Menu 0 is Tools. getItem gives null for entries that are not menu items, such as
			// separators, hence the null check. Returns null when no item matches.
			JMenu tools = LocalSyncFrame.get().getJMenuBar().getMenu(0);
			for (int i = 0; i < tools.getItemCount(); i++) {
				if (tools.getItem(i) != null && text.equals(tools.getItem(i).getText())) {
					return tools.getItem(i);
				}
			}
			return null;
		});
	}

	/** Waits for a message box, answers it with the named option and returns its message. */
	private static String answer(String option) throws Exception {
		JOptionPane pane = waitFor(() -> find(JOptionPane.class, p -> true));
		return onEdt(() -> {
			// The named button is clicked first, and the message is still read from the pane
			// afterwards.
			find(pane, JButton.class, b -> option.equals(b.getText())).doClick();
			return String.valueOf(pane.getMessage());
		});
	}

	private static void waitForStatus(String status) throws Exception {
		// The status area must hold exactly this text, so a longer status does not match.
		waitFor(() -> find(JTextArea.class, a -> status.equals(a.getText())));
	}

	/** The labels of a list of checkable items as drawn, each marked [x] when checked. */
	private static List<String> labels(JList list) throws Exception {
		return onEdt(() -> {
			List<String> labels = new ArrayList<String>();
			for (int i = 0; i < list.getModel().getSize(); i++) {
				// Each cell is drawn by the list's renderer, which here returns a check box. Cells
				// are asked for as unselected and unfocused, so isSelected tells whether the item
				// is checked, not whether the row is highlighted.
				JCheckBox cell = (JCheckBox) list.getCellRenderer().getListCellRendererComponent(list,
						list.getModel().getElementAt(i), i, false, false);
				labels.add((cell.isSelected() ? "[x] " : "[ ] ") + cell.getText());
			}
			return labels;
		});
	}

	private static int index(JList list, String name) throws Exception {
		List<String> labels = labels(list);
		for (int i = 0; i < labels.size(); i++) {
			// Labels are HTML, so the name is matched between > and <. Visit log matches >Visit
			// log< but not a longer name that contains it.
			if (labels.get(i).contains(">" + name + "<")) {
				return i;
			}
		}
		// Failing with the labels that were seen makes a missing item easy to trace.
		throw new AssertionError(name + " not in " + labels);
	}

	/** Clicks an item of a list of checkable items, as a user does. */
	private static void toggle(JList list, int index) throws Exception {
		onEdt(() -> {
			Rectangle cell = list.getCellBounds(index, index);
			// Only a release of button 1, five pixels inside the cell, is sent. The list checks or
			// unchecks the item on that release, so no press is needed.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
					cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}
}
