/*
 * Runs the export from local storage to CSV files from start to finish and checks the files it
 * writes. Each test writes form definitions, submissions and dataset definitions as plain files
 * under a temporary storage folder, and sets export options through BriefcasePreferences. It then
 * runs LocalCSVDestination, either through the main window or by calling sink directly, and
 * compares the files in the output folder with exact expected text. setUp clears the preference
 * node and points both directories at fresh folders, so no option set by one test reaches the
 * next. Messages posted on the EventBus as InvalidInputEvent are collected in one shared list,
 * which the tests poll while the export runs.
 */
package com.torlatro.client.userinput;

import static com.torlatro.Gui.closeAllWindows;
import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;
import static com.torlatro.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bouncycastle.util.io.pem.PemReader;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.model.TransferAbortEvent;

import com.torlatro.TestFiles;
import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.event.InvalidInputEvent;
import com.torlatro.client.export.SyncSession;
import com.torlatro.client.ui.LocalSyncFrame;
import com.torlatro.client.util.KeyUtils;
import com.torlatro.commons.forms.client.FormField;

public class LocalCsvExportTest {

	/**
	 * Namespace declarations put on the root element of every generated form, so that the prefixed
	 * head and title elements and the jr:template attribute parse.
	 */
	private static final String NS = "xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\" xmlns:jr=\"http://openrosa.org/javarosa\"";

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so parent and out are
	 * new for every test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Storage root given to setBriefcaseDirectoryProperty. instance, submit and storeDataset build
	 * all their paths below it.
	 */
	private File parent;
	/**
	 * CSV output folder. read and every file assertion resolve names against it, and the docx
	 * template and the script are placed here too.
	 */
	private File out;
	/**
	 * Synchronized because the subscriber can add messages from the export's thread while the test
	 * thread reads the size in waitForInvalidInputs.
	 */
	private final List<String> invalidInputs = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Kept in a field so that tearDown unsubscribes the very instance that setUp subscribed.
	 */
	private final EventSubscriber<InvalidInputEvent> subscriber = e -> invalidInputs.add(e.getMessage());

