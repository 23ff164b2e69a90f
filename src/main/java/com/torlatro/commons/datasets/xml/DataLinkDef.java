/*
 * Immutable value for one link: what kind of object is linked, in which direction, and the id of
 * the linked object, all fixed at construction.
 */
package com.torlatro.commons.datasets.xml;

/**
 * One {@code <dataLink class=".." type=".." linkObjectId=".."/>} of a dataset definition.
 */
public class DataLinkDef {

    private final DataLinkClassDef dataLinkClass;
    private final DataLinkTypeDef dataLinkType;
    private final String linkObjectId;

    /**
     * No argument is checked; a null class, type or id is stored and handed back unchanged by the
     * getters.
     */
    public DataLinkDef(DataLinkClassDef dataLinkClass, DataLinkTypeDef dataLinkType, String linkObjectId) {
        this.dataLinkClass = dataLinkClass;
        this.dataLinkType = dataLinkType;
        this.linkObjectId = linkObjectId;
    }

    public DataLinkClassDef getDataLinkClass() {
        return dataLinkClass;
    }

    public DataLinkTypeDef getDataLinkType() {
        return dataLinkType;
    }

    /**
     * The id of the linked object, e.g. the form ID for a FORM link.
     */
    public String getLinkObjectId() {
        return linkObjectId;
    }
}
