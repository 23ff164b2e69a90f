/*
 * Starts a fresh main window with its storage parent set in BriefcasePreferences, opens the form
 * validation dialog from the Form tools submenu, and then feeds it XForm and XLSForm files through
 * its file chooser. Each result is read from the status label and the error text area, and for a
 * form that passes, from the "Add to local storage" button and the stored form list. Validation
 * ends on its own time, so helpers poll for the status text instead of reading it right away. The
 * .xlsx inputs are built with POI in xlsForm, and the install test goes on through the option
 * panes that attach and clear media files.
 */
package com.torlatro.client.ui;

import static com.torlatro.Gui.closeAllWindows;
import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;
import static com.torlatro.Gui.waitFor;
import static com.torlatro.TestFiles.form;
import static com.torlatro.TestFiles.storeForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.core.model.instance.TreeReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.util.FileSystemUtils;

import com.torlatro.client.util.OsUtils;

/**
 * Tools › Form tools › "Validate form..." on the real main window. The .xlsx jobs need Python 2
 * as "python" (PYENV_VERSION=2.7.18 here, see the README).
 */
public class ValidateFormDialogTest {

	/**
	 * The exact status texts that validate returns for a form that passes and one that fails.
	 */
	private static final String OK = "The selected form has been validated without errors.";
	private static final String ERRORS = "The selected form has errors!";
	/**
	 * The install message ends each file name with the platform line separator.
	 */
	private static final String LF = System.lineSeparator();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File parent;

	@Before
	public void openTheDialog() throws Exception {
		OsUtils.checkPythonInstallation();
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		parent = tmp.newFolder();
		// Set before the window starts, so the new window uses this folder as its storage parent.
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());

