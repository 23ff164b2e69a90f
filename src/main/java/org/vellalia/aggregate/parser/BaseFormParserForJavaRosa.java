/*
 * Validates a form in two stages: JavaRosa's FormDef gives the main instance and its root, then a
 * separate namespace-aware DOM parse of the definition file gives every bind's nodeset. Each
 * nodeset becomes a TreeReference, anchored at the instance root when relative, and must match a
 * template path of the main instance. Every failure, runtime errors included, surfaces as
 * ODKIncompleteSubmissionData, and a constructed instance holds no state.
 */
package org.vellalia.aggregate.parser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.instance.FormInstance;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.core.model.instance.TreeReference;
import org.javarosa.model.xform.XPathReference;
import org.vellalia.aggregate.exception.ODKIncompleteSubmissionData;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks a form definition with JavaRosa: the form must parse, have a main instance whose root
 * has an id, and every bind of its model must point at a node of the main instance. The check runs
 * in the constructor.
 */
public class BaseFormParserForJavaRosa {

	/**
	 * @param formDefinition
	 *            the form to check
	 * @param formXml
	 *            not used; the callers pass null and the form is read from its definition file
	 * @param flag
	 *            not used; the callers pass false
	 * @throws ODKIncompleteSubmissionData
	 *             if the check fails; the cause is the JavaRosa error, if any
	 */
	public BaseFormParserForJavaRosa(BriefcaseFormDefinition formDefinition, String formXml, boolean flag)
			throws ODKIncompleteSubmissionData {
		FormDef formDef;
		try {
			// Runtime errors from getFormDef are rewrapped, so callers see only the checked
			// exception.
			formDef = formDefinition.getFormDef();
		} catch (RuntimeException e) {
			throw new ODKIncompleteSubmissionData("The form could not be parsed: " + e.getMessage(), e);
		}

		FormInstance mainInstance = formDef.getMainInstance();
		TreeElement root = (mainInstance == null) ? null : mainInstance.getRoot();
		if (root == null) {
			throw new ODKIncompleteSubmissionData("The form has no main instance");
		}
		// isBlank treats a missing, empty or whitespace-only id alike.
		if (StringUtils.isBlank(root.getAttributeValue(null, "id"))) {
			throw new ODKIncompleteSubmissionData("The main instance of the form has no id attribute");
		}

		for (String nodeset : readBindNodesets(formDefinition)) {
			try {
				// A ClassCastException or an XPath parse error here is caught below as a
				// RuntimeException.
				TreeReference ref = (TreeReference) new XPathReference(nodeset).getReference();
				if (!ref.isAbsolute()) {
					ref = ref.contextualize(root.getRef());
				}
				// For an attribute bind such as /data/q/@a, the check moves to the element
				// /data/q.
				if (ref.getMultLast() == TreeReference.INDEX_ATTRIBUTE) {
					// an attribute bind resolves if its element does
					ref = ref.getParentRef();
				}
				// The first bind whose path the main instance lacks fails the whole form; later
				// binds are not checked.
				if (!mainInstance.hasTemplatePath(ref)) {
					throw new ODKIncompleteSubmissionData("The bind for " + nodeset
							+ " does not point at a node of the main instance");
				}
			} catch (RuntimeException e) {
				// ODKIncompleteSubmissionData is checked, so it is not caught here and the message
				// above is not rewrapped.
				throw new ODKIncompleteSubmissionData("The bind for " + nodeset + " is invalid: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * @return the nodeset (or ref) of every bind element of the form's model
	 */
	private static List<String> readBindNodesets(BriefcaseFormDefinition formDefinition)
			throws ODKIncompleteSubmissionData {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// report parse errors only through the exception, not on the console
			builder.setErrorHandler(new DefaultHandler());
			document = builder.parse(formDefinition.getFormDefinitionFile());
		} catch (Exception e) {
			throw new ODKIncompleteSubmissionData("The form could not be read: " + e.getMessage(), e);
		}

		List<String> nodesets = new ArrayList<String>();
		// The "*" matches bind elements in any namespace across the whole document, so the parent
		// check below is needed.
		NodeList binds = document.getElementsByTagNameNS("*", "bind");
		for (int i = 0; i < binds.getLength(); i++) {
			Element bind = (Element) binds.item(i);
			if (!"model".equals(bind.getParentNode().getLocalName())) {
				continue;
			}
			// getAttribute returns "" when the attribute is absent, and trimToNull turns that or
			// whitespace into null, so ref is the fallback.
			String nodeset = StringUtils.trimToNull(bind.getAttribute("nodeset"));
			if (nodeset == null) {
				nodeset = StringUtils.trimToNull(bind.getAttribute("ref"));
			}
			// A bind with neither attribute is left out rather than failing the check.
			if (nodeset != null) {
				nodesets.add(nodeset);
			}
		}
		return nodesets;
	}
}
