/*
 * Single-constant enum; FORM is the only link class it can express.
 */
package com.torlatro.commons.datasets.xml;

/**
 * The kind of object a dataset is linked to, read from the {@code class} attribute of
 * {@code <dataLink>}.
 */
public enum DataLinkClassDef {
    FORM
}
