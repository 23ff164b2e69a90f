/*
 * Builds a tree of sections from the form definition once, then walks the sorted submission
 * folders. For each folder it parses or decrypts the submission and writes one long-format row per
 * submission and per repeat instance. It feeds the same values to the wide-format visitors and the
 * client datasets. The one section tree drives header writing, row writing and visitor tracking,
 * so the column order agrees everywhere. In PASS1 the same walk records repeat dimensions and
 * select_multiple choices in the shared preprocessor, which a writing pass reads back so every
 * wide row and every choice header has the same columns. Exporters come from the preprocessor's
 * mode, are opened before the first submission and are always closed.
 */
package org.vellalia.briefcase.util;

import com.torlatro.client.datasets.ClientDatasetDb;
import com.torlatro.client.export.DataExporter;
import com.torlatro.client.export.DecryptionUtils;
import com.torlatro.client.export.ExcelExportFieldVisitorForForms;
import com.torlatro.client.export.ExportUtils;
import com.torlatro.client.export.FormPreprocessor;
import com.torlatro.client.export.KmlFieldVisitor;
import com.torlatro.client.export.MultipleFieldVisitor;
import com.torlatro.client.export.SecondaryExportsFieldVisitorForForms;
import com.torlatro.client.export.SyncSession;
import com.torlatro.client.export.WideFormatCsvFieldVisitor;
import com.torlatro.commons.forms.FormFieldRetrieverJRImpl;
import com.torlatro.commons.forms.JRFormField;
import com.torlatro.commons.forms.client.FormField;
import com.torlatro.commons.forms.filter.FormFieldFilterNoteImpl;
import com.torlatro.commons.utils.SharedUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bushe.swing.event.EventBus;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.instance.AbstractTreeElement;
import org.javarosa.core.model.instance.TreeElement;
import org.json.JSONObject;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.CryptoException;
import org.vellalia.briefcase.model.ExportProgressEvent;
import org.vellalia.briefcase.model.ExportSucceededEvent;
import org.vellalia.briefcase.model.TerminationFuture;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the CSV files of one form's submissions; the worker behind {@link ExportAction}.
 * <p>
 * Files written into the output folder (the form name made safe for the file system is
 * {@code F}):
 * <ul>
 * <li>{@code F.csv}: one row per submission: SubmissionDate, the fields outside repeats, KEY.</li>
 * <li>{@code F-<repeat long name>.csv}: one row per repeat instance (long format): the fields of
 * the repeat, PARENT_KEY (the KEY of the enclosing submission or repeat instance) and KEY
 * ({@code PARENT_KEY/<repeat name>[n]}).</li>
 * <li>through the field visitors, as the preferences select: {@code F_WIDE.csv} (every row
 * with all repeat instances as columns suffixed {@code _n}), {@code F_status.xlsx}, CSV subsets
 * and a {@code .kml} file.</li>
 * </ul>
 * The preprocessor's mode decides what a call does: PASS1 writes nothing and records the largest
 * number of instances of each repeat and the choices met in select_multiple answers; PASS2 and
 * SINGLE_PASS write the files. Client datasets are fed with the values of each submission's fields
 * outside repeats, by long and short field name.
 * <p>
 * Submissions are read from the form's instances folder, one sub-folder per submission holding
 * {@code submission.xml}. The submission of an encrypted form may instead be held as
 * {@code submission.xml.enc}: a JSON object of three Base64 strings that
 * {@link DecryptionUtils#decryptObject} reads: {@code symmetricKey} (the AES key, encrypted with
 * the form's RSA public key, RSA/NONE/OAEPWithSHA256AndMGF1Padding), {@code initializationVector}
 * (the IV seed text, encrypted the same way; the IV is its MD5 digest, see {@link CipherFactory})
 * and {@code data} (the UTF-8 bytes of submission.xml, AES/CFB/NoPadding). The private key is read
 * from a PEM file holding a PKCS#8 or PKCS#1 RSA private key.
 */
public class ExportToCsv {

	private static final String SUBMISSION_FILE_NAME = "submission.xml";
	private static final String ENCRYPTED_SUBMISSION_FILE_NAME = "submission.xml.enc";
	private static final String SUBMISSION_DATE_ATTRIBUTE = "submissionDate";
	private static final String INSTANCE_ID_ATTRIBUTE = "instanceID";
	/** The metadata columns, named as FormUtils.addMetadataFields names them. */
	private static final String SUBMISSION_DATE_COLUMN = "SubmissionDate";
	private static final String KEY_COLUMN = "KEY";
	private static final String PARENT_KEY_COLUMN = "PARENT_KEY";
	/**
	 * The index in this list is the position of the part in the space-separated answer that
	 * valueOf splits.
	 */
	private static final List<String> GEOPOINT_PARTS = Arrays.asList("-Latitude", "-Longitude", "-Altitude",
			"-Accuracy");

	private final File outputDir;
	private final BriefcaseFormDefinition formDefinition;
	private final List<ClientDatasetDb> datasets;
	private final File pemFile;
	private final TerminationFuture terminationFuture;
	private final FormPreprocessor preprocessor;
	private final SyncSession syncSession;

	/**
	 * All preferences are read once, when the exporter is created; changes made during an export
	 * do not affect it.
	 */
	private final String separator = BriefcasePreferences.getCSVValuesSeparator();
	/**
	 * null means line breaks in values are kept as they are.
	 */
	private final String lineBreakReplacer = BriefcasePreferences.isLineBreakReplacerOverridden()
			? BriefcasePreferences.getLineBreakReplacer() : null;
	/**
	 * Without the override, absent and empty values become empty cells.
	 */
	private final String missingValue = BriefcasePreferences.isMissingFieldsValueSubstitutionOverridden()
			? BriefcasePreferences.getMissingFieldsValueSubstitution() : "";
	private final boolean ignoreGroups = BriefcasePreferences.getIgnoreGroups();
	/**
	 * Group names in headers are always off when ignoreGroups is on, so with ignoreGroups the
	 * headers are short names and Row.add can merge duplicates.
	 */
	private final boolean groupNamesInHeaders = BriefcasePreferences.getIncludeGroupNamesInCsvHeaders()
			&& !ignoreGroups;
	private final boolean selectMultipleColumns = BriefcasePreferences.getExportSelectMultipleColumns();

	/**
	 * Loaded lazily by getPrivateKey on the first encrypted submission and reused after that, so a
	 * form without encrypted submissions never needs the PEM file.
	 */
	private PrivateKey privateKey;

	public ExportToCsv(File outputDir, BriefcaseFormDefinition formDefinition, List<ClientDatasetDb> datasets,
			File pemFile, TerminationFuture terminationFuture, FormPreprocessor preprocessor,
			SyncSession syncSession) {
		this.outputDir = outputDir;
		this.formDefinition = formDefinition;
		// A null dataset list becomes an empty one, so the later loops need no null checks.
		this.datasets = (datasets == null) ? new ArrayList<ClientDatasetDb>() : datasets;
		this.pemFile = pemFile;
		this.terminationFuture = terminationFuture;
		this.preprocessor = preprocessor;
		this.syncSession = syncSession;
	}

	/**
	 * Exports every submission of the form, in the order of the submission folder names.
	 *
	 * @return the number of submissions read, which is less than there are if the export was
	 *         cancelled
	 */
	public int export() throws Exception {
		// The sections are built before any file is touched; their items fix the column order of
		// every output.
		Section root = buildSections();
		boolean writing = preprocessor.getMode() != FormPreprocessor.Mode.PASS1;

		File[] instanceDirectories = FileSystemUtils
				.getFormInstancesDirectory(formDefinition.getFormDirectory())
				.listFiles(new FormInstancesFileFilter());
		// listFiles gives null when the instances folder is missing or cannot be read; that is
		// handled like a form with no submissions.
		if (instanceDirectories == null) {
			instanceDirectories = new File[0];
		}
		// Files compare by path name, so submissions are read in folder-name order, the same order
		// in every pass.
		Arrays.sort(instanceDirectories);

		// The visitors exist only when writing; in PASS1 the visitor stays null, and
		// exportSubmission checks for that.
		MultipleFieldVisitor visitor = null;
		if (writing) {
			visitor = new MultipleFieldVisitor();
			visitor.addVisitor(new WideFormatCsvFieldVisitor(syncSession));
			visitor.addVisitor(new ExcelExportFieldVisitorForForms(syncSession));
			visitor.addVisitor(new SecondaryExportsFieldVisitorForForms(syncSession));
			visitor.addVisitor(new KmlFieldVisitor(syncSession));
			visitor.initialize(outputDir, formDefinition);
		}

		String safeName = FileSystemUtils.asFilesystemSafeName(formDefinition.getName(), formDefinition.getId());
		Map<Section, DataExporter> exporters = new HashMap<Section, DataExporter>();
		int count = 0;
		try {
			// Opening happens inside the try, so exporters already put in the map are still closed
			// if a later one fails to open.
			openExporters(root, safeName, exporters);
			for (File instanceDirectory : instanceDirectories) {
				// Cancellation is checked between submissions. Returning here still closes the
				// exporters, but it skips saving the datasets and publishing the events.
				if (terminationFuture.isCancelled()) {
					return count;
				}
				Element submission = readSubmission(instanceDirectory);
				// A folder with neither submission file, or with XML that cannot be parsed, is
				// skipped and not counted.
				if (submission == null) {
					continue;
				}
				exportSubmission(root, submission, instanceDirectory.getName(), exporters, visitor);
				count++;
			}
		} finally {
			for (DataExporter exporter : exporters.values()) {
				exporter.close();
			}
		}

		// Datasets are saved only after all exporters are closed and only when the loop ran to the
		// end.
		for (ClientDatasetDb dataset : datasets) {
			dataset.save();
		}

		String submissions = SharedUtils.getSingularOrPluralString(count, "submission");
		if (writing) {
			// The visitor is non-null here because writing is true.
			if (visitor.isEnabled()) {
				visitor.finish();
			}
			EventBus.publish(new ExportProgressEvent(formDefinition, "Exported " + submissions + "."));
			EventBus.publish(new ExportSucceededEvent(formDefinition));
		} else {
			// PASS1 publishes no success event, only a progress message with the count read.
			EventBus.publish(new ExportProgressEvent(formDefinition, "Read " + submissions + ".", true));
		}
		return count;
	}

	/**
	 * @return the value with every character other than a letter, a digit or '_' replaced by '_',
	 *         so that it can be part of a CSV column header. Example: "uuid:1a-2b" gives
	 *         "uuid_1a_2b".
	 */
	public static String getSafeValue(String value) {
		if (value == null) {
			return null;
		}
		// \p{L} and \p{N} keep letters and digits of any script, so "año 2" gives "año_2".
		return value.replaceAll("[^\\p{L}\\p{N}_]", "_");
	}

	/**
	 * A part of the export: the whole submission (root) or one repeat. Its items are its columns and
	 * the repeats directly inside it, in document order.
	 */
	private static class Section {
		final AbstractTreeElement element;
		final FormField repeatField;
		/** Element names from the enclosing section's element down to this repeat's element. */
		final List<String> path;
		final List<Object> items = new ArrayList<Object>();

		/**
		 * The root gets a null repeatField and a null path; path is read only for repeat sections.
		 */
		Section(AbstractTreeElement element, FormField repeatField, List<String> path) {
			this.element = element;
			this.repeatField = repeatField;
			this.path = path;
		}
	}

	/** A field of a section, or one part of a geopoint field. */
	private static class Column {
		final FormField field;
		final AbstractTreeElement element;
		/** Element names from the section's element down to the field's element. */
		final List<String> path;
		/** The index of the geopoint part, -1 for a whole value. */
		final int part;

		Column(FormField field, AbstractTreeElement element, List<String> path, int part) {
			this.field = field;
			this.element = element;
			this.path = path;
			this.part = part;
		}
	}

	/** The headers and raw values of one row, in order. */
	private class Row {
		final List<String> headers = new ArrayList<String>();
		final List<String> values = new ArrayList<String>();

		void add(String header, String value) {
			// Without ignoreGroups every header is appended, duplicates included. With it, adding
			// (name, "") and then (name, "Ana") leaves one name column holding "Ana", and a later
			// (name, "Bo") is dropped.
			int index = ignoreGroups ? headers.indexOf(header) : -1;
			if (index < 0) {
				headers.add(header);
				values.add(value);
			} else if (StringUtils.isEmpty(values.get(index))) {
				// with "ignore groups", fields of the same name share the first non-empty value
				values.set(index, value);
			}
		}
	}

	private Section buildSections() {
		TreeElement rootElement = formDefinition.getSubmissionElement();
		List<JRFormField> fields = new FormFieldRetrieverJRImpl(formDefinition.getFormDef(), rootElement)
				.retrieveFields(true, false, false);
		boolean excludeNotes = BriefcasePreferences.getExcludeNotes();
		FormFieldFilterNoteImpl noteFilter = new FormFieldFilterNoteImpl();

		Section root = new Section(rootElement, null, null);
		Map<AbstractTreeElement, Section> sections = new HashMap<AbstractTreeElement, Section>();
		sections.put(rootElement, root);
		for (JRFormField field : fields) {
			AbstractTreeElement element = field.getCurrent();
			// The search starts at the parent, so a repeat finds the section around it rather than
			// itself; it ends at the root at the latest, because the root is always in the map.
			Section section = enclosingSection(element.getParent(), sections);
			// Each repeat field must come before the fields inside it; otherwise enclosingSection
			// stops at an outer section and those fields land there. Repeats become nested
			// sections. Other fields become columns unless their type is 0, or they are notes
			// excluded by the preference; metadata fields are always kept.
			if (field.isRepeatGroupField()) {
				// Groups between the enclosing section and the repeat become path steps; a repeat
				// member inside group grp gets the path [grp, member].
				Section repeat = new Section(element, field, pathBetween(section.element, element));
				section.items.add(repeat);
				sections.put(element, repeat);
			} else if (field.getType() != 0
					&& !(excludeNotes && noteFilter.accept(field) && !field.isMetadataField())) {
				int part = -1;
				if (element.getDataType() == Constants.DATATYPE_GEOPOINT) {
					// A geopoint part's long name ends in one of the listed suffixes:
					// "pt-Longitude" gives part 1, and a suffix not in the list gives -1, meaning
					// the whole value.
					part = GEOPOINT_PARTS.indexOf(field.longName().substring(field.longName().lastIndexOf('-')));
				}
				section.items.add(new Column(field, element, pathBetween(section.element, element), part));
			}
		}
		return root;
	}

	private static Section enclosingSection(AbstractTreeElement element, Map<AbstractTreeElement, Section> sections) {
		while (!sections.containsKey(element)) {
			element = element.getParent();
		}
		return sections.get(element);
	}

	private static List<String> pathBetween(AbstractTreeElement ancestor, AbstractTreeElement element) {
		List<String> path = new ArrayList<String>();
		// Walks up from element until it reaches ancestor, compared by identity, and prepends each
		// name so the list reads top-down; element equal to ancestor gives an empty list.
		for (AbstractTreeElement e = element; e != ancestor; e = e.getParent()) {
			path.add(0, e.getName());
		}
		return path;
	}

	private void openExporters(Section section, String fileName, Map<Section, DataExporter> exporters)
			throws IOException {
		// The name is made file-system safe again, because repeat file names append a long field
		// name to the already safe form name.
		DataExporter exporter = preprocessor.getMode().createPrimaryDataExporter(
				new File(outputDir, FileSystemUtils.asFilesystemSafeName(fileName, fileName) + ".csv"));
		exporters.put(section, exporter);
		List<String> headers = new ArrayList<String>();
		// Only the root file starts with SubmissionDate, and only repeat files get PARENT_KEY
		// before KEY; this matches the order in which exportSubmission and exportRepeats add
		// values.
		if (section.repeatField == null) {
			headers.add(SUBMISSION_DATE_COLUMN);
		}
		Row row = new Row();
		// A null element makes addColumns produce headers only. In a writing pass, the choice
		// headers include the choices PASS1 met in the data, so the header matches the later rows.
		addColumns(section, null, row);
		headers.addAll(row.headers);
		if (section.repeatField != null) {
			headers.add(PARENT_KEY_COLUMN);
		}
		headers.add(KEY_COLUMN);
		writeLine(exporter, headers);

		// Every repeat file, however deeply nested, is named from the form's safe name plus the
		// repeat's long name, not from the parent section's file name.
		String safeName = FileSystemUtils.asFilesystemSafeName(formDefinition.getName(), formDefinition.getId());
		for (Object item : section.items) {
			if (item instanceof Section) {
				// The recursion opens one exporter per repeat at any depth, keyed by its Section
				// for exportRepeats to look up.
				openExporters((Section) item, safeName + "-" + ((Section) item).repeatField.longName(), exporters);
			}
		}
	}

	private void exportSubmission(Section root, Element submission, String folderName,
			Map<Section, DataExporter> exporters, MultipleFieldVisitor visitor) throws Exception {
		// getAttribute gives an empty string when the attribute is absent, which isBlank treats as
		// missing. The KEY falls back to the meta/instanceID text, then to the folder name, so a
		// submission in folder uuid1 without an instanceID gets KEY uuid1.
		String key = submission.getAttribute(INSTANCE_ID_ATTRIBUTE);
		if (StringUtils.isBlank(key)) {
			key = textOf(submission, Arrays.asList("meta", "instanceID"));
		}
		if (StringUtils.isBlank(key)) {
			key = folderName;
		}
		// An absent attribute gives an empty SubmissionDate, which clean turns into the
		// missing-value text.
		String submissionDate = submission.getAttribute(SUBMISSION_DATE_ATTRIBUTE);

		// the rows of the long format
		Row row = new Row();
		row.add(SUBMISSION_DATE_COLUMN, submissionDate);
		addColumns(root, submission, row);
		row.add(KEY_COLUMN, key);
		// Values are cleaned only when written: null and empty become missingValue, and line
		// breaks are replaced.
		writeLine(exporters.get(root), cleaned(row.values));
		// The submission's KEY becomes the PARENT_KEY of its top-level repeat rows.
		exportRepeats(root, submission, key, exporters);

		// Datasets receive raw, uncleaned values, and only those of root-level columns; fields
		// inside repeats never reach them.
		if (!datasets.isEmpty()) {
			Map<String, String> values = new HashMap<String, String>();
			for (Object item : root.items) {
				if (item instanceof Column) {
					Column column = (Column) item;
					String value = valueOf(column, submission);
					values.put(column.field.longName(), value);
					// A short name is added only when it is not already a key, so the first column
					// with that short name keeps it, though a later column's long name equal to it
					// still overwrites it.
					if (!values.containsKey(column.field.shortName())) {
						values.put(column.field.shortName(), value);
					}
				}
			}
			// These two are put last, so they override any field named SubmissionDate or KEY.
			values.put(SUBMISSION_DATE_COLUMN, submissionDate);
			values.put(KEY_COLUMN, key);
			for (ClientDatasetDb dataset : datasets) {
				dataset.addRow(values);
			}
		}

		if (visitor != null && visitor.isEnabled()) {
			visitor.onInstanceId(key);
			// The visitor tracks columns in the same order as the long row: SubmissionDate, then
			// the fields with repeats expanded, then KEY. The empty suffix marks the top level.
			visitor.track(SUBMISSION_DATE_COLUMN, clean(submissionDate), SUBMISSION_DATE_COLUMN, "",
					null, Constants.DATATYPE_DATE_TIME);
			track(visitor, root, submission, "");
			visitor.track(KEY_COLUMN, key, KEY_COLUMN, "", null, Constants.DATATYPE_TEXT);
		}
	}

	/**
	 * Writes a row for each instance of the repeats directly inside the section and, in PASS1,
	 * records their numbers of instances.
	 */
	private void exportRepeats(Section section, Element sectionElement, String parentKey,
			Map<Section, DataExporter> exporters) throws IOException {
		for (Object item : section.items) {
			if (item instanceof Section) {
				Section repeat = (Section) item;
				List<Element> instances = repeatInstances(repeat, sectionElement);
				// Each submission's instance count is recorded here; track reads the result back
				// through getMaxDimension.
				if (preprocessor.getMode() == FormPreprocessor.Mode.PASS1) {
					preprocessor.recordDimension((TreeElement) repeat.element, instances.size());
				}
				// The last path step is the repeat's element name. With parent key uuid1 and
				// repeat member, the keys are uuid1/member[1], uuid1/member[2], and a repeat
				// inside member[2] gets keys under uuid1/member[2]/.
				String name = repeat.path.get(repeat.path.size() - 1);
				for (int i = 0; i < instances.size(); i++) {
					String key = parentKey + "/" + name + "[" + (i + 1) + "]";
					Row row = new Row();
					addColumns(repeat, instances.get(i), row);
					row.add(PARENT_KEY_COLUMN, parentKey);
					row.add(KEY_COLUMN, key);
					writeLine(exporters.get(repeat), cleaned(row.values));
					// Nested repeats are looked for only inside this instance, with its key as
					// their PARENT_KEY.
					exportRepeats(repeat, instances.get(i), key, exporters);
				}
			}
		}
	}

	/**
	 * Adds the section's own columns to the row, and a 1/0 column for each choice after a
	 * select_multiple field if the preferences ask for them. A null element gives the headers with
	 * empty values.
	 */
	private void addColumns(Section section, Element sectionElement, Row row) {
		for (Object item : section.items) {
			if (item instanceof Column) {
				Column column = (Column) item;
				// Nested repeat sections are skipped here; their columns go to their own files.
				String value = (sectionElement == null) ? null : valueOf(column, sectionElement);
				String header = header(column);
				row.add(header, value);
				for (String choice : choiceColumns(column, value)) {
					// Choice columns follow their field directly: header colors with choice
					// "dark-red" gives the column colors_dark_red.
					row.add(header + "_" + getSafeValue(choice), choiceValue(value, choice));
				}
			}
		}
	}

	/**
	 * Tracks the section's columns with the visitor, and each repeat inside it up to the largest
	 * number of instances found in PASS1 (or in this submission), so that every row of the wide
	 * format has the same columns.
	 */
	private void track(MultipleFieldVisitor visitor, Section section, Element sectionElement, String suffix) {
		for (Object item : section.items) {
			if (item instanceof Column) {
				Column column = (Column) item;
				String value = (sectionElement == null) ? null : valueOf(column, sectionElement);
				String header = header(column);
				String longName = column.field.longName();
				// The suffix tells the visitor which repeat instance a column belongs to: the
				// second member inside the first household is tracked with "_1_2".
				visitor.track(header, clean(value), longName, suffix, null, column.field.getType());
				for (String choice : choiceColumns(column, value)) {
					visitor.track(header, clean(choiceValue(value, choice)), longName, suffix, choice,
							column.field.getType());
				}
			} else {
				Section repeat = (Section) item;
				List<Element> instances = (sectionElement == null) ? new ArrayList<Element>()
						: repeatInstances(repeat, sectionElement);
				// Positions beyond this submission's instances, and everything below a null
				// section element, are tracked with null values. A submission with one member
				// therefore still emits as many member column groups as the largest count. Taking
				// the max with this submission's own count keeps all of its instances even when
				// the recorded dimension is smaller.
				int dimension = Math.max(preprocessor.getMaxDimension((TreeElement) repeat.element), instances.size());
				for (int i = 0; i < dimension; i++) {
					track(visitor, repeat, (i < instances.size()) ? instances.get(i) : null, suffix + "_" + (i + 1));
				}
			}
		}
	}

	/**
	 * @return the choices that get a 1/0 column after the field: none unless the preferences ask
	 *         for them and the field is a select_multiple; else the choices of the form definition
	 *         and those met in the data. In PASS1 the choices of the value are recorded.
	 */
	private List<String> choiceColumns(Column column, String value) {
		List<String> choices = new ArrayList<String>();
		// An empty list means no extra columns. Choice columns are made only when the preference
		// is on and the field's type is DATATYPE_CHOICE_LIST.
		if (!selectMultipleColumns || column.field.getType() != Constants.DATATYPE_CHOICE_LIST) {
			return choices;
		}
		TreeElement element = (TreeElement) column.element;
		if (preprocessor.getMode() == FormPreprocessor.Mode.PASS1 && StringUtils.isNotBlank(value)) {
			// StringUtils.split splits on whitespace, so the answer "red blue" records the choices
			// red and blue.
			preprocessor.addDataChoices(element, Arrays.asList(StringUtils.split(value)));
		}
		// The definition's choices are stored in the preprocessor once per element, on first use,
		// in definition order.
		if (preprocessor.getChoicesByDefinition(element) == null) {
			preprocessor.setChoicesByDefinition(element, new LinkedHashSet<String>(column.field.getChoices().keySet()));
		}
		// Definition choices come first, then the data choices not among them, and the
		// LinkedHashSet drops duplicates: definition [a, b] with data [b, z] gives a, b, z.
		Set<String> all = new LinkedHashSet<String>(preprocessor.getChoicesByDefinition(element));
		if (preprocessor.getDataChoices(element) != null) {
			all.addAll(preprocessor.getDataChoices(element));
		}
		choices.addAll(all);
		return choices;
	}

	private static String choiceValue(String value, String choice) {
		// A blank answer gives null for every choice column, which prints as the missing-value
		// text rather than 0; for the answer "a b", choice b gives 1 and choice c gives 0.
		if (StringUtils.isBlank(value)) {
			return null;
		}
		return Arrays.asList(StringUtils.split(value)).contains(choice) ? "1" : "0";
	}

	private String header(Column column) {
		return groupNamesInHeaders ? column.field.longName() : column.field.shortName();
	}

	/**
	 * @return the value with line breaks replaced as the preferences say, or the missing-value text
	 *         for a value that is absent or empty
	 */
	private String clean(String value) {
		// null and empty are treated alike. Each "\r\n" is replaced before a single "\n" or "\r",
		// so it becomes one replacer, not two.
		if (StringUtils.isEmpty(value)) {
			return missingValue;
		}
		if (lineBreakReplacer != null) {
			value = value.replace("\r\n", lineBreakReplacer).replace("\n", lineBreakReplacer).replace("\r",
					lineBreakReplacer);
		}
		return value;
	}

	private List<String> cleaned(List<String> values) {
		List<String> cleaned = new ArrayList<String>();
		for (String value : values) {
			cleaned.add(clean(value));
		}
		return cleaned;
	}

	private void writeLine(DataExporter exporter, List<String> values) throws IOException {
		List<String> quoted = new ArrayList<String>();
		for (String value : values) {
			// The separator from the preferences decides the quoting and also joins the cells, so
			// the two always agree.
			quoted.add(ExportUtils.surroundWithQuotesIfNeeded(value, separator));
		}
		exporter.append(StringUtils.join(quoted, separator));
		exporter.newLine();
	}

	/** @return the raw value of the column in the section's element, null if it is absent */
	private static String valueOf(Column column, Element sectionElement) {
		String value = textOf(sectionElement, column.path);
		if (value == null || column.part < 0) {
			return value;
		}
		// The value is split on whitespace: "1.5 2.5 10 5" with part 1 gives "2.5", and a value
		// with only two parts gives null for altitude and accuracy.
		String[] parts = StringUtils.split(value);
		return (column.part < parts.length) ? parts[column.part] : null;
	}

	private static String textOf(Element element, List<String> path) {
		for (String name : path) {
			// Each step follows SharedUtils.firstChild. A missing step gives null, while an
			// element that is present but empty gives an empty string, and getTextContent joins
			// the text of any child elements.
			element = SharedUtils.firstChild(element, name);
			if (element == null) {
				return null;
			}
		}
		return element.getTextContent();
	}

	private static List<Element> repeatInstances(Section repeat, Element sectionElement) {
		List<Element> instances = new ArrayList<Element>();
		Element parent = sectionElement;
		// All steps but the last lead to the element that holds the instances; if any of them is
		// missing, there are no instances.
		for (String name : repeat.path.subList(0, repeat.path.size() - 1)) {
			parent = SharedUtils.firstChild(parent, name);
			if (parent == null) {
				return instances;
			}
		}
		String name = repeat.path.get(repeat.path.size() - 1);
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getLocalName())) {
				instances.add((Element) n);
			}
		}
		return instances;
	}

	/**
	 * @return the root element of the submission in the folder, decrypted if need be; null if the
	 *         folder holds no submission, or one that is not XML (a warning then says so)
	 */
	private Element readSubmission(File instanceDirectory) throws Exception {
		File submissionFile = new File(instanceDirectory, SUBMISSION_FILE_NAME);
		File encryptedFile = new File(instanceDirectory, ENCRYPTED_SUBMISSION_FILE_NAME);
		Reader reader;
		// A plain submission.xml wins when both files exist; the encrypted file is read only when
		// it is absent.
		if (submissionFile.isFile()) {
			// The whole file is read as UTF-8 text, so the parser gets characters and does not go
			// by any encoding the XML declaration names.
			reader = new StringReader(FileUtils.readFileToString(submissionFile, "UTF-8"));
		} else if (encryptedFile.isFile()) {
			JSONObject encrypted = new JSONObject(FileUtils.readFileToString(encryptedFile, "UTF-8"));
			// The private key is needed only here, so a form with only plain submissions exports
			// without a PEM file.
			reader = new StringReader(DecryptionUtils.decryptObject(encrypted, getPrivateKey()));
		} else {
			return null;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness makes getLocalName in repeatInstances return the element name;
		// without it, getLocalName gives null and no instances match.
		factory.setNamespaceAware(true);
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// report parse errors only through the exception, not on the console
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(reader)).getDocumentElement();
		} catch (SAXException e) {
			// Warnings are added only outside PASS1, so when a PASS1 run comes before a writing
			// pass, each malformed folder is reported once.
			if (preprocessor.getMode() != FormPreprocessor.Mode.PASS1) {
				syncSession.addWarning(formDefinition.getName() + ": the submission in the folder "
						+ instanceDirectory.getName() + " is not well-formed XML and was not exported (" + e.getMessage()
						+ ").");
			}
			return null;
		}
	}

	private PrivateKey getPrivateKey() throws CryptoException {
		if (privateKey == null) {
			// Thrown only when the first encrypted submission is met; it propagates out of export
			// and ends the whole export with this message.
			if (pemFile == null) {
				throw new CryptoException("The form " + formDefinition.getName()
						+ " is encrypted: choose its private key file (.pem) to export it.");
			}
			privateKey = readPrivateKey(pemFile);
		}
		return privateKey;
	}

	private static PrivateKey readPrivateKey(File pemFile) throws CryptoException {
		PemObject pem;
		// Only the first PEM object in the file is read.
		try (PemReader reader = new PemReader(new FileReader(pemFile))) {
			pem = reader.readPemObject();
		} catch (IOException e) {
			throw new CryptoException("Cannot read the private key file " + pemFile.getName() + ": " + e.getMessage());
		}
		// readPemObject returns null when the file holds no PEM block at all.
		if (pem == null) {
			throw new CryptoException("The file " + pemFile.getName() + " holds no PEM private key.");
		}
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			try {
				// PKCS#8 content is tried first; an InvalidKeySpecException is the sign to parse
				// the same bytes as a PKCS#1 RSA key.
				return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(pem.getContent()));
			} catch (InvalidKeySpecException e) {
				// a PKCS#1 "RSA PRIVATE KEY"
				RSAPrivateKey key = RSAPrivateKey.getInstance(pem.getContent());
				// The CRT key spec takes all eight values of the PKCS#1 structure: the modulus,
				// both exponents, both primes, both prime exponents and the coefficient.
				return keyFactory.generatePrivate(new RSAPrivateCrtKeySpec(key.getModulus(), key.getPublicExponent(),
						key.getPrivateExponent(), key.getPrime1(), key.getPrime2(), key.getExponent1(),
						key.getExponent2(), key.getCoefficient()));
			}
		} catch (Exception e) {
			// Any failure in either parse, including content that is not an RSA key, ends as one
			// CryptoException naming the file.
			throw new CryptoException("The file " + pemFile.getName() + " holds no RSA private key: " + e.getMessage());
		}
	}
}
