/*
 * Mutable holder for the data links of a definition; callers fill it through the list the getter
 * returns.
 */
package com.torlatro.commons.datasets.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <dataLinks>} container of a dataset definition.
 */
public class DataLinksDef {

    /**
     * Created eagerly, so the list is never null, even for an empty container.
     */
    private final List<DataLinkDef> dataLink = new ArrayList<DataLinkDef>();

    /**
     * Returns the live list of links (never null), in document order.
     */
    public List<DataLinkDef> getDataLink() {
        return dataLink;
    }
}
