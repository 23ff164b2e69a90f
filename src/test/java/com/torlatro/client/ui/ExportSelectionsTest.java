/*
 * Drives the Export options tab of the Preferences dialog through Swing to choose items and fields
 * for three kinds of export, then checks what was saved by reading the JSON that the SyncSettings
 * command prints. Each UI test builds a storage folder, opens preferences, enables one export and
 * opens its item list. It then ticks rows, each of which opens that item's field dialog, and fills
 * the combo boxes and field ticks. Windows are closed with OK in a fixed order: the field dialog,
 * then the item list, then preferences. Preferences are cleared before each test and flushed
 * before the command runs. One test writes and reads field lists through BriefcasePreferences
 * alone.
 */
package com.torlatro.client.ui;

import static com.torlatro.Gui.closeAllWindows;
import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;
import static com.torlatro.Gui.waitFor;
import static com.torlatro.TestFiles.form;
import static com.torlatro.TestFiles.storeForm;
import static com.torlatro.client.ui.OptionsGui.all;
import static com.torlatro.client.ui.OptionsGui.click;
import static com.torlatro.client.ui.OptionsGui.dismiss;
import static com.torlatro.client.ui.OptionsGui.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcasePreferences;

import com.torlatro.Cli;
import com.torlatro.client.model.FieldSelectionTable;
import com.torlatro.client.model.ItemSelectionTable;
import com.torlatro.desktop.SyncCli;

