/*
 * Contract for check-box tree nodes: displayed label, carried value, checked and enabled state,
 * and whether every child is checked.
 */
package com.torlatro.client.ui;

import javax.swing.tree.TreeNode;

public interface ICheckBoxTreeNode<V> extends TreeNode
{
    String getLabel();

    V getValue();

    boolean isSelected();

    void setSelected(boolean selected);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean hasChildren();

    boolean allChildrenSelected();

    void setAllChildrenSelected(boolean allChildrenSelected);
}
