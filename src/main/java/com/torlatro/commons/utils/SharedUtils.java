/*
 * Collects unrelated static helpers: count wording, character-set validation, truncation of
 * separated text, and a DOM read of an XForm's identifying data. parseXML parses the whole file
 * namespace-aware and walks down by local name through firstChild, so element prefixes do not
 * matter, and it throws a plain Exception at the first missing part.
 */
package com.torlatro.commons.utils;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers shared by the client: wording, input validation, text truncation and a light
 * read of a form definition.
 */
public final class SharedUtils {

    private static final String SERVER_NAME_CHARACTERS = "0123456789abcdefghijklmnopqrstuvwxyz-";

    private SharedUtils() {
    }

    /**
     * E.g. (1, "form") gives "1 form" and (3, "form") gives "3 forms".
     */
    public static String getSingularOrPluralString(int count, String noun) {
        // Only exactly 1 is singular: 0 and -1 give "0 forms" and "-1 forms".
        return count + " " + noun + (count == 1 ? "" : "s");
    }

    /**
     * True when the server name, trimmed and lower-cased as it is when the server URL is built, has
     * at least minLength characters, all of them letters a-z, digits or '-'.
     */
    public static boolean isServerNameValid(String serverName, int minLength) {
        if (serverName == null) {
            return false;
        }
        // The length is measured after trimming, so " abc " with minLength 3 is valid.
        return doValidate(serverName.trim().toLowerCase(), SERVER_NAME_CHARACTERS, minLength);
    }

    /**
     * True when the value is not null, has at least minLength characters and every character is one
     * of allowedCharacters, in either case (the callers' messages speak of alphanumeric characters
     * while they list the lower-case letters).
     */
    public static boolean doValidate(String value, String allowedCharacters, int minLength) {
        // A minLength of zero or less accepts the empty string.
        if (value == null || value.length() < minLength) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            // Both sides are lower-cased, so for the server-name set "ABC-1" passes like "abc-1";
            // allowedCharacters is lower-cased again for every character.
            if (allowedCharacters.toLowerCase().indexOf(Character.toLowerCase(value.charAt(i))) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits the text at the separator; when there are more than maxParts parts, returns the first
     * maxParts joined by the separator, followed by the suffix. Otherwise (or for null) returns the
     * text unchanged.
     */
    public static String truncateIfMore(String text, String separator, int maxParts, String suffix) {
        if (text == null) {
            return null;
        }
        // Pattern.quote makes the separator literal, and the limit -1 keeps trailing empty parts:
        // ("a,b,c,", ",", 3, "...") splits into four parts and returns "a,b,c...".
        String[] parts = text.split(Pattern.quote(separator), -1);
        // A maxParts of zero makes any non-null text exceed it and returns the suffix alone; a
        // negative one makes subList throw.
        if (parts.length <= maxParts) {
            return text;
        }
        return String.join(separator, Arrays.asList(parts).subList(0, maxParts)) + suffix;
    }

    /**
     * Reads the form ID, title and version of an XForm without parsing the form itself: the title
     * is the text of {@code h:head/h:title}, the ID and version are the {@code id} and
     * {@code version} attributes of the root element of the main (first) instance of the model.
     *
     * @throws Exception if the file cannot be read or parsed, or has no main instance or form ID
     */
    public static FormMeta parseXML(File xform) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getLocalName return "head", "title" and so on; without it
        // getLocalName returns null and firstChild would match nothing by name.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(xform);

        Element head = firstChild(document.getDocumentElement(), "head");
        if (head == null) {
            throw new Exception("The form definition has no <h:head>: " + xform.getName());
        }
        Element title = firstChild(head, "title");
        Element model = firstChild(head, "model");
        Element instance = model == null ? null : firstChild(model, "instance");
        // Takes the first child element of the first instance, whatever its name, as the instance
        // root.
        Element instanceRoot = instance == null ? null : firstChild(instance, null);
        if (instanceRoot == null) {
            throw new Exception("The form definition has no main instance: " + xform.getName());
        }
        // getAttribute returns "" for a missing attribute, so a missing and a blank id both fail
        // here.
        String id = instanceRoot.getAttribute("id").trim();
        if (id.isEmpty()) {
            throw new Exception("The form definition has no form ID: " + xform.getName());
        }
        // hasAttribute separates a missing version, kept as null, from a present empty one, which
        // becomes "".
        String version = instanceRoot.hasAttribute("version") ? instanceRoot.getAttribute("version").trim() : null;
        return new FormMeta(id, title == null ? null : title.getTextContent().trim(), version);
    }

    /**
     * The first child element with the given local name (any namespace), or the first child
     * element at all when localName is null.
     */
    public static Element firstChild(Element parent, String localName) {
        // Only direct children are searched; text, comment and other non-element nodes are
        // skipped.
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }
}
