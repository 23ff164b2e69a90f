/*
 * Runs the mail merge in two ways. The first is the command-line entry, given only a folder, which
 * goes over every form stored in local storage. The second is mergeSynchronously, given explicit
 * id, name and data-file lists plus separate data, template and output folders. Each template is
 * written by docxTemplate with its field names. The merged document is read back with docxText and
 * checked for one "field=value;" run per data row. A form whose data file is absent produces no
 * merged file.
 */
package com.torlatro.client.userinput.mailmerge;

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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcasePreferences;

import com.torlatro.Cli;

public class MailMergeProcessImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainMergesEveryStoredFormByNameAndId() throws Exception {
		// Clears stored preferences so forms or a storage location from an earlier run do not join
		// the list that the merge walks.
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		File parent = tmp.newFolder();
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());
		storeForm(parent, "f1", form("f1", "First form", "name"));
		storeForm(parent, "f2", form("f2", "Second form", "name"));
		// Flushes preferences so the storage location and forms set above are persisted before the
		// merge reads them.
		Preferences.userRoot().flush();
		File dir = tmp.newFolder();
		// the data file is found by the form's name, the template by its id
		FileUtils.writeStringToFile(new File(dir, "First form.csv"), "name\nAda\nBo\n", "UTF-8");
		docxTemplate(new File(dir, "f1_template.docx"), "name");
		docxTemplate(new File(dir, "f2_template.docx"), "name");

		// Status 0 is expected even though f2 has no data file named after its name; only f1 is
		// merged.
		assertEquals(0, Cli.run(MailMergeProcessImpl.class, dir.getPath()).status);

		String text = docxText(new File(dir, "f1_merged.docx"));
		assertTrue(text, text.contains("name=Ada;") && text.contains("name=Bo;"));
		// f2 has a template but no "Second form.csv", so no output is written for it.
		assertFalse(new File(dir, "f2_merged.docx").exists());
	}

	@Test
	public void aJobListReadsItsDataFilesFromTheDataDirectory() throws Exception {
		File data = tmp.newFolder("data");
		File forms = tmp.newFolder("forms");
		File merged = tmp.newFolder("merged");
		FileUtils.writeStringToFile(new File(data, "people.csv"), "name\nAda\n", "UTF-8");
		docxTemplate(new File(forms, "f1_template.docx"), "name");

		// The result is the count of merged forms, here 1. The file name people.csv is resolved
		// against the data folder, f1_template.docx is found in the forms folder, and
		// f1_merged.docx is written to the merged folder.
		assertEquals(1, new MailMergeProcessImpl().mergeSynchronously(Arrays.asList("f1"), Arrays.asList("First form"),
				Arrays.asList("people.csv"), data.getPath(), forms.getPath(), merged.getPath()));
		assertTrue(docxText(new File(merged, "f1_merged.docx")).contains("name=Ada;"));
	}
}
