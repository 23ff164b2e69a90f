/*
 * Wraps a GroupDefinition for the checkbox tree: id and name come from the definition, and a
 * status message can be set and read back.
 */
package com.torlatro.client.groups;

import com.torlatro.client.ui.UIObjectBase;

/**
 * A group as an entry of the checkbox tree, with its latest status message.
 */
public class GroupStatus extends UIObjectBase<GroupDefinition> {

    private final GroupDefinition groupDefinition;
    /**
     * Unlike DatasetStatus, there is no success flag; only the text is kept.
     */
    private String statusString;

    public GroupStatus(GroupDefinition groupDefinition) {
        this.groupDefinition = groupDefinition;
    }

    @Override
    public String getId() {
        return groupDefinition.getId();
    }

    @Override
    public String getName() {
        // Reads the title directly, which is the same value GroupDefinition returns as its name.
        return groupDefinition.getGroupTitle();
    }

    @Override
    public GroupDefinition getItemDefinition() {
        return groupDefinition;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    /**
     * The latest status message, or null before any was set.
     */
    public String getStatusString() {
        return statusString;
    }
}
