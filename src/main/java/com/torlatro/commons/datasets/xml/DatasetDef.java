/*
 * Thin immutable wrapper around the definition element; it adds only the root level of the XML
 * structure.
 */
package com.torlatro.commons.datasets.xml;

/**
 * The root {@code <dataset>} element of a dataset's {@code definition.xml}.
 */
public class DatasetDef {

    private final DefinitionDef definition;

    public DatasetDef(DefinitionDef definition) {
        this.definition = definition;
    }

    public DefinitionDef getDefinition() {
        return definition;
    }
}
