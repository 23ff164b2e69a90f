/*
 * Turns a dataset definition stream into a DatasetDef. parseDatasetDefinition parses the stream
 * with one shared DocumentBuilder and checks the root and the first <definition>. It then converts
 * the numeric and enum attributes and collects the field names and data links through the children
 * and attribute helpers. Format errors surface as a DatasetException with a message describing the
 * problem. DocumentBuilder is not thread-safe, so the parse method is synchronized and resets the
 * builder after each use.
 */
package com.torlatro.commons.datasets;

import com.torlatro.commons.datasets.xml.DataLinkClassDef;
import com.torlatro.commons.datasets.xml.DataLinkDef;
import com.torlatro.commons.datasets.xml.DataLinkTypeDef;
import com.torlatro.commons.datasets.xml.DataLinksDef;
import com.torlatro.commons.datasets.xml.DatasetDef;
import com.torlatro.commons.datasets.xml.DatasetTypeDef;
import com.torlatro.commons.datasets.xml.DefinitionDef;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a dataset's {@code definition.xml} (in the folder {@code DATASET - <id>}) with the JDK's
 * DOM parser. The format:
 *
 * <pre>
 * &lt;dataset&gt;
 *   &lt;definition id="households" name="Households" version="3" type="CLIENT" groupId="2" ordinal="1.5"&gt;
 *     &lt;fieldNames&gt;
 *       &lt;fieldName&gt;hh_id&lt;/fieldName&gt;
 *       &lt;fieldName&gt;hh_size&lt;/fieldName&gt;
 *     &lt;/fieldNames&gt;
 *     &lt;dataLinks&gt;
 *       &lt;dataLink class="FORM" type="INCOMING" linkObjectId="household_survey"/&gt;
 *     &lt;/dataLinks&gt;
 *   &lt;/definition&gt;
 * &lt;/dataset&gt;
 * </pre>
 *
 * <ul>
 * <li>{@code id} and {@code type} (SERVER, CLIENT or REPORT) are required; {@code name},
 * {@code version}, {@code groupId} (an integer) and {@code ordinal} (a number) are optional.</li>
 * <li>{@code <fieldNames>} is optional; without it the field names are null.</li>
 * <li>{@code <dataLinks>} is optional; each {@code <dataLink>} needs {@code class} (FORM),
 * {@code type} (INCOMING or OUTGOING) and {@code linkObjectId} (for FORM links, the form ID).</li>
 * </ul>
 * Elements are matched by name, without namespaces.
 */
public class DatasetDefinitionReader {

    /**
     * Created once per reader and reused for every parse; it is only touched inside the
     * synchronized method.
     */
    private final DocumentBuilder documentBuilder;

    public DatasetDefinitionReader() throws DatasetException {
        try {
            // The default factory settings are not namespace-aware, so a prefixed element such as
            // "x:dataset" keeps its prefix in its node name and does not match.
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new DatasetException("Cannot create the XML parser: " + e.getMessage(), e);
        }
    }

    /**
     * Parses a dataset definition. The stream is not closed.
     *
     * @throws DatasetException if the stream cannot be read, is not well-formed XML or does not
     *                          follow the format above.
     */
    public synchronized DatasetDef parseDatasetDefinition(InputStream in) throws DatasetException {
        Document document;
        try {
            document = documentBuilder.parse(in);
        } catch (SAXException e) {
            throw new DatasetException("The dataset definition is not well-formed XML: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new DatasetException("Cannot read the dataset definition: " + e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, so a failed parse leaves no state behind for the
            // next call.
            documentBuilder.reset();
        }

        Element root = document.getDocumentElement();
        // The root name must match exactly, so <Dataset> is rejected.
        if (!"dataset".equals(root.getNodeName())) {
            throw new DatasetException("The dataset definition must have the root element <dataset>, not <"
                    + root.getNodeName() + ">");
        }
        // Only the first direct <definition> child is read; any further ones are ignored.
        Element definition = firstChild(root, "definition");
        if (definition == null) {
            throw new DatasetException("The dataset definition has no <definition> element");
        }

        String id = attribute(definition, "id");
        // The id is trimmed when it is stored, while name and version are kept exactly as written.
        if (id == null || id.trim().isEmpty()) {
            throw new DatasetException("The dataset definition has no id");
        }
        // A missing or unknown type fails here, before the optional attributes are read.
        DatasetTypeDef type = enumAttribute(definition, "type", DatasetTypeDef.class);

        Integer groupId = null;
        Float ordinal = null;
        // A blank value leaves the field null. For example, ordinal="1.5" gives 1.5, but
        // groupId="2.0" throws, and the message does not say which of the two was bad.
        try {
            String value = attribute(definition, "groupId");
            if (value != null && !value.trim().isEmpty()) {
                groupId = Integer.valueOf(value.trim());
            }
            value = attribute(definition, "ordinal");
            if (value != null && !value.trim().isEmpty()) {
                ordinal = Float.valueOf(value.trim());
            }
        } catch (NumberFormatException e) {
            throw new DatasetException("Dataset " + id + ": groupId or ordinal is not a number: " + e.getMessage(), e);
        }

        List<String> fieldNames = null;
        Element fieldNamesElement = firstChild(definition, "fieldNames");
        // An absent <fieldNames> gives null, while an empty <fieldNames/> gives an empty list;
        // order and duplicates are kept.
        if (fieldNamesElement != null) {
            fieldNames = new ArrayList<String>();
            for (Element fieldName : children(fieldNamesElement, "fieldName")) {
                fieldNames.add(fieldName.getTextContent().trim());
            }
        }

        // Always built, so the result has a links object even when <dataLinks> is absent.
        DataLinksDef dataLinks = new DataLinksDef();
        Element dataLinksElement = firstChild(definition, "dataLinks");
        if (dataLinksElement != null) {
            for (Element dataLink : children(dataLinksElement, "dataLink")) {
                // class and type are required, but a missing linkObjectId is passed on as null.
                dataLinks.getDataLink().add(new DataLinkDef(
                        enumAttribute(dataLink, "class", DataLinkClassDef.class),
                        enumAttribute(dataLink, "type", DataLinkTypeDef.class),
                        attribute(dataLink, "linkObjectId")));
            }
        }

        return new DatasetDef(new DefinitionDef(id.trim(), attribute(definition, "name"),
                attribute(definition, "version"), type, groupId, ordinal, fieldNames, dataLinks));
    }

    /**
     * The attribute's value, or null when the element does not have it.
     */
    private static String attribute(Element element, String name) {
        // The hasAttribute check is needed because DOM getAttribute returns an empty string, not
        // null, for a missing attribute.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static <E extends Enum<E>> E enumAttribute(Element element, String name, Class<E> enumType)
            throws DatasetException {
        String value = attribute(element, name);
        if (value == null) {
            throw new DatasetException("<" + element.getNodeName() + "> has no '" + name + "' attribute");
        }
        try {
            // The value is trimmed but matched case-sensitively, so " CLIENT " is accepted and
            // "client" is rejected.
            return Enum.valueOf(enumType, value.trim());
        } catch (IllegalArgumentException e) {
            throw new DatasetException("<" + element.getNodeName() + ">: unknown " + name + " '" + value + "'", e);
        }
    }

    private static Element firstChild(Element parent, String name) {
        List<Element> children = children(parent, name);
        // Uses the same child scan, so it sees direct children only.
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        // Walks direct children only, unlike getElementsByTagName, and skips text and comment
        // nodes.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
