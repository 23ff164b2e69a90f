/*
 * Tests that drive the preferences dialog through its Swing components and then check the saved
 * settings in two ways: the JSON printed by a separate SyncCli process, and the
 * BriefcasePreferences getters in this JVM. Each test starts from an emptied preferences node and
 * ends by closing every window, so no value or dialog carries over to the next test. The tick and
 * type helpers only act on the tab that is showing, so a test must switch tabs with tab before
 * touching the controls on that tab.
 */
package com.torlatro.client.ui;

import static com.torlatro.Gui.closeAllWindows;
import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;
import static com.torlatro.Gui.waitFor;
import static com.torlatro.client.ui.OptionsGui.all;
import static com.torlatro.client.ui.OptionsGui.click;
import static com.torlatro.client.ui.OptionsGui.dismiss;
import static com.torlatro.client.ui.OptionsGui.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcasePreferences;

import com.torlatro.Cli;
import com.torlatro.desktop.SyncCli;

public class PreferencesDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void clearPreferences() throws Exception {
		// The expected values assume defaults, so every key a previous run saved under this node
		// is removed first.
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
	}

	@After
	public void closeWindows() throws Exception {
		// A dialog left open by a failed test would otherwise be matched by find in the next test.
		closeAllWindows();
	}

	/** Ticks the showing check boxes or radio buttons with the texts. */
	private static void tick(PreferencesDialog dialog, String... texts) throws Exception {
		for (String text : texts) {
			onEdt(() -> {
				// Each text gets its own EDT call. doClick toggles the box, so a box that is
				// ticked by default ends up unticked; that is why the JSON check expects false for
				// apply corrections and auto-run mail merge.
				find(dialog, AbstractButton.class, b -> text.equals(b.getText())).doClick();
				return null;
			});
		}
	}

	/** Types the texts into the editable text fields of the showing tab, in layout order. */
	private static void type(PreferencesDialog dialog, String... texts) throws Exception {
		onEdt(() -> {
			// Texts go to fields by position in the list that all returns. Fields left over keep
			// their text, and more texts than fields throws IndexOutOfBoundsException.
			List<JTextField> fields = all(dialog, JTextField.class, f -> f.isEditable());
			for (int i = 0; i < texts.length; i++) {
				fields.get(i).setText(texts[i]);
			}
			return null;
		});
	}

	private static String syncSettings() throws Exception {
		// The SyncCli process reads the backing store, so values set in this JVM must be written
		// out first or the child would print stale settings.
		Preferences.userRoot().flush();
		// Returns only what the child process printed to standard output.
		return Cli.run(SyncCli.class, "SyncSettings").out;
	}

	@Test
	public void theTabsSaveWhatSyncSettingsPrints() throws Exception {
		// The new storage parent. The expected localStorage value is this path, the file
		// separator, then the storage folder name.
		File moved = tmp.newFolder();
		// The wide format starts off, so ticking its box in the .csv tab turns it on and the JSON
		// shows "wide".
		BriefcasePreferences.setUseWideFormat(false);
		PreferencesDialog dialog = OptionsGui.openPreferences(tmp.newFolder());

		click("Change...");
		// The click is not synchronous, so the test waits for the chooser to appear before
		// selecting a folder.
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class, c -> true));
		onEdt(() -> {
			chooser.setSelectedFile(moved);
			chooser.approveSelection();
			return null;
		});
		// Continuing before the path field shows the new folder could race with the dialog's
		// update after the chooser closes.
		waitFor(() -> find(dialog, JTextField.class, f -> f.getText().startsWith(moved.getPath())));
		tick(dialog, "Auto-clean submissions from local storage?", "Ignore groups so fields with same name export together (slowest).",
				"Exclude note fields from exports?", "Field value to include for missing values", "Show test forms?", "Apply corrections?");
		// On the first tab the two editable fields are the auto-clean days and the missing-value
		// text, matching 45 and NA in the expected JSON.
		type(dialog, "45", "NA");
		tab(dialog, "Export options");
		tick(dialog, "Auto-run mail merge after export.", "Export Google Earth .kml files for some forms.");
		tab(dialog, ".csv options");
		tick(dialog, "Override the default value separator in .csv files?", "Export repeat groups in \"wide\" format?");
		type(dialog, ";");
		tab(dialog, "Internet options");
		tick(dialog, "Connect through proxy server");
		type(dialog, "127.0.0.1", "3128");
		click("OK");
		// The dialog hides only after its checks pass; the second test shows that bad input keeps
		// it open.
		waitFor(() -> !dialog.isShowing());

		String json = syncSettings();
		String[] expected = { "\"localStorage\":\"" + moved.getPath() + File.separator + "TorlaTro Sync Storage\"",
				"\"autoCleanSubmissionsThresholdDays\":45", "\"exportOptions.enclosingGroupsBehavior\":\"ignore\"",
				"\"exportOptions.excludeNoteFields\":true", "\"exportOptions.customMissingValue\":\"NA\"",
				"\"showTestForms\":true", "\"exportOptions.applyCorrections\":false", "\"autoRunMailMerge\":false",
				"\"exportOptions.kmlExports.enabled\":true", "\"exportOptions.customCSVDelimiter\":\";\"",
				"\"exportOptions.repeatGroupsFormat\":\"wide\"", "\"proxyEnabled\":true",
				"\"proxyHost\":\"127.0.0.1\"", "\"proxyPort\":\"3128\"" };
		for (String entry : expected) {
			// The whole JSON is the failure message, so a missing entry can be compared with what
			// was printed.
			assertTrue(json, json.contains(entry));
		}
		// Auto-clean is checked through the getter in this JVM rather than through the JSON.
		assertTrue(BriefcasePreferences.getAutoCleanSubmissions());
	}

	@Test
	public void autoCleanDaysOutsideTenTo365KeepTheDialogOpenAndSaveNothing() throws Exception {
		PreferencesDialog dialog = OptionsGui.openPreferences(tmp.newFolder());
		tick(dialog, "Auto-clean submissions from local storage?");
		// 9 and 366 are the first values just outside the accepted range of 10 to 365. Each one
		// must bring up the message and leave the dialog open.
		for (String days : new String[] { "9", "366" }) {
			type(dialog, days);
			click("OK");
			dismiss("please choose a number of days between 10 and 365");
			assertTrue(dialog.isShowing());
		}
		// A rejected OK saves nothing, not even the ticked auto-clean box.
		assertFalse(BriefcasePreferences.getAutoCleanSubmissions());

		// 10 is the lower bound and is accepted, so the dialog closes and both the flag and the
		// days are stored.
		type(dialog, "10");
		click("OK");
		waitFor(() -> !dialog.isShowing());
		assertTrue(BriefcasePreferences.getAutoCleanSubmissions());
		assertEquals(10, BriefcasePreferences.getAutoCleanSubmissionsDays());
	}

	/** Reads the wide-format flag as the program does once a profile is chosen. */
	public static class ProfileRead {
		public static void main(String[] args) {
			LocalSyncFrame.setProfile(args[0]);
			System.out.print(BriefcasePreferences.getUseWideFormat());
		}
	}

	@Test
	public void theWideFormatDefaultHoldsForTheProfileThatCreatesTheSettings() throws Exception {
		// Writes out the node emptied in clearPreferences, so the child process starts with no
		// stored settings.
		Preferences.userRoot().flush();
		// On the first run profile p1 has no settings yet, so the printed value is the default
		// that the run creates.
		assertEquals("true", Cli.run(ProfileRead.class, "p1").out);
		// read back from the store
		assertEquals("true", Cli.run(ProfileRead.class, "p1").out);
	}
}
