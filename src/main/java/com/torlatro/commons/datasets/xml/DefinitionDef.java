/*
 * Immutable value object for the parsed definition element: every attribute is fixed in the
 * constructor and returned by plain getters. Optional numeric attributes use boxed types, so an
 * absent value reads as null rather than as a default number. The field-name list may itself be
 * null, while the link container is expected to be present.
 */
package com.torlatro.commons.datasets.xml;

import java.util.List;

/**
 * The {@code <definition>} element of a dataset's {@code definition.xml}: id, name, version,
 * type, group id, ordinal, the field names and the data links.
 */
public class DefinitionDef {

    private final String id;
    private final String name;
    private final String version;
    private final DatasetTypeDef datasetType;
    /**
     * A boxed Integer rather than an int, so a missing group id stays distinguishable from group
     * 0.
     */
    private final Integer groupId;
    /**
     * A boxed Float, so a missing ordinal reads as null rather than 0.0.
     */
    private final Float ordinal;
    /**
     * Held by reference and not copied, so later changes to the caller's list show through
     * getFieldNames.
     */
    private final List<String> fieldNames;
    private final DataLinksDef dataLinks;

    /**
     * @param groupId    null when the definition names no group
     * @param ordinal    null when the definition gives no ordinal
     * @param fieldNames null when the definition has no {@code <fieldNames>} element
     * @param dataLinks  never null; empty when the definition has no {@code <dataLinks>} element
     */
    public DefinitionDef(String id, String name, String version, DatasetTypeDef datasetType, Integer groupId,
            Float ordinal, List<String> fieldNames, DataLinksDef dataLinks) {
        // No argument is validated; whatever the caller passes, null included, is kept as given.
        this.id = id;
        this.name = name;
        this.version = version;
        this.datasetType = datasetType;
        this.groupId = groupId;
        this.ordinal = ordinal;
        this.fieldNames = fieldNames;
        this.dataLinks = dataLinks;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public DatasetTypeDef getDatasetType() {
        return datasetType;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public Float getOrdinal() {
        return ordinal;
    }

    /**
     * May return null; see CommonDatasetUtils.asNullSafeList.
     */
    public List<String> getFieldNames() {
        return fieldNames;
    }

    public DataLinksDef getDataLinks() {
        return dataLinks;
    }
}
