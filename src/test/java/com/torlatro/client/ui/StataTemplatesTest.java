/*
 * Generates import templates for stored forms, both through the template dialog opened from the
 * preferences Export options tab and directly through StataTemplateGeneratorImpl, and then checks
 * the lines of the written .do files. Every test gets a cleared preferences node and three fresh
 * folders: parent holds the storage, csv is the folder the templates point at for exports and
 * where corrections files live, and stata receives the .do files. The multilingual case runs the
 * generator on a background thread, because the generator waits on a modal language question that
 * the test thread has to answer.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcasePreferences;

import com.torlatro.TestFiles;
import com.torlatro.client.form.FormMetaData;
import com.torlatro.client.stata.StataTemplateGeneratorImpl;
import com.torlatro.client.stata.StataTemplateRepeatOption;
import com.torlatro.client.util.file.FormMetaDataVisitor;

public class StataTemplatesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File parent;
	private File csv;
	private File stata;

	@Before
	public void setUp() throws Exception {
		// Settings such as excluded notes, which one test sets, must not reach the others.
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		parent = tmp.newFolder();
		csv = tmp.newFolder();
		stata = tmp.newFolder();
	}

	@After
	public void closeWindows() throws Exception {
		closeAllWindows();
	}

	private String read(File folder, String name) throws Exception {
		// Reads the whole file as UTF-8. A file that was not written makes this throw, which fails
		// the test.
		return FileUtils.readFileToString(new File(folder, name), "UTF-8");
	}

	/** Picks the folder with the nth "Browse..." button of the Stata dialog. */
	private static void browse(StataTemplateGenerationDialog dialog, int n, File folder) throws Exception {
		// Browse buttons are counted in the order that all returns them. The generate helper uses
		// 0 for the .csv folder and 1 for the output folder.
		JButton browse = onEdt(() -> all(dialog, JButton.class, b -> "Browse...".equals(b.getText())).get(n));
		// The click opens a modal chooser. Inside a synchronous EDT call it would block until the
		// chooser closed, which the test could then never do.
		SwingUtilities.invokeLater(browse::doClick);
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class, c -> true));
		onEdt(() -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
			return null;
		});
	}

	/** Opens the dialog from Preferences › Export options, picks the folders and the format, clicks OK. */
	private void generate(PreferencesDialog preferences, String format, boolean selectAll) throws Exception {
		click("Generate Stata templates...");
		StataTemplateGenerationDialog dialog = waitFor(() -> find(StataTemplateGenerationDialog.class, d -> true));
		// The list may fill after the dialog shows, so the test waits until both stored forms are
		// in it.
		JList<?> forms = waitFor(() -> find(dialog, JList.class, l -> l.getModel().getSize() == 2));
		if (selectAll) {
			click("All forms");
		}
		// When selectAll is false, this wait only ends if the dialog has restored the selection
		// from the previous run.
		waitFor(() -> ((FormMetaData) forms.getModel().getElementAt(0)).isSelected());
		browse(dialog, 0, csv);
		browse(dialog, 1, stata);
		onEdt(() -> {
			// The radio buttons carry HTML labels, so format must match the start of the label
			// text right after "<html>Use the ".
			find(dialog, AbstractButton.class, b -> b.getText().startsWith("<html>Use the " + format)).doClick();
			return null;
		});
		press(dialog, "OK");
		// The message names two templates, so every generate call expects both stored forms to be
		// selected.
		dismiss("2 Stata templates have been created successfully!");
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void templatesComeOutInLongAndWideFormatForAFormWithARepeat() throws Exception {
		// The survey stored here has a repeat whose rows are exported as "members"; "plain" is a
		// form with one question.
		OptionsGui.storeSurvey(parent);
		storeForm(parent, "plain", form("plain", "Plain form", "q"));
		PreferencesDialog preferences = OptionsGui.openPreferences(parent);
		OptionsGui.tab(preferences, "Export options");

		// In long format the repeat gets its own .do file, and the main file calls it with a do
		// line.
		generate(preferences, "default, long-format", true);
		String main = read(stata, "import_hh.do");
		assertTrue(main, main.contains("local csvfile \"" + csv.getPath() + "/Household survey.csv\""));
		assertTrue(main, main.contains("local text_fields1 \"name q1\""));
		assertTrue(main, main.contains("local note_fields1 \"intro\""));
		assertTrue(main, main.contains("label define gender 1 \"Male\" 2 \"Female\""));
		assertTrue(main, main.contains("replace key=instanceid if key==\"\""));
		assertTrue(main, main.contains("do \"" + new File(stata, "import_hh-members.do").getPath() + "\""));
		// No bracketed upper-case token is left anywhere in the file, which shows that every
		// placeholder was filled.
		assertFalse(main, main.matches("(?s).*\\[[A-Z_]+\\].*"));
		String members = read(stata, "import_hh-members.do");
		assertTrue(members, members.contains("/Household survey-members.csv\""));
		assertTrue(members, members.contains("local text_fields1 \"mname\""));
		// A corrections file starting with its header row is also written for a form that has no
		// repeat.
		assertTrue(read(csv, "Plain form_corrections.csv").startsWith("key,fieldname,value"));

		// the forms chosen last time come checked again
		FileUtils.deleteQuietly(new File(stata, "import_hh-members.do"));
		generate(preferences, "wide-format", false);
		String wide = read(stata, "import_hh.do");
		assertTrue(wide, wide.contains("/Household survey_WIDE.csv\""));
		// In wide format the repeat's text field becomes the pattern mname_* in the main file's
		// list, not a file of its own.
		assertTrue(wide, wide.contains("local text_fields1 \"name q1 mname_*\""));
		assertFalse(new File(stata, "import_hh-members.do").exists());
	}

	private int generateDirectly(boolean includeGroupNames) throws Exception {
		// Reads the stored survey's form.xml into FormMetaData, so the generator runs without any
		// dialog.
		FormMetaData form = new FormMetaDataVisitor().createDefinition(new File(parent, TestFiles.STORAGE + "/forms by id/FORMID - hh/form.xml"));
		// Returns the number of templates written, for one form in long format.
		return new StataTemplateGeneratorImpl(includeGroupNames).generateTemplates(Arrays.asList(form), csv, stata,
				StataTemplateRepeatOption.LONG_FORMAT);
	}

	@Test
	public void groupNamesGoIntoVariableNamesOnlyWhenSetAndCorrectionsAreKept() throws Exception {
		OptionsGui.storeSurvey(parent);
		// A corrections file that already holds a data row, so the test can check that generation
		// leaves it alone.
		FileUtils.writeStringToFile(new File(csv, "Household survey_corrections.csv"), "key,fieldname,value\nk1,age,3\n", "UTF-8");
		// With notes excluded, the note field list comes out empty.
		BriefcasePreferences.setExcludeNotes(true);

		assertEquals(1, generateDirectly(true));
		String main = read(stata, "import_hh.do");
		// With group names on, q1 comes out as grpq1, unlike the plain q1 from the dialog run.
		assertTrue(main, main.contains("local text_fields1 \"name grpq1\""));
		assertTrue(main, main.contains("local note_fields1 \"\""));
		// Here the key fallback uses metainstanceid, where the dialog run wrote instanceid.
		assertTrue(main, main.contains("replace key=metainstanceid if key==\"\""));
		// The existing corrections file is still byte for byte what was written above.
		assertEquals("key,fieldname,value\nk1,age,3\n", read(csv, "Household survey_corrections.csv"));
	}

	@Test
	public void aMultilingualFormAsksForTheLanguageAndCanBeSkipped() throws Exception {
		OptionsGui.storeSurvey(parent, "English", "French");
		// The generator blocks on a modal language question, so it runs on this thread while the
		// test thread finds and answers the question.
		ExecutorService background = Executors.newSingleThreadExecutor();
		Future<Integer> generated = background.submit((Callable<Integer>) () -> generateDirectly(false));
		JOptionPane question = waitFor(() -> find(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("Please select a language")));
		// The options are the form's languages in order, followed by the skip choice.
		assertEquals(Arrays.asList("English", "French", "Skip this form"), Arrays.asList(question.getOptions()));
		click("Skip this form");
		// get waits for the generator to finish. A skipped form yields 0 templates and writes no
		// .do file.
		assertEquals(0, (int) generated.get());
		background.shutdown();
		assertFalse(new File(stata, "import_hh.do").exists());
	}
}
