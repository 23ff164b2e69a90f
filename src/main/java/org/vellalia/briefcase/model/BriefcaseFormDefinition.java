/*
 * Describes a form whose XForm file lies in a folder on disk. The constructor parses the file once
 * with a namespace-aware DOM parser and keeps the id, version, title and encryption flag. The
 * JavaRosa FormDef is built separately, and only when getFormDef is first called;
 * getSubmissionElement and the geopoint check both go through that call. readFile takes any XForm
 * and treats its parent as the form folder, while resolveAgainstBriefcaseDefn copies the file into
 * local storage and reads the copy. A bad file fails construction with BadFormDefinition, but a
 * later JavaRosa read failure surfaces as a RuntimeException.
 */
package org.vellalia.briefcase.model;

import com.torlatro.client.form.IFormDefinition;
import com.torlatro.commons.utils.SharedUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.xform.parse.XFormParser;
import org.vellalia.briefcase.util.BadFormDefinition;
import org.vellalia.briefcase.util.FileSystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The definition of a form held in a form folder of local storage (or of a folder laid out like
 * it, such as the sync folder on an external drive). The id, title, version and encryption are
 * read from the XForm when the object is made; the JavaRosa form is parsed on first use.
 */
public class BriefcaseFormDefinition implements IFormDefinition {

	private final File formDirectory;
	private final File formDefinitionFile;

	private final String formId;
	private final String title;
	private final String version;
	private final boolean fileEncrypted;

	/**
	 * Stays null until the first getFormDef call. It is read and written only inside that
	 * synchronized method.
	 */
	private FormDef formDef = null;

	/**
	 * @param formDirectory
	 *            the folder of the form
	 * @param formDefinitionFile
	 *            the XForm file
	 * @throws BadFormDefinition
	 *             if the file cannot be read as XML or its main instance has no id
	 */
	public BriefcaseFormDefinition(File formDirectory, File formDefinitionFile) throws BadFormDefinition {
		this.formDirectory = formDirectory;
		this.formDefinitionFile = formDefinitionFile;

		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness gives elements a local name. localName and the
			// wildcard-namespace search in firstDescendant depend on it, so both a prefixed and an
			// unprefixed model element are found.
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// report parse errors only through the exception, not on the console
			builder.setErrorHandler(new DefaultHandler());
			document = builder.parse(formDefinitionFile);
		} catch (Exception e) {
			// Every failure, from parser setup to a missing file or malformed XML, becomes
			// BadFormDefinition with the path and the original exception kept as cause.
			throw new BadFormDefinition("Unable to read the form definition " + formDefinitionFile.getAbsolutePath()
					+ ": " + e.getMessage(), e);
		}

		Element root = document.getDocumentElement();
		// model is searched at any depth and in any namespace, taking the first in document order.
		// instance and the data root are then looked up with SharedUtils.firstChild, and a miss at
		// any level leaves dataRoot null.
		Element model = firstDescendant(root, "model");
		Element instance = (model == null) ? null : SharedUtils.firstChild(model, "instance");
		Element dataRoot = (instance == null) ? null : SharedUtils.firstChild(instance, null);
		// A missing model, instance or data root all end here, which also guarantees that model is
		// non-null for the submission loop below.
		if (dataRoot == null) {
			throw new BadFormDefinition("The form definition " + formDefinitionFile.getAbsolutePath()
					+ " has no main instance");
		}

		// A missing or whitespace-only id becomes null through trimToNull and is rejected. A
		// padded id such as " f1 " is stored as f1.
		String id = StringUtils.trimToNull(dataRoot.getAttribute("id"));
		if (id == null) {
			throw new BadFormDefinition("The form definition " + formDefinitionFile.getAbsolutePath()
					+ " has no form id");
		}
		this.formId = id;
		// The version is optional: a missing or blank attribute gives null, which getVersionString
		// then reports.
		this.version = StringUtils.trimToNull(dataRoot.getAttribute("version"));

		Element head = SharedUtils.firstChild(root, "head");
		Element titleElement = (head == null) ? null : SharedUtils.firstChild(head, "title");
		String titleText = (titleElement == null) ? null : StringUtils.trimToNull(titleElement.getTextContent());
		// A form without a title is shown under its id.
		this.title = (titleText == null) ? id : titleText;

