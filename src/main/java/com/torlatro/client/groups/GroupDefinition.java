/*
 * Describes one group of a server listing as an IDefinition, so groups can sit in the same tree as
 * forms and datasets; the group id serves both as its own id and as its groupId.
 */
package com.torlatro.client.groups;

import org.vellalia.briefcase.model.IDefinition;

/**
 * A group of a workbook: the folder that forms, datasets and other groups of a server listing
 * belong to. Its id is the group id; a null parent group id means a top-level group.
 */
public class GroupDefinition implements IDefinition {

    private final Integer groupId;
    private final String groupTitle;
    private final Integer parentGroupId;
    private final Float ordinal;

    public GroupDefinition(Integer groupId, String groupTitle, Integer parentGroupId, Float ordinal) {
        this.groupId = groupId;
        this.groupTitle = groupTitle;
        this.parentGroupId = parentGroupId;
        this.ordinal = ordinal;
    }

    /**
     * The group's own id.
     */
    @Override
    public Integer getGroupId() {
        return groupId;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public Integer getParentGroupId() {
        return parentGroupId;
    }

    @Override
    public Float getOrdinal() {
        return ordinal;
    }

    /**
     * The group id as a string.
     */
    @Override
    public String getId() {
        // A null group id gives a null id rather than the string "null".
        return groupId == null ? null : groupId.toString();
    }

    @Override
    public String getName() {
        // Name and title are the same value, so GroupStatus may read either one.
        return groupTitle;
    }

    /**
     * Groups have no version: always null.
     */
    @Override
    public String getVersionString() {
        return null;
    }

    /**
     * Groups come only from a server listing.
     */
    @Override
    public LocationType getLocation() {
        return LocationType.REMOTE;
    }
}
