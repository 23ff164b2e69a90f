/*
 * Describes what WorkbookUtils needs from a tree node: an id and parent group id for linking, an
 * ordinal for sorting, a mutable children list, and parent and visibility setters it fills in.
 */
package com.torlatro.commons.utils;

import java.util.List;

/**
 * An element of a workbook tree (a group, form or dataset), as arranged by WorkbookUtils.
 *
 * @param <T> the element type itself
 */
public interface IWorkbookElement<T extends IWorkbookElement<T>> {

    /**
     * The element's id; for a group, the group id that children name as their parent group id.
     */
    Object getId();

    /**
     * The id of the group the element belongs to; null for a top-level element.
     */
    Integer getParentGroupId();

    /**
     * The sort key among siblings.
     */
    float getOrdinal();

    /**
     * The live list of children.
     */
    List<T> getChildren();

    /**
     * Set by WorkbookUtils, and reset to null for a pruned group.
     */
    T getParentElement();

    void setParentElement(T parent);

    boolean isVisible();

    void setVisible(boolean visible);
}