		// Every submission element directly under model is checked by local name, so any prefix
		// matches. One with a non-blank base64RsaPublicKey attribute marks the whole form as
		// encrypted, and later matches cannot clear the flag.
		boolean encrypted = false;
		for (Node n = model.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "submission".equals(localName(n))
					&& StringUtils.isNotBlank(((Element) n).getAttribute("base64RsaPublicKey"))) {
				encrypted = true;
			}
		}
		this.fileEncrypted = encrypted;
	}

	/**
	 * A node from a parser that is not namespace-aware has a null local name, so the full node
	 * name is used instead.
	 */
	private static String localName(Node node) {
		return (node.getLocalName() != null) ? node.getLocalName() : node.getNodeName();
	}

	/**
	 * Searches all descendants of parent in any namespace and returns the first match in document
	 * order, or null if there is none.
	 */
	private static Element firstDescendant(Element parent, String name) {
		NodeList list = parent.getElementsByTagNameNS("*", name);
		return (list.getLength() > 0) ? (Element) list.item(0) : null;
	}

	/**
	 * Reads an XForm file that need not be in local storage. Its folder counts as the form folder.
	 */
	public static BriefcaseFormDefinition readFile(File xmlFile) throws BadFormDefinition {
		// getAbsoluteFile comes first so that a bare relative name such as form.xml still has a
		// parent folder, the working directory.
		return new BriefcaseFormDefinition(xmlFile.getAbsoluteFile().getParentFile(), xmlFile);
	}

	/**
	 * Installs an XForm into local storage, as the definition file of the form's folder in the new
	 * place ("FORMID - &lt;id&gt;"). The definition file of a form with the same id already there is
	 * replaced; its media and instances stay.
	 *
	 * @param xmlFile
	 *            the XForm to install
	 * @param flag
	 *            not used; the one caller passes false
	 * @return the definition of the installed form
	 */
	public static BriefcaseFormDefinition resolveAgainstBriefcaseDefn(File xmlFile, boolean flag)
			throws BadFormDefinition, FileSystemException, IOException {
		// The source is parsed first so that its id and title can name the target folder. A
		// malformed file therefore fails here, before anything is created or copied.
		BriefcaseFormDefinition source = readFile(xmlFile);

		File formsFolder = FileSystemUtils.determineFormsFolder(FileSystemUtils.getBriefcaseFolder(), true);
		File formDirectory = FileSystemUtils.getFormDirectory(formsFolder, source.getName(), source.getId(), true,
				true);
		File definitionFile = FileSystemUtils.getFormDefinitionFile(formDirectory);

		// Comparing canonical files skips the copy when xmlFile already is the stored definition,
		// even if it was reached through another path or a link.
		if (!xmlFile.getCanonicalFile().equals(definitionFile.getCanonicalFile())) {
			FileUtils.copyFile(xmlFile, definitionFile);
		}
		// The stored copy is read again so that the returned object points at the folder and file
		// in local storage, not at xmlFile.
		return new BriefcaseFormDefinition(formDirectory, definitionFile);
	}

	/**
	 * @return the JavaRosa form, parsed on the first call
	 * @throws RuntimeException
	 *             if the form cannot be parsed
	 */
	public synchronized FormDef getFormDef() {
		// Because the method is synchronized, concurrent first calls parse the file only once. A
		// failed read leaves formDef null, so the next call tries again.
		if (formDef == null) {
			// A Reader is handed to the parser, so the bytes are decoded as UTF-8 before the
			// parser sees them. try-with-resources closes the stream even when parsing fails.
			try (Reader reader = new InputStreamReader(new FileInputStream(formDefinitionFile), StandardCharsets.UTF_8)) {
				formDef = new XFormParser(reader).parse();
			} catch (IOException e) {
				throw new RuntimeException("Unable to read the form definition "
						+ formDefinitionFile.getAbsolutePath() + ": " + e.getMessage(), e);
			}
		}
		return formDef;
	}

	/**
	 * @return the root element of the form's main instance, the element a submission fills in
	 */
	public TreeElement getSubmissionElement() {
		// Triggers the parse on first use, so this call can throw the RuntimeException from
		// getFormDef.
		return getFormDef().getMainInstance().getRoot();
	}

	/**
	 * @return true if the form's model has a submission element with a public key, so that
	 *         submissions are encrypted as a whole
	 */
	public boolean isFileEncryptedForm() {
		return fileEncrypted;
	}

	/**
	 * @return false: no form definition read by this project marks single fields as encrypted
	 */
	public boolean isFieldEncryptedForm() {
		return false;
	}

	/**
	 * @return true if a node of the main instance is a geopoint
	 */
	public boolean hasAtLeastOneGeoPointField() {
		return hasGeoPoint(getSubmissionElement());
	}

	/**
	 * Walks the tree depth-first and stops at the first geopoint. For example, with root > group >
	 * location, where location is a geopoint, it visits root, then group, then location, and
	 * returns true.
	 */
	private static boolean hasGeoPoint(TreeElement element) {
		if (element.getDataType() == Constants.DATATYPE_GEOPOINT) {
			return true;
		}
		for (int i = 0; i < element.getNumChildren(); i++) {
			if (hasGeoPoint(element.getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the form folder is in the new-place forms folder, false if it is in the
	 *         legacy one (or elsewhere)
	 */
	public boolean isInTheNewPlace() {
		// The parent of the form folder is taken as the forms folder, and its parent is passed to
		// getFormsFolders. Only the folder names are compared with the second entry returned, not
		// the full paths.
		File formsFolder = formDirectory.getAbsoluteFile().getParentFile();
		// A form folder at the file system root, or directly below it, has no such grandparent and
		// is reported as not in the new place.
		if (formsFolder == null || formsFolder.getParentFile() == null) {
			return false;
		}
		File newPlace = FileSystemUtils.getFormsFolders(formsFolder.getParentFile())[1];
		return formsFolder.getName().equals(newPlace.getName());
	}

	public File getFormDirectory() {
		return formDirectory;
	}

	@Override
	public File getFormDefinitionFile() {
		return formDefinitionFile;
	}

	@Override
	public String getId() {
		return formId;
	}

	/**
	 * @return the form title, or the id if the form has no title
	 */
	@Override
	public String getName() {
		return title;
	}

	@Override
	public String getVersionString() {
		return version;
	}

	@Override
	public LocationType getLocation() {
		return LocationType.LOCAL;
	}

	@Override
	public Integer getGroupId() {
		return null;
	}

	@Override
	public Float getOrdinal() {
		return null;
	}
}
