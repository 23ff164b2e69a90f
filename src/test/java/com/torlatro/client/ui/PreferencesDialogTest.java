package com.torlatro.client.ui;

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
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
	}

	@After
	public void closeWindows() throws Exception {
		OptionsGui.closeAll();
	}

	/** Ticks the showing check box or radio button with the text. */
	private static void tick(PreferencesDialog dialog, String text) throws Exception {
		onEdt(() -> {
			find(dialog, AbstractButton.class, b -> text.equals(b.getText())).doClick();
			return null;
		});
	}

	/** The editable text fields of the showing tab, in layout order (call on the EDT). */
	private static List<JTextField> fields(PreferencesDialog dialog) {
		return all(dialog, JTextField.class, f -> f.isEditable());
	}

	private static String syncSettings() throws Exception {
		Preferences.userRoot().flush();
		return Cli.run(SyncCli.class, "SyncSettings").out;
	}

	@Test
	public void theTabsSaveWhatSyncSettingsPrints() throws Exception {
		File moved = tmp.newFolder();
		BriefcasePreferences.setUseWideFormat(false);
		PreferencesDialog dialog = OptionsGui.openPreferences(tmp.newFolder());

		click("Change...");
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class, c -> true));
		onEdt(() -> {
			chooser.setSelectedFile(moved);
			chooser.approveSelection();
			return null;
		});
		waitFor(() -> find(dialog, JTextField.class, f -> f.getText().startsWith(moved.getPath())));
		tick(dialog, "Auto-clean submissions from local storage?");
		tick(dialog, "Ignore groups so fields with same name export together (slowest).");
		tick(dialog, "Exclude note fields from exports?");
		tick(dialog, "Field value to include for missing values");
		tick(dialog, "Show test forms?");
		tick(dialog, "Apply corrections?");
		onEdt(() -> {
			fields(dialog).get(0).setText("45");
			fields(dialog).get(1).setText("NA");
			return null;
		});
		tab(dialog, "Export options");
		tick(dialog, "Auto-run mail merge after export.");
		tick(dialog, "Export Google Earth .kml files for some forms.");
		tab(dialog, ".csv options");
		tick(dialog, "Override the default value separator in .csv files?");
		tick(dialog, "Export repeat groups in \"wide\" format?");
		onEdt(() -> {
			fields(dialog).get(0).setText(";");
			return null;
		});
		tab(dialog, "Internet options");
		tick(dialog, "Connect through proxy server");
		onEdt(() -> {
			fields(dialog).get(0).setText("127.0.0.1");
			fields(dialog).get(1).setText("3128");
			return null;
		});
		click("OK");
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
			assertTrue(json, json.contains(entry));
		}
		assertTrue(BriefcasePreferences.getAutoCleanSubmissions());
	}

	@Test
	public void autoCleanDaysOutsideTenTo365KeepTheDialogOpenAndSaveNothing() throws Exception {
		PreferencesDialog dialog = OptionsGui.openPreferences(tmp.newFolder());
		tick(dialog, "Auto-clean submissions from local storage?");
		for (String days : new String[] { "9", "366", "ten" }) {
			onEdt(() -> {
				fields(dialog).get(0).setText(days);
				return null;
			});
			click("OK");
			dismiss("please choose a number of days between 10 and 365");
			assertTrue(dialog.isShowing());
		}
		assertFalse(BriefcasePreferences.getAutoCleanSubmissions());

		onEdt(() -> {
			fields(dialog).get(0).setText("10");
			return null;
		});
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
		Preferences.userRoot().flush();
		assertEquals("true", Cli.run(ProfileRead.class, "p1").out);
		// read back from the store
		assertEquals("true", Cli.run(ProfileRead.class, "p1").out);
	}
}
