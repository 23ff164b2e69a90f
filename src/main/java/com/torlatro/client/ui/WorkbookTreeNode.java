package com.torlatro.client.ui;

import com.torlatro.commons.utils.IWorkbookElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * This is the tree node for displaying workbook elements.
 */
public class WorkbookTreeNode<V> implements IWorkbookElement<WorkbookTreeNode<V>>, ICheckBoxTreeNode<V> {

    private Object id;
    private String name;
    private Integer parentGroupId;
    private float ordinal;
    /**
     * Never null. The list is exposed directly by getChildren and children(), so callers modify it
     * in place.
     */
    private List<WorkbookTreeNode<V>> children = new ArrayList<WorkbookTreeNode<V>>();
    private WorkbookTreeNode<V> parent;
    /**
     * Defaults to false, so a node is hidden until setVisible(true) is called.
     */
    private boolean visible;
    
    private String label;
    private V value;
    private boolean selected;
    private boolean enabled;
    /**
     * A stored flag, not derived from the children; whoever changes child selection must update
     * it.
     */
    private boolean allChildrenSelected;

    /**
     * Leaves every field null, false or 0 apart from the empty children list.
     */
    public WorkbookTreeNode() {
    }

    /**
     * @param id                    the id
     * @param name                  The name of the element
     * @param parentGroupId         the parent group id
     * @param ordinal               the ordinal
     * @param label                 The label of the element
     * @param value                 The value of the element
     * @param isSelected            The selected flag of the element
     * @param isEnabled             The enabled flag of the element
     */
    public WorkbookTreeNode(Object id, String name, Integer parentGroupId, float ordinal,
                            String label, V value, boolean isSelected, boolean isEnabled) {

        this.id = id;
        this.name = name;
        this.parentGroupId = parentGroupId;
        this.ordinal = ordinal;

        this.label = label;
        this.value = value;
        this.selected = isSelected;
        this.enabled = isEnabled;
    }

    /**
     * Get the id.
     *
     * @return the id
     */
    public Object getId() {
        return id;
    }

    /**
     * Get the name of the element.
     *
     * @return the name of the element
     */
    public String getName() {
        return name;
    }

    /**
     * Get the parent group id.
     *
     * @return the parent group id
     */
    public Integer getParentGroupId() {
        return parentGroupId;
    }

    /**
     * Get the ordinal.
     *
     * @return the ordinal
     */
    public float getOrdinal() {
        return ordinal;
    }

    /**
     * Returns the live list, not a copy. Adding a child here does not set its parent.
     */
    public List<WorkbookTreeNode<V>> getChildren() {
        return children;
    }

    @Override
    public WorkbookTreeNode<V> getParentElement() {
        return parent;
    }

    /**
     * Sets only the back-reference; the node is not added to the parent's children.
     */
    @Override
    public void setParentElement(WorkbookTreeNode<V> parent) {
        this.parent = parent;
    }

    /**
     * Get the visible flag.
     *
     * @return isVisible    true if the node is visible in the tree, false otherwise.
     */
    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        // Recurses into children but not the parent, so it cannot loop through the back-reference.
        return "WorkbookTreeNode [id=" + id + ", name=" + name + ", children="
                + children + "]";
    }

    /**
     * Set the visible flag.
     *
     * @param visible   true when the node is visible in the tree, false otherwise.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public V getValue() {
        return this.value;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        // Only the upper bound is checked. A negative index fails inside ArrayList.get with
        // IndexOutOfBoundsException.
        if (childIndex >= children.size()) {
            throw new IllegalArgumentException("Invalid childIndex: " + childIndex);
        }
        return children.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        if (node == null) {
            throw new IllegalArgumentException("Null 'node' argument.");
        }

        // Returns -1 for a node that is not a direct child. equals is not overridden, so matching
        // is by identity.
        return children.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        // Always true, even for nodes that currently have no children.
        return true;
    }

    @Override
    public boolean isLeaf() {
        return children.isEmpty();
    }

    @Override
    public Enumeration children() {
        // Structural changes to the list during enumeration make it throw
        // ConcurrentModificationException.
        return Collections.enumeration(children);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean hasChildren() {
        return getChildCount() > 0;
    }

    @Override
    public boolean allChildrenSelected() {
        return allChildrenSelected;
    }

    @Override
    public void setAllChildrenSelected(boolean areAllChildrenSelected) {
        this.allChildrenSelected = areAllChildrenSelected;
    }

}
