package com.torlatro.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcasePreferences;

public class SyncCliTest {

	static final String FORM = "<?xml version=\"1.0\"?>\n"
			+ "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">\n"
			+ "<h:head><h:title>First form</h:title><model>\n"
			+ "<instance><data id=\"f1\" version=\"3\"><name/><meta><instanceID/></meta></data></instance>\n"
			+ "<bind nodeset=\"/data/name\" type=\"string\"/>\n"
			+ "<bind nodeset=\"/data/meta/instanceID\" type=\"string\" readonly=\"true()\"/>\n"
			+ "</model></h:head>\n"
			+ "<h:body><input ref=\"/data/name\"><label>Name</label></input></h:body></h:html>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void clearPreferences() throws Exception {
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
	}

	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			SyncCli.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void syncCheckPrintsTheStorageParentOnceSet() throws Exception {
		assertEquals("null", run("SyncCheck"));

		File parent = tmp.newFolder();
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());
		assertEquals(parent.getAbsolutePath(), run("SyncCheck"));
	}

	@Test
	public void syncSettingsTellsStoredFormsFromDatasets() throws Exception {
		File parent = tmp.newFolder();
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());
		FileUtils.writeStringToFile(new File(parent, "TorlaTro Sync Storage/forms by id/FORMID - f1/form.xml"), FORM, "UTF-8");
		BriefcasePreferences.setKmlExportsSelectedFormIds(Arrays.asList("f1", "d1"));

		String printed = run("SyncSettings");

		assertTrue(printed, printed.startsWith("||SYNC_SETTINGS_JSON_STRING||{"));
		assertTrue(printed, printed.contains("\"localStorage\":\"" + parent.getAbsolutePath() + File.separator + "TorlaTro Sync Storage\""));
		assertTrue(printed, printed.contains("\"exportOptions.kmlExports.forms.FORM|f1.fields\""));
		assertTrue(printed, printed.contains("\"exportOptions.kmlExports.forms.DATASET|d1.fields\""));
		assertFalse(printed, printed.contains("DATASET|f1"));
	}
}