		LocalSyncFrame before = LocalSyncFrame.get();
		LocalSyncFrame.main(new String[0]);
		// LocalSyncFrame.get may still return a window from an earlier test, so the wait ends only
		// once it returns a new frame.
		JMenuBar menuBar = waitFor(() -> LocalSyncFrame.get() == before ? null : LocalSyncFrame.get().getJMenuBar());
		waitFor(() -> menuBar.getMenu(0).isEnabled());
		JMenu tools = menuBar.getMenu(0);
		for (int i = 0; i < tools.getItemCount(); i++) {
			// "Form tools" is a submenu inside the first menu, so its items are searched in a
			// second, nested loop.
			if (tools.getItem(i) instanceof JMenu && "Form tools".equals(tools.getItem(i).getText())) {
				JMenu formTools = (JMenu) tools.getItem(i);
				for (int j = 0; j < formTools.getItemCount(); j++) {
					if (formTools.getItem(j) != null && "Validate form...".equals(formTools.getItem(j).getText())) {
						// The validation dialog is modal, so the click runs later and setup waits
						// for the dialog below.
						SwingUtilities.invokeLater(formTools.getItem(j)::doClick);
					}
				}
			}
		}
		waitFor(() -> find(ValidateFormDialog.class, d -> true));
	}

	@After
	public void closeFrame() throws Exception {
		closeAllWindows();
	}

	@Test
	public void validatesAGoodXFormAndRejectsABrokenOneWithTheParsersMessage() throws Exception {
		File good = tmp.newFile("good.xml");
		FileUtils.writeStringToFile(good, form("good", "Good form", "name"), "UTF-8");
		// A valid form leaves the error area empty and enables installing.
		assertEquals(OK, validate(good));
		assertEquals("", errorText());
		assertTrue(button("Add to local storage").isEnabled());

		File broken = tmp.newFile("broken.xml");
		// The bind is pointed at a node the instance does not have, which the parser reports by
		// its path.
		FileUtils.writeStringToFile(broken, form("broken", "Broken", "name").replace("/data/name\" type", "/data/nothere\" type"), "UTF-8");
		assertEquals(ERRORS, validate(broken));
		assertEquals("The bind for /data/nothere does not point at a node of the main instance", errorText());
		assertFalse(button("Add to local storage").isEnabled());
	}

	@Test
	public void convertsAnXlsxWithAGroupARepeatAndASelectOne() throws Exception {
		File xlsx = household(tmp.newFile("household.xlsx"));
		assertEquals(OK, validate(xlsx));
		assertTrue(button("Add to local storage").isEnabled());

		// The header is row 1, so the unknown question type sits in row 2 of the survey sheet.
		File bad = xlsForm(tmp.newFile("bad.xlsx"), new String[][] { { "type", "name", "label" }, { "rating", "r", "Stars" } },
				new String[][] { { "list_name", "name", "label" } });
		assertEquals(ERRORS, validate(bad));
		assertEquals("Error: Unknown question type \"rating\" in row 2 of the survey sheet", errorText());
		assertFalse(button("Add to local storage").isEnabled());
	}

	@Test
	public void installsTheConvertedFormOverAnOlderVersionAndAttachesAndClearsMedia() throws Exception {
		// An older version of the same form id, with an existing media file, so the install must
		// replace it and list old.png.
		File older = storeForm(parent, "household", form("household", "Old title", "name"));
		FileUtils.writeStringToFile(new File(older.getParentFile(), "media/old.png"), "old", "UTF-8");
		File media = tmp.newFile("logo.png");
		assertEquals(OK, validate(household(tmp.newFile("household.xlsx"))));

		SwingUtilities.invokeLater(button("Add to local storage")::doClick);
		JOptionPane installed = optionPane("installed successfully");
		assertTrue(installed.getMessage().toString().endsWith("attached to the form: " + LF + "old.png" + LF));
		// A single form after the install shows the new version replaced the old one rather than
		// being added beside it.
		List<BriefcaseFormDefinition> forms = FileSystemUtils.getBriefcaseFormList();
		assertEquals(1, forms.size());
		assertEquals("Household survey", forms.get(0).getName());
		// The version comes from the settings sheet of the workbook.
		assertEquals("7", forms.get(0).getVersionString());
		TreeElement root = forms.get(0).getSubmissionElement();
		// INDEX_TEMPLATE fetches the repeat's template node, which exists even when there are no
		// instances.
		assertTrue(root.getChild("person", TreeReference.INDEX_TEMPLATE).isRepeatable());
		assertTrue(root.getChild("head", 0).isRequired());
		assertTrue(root.getChild("dwelling", 0).getChild("taps", 0).getConstraint() != null);
		String xform = FileUtils.readFileToString(forms.get(0).getFormDefinitionFile(), "UTF-8");
		// The ${water} reference in the relevant column becomes the absolute path of the field
		// inside its group.
		assertTrue(xform, xform.contains("relevant=\"/data/dwelling/water = 'y'\""));
		assertTrue(xform, xform.contains("calculate=\"count(/data/person)\""));
		assertTrue(xform, xform.contains("<label>Piped water for <output value=\"/data/head\"/>?</label>"));

		// click is synchronous and returns null, so it can serve as the value of an EDT call.
		onEdt(() -> click(installed, "Attach other files..."));
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class, c -> c instanceof MediaFilesChooser));
		onEdt(() -> {
			chooser.setSelectedFiles(new File[] { media });
			chooser.approveSelection();
			return null;
		});
		JOptionPane attached = optionPane("logo.png");
		assertTrue(new File(forms.get(0).getFormDirectory(), "media/logo.png").isFile());
		onEdt(() -> click(attached, "Clear all attachments"));
		JOptionPane cleared = optionPane("(none)");
		onEdt(() -> click(cleared, "Close"));
		// After clearing, the media folder still exists but holds no files.
		assertEquals(0, new File(forms.get(0).getFormDirectory(), "media").list().length);
	}

	/** Picks the form with Browse... and returns the status once its validation has ended. */
	private String validate(File form) throws Exception {
		// The Browse click opens a modal chooser, so it runs later; the chooser is told apart by
		// its class.
		SwingUtilities.invokeLater(button("Browse...")::doClick);
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class, c -> c instanceof FormFileChooser));
		onEdt(() -> {
			chooser.setSelectedFile(form);
			chooser.approveSelection();
			return null;
		});
		waitFor(() -> find(JTextField.class, t -> t.getText().equals(form.getAbsolutePath())));
		// waitFor retries while the lambda returns null, so this polls until a status line appears
		// and then returns its text.
		return waitFor(() -> {
			JLabel status = find(JLabel.class, l -> l.getText() != null
					&& (l.getText().startsWith("The selected form") || l.getText().contains("internal error")));
			return status == null ? null : status.getText();
		});
	}

	private String errorText() throws Exception {
		// Reads the first text area in the validation dialog, trimmed so trailing newlines do not
		// affect the comparison.
		return onEdt(() -> find(find(ValidateFormDialog.class, d -> true), JTextArea.class, t -> true).getText().trim());
	}

	private static JButton button(String text) throws Exception {
		return waitFor(() -> find(JButton.class, b -> text.equals(b.getText())));
	}

	/** The showing option pane whose message holds the text. */
	private static JOptionPane optionPane(String text) throws Exception {
		return waitFor(() -> find(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text)));
	}

	private static Object click(JOptionPane pane, String text) {
		// Clicks synchronously, so callers must already be on the EDT. The null return only lets
		// it be used as a value.
		find(pane, JButton.class, b -> text.equals(b.getText())).doClick();
		return null;
	}

	private static File household(File file) throws Exception {
		// Rows shorter than the header leave their later columns empty. The select_one row uses
		// the yn list from the choices sheet.
		return xlsForm(file, new String[][] {
				{ "type", "name", "label", "required", "relevant", "constraint", "calculation" },
				{ "text", "head", "Head of household", "yes" },
				{ "begin group", "dwelling", "Dwelling" },
				{ "select_one yn", "water", "Piped water for ${head}?" },
				{ "integer", "taps", "Taps", "", "${water} = 'y'", ". > 0" },
				{ "end group" },
				{ "begin repeat", "person", "Person" },
				{ "text", "pname", "Name" },
				{ "end repeat" },
				{ "calculate", "people", "", "", "", "", "count(${person})" } },
				new String[][] { { "list_name", "name", "label" }, { "yn", "y", "Yes" }, { "yn", "n", "No" } },
				new String[][] { { "form_title", "form_id", "version" }, { "Household survey", "household", "7" } });
	}

	/** An XLSForm workbook with the sheets survey, choices and (if given) settings. */
	private static File xlsForm(File file, String[][]... sheets) throws Exception {
		// Sheets are named by position; passing more than three sheets would run past these names.
		String[] names = { "survey", "choices", "settings" };
		try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			for (int s = 0; s < sheets.length; s++) {
				Sheet sheet = workbook.createSheet(names[s]);
				for (int r = 0; r < sheets[s].length; r++) {
					Row row = sheet.createRow(r);
					for (int c = 0; c < sheets[s][r].length; c++) {
						// Empty strings are skipped, so the cell is absent instead of holding
						// empty text.
						if (!sheets[s][r][c].isEmpty()) {
							row.createCell(c).setCellValue(sheets[s][r][c]);
						}
					}
				}
			}
			// Written inside the try, so both the workbook and the stream are closed after the
			// file is complete.
			workbook.write(out);
		}
		return file;
	}
}
