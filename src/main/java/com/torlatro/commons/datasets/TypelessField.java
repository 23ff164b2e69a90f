/*
 * Immutable name and XPath pair: both values are set once in the constructor, never checked for
 * null, and only read back through the getters.
 */
package com.torlatro.commons.datasets;

/**
 * A field known only by its name and XPath, without a data type; e.g. a field of another version
 * of a form that the current definition no longer has.
 */
public class TypelessField {

    private final String name;
    private final String xpath;

    public TypelessField(String name, String xpath) {
        this.name = name;
        this.xpath = xpath;
    }

    public String getName() {
        return name;
    }

    public String getXpath() {
        return xpath;
    }
}
