/*
 * Drives SyncCli's actions through Cli.run, which returns the exit status and the printed output
 * and error text. SyncCheck prints the storage parent, SyncSettings prints a marked JSON string,
 * ValidateForm prints a code and writes the error, and MailMerge prints how many forms were
 * merged. An unknown action exits with 1. Each test starts from cleared preferences, and run
 * flushes them first so settings made in the test are persisted before the action reads them.
 */
package com.torlatro.desktop;

import static com.torlatro.TestFiles.docxTemplate;
import static com.torlatro.TestFiles.docxText;
import static com.torlatro.TestFiles.form;
import static com.torlatro.TestFiles.storeForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcasePreferences;

import com.torlatro.Cli;

public class SyncCliTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void clearPreferences() throws Exception {
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
	}

	static Cli run(String... args) throws Exception {
		Preferences.userRoot().flush();
		return Cli.run(SyncCli.class, args);
	}

	@Test
	public void syncCheckPrintsTheStorageParentOnceSet() throws Exception {
		// With no storage parent set, the action prints the text null.
		assertEquals("null", run("SyncCheck").out);

		File parent = tmp.newFolder();
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());
		assertEquals(parent.getAbsolutePath(), run("SyncCheck").out);
	}

	@Test
	public void syncSettingsTellsStoredFormsFromDatasets() throws Exception {
		File parent = tmp.newFolder();
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());
		storeForm(parent, "f1", form("f1", "First form", "name"));
		// f1 is a stored form and d1 is not, so f1 is keyed as FORM and d1 as DATASET, and f1
		// never appears as DATASET.
		BriefcasePreferences.setKmlExportsSelectedFormIds(Arrays.asList("f1", "d1"));

		String printed = run("SyncSettings").out;

		assertTrue(printed, printed.startsWith("||SYNC_SETTINGS_JSON_STRING||{"));
		// localStorage is the parent path joined with the storage folder name using the platform
		// separator.
		assertTrue(printed, printed.contains("\"localStorage\":\"" + parent.getAbsolutePath() + File.separator + "TorlaTro Sync Storage\""));
		assertTrue(printed, printed.contains("\"exportOptions.kmlExports.forms.FORM|f1.fields\""));
		assertTrue(printed, printed.contains("\"exportOptions.kmlExports.forms.DATASET|d1.fields\""));
		assertFalse(printed, printed.contains("DATASET|f1"));
	}

	@Test
	public void validateFormTellsValidFromInvalidForms() throws Exception {
		String good = form("f1", "First form", "name", "age");
		File valid = tmp.newFile("valid.xml");
		FileUtils.writeStringToFile(valid, good, "UTF-8");
		File badBind = tmp.newFile("bad-bind.xml");
		// The bind's nodeset now names a field the form does not have.
		FileUtils.writeStringToFile(badBind, good.replace("nodeset=\"/data/age\"", "nodeset=\"/data/nosuch\""), "UTF-8");
		File badXPath = tmp.newFile("bad-xpath.xml");
		// The constraint has an unclosed bracket; the &gt; entity appears decoded as > in the
		// error text.
		FileUtils.writeStringToFile(badXPath, good.replace("nodeset=\"/data/age\"", "nodeset=\"/data/age\" constraint=\"( . &gt; 3\""), "UTF-8");

		Cli ok = run("ValidateForm", valid.getPath());
		// A valid form prints 1 with empty error output; either kind of fault prints 3 and sends
		// the message to error output.
		assertEquals("1", ok.out);
		assertEquals("", ok.err);

		Cli bind = run("ValidateForm", badBind.getPath());
		assertEquals("3", bind.out);
		assertTrue(bind.err, bind.err.startsWith("Error: ") && bind.err.contains("/data/nosuch"));

		Cli xpath = run("ValidateForm", badXPath.getPath());
		assertEquals("3", xpath.out);
		assertTrue(xpath.err, xpath.err.contains("( . > 3"));
	}

	@Test
	public void mailMergeFillsTheTemplateWithEachRow() throws Exception {
		File dir = tmp.newFolder();
		// The quoted "Bo, Jr" keeps its comma as part of a single field.
		FileUtils.writeStringToFile(new File(dir, "people.csv"), "name,town\nAda,Leeds\n\"Bo, Jr\",York\n", "UTF-8");
		docxTemplate(new File(dir, "f1_template.docx"), "name", "town");
		docxTemplate(new File(dir, "f2_template.docx"), "name");

		// f2's data file is missing: it is skipped and not counted
		Cli merged = run("MailMerge", "f1,f2", "First,Second", "people.csv,missing.csv", dir.getPath());

		// Prints 1 because only f1 was merged.
		assertEquals("1", merged.out);
		String text = docxText(new File(dir, "f1_merged.docx"));
		assertTrue(text, text.contains("name=Ada; town=Leeds;"));
		assertTrue(text, text.contains("name=Bo, Jr; town=York;"));
		assertFalse(new File(dir, "f2_merged.docx").exists());
	}

	@Test
	public void anUnknownActionExitsWithStatusOneAndPrintsNothing() throws Exception {
		Cli unknown = run("Nothing");
		assertEquals(1, unknown.status);
		assertEquals("", unknown.out);
	}
}