	@Before
	public void setUp() throws Exception {
		// Cleared first so that values left by an earlier test, such as the separator, the PEM
		// path or the selected forms, cannot change this test's output.
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		parent = tmp.newFolder();
		out = tmp.newFolder("out");
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());
		BriefcasePreferences.setExportToCsvDirectory(out.getAbsolutePath());
		// Subscribed before any export runs, so no message is missed. tearDown removes this
		// subscriber, so subscribers do not pile up from test to test.
		EventBus.subscribeStrongly(InvalidInputEvent.class, subscriber);
	}

	@After
	public void tearDown() throws Exception {
		EventBus.unsubscribe(InvalidInputEvent.class, subscriber);
		// Closes every window, so that a main window opened by the GUI test cannot react to the
		// events of later tests.
		closeAllWindows();
	}

	@Test
	public void localStorageToLocalCsvsExportsFormsAndDatasetsThenRunsTheAfterSteps() throws Exception {
		// The repeat group member, marked with jr:template, produces Household-member.csv and the
		// numbered wide columns name_1, age_1, name_2 and age_2.
		storeForm("household", "Household", "<village/><member jr:template=\"\"><name/><age/></member>",
				bind("village", "string") + bind("member/name", "string") + bind("member/age", "int"),
				"<input ref=\"/data/village\"><label>Village</label></input><group ref=\"/data/member\"><label>M</label>"
						+ "<repeat nodeset=\"/data/member\"><input ref=\"/data/member/name\"><label>Name</label></input>"
						+ "<input ref=\"/data/member/age\"><label>Age</label></input></repeat></group>");
		// The only submission that has repeat rows: two members, which become member[1] and
		// member[2] in the repeat CSV.
		submit("household", "uuid:h1", "2024-05-01T10:00:00.000Z",
				"<village>Alpha</village><member><name>Ann</name><age>30</age></member><member><name>Bob</name><age>5</age></member>");
		// Its date in 2000 is more than 3650 days old, so auto-clean later removes this instance
		// while keeping uuid:h1. It has no members, so its wide repeat cells stay empty.
		submit("household", "uuid:h2", "2000-01-01T10:00:00.000Z", "<village>Beta</village>");
		// The geopoint is split into four columns, and the select's two options become the 0/1
		// columns fruits_apple and fruits_banana.
		storeForm("places", "Places", "<label/><loc/><fruits/>",
				bind("label", "string") + bind("loc", "geopoint") + bind("fruits", "select"),
				"<input ref=\"/data/label\"><label>Label</label></input><input ref=\"/data/loc\"><label>Where</label></input>"
						+ "<select ref=\"/data/fruits\"><label>Fruits</label><item><label>A</label><value>apple</value></item>"
						+ "<item><label>B</label><value>banana</value></item></select>");
		// "12.5 -3.25 100 5" becomes latitude 12.5, longitude -3.25, altitude 100 and accuracy 5.
		// The KML writes longitude first, as "-3.25,12.5,0.0".
		submit("places", "uuid:p1", "2024-05-02T10:00:00.000Z",
				"<label>Well</label><loc>12.5 -3.25 100 5</loc><fruits>banana</fruits>");
		// A CLIENT dataset with an incoming link to household. Its CSV takes village and KEY from
		// the household submissions, one row per submission.
		storeDataset("hh_list", "Household list", "CLIENT", "<fieldNames><fieldName>village</fieldName><fieldName>KEY</fieldName></fieldNames>"
				+ "<dataLinks><dataLink class=\"FORM\" type=\"INCOMING\" linkObjectId=\"household\"/></dataLinks>");
		// A SERVER dataset with an empty definition body. Its data.csv comes out unchanged as
		// Prices.csv.
		FileUtils.writeStringToFile(new File(storeDataset("prices", "Prices", "SERVER", ""), "data.csv"),
				"item,price\nrice,12\n", "UTF-8");

		BriefcasePreferences.setSelectedSource("LOCAL_STORAGE_AS_SOURCE");
		BriefcasePreferences.setSelectedDestination("LOCAL_CSVS_AS_DESTINATION");
		Preferences prefs = Preferences.userNodeForPackage(BriefcasePreferences.class);
		// Written straight to the preference node as an id list separated by "|". All four ids
		// must be listed for them to be exported.
		prefs.put("selectedForms", "household|places|hh_list|prices");
		BriefcasePreferences.setUseWideFormat(true);
		BriefcasePreferences.setExportSelectMultipleColumns(true);
		BriefcasePreferences.setExcelExportsEnabled(true);
		// Only places gets a status tracker, which is written as Places_status.xlsx.
		prefs.put("selectedFormsStatusTracker", "places");
		BriefcasePreferences.setExcelExportsSelectedFieldsRaw("places", Arrays.asList("label", "fruits"));
		BriefcasePreferences.setSecondaryExportsEnabled(true);
		prefs.put("selectedFormsSecondaryExports", "places");
		// Subset fields are named by their exported column names, such as loc-Latitude, and not by
		// the form's paths.
		BriefcasePreferences.setSecondaryExportsSelectedFieldsRaw("places", Arrays.asList("label", "loc-Latitude"));
		BriefcasePreferences.setKmlExportsEnabled(true);
		BriefcasePreferences.setKmlExportsSelectedFormIds(Arrays.asList("places"));
		BriefcasePreferences.setKmlExportsGpsField("places", new FormField("loc", 10, 1));
		BriefcasePreferences.setKmlExportsPlaceLabelField("places", new FormField("label", 1, 1));
		BriefcasePreferences.setKmlExportsSelectedFieldsRaw("places", Arrays.asList("label"));
		BriefcasePreferences.setAutoCleanSubmissions(true);
		BriefcasePreferences.setAutoCleanSubmissionsDays(3650);
		// The template is named after the form id and has a village field. The merge writes
		// household_merged.docx next to it.
		TestFiles.docxTemplate(new File(out, "household_template.docx"), "village");
		// The check below finds ran.txt inside thenrun, which shows that the script runs with that
		// folder as its working directory.
		FileUtils.writeStringToFile(new File(out, "thenrun/mark.sh"), "echo ran > ran.txt\n", "UTF-8");

		LocalSyncFrame.main(new String[0]);
		// The first GO moves on to the screen that holds the "Show export options" box. The helper
		// waits until that button is gone.
		clickGo();
		JCheckBox showOptions = waitFor(() -> find(JCheckBox.class, c -> c.getText().startsWith("Show export options")));
		// Swing components are changed only on the event thread, here and wherever onEdt is used.
		onEdt(() -> {
			showOptions.setSelected(true);
			return null;
		});
		// With the box ticked, this GO opens the Export options dialog. Pressing Cancel there
		// keeps the stored preferences, and the run still goes on, as the status check shows.
		clickGo();
		JButton cancel = waitFor(() -> find(JButton.class,
				b -> "Cancel".equals(b.getText()) && b.getTopLevelAncestor() instanceof JDialog
						&& ((JDialog) b.getTopLevelAncestor()).getTitle().equals("Export options")));
		onEdt(() -> {
			cancel.doClick();
			return null;
		});
		// The pattern also accepts "with errors", so a failed run shows up as a readable mismatch
		// instead of a timeout.
		assertEquals("Completed successfully!", waitFor(() -> {
			// The mail merge's own "Completed mail merge of form ..." shows before the run ends.
			JTextArea status = find(JTextArea.class, t -> t.getText().matches("(?s)Completed (successfully|with errors).*"));
			return (status == null) ? null : status.getText();
		}));

		// For top-level rows, KEY equals instanceID.
		assertEquals("SubmissionDate,village,instanceID,KEY\n2024-05-01T10:00:00.000Z,Alpha,uuid:h1,uuid:h1\n"
				+ "2000-01-01T10:00:00.000Z,Beta,uuid:h2,uuid:h2\n", read("Household.csv"));
		// PARENT_KEY is the submission's key. KEY adds the repeat name and a 1-based index, so
		// Bob's row is uuid:h1/member[2].
		assertEquals("name,age,PARENT_KEY,KEY\nAnn,30,uuid:h1,uuid:h1/member[1]\nBob,5,uuid:h1,uuid:h1/member[2]\n",
				read("Household-member.csv"));
		assertEquals("SubmissionDate,village,name_1,age_1,name_2,age_2,instanceID,KEY\n"
				+ "2024-05-01T10:00:00.000Z,Alpha,Ann,30,Bob,5,uuid:h1,uuid:h1\n"
				+ "2000-01-01T10:00:00.000Z,Beta,,,,,uuid:h2,uuid:h2\n", read("Household_WIDE.csv"));
		// The select value "banana" gives fruits_apple 0 and fruits_banana 1. The four geopoint
		// parts sit between label and fruits.
		assertEquals("SubmissionDate,label,loc-Latitude,loc-Longitude,loc-Altitude,loc-Accuracy,fruits,fruits_apple,"
				+ "fruits_banana,instanceID,KEY\n2024-05-02T10:00:00.000Z,Well,12.5,-3.25,100,5,banana,0,1,uuid:p1,uuid:p1\n",
				read("Places.csv"));
		assertEquals("label,loc-Latitude\nWell,12.5\n", read("Places - SUBSET.csv"));
		assertTrue(read("Places.kml").contains("<name>Well</name>") && read("Places.kml").contains("<coordinates>-3.25,12.5,0.0</coordinates>"));
		// Row 0 is the header, so row 1 holds the first submission, and cell 1 holds its label.
		try (Workbook workbook = WorkbookFactory.create(new File(out, "Places_status.xlsx"))) {
			assertEquals("Well", workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
		}
		// The client dataset has one row for each household submission, with KEY taken from the
		// submission.
		assertEquals("village,KEY\nAlpha,uuid:h1\nBeta,uuid:h2\n", read("Household list.csv"));
		assertEquals("item,price\nrice,12\n", read("Prices.csv"));
		String merged = TestFiles.docxText(new File(out, "household_merged.docx"));
		assertTrue(merged, merged.contains("Alpha") && merged.contains("Beta"));
		assertTrue(new File(out, "thenrun/ran.txt").isFile());
		// auto-clean after 3650 days removed the old submission from local storage only
		assertFalse(instance("household", "uuid:h2").exists());
		assertTrue(instance("household", "uuid:h1").exists());

		// with ";" between the values the merge after the export still fills the fields
		BriefcasePreferences.setCSVValuesSeparatorOverridden(true);
		// This second run skips the GUI. The options are read again when the destination is built.
		BriefcasePreferences.setCSVValuesSeparator(";");
		// Deleted so that the later check proves the second run wrote the merged file again.
		assertTrue(new File(out, "household_merged.docx").delete());
		LocalCSVDestination destination = new LocalCSVDestination();
		// The input component is built on the event thread before sink, as in every direct use of
		// the destination in these tests.
		onEdt(destination::getInputComponent);
		List<FormStatus> forms = storedForms();
		destination.sink(forms, new ArrayList<DatasetStatus>(), new TerminationFuture(false));
		// The mail merge runs in this separate call after sink, over the same form list.
		destination.performAfterSinkTasks(forms);
		assertTrue(read("Household.csv").startsWith("SubmissionDate;village;"));
		merged = TestFiles.docxText(new File(out, "household_merged.docx"));
		assertTrue(merged, merged.contains("Alpha"));
	}

	@Test
	public void anEncryptedFormExportsWithItsKeyAndFailsClearlyWithoutIt() throws Exception {
		File keys = tmp.newFolder("keys");
		// Writes secret_public.pem and secret_PRIVATEDONOTSHARE.pem into keys. The code below
		// reads both names.
		KeyUtils.generateKeyPair("secret", keys);
		PublicKey publicKey;
		try (PemReader reader = new PemReader(new FileReader(new File(keys, "secret_public.pem")))) {
			// The body of the PEM object is X.509 SubjectPublicKeyInfo bytes, which KeyFactory
			// turns back into an RSA key.
			publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(reader.readPemObject().getContent()));
		}
		// The public key is put, base64-encoded, on the submission element as base64RsaPublicKey,
		// and that makes the export treat the form as encrypted.
		storeForm("secret", "Secret", "<answer/>", bind("answer", "string")
				+ "<submission method=\"form-data-post\" base64RsaPublicKey=\"" + Base64.encodeBase64String(publicKey.getEncoded()) + "\"/>",
				"<input ref=\"/data/answer\"><label>A</label></input>");
		File submission = instance("secret", "uuid:s1");
		// Only submission.xml.enc is written and no plain submission.xml, so the rows can come
		// only from decryption.
		FileUtils.writeStringToFile(new File(submission, "submission.xml.enc"), encrypt(publicKey,
				"<data id=\"secret\"><answer>forty-two</answer><meta><instanceID>uuid:s1</instanceID></meta></data>"), "UTF-8");

		sinkAll();
		// With no PEM path set, the whole export is refused with one message and no CSV is
		// created.
		assertEquals(Arrays.asList("Cannot export forms: Form Export Error: PEM file was not specified."), waitForInvalidInputs(1));
		assertFalse(new File(out, "Secret.csv").exists());

		KeyUtils.generateKeyPair("other", keys);
		BriefcasePreferences.setPemFilePath(new File(keys, "other_PRIVATEDONOTSHARE.pem").getAbsolutePath());
		sinkAll();
		// With the wrong key, the failure is reported per form, as the second message. The CSV
		// still gets its header, with no rows.
		String wrongKeyMessage = waitForInvalidInputs(2).get(1);
		assertTrue(wrongKeyMessage, wrongKeyMessage.startsWith("Export of Secret failed: "));
		assertEquals("SubmissionDate,answer,instanceID,KEY\n", read("Secret.csv"));

		BriefcasePreferences.setPemFilePath(new File(keys, "secret_PRIVATEDONOTSHARE.pem").getAbsolutePath());
		sinkAll();
		// SubmissionDate is empty because the encrypted XML has no submissionDate attribute.
		assertEquals("SubmissionDate,answer,instanceID,KEY\n,forty-two,uuid:s1,uuid:s1\n", read("Secret.csv"));
		// Still two messages, so a successful decryption posts nothing.
		assertEquals(2, invalidInputs.size());
	}

	@Test
	public void csvOptionsOfThePreferencesShapeTheColumnsAndValues() throws Exception {
		storeForm("opts", "Opts", "<a><name/><note1/></a><b><name/></b><comment/>",
				bind("a/name", "string") + bind("a/note1", "string\" readonly=\"true()") + bind("b/name", "string") + bind("comment", "string"),
				"");
		// The a fields are empty, so they become "NA" once groups are kept. The comment holds a
		// newline and a ";", so it is quoted after the newline is replaced with " / ".
		submit("opts", "uuid:o1", "2024-01-01", "<a><name/><note1/></a><b><name>Cy</name></b><comment>two\nlines; here</comment>");
		BriefcasePreferences.setCSVValuesSeparatorOverridden(true);
		BriefcasePreferences.setCSVValuesSeparator(";");
		BriefcasePreferences.setLineBreakReplacer(" / ");
		BriefcasePreferences.setMissingFieldsValueSubstitutionOverridden(true);
		BriefcasePreferences.setMissingFieldsValueSubstitution("NA");
		BriefcasePreferences.setExcludeNotes(true);
		BriefcasePreferences.setUseWideFormat(false);

		// A truncated submission. The export reports it as a warning on the session and goes on
		// with the other submission.
		FileUtils.writeStringToFile(new File(instance("opts", "uuid:o2"), "submission.xml"), "<data><comment>cut", "UTF-8");
		BriefcasePreferences.setIgnoreGroups(true);
		List<String> warnings = sinkAll().getWarnings();
		assertEquals(1, warnings.size());
		assertTrue(warnings.get(0), warnings.get(0).startsWith("Opts: the submission in the folder uuid_o2 is not well-formed XML"));
		// With groups ignored, the header has leaf names only: a single name column, which holds
		// Cy, and instanceID without its meta prefix. The note column is left out.
		assertEquals("SubmissionDate;name;comment;instanceID;KEY\n2024-01-01;Cy;\"two / lines; here\";uuid:o1;uuid:o1\n",
				read("Opts.csv"));

		BriefcasePreferences.setIgnoreGroups(false);
		BriefcasePreferences.setIncludeGroupNamesInCsvHeaders(true);
		BriefcasePreferences.setExcludeNotes(false);
		sinkAll();
		// With groups kept, each header is the group path joined by "-", as in a-name and
		// meta-instanceID. The empty a fields become NA.
		assertEquals("SubmissionDate;a-name;a-note1;b-name;comment;meta-instanceID;KEY\n"
				+ "2024-01-01;NA;NA;Cy;\"two / lines; here\";uuid:o1;uuid:o1\n", read("Opts.csv"));

		// a cancelled run stops before the first submission
		TerminationFuture cancelled = new TerminationFuture(false);
		cancelled.markAsCancelled(new TransferAbortEvent("test"));
		sinkAll(cancelled);
		// The file is rewritten with only its header, which shows that the cancelled run still
		// creates the CSV before it stops.
		assertEquals("SubmissionDate;a-name;a-note1;b-name;comment;meta-instanceID;KEY\n", read("Opts.csv"));
	}

	@Test
	public void excelStatusTrackerKeepsEveryRowAndColumnOverRuns() throws Exception {
		storeForm("grouped", "Grouped", "<g><name/></g>", bind("g/name", "string"), "");
		submit("grouped", "uuid:g1", "2024-01-01", "<g><name>Di</name></g>");
		File prices = storeDataset("prices", "Prices", "SERVER", "");
		// "rice" comes twice: its row is edited, and the rows after it are still added
		FileUtils.writeStringToFile(new File(prices, "data.csv"), "item,price\nrice,12\nbeans,7\nrice,13\nmaize,9\n", "UTF-8");
		BriefcasePreferences.setExcelExportsEnabled(true);
		Preferences.userNodeForPackage(BriefcasePreferences.class).put("selectedFormsStatusTracker", "grouped|prices");
		BriefcasePreferences.setExcelExportsSelectedFieldsRaw("grouped", Arrays.asList("g-name"));
		BriefcasePreferences.setExcelExportsSelectedFieldsRaw("prices", Arrays.asList("item", "price"));
		// Rows with the same item value are merged into one row instead of being appended.
		BriefcasePreferences.setExcelExportsUniqueIdentifyingField("prices", new FormField("item", 1, 1));
		List<DatasetStatus> datasets = new ArrayList<DatasetStatus>();
		// Datasets are read from storage and wrapped one by one, as the main window would pass
		// them.
		for (com.torlatro.client.datasets.LocalDatasetDefinition dataset : org.vellalia.briefcase.util.FileSystemUtils.getBriefcaseDatasetList()) {
			datasets.add(new DatasetStatus(dataset));
		}

		LocalCSVDestination destination = new LocalCSVDestination();
		onEdt(destination::getInputComponent);
		destination.sink(storedForms(), datasets, new TerminationFuture(false));
		try (Workbook workbook = WorkbookFactory.create(new File(out, "Prices_status.xlsx"))) {
			StringBuilder rows = new StringBuilder();
			for (org.apache.poi.ss.usermodel.Row row : workbook.getSheetAt(0)) {
				rows.append(row.getCell(0).getStringCellValue()).append('=').append(row.getCell(1).getStringCellValue()).append(';');
			}
			// Trace: rice=12 becomes row 1 and beans=7 row 2. rice=13 then overwrites row 1, and
			// maize=9 is appended as row 3.
			assertEquals("item=price;rice=13;beans=7;maize=9;", rows.toString());
		}
		// the second run finds the header the first one wrote for g-name and adds no column
		destination.sink(storedForms(), datasets, new TerminationFuture(false));
		try (Workbook workbook = WorkbookFactory.create(new File(out, "Grouped_status.xlsx"))) {
			org.apache.poi.ss.usermodel.Row header = workbook.getSheetAt(0).getRow(0);
			// getLastCellNum is one past the last index, so 2 means two columns and no duplicate
			// g-name column.
			assertEquals(2, header.getLastCellNum());
			assertEquals("Di", workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
		}
	}

	/**
	 * Waits for an enabled GO, clicks it on the event thread, then waits until that button stops
	 * showing. This way the next call finds the button of the next step and not this one.
	 */
	private void clickGo() throws Exception {
		JButton go = waitFor(() -> find(JButton.class, b -> "GO!".equals(b.getText()) && b.isEnabled()));
		onEdt(() -> {
			go.doClick();
			return null;
		});
		waitFor(() -> !go.isShowing());
	}

	/** Exports every form of local storage through the destination, as the main window's sink does. */
	private SyncSession sinkAll() throws Exception {
		return sinkAll(new TerminationFuture(false));
	}

	/**
	 * A new destination for every run, with its input component built on the event thread first,
	 * so the preferences are read again each time.
	 */
	private SyncSession sinkAll(TerminationFuture terminationFuture) throws Exception {
		LocalCSVDestination destination = new LocalCSVDestination();
		onEdt(destination::getInputComponent);
		return destination.sink(storedForms(), new ArrayList<DatasetStatus>(), terminationFuture);
	}

	/**
	 * Every stored form is wrapped as SELECT_ONLY, in the order FileSystemUtils lists them.
	 */
	private static List<FormStatus> storedForms() {
		List<FormStatus> forms = new ArrayList<FormStatus>();
		for (BriefcaseFormDefinition form : org.vellalia.briefcase.util.FileSystemUtils.getBriefcaseFormList()) {
			forms.add(new FormStatus(FormStatus.TransferType.SELECT_ONLY, form));
		}
		return forms;
	}

	/**
	 * Returns the live shared list, not a copy, so messages that arrive later still show up in it.
	 */
	private List<String> waitForInvalidInputs(int count) throws Exception {
		waitFor(() -> invalidInputs.size() >= count);
		return invalidInputs;
	}

	/**
	 * The type is inserted as is, so callers can end it with a quote to add another attribute, as
	 * the readonly binds do.
	 */
	private static String bind(String path, String type) {
		return "<bind nodeset=\"/data/" + path + "\" type=\"" + type + "\"/>";
	}

	/**
	 * Wraps the fields in a data root with version 1 and adds meta/instanceID with its read-only
	 * bind, so every form has the instanceID column.
	 */
	private void storeForm(String id, String title, String fields, String binds, String body) throws Exception {
		TestFiles.storeForm(parent, id, "<h:html " + NS + "><h:head><h:title>" + title + "</h:title><model><instance>"
				+ "<data id=\"" + id + "\" version=\"1\">" + fields + "<meta><instanceID/></meta></data></instance>" + binds
				+ bind("meta/instanceID", "string\" readonly=\"true()") + "</model></h:head><h:body>" + body
				+ "</h:body></h:html>");
	}

	/**
	 * Characters other than letters, digits, ".", "_" and "-" become "_", so "uuid:h1" maps to the
	 * folder uuid_h1.
	 */
	private File instance(String formId, String instanceId) {
		return new File(parent, TestFiles.STORAGE + "/forms by id/FORMID - " + formId + "/instances/"
				+ instanceId.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	/**
	 * Puts instanceID and submissionDate as attributes on the root and also writes
	 * meta/instanceID. The date string is written unchanged.
	 */
	private void submit(String formId, String instanceId, String date, String fields) throws Exception {
		FileUtils.writeStringToFile(new File(instance(formId, instanceId), "submission.xml"), "<data id=\"" + formId
				+ "\" instanceID=\"" + instanceId + "\" submissionDate=\"" + date + "\">" + fields + "<meta><instanceID>"
				+ instanceId + "</instanceID></meta></data>", "UTF-8");
	}

	/**
	 * Writes definition.xml into the folder "DATASET - id" and returns that folder, so callers can
	 * add data.csv beside it.
	 */
	private File storeDataset(String id, String name, String type, String content) throws Exception {
		File folder = new File(parent, TestFiles.STORAGE + "/datasets/DATASET - " + id);
		FileUtils.writeStringToFile(new File(folder, "definition.xml"), "<dataset><definition id=\"" + id + "\" name=\""
				+ name + "\" type=\"" + type + "\">" + content + "</definition></dataset>", "UTF-8");
		return folder;
	}

	/** The layout the export reads: the AES key and IV seed wrapped with the form's public key. */
	private static String encrypt(PublicKey publicKey, String xml) throws Exception {
		// A random 32-byte AES key, new for every call.
		byte[] key = new byte[32];
		new java.security.SecureRandom().nextBytes(key);
		String ivSeed = "seed-1";
		// RSA with OAEP from the BouncyCastle provider. The key and the IV seed are each wrapped
		// in their own doFinal call.
		Cipher rsa = Cipher.getInstance("RSA/NONE/OAEPWithSHA256AndMGF1Padding", "BC");
		rsa.init(Cipher.ENCRYPT_MODE, publicKey);
		String wrappedKey = Base64.encodeBase64String(rsa.doFinal(key));
		String wrappedIv = Base64.encodeBase64String(rsa.doFinal(ivSeed.getBytes("UTF-8")));
		Cipher aes = Cipher.getInstance("AES/CFB/NoPadding");
		// The IV is the MD5 digest of the seed, which is 16 bytes, the AES block size. CFB without
		// padding keeps the ciphertext the same length as the XML.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(MessageDigest.getInstance("MD5").digest(ivSeed.getBytes("UTF-8"))));
		return new JSONObject().put("symmetricKey", wrappedKey).put("initializationVector", wrappedIv)
				.put("data", Base64.encodeBase64String(aes.doFinal(xml.getBytes("UTF-8")))).toString();
	}

	private String read(String name) throws Exception {
		// Converts CRLF line ends to LF, so the expected strings can use only "\n" whatever line
		// ends the writer used.
		return FileUtils.readFileToString(new File(out, name), "UTF-8").replace("\r\n", "\n");
	}
}
