/*
 * Builds the tree in three passes: a root made by reflection; the attachment of each element to
 * its parent group or the root through findParent; then arrange, which sorts children, computes
 * visibility bottom-up and prunes empty groups. Groups are looked up by id through a HashMap but
 * recognized as groups by identity. Children lists, parent links and visibility are changed in
 * place on the given objects.
 */
package com.torlatro.commons.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Arranges forms, datasets and groups into a workbook tree.
 */
public final class WorkbookUtils {

    private WorkbookUtils() {
    }

    /**
     * Builds the workbook tree and returns its root:
     * <ul>
     * <li>the root is a new element of the same class as the given elements, made with that class's
     * public no-arg constructor;</li>
     * <li>every element is added to the children of the group whose id equals its parent group id,
     * and gets that group as its parent element; an element with a null or unknown parent group id
     * (or whose chain of parent groups loops) goes under the root;</li>
     * <li>siblings are sorted by ordinal (stable, so equal ordinals keep the order forms, datasets,
     * groups);</li>
     * <li>forms and datasets are visible, a group is visible if it contains a visible element;
     * groups that are not visible are removed from the tree (their parent element is null).</li>
     * </ul>
     *
     * @return the root, or null when all three lists are empty (or null)
     */
    public static <T extends IWorkbookElement<T>> T buildWorkbook(List<T> forms, List<T> datasets, List<T> groups) {
        List<T> items = new ArrayList<T>();
        if (forms != null) {
            items.addAll(forms);
        }
        if (datasets != null) {
            items.addAll(datasets);
        }
        List<T> groupList = groups == null ? Collections.<T>emptyList() : groups;

        List<T> all = new ArrayList<T>(items);
        all.addAll(groupList);
        if (all.isEmpty()) {
            return null;
        }

        // The root takes the class of the first element: a form if there is one, else a dataset,
        // else a group.
        T root = newElement(all.get(0));
        root.setVisible(true);

        Map<Object, T> groupsById = new HashMap<Object, T>();
        Set<T> groupSet = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
        for (T group : groupList) {
            // A later group with a duplicate id replaces the earlier one in the map, so the
            // earlier one gets no children and is pruned by arrange.
            groupsById.put(group.getId(), group);
            groupSet.add(group);
        }

        for (T element : all) {
            // Children are appended to the existing lists, so elements already present stay, and a
            // second build on the same objects adds each one again.
            T parent = findParent(element, groupsById, root);
            parent.getChildren().add(element);
            element.setParentElement(parent);
        }

        arrange(root, groupSet);
        return root;
    }

    /**
     * The group the element belongs to, or the root.
     */
    private static <T extends IWorkbookElement<T>> T findParent(T element, Map<Object, T> groupsById, T root) {
        // Matched with equals on getId, so an Integer parent id finds a group whose id is an equal
        // Integer but not an equal Long.
        T parent = element.getParentGroupId() == null ? null : groupsById.get(element.getParentGroupId());
        if (parent == null) {
            return root;
        }
        // Follow the chain of parent groups; if it comes back to the element, it would never reach
        // the root.
        Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
        T current = parent;
        while (current != null) {
            // E.g. group A with parent B, and B with parent A: from A the walk reaches A itself,
            // so A goes under the root; a loop above that leaves out the element ends through
            // seen.
            if (current == element || !seen.add(current)) {
                return root;
            }
            // A chain that ends at a null or unknown id counts as reaching the root, so the
            // element keeps its parent.
            current = current.getParentGroupId() == null ? null : groupsById.get(current.getParentGroupId());
        }
        return parent;
    }

    /**
     * Sorts the children of the node, sets their visibility and removes the groups that are not
     * visible. Returns whether the node holds a visible element.
     */
    private static <T extends IWorkbookElement<T>> boolean arrange(T node, Set<T> groupSet) {
        List<T> children = node.getChildren();
        Collections.sort(children, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return Float.compare(a.getOrdinal(), b.getOrdinal());
            }
        });

        boolean anyVisible = false;
        for (Iterator<T> it = children.iterator(); it.hasNext();) {
            T child = it.next();
            // A group with no children returns false here and is removed.
            boolean visible = groupSet.contains(child) ? arrange(child, groupSet) : true;
            child.setVisible(visible);
            if (visible) {
                anyVisible = true;
            } else {
                it.remove();
                // A pruned group's children were all invisible and were already detached by the
                // recursive call, so nothing below it stays linked.
                child.setParentElement(null);
            }
        }
        return anyVisible;
    }

    @SuppressWarnings("unchecked")
    private static <T extends IWorkbookElement<T>> T newElement(T example) {
        try {
            return (T) example.getClass().getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create the root of the workbook: "
                    + example.getClass().getName() + " has no public no-arg constructor", e);
        }
    }
}