public class ExportSelectionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * openExportOptions sets this field and saveAndPrintSettings closes the dialog, so every UI
	 * test must open it first.
	 */
	private PreferencesDialog preferences;

	@Before
	public void clearPreferences() throws Exception {
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
	}

	@After
	public void closeWindows() throws Exception {
		closeAllWindows();
	}

	/** Storage with the survey (it has a geopoint), a form without one and a dataset; opens Preferences › Export options. */
	private void openExportOptions(boolean withItems) throws Exception {
		File parent = tmp.newFolder();
		if (withItems) {
			// With withItems false the storage stays empty, which the last test depends on.
			OptionsGui.storeSurvey(parent);
			storeForm(parent, "plain", form("plain", "Plain form", "q"));
			OptionsGui.storeDataset(parent, "villages", "vid", "vname", "pop");
		}
		preferences = OptionsGui.openPreferences(parent);
		OptionsGui.tab(preferences, "Export options");
	}

	/** Enables the export and opens its manage dialog. */
	private void enableAndManage(String enable, String manage) throws Exception {
		onEdt(() -> {
			find(preferences, AbstractButton.class, b -> enable.equals(b.getText())).doClick();
			return null;
		});
		click(manage);
	}

	private ItemSelectionTable manage(String enable, String manage) throws Exception {
		enableAndManage(enable, manage);
		// This waits until a table with at least one row exists, so the table it returns already
		// lists the items.
		return waitFor(() -> find(ItemSelectionTable.class, t -> t.getRowCount() > 0));
	}

	/** Checks the item of the row (forms by name, then datasets), which opens its field dialog; waits for the fields. */
	private static ItemExportsConfigurationDialog check(ItemSelectionTable items, int row) throws Exception {
		// setValueAt is queued rather than run and awaited, because ticking the row opens the
		// field dialog, and a modal dialog would keep an awaited call from returning. The dialog
		// is found by polling instead. Rows are numbered from 0, forms first and then datasets, so
		// with the survey, plain and villages, row 2 is the dataset.
		SwingUtilities.invokeLater(() -> items.setValueAt(true, row, 0));
		ItemExportsConfigurationDialog dialog = waitFor(() -> find(ItemExportsConfigurationDialog.class, d -> true));
		waitFor(() -> find(dialog, FieldSelectionTable.class, t -> t.getRowCount() > 0));
		return dialog;
	}

	/** Picks the entries of the showing combo boxes in order (null: left blank) and ticks the fields. */
	private static void choose(ItemExportsConfigurationDialog dialog, String[] combos, String... fields) throws Exception {
		onEdt(() -> {
			// Combo boxes are matched by their position among all combos in the dialog. A null
			// entry, or text matching no item, leaves that combo as it is. For example, {null,
			// "age"} changes only the second combo.
			for (int i = 0; i < combos.length; i++) {
				JComboBox<?> combo = all(dialog, JComboBox.class, c -> true).get(i);
				for (int j = 0; combos[i] != null && j < combo.getItemCount(); j++) {
					if (combos[i].equals(String.valueOf(combo.getItemAt(j)))) {
						combo.setSelectedIndex(j);
					}
				}
			}
			FieldSelectionTable table = find(dialog, FieldSelectionTable.class, t -> true);
			for (int row = 0; row < table.getRowCount(); row++) {
				// Column 1 holds the field name and column 0 its tick. Rows whose names are not
				// listed keep their current tick.
				if (Arrays.asList(fields).contains(table.getValueAt(row, 1))) {
					table.setValueAt(true, row, 0);
				}
			}
			return null;
		});
	}

	private static void ok(Window window) throws Exception {
		press(window, "OK");
		// Pressing OK does not always close the window, since a missing required choice brings up
		// a prompt, so the helper polls until the window is hidden.
		waitFor(() -> !window.isShowing());
	}

	/** Closes the item list and the preferences with OK and returns what SyncSettings prints. */
	private String saveAndPrintSettings(ItemSelectionTable items) throws Exception {
		ok(SwingUtilities.getWindowAncestor(items));
		ok(preferences);
		// flush pushes pending preference changes to the backing store before SyncSettings reads
		// them.
		Preferences.userRoot().flush();
		return Cli.run(SyncCli.class, "SyncSettings").out;
	}

	@Test
	public void excelExportsKeepTheFieldsOfFormsAndTheKeyColumnOfDatasets() throws Exception {
		openExportOptions(true);
		ItemSelectionTable items = manage("Export and merge to Excel files for some forms and datasets.", "Manage Excel exports...");
		// The three rows are the two forms and the dataset.
		assertEquals(3, items.getRowCount());
		ItemExportsConfigurationDialog fields = check(items, 0);
		choose(fields, new String[0], "name", "age");
		ok(fields);
		fields = check(items, 2);
		// Pressing OK before a key column is chosen brings up a prompt. Once it is dismissed, the
		// field dialog stays open so the key can be chosen.
		press(fields, "OK");
		dismiss("Please select the field to use in uniquely identifying rows.");
		// The combo sets the key column and the tick sets the fields, and the two are saved under
		// separate keys, as the assertions below check.
		choose(fields, new String[] { "vid" }, "vname");
		ok(fields);

		String json = saveAndPrintSettings(items);
		// Each key is built from the export's prefix, then TYPE|id, then the setting. hh is the id
		// of the survey that storeSurvey writes.
		assertTrue(json, json.contains("\"exportOptions.excelExports.formsAndDatasets.FORM|hh.fields\":[\"name\",\"age\"]"));
		assertTrue(json, json.contains("\"exportOptions.excelExports.formsAndDatasets.DATASET|villages.fields\":[\"vname\"]"));
		assertTrue(json, json.contains("\"exportOptions.excelExports.formsAndDatasets.DATASET|villages.keyColumn\":\"vid\""));
	}

	@Test
	public void kmlExportsListOnlyFormsWithAGeopointAndKeepGpsLabelAndGrouping() throws Exception {
		openExportOptions(true);
		ItemSelectionTable items = manage("Export Google Earth .kml files for some forms.", "Manage .kml exports...");
		// Only the survey has a geopoint, so the list has a single row.
		assertEquals(1, items.getRowCount());
		ItemExportsConfigurationDialog fields = check(items, 0);
		press(fields, "OK");
		dismiss("Please select a field to use for GPS coordinates.");
		// The five combos are, in order, GPS, label and three group-by fields. The two nulls leave
		// the last two blank, and they are saved as null.
		choose(fields, new String[] { "location", "name", "gender", null, null }, "age");
		ok(fields);
		// opened again, the dialog lists each field once
		SwingUtilities.invokeLater(() -> ((DialogOpenerButton) items.getValueAt(0, 2)).doClick());
		waitFor(() -> fields.isShowing());
		// After reopening, the GPS combo holds a blank entry and then the single geopoint field,
		// each listed once.
		assertEquals(Arrays.asList("", "location"), onEdt(() -> {
			JComboBox<?> gps = all(fields, JComboBox.class, c -> true).get(0);
			List<String> choices = new ArrayList<String>();
			for (int i = 0; i < gps.getItemCount(); i++) {
				choices.add(String.valueOf(gps.getItemAt(i)));
			}
			return choices;
		}));
		ok(fields);

		String json = saveAndPrintSettings(items);
		String form = "\"exportOptions.kmlExports.forms.FORM|hh.";
		assertTrue(json, json.contains(form + "gpsField\":\"location\""));
		assertTrue(json, json.contains(form + "labelField\":\"name\""));
		assertTrue(json, json.contains(form + "groupByFields\":[\"gender\",null,null]"));
		assertTrue(json, json.contains(form + "fields\":[\"age\"]"));
	}

	@Test
	public void csvSubsetsKeepFieldsAndGroupingForFormsAndDatasets() throws Exception {
		openExportOptions(true);
		ItemSelectionTable items = manage("Export subsets of .csv data for some forms.", "Manage .csv subsets...");
		ItemExportsConfigurationDialog fields = check(items, 0);
		// The first group-by combo is left blank and the second is set. The saved list keeps the
		// positions, padded to three: [null, "age", null].
		choose(fields, new String[] { null, "age" }, "name", "gender");
		ok(fields);
		fields = check(items, 2);
		// For a dataset, fields are stored under columns and grouping under groupByColumns.
		choose(fields, new String[] { "vname" }, "pop");
		ok(fields);

		String json = saveAndPrintSettings(items);
		String subsets = "\"exportOptions.csvExports.formsAndDatasets.";
		assertTrue(json, json.contains(subsets + "FORM|hh.fields\":[\"name\",\"gender\"]"));
		assertTrue(json, json.contains(subsets + "FORM|hh.groupByFields\":[null,\"age\",null]"));
		assertTrue(json, json.contains(subsets + "DATASET|villages.columns\":[\"pop\"]"));
		assertTrue(json, json.contains(subsets + "DATASET|villages.groupByColumns\":[\"vname\",null,null]"));
	}

	@Test
	public void aSavedFieldListReadsBackAsSavedOverALongerOrEmptyOne() throws Exception {
		List<String> fields = new ArrayList<String>();
		for (int i = 0; i < 1500; i++) {
			// %04d pads the numbers, giving field_0000 to field_1499.
			fields.add(String.format("field_%04d", i));
		}
		// 1500 names take three stored keys, 1000 take two
		BriefcasePreferences.setExcelExportsSelectedFieldsRaw("hh", fields);
		// Writing 1000 names after 1500 must not leave the third stored key behind, so exactly the
		// first 1000 read back.
		BriefcasePreferences.setExcelExportsSelectedFieldsRaw("hh", fields.subList(0, 1000));
		assertEquals(fields.subList(0, 1000), BriefcasePreferences.getExcelExportsSelectedFields("hh"));
		// An empty list must read back as empty rather than as the earlier names.
		BriefcasePreferences.setExcelExportsSelectedFieldsRaw("hh", new ArrayList<String>());
		assertEquals(new ArrayList<String>(), BriefcasePreferences.getExcelExportsSelectedFields("hh"));
	}

	@Test
	public void withNothingInLocalStorageTheListSaysSoAndOkCloses() throws Exception {
		openExportOptions(false);
		enableAndManage("Export subsets of .csv data for some forms.", "Manage .csv subsets...");
		// With no items in storage, the list dialog shows this label instead of rows.
		JLabel label = waitFor(() -> find(JLabel.class, l -> "Could not find a suitable form for this feature.".equals(l.getText())));
		// the listing is the dialog's, not the main window's: the main window reports nothing
		assertNull(onEdt(() -> find(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("no forms or datasets"))));
		// OK closes the window that holds the label, which is the list dialog.
		ok(SwingUtilities.getWindowAncestor(label));
	}
}
