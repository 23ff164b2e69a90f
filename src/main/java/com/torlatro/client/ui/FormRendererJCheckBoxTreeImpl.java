/*
 * Builds a check-box tree from form, dataset and group status objects and keeps each object's
 * selected flag in step with its tree node. createContainer must run first: it fills the object
 * list and the object-to-node map that every other method reads, and until it has run they return
 * empty, false or nothing. Tree check changes flow back into the objects through a listener, while
 * the select methods push state from the caller into the tree. Each change of selection is
 * announced on the EventBus as a ListSelectionChangedEvent.
 */
package com.torlatro.client.ui;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.datasets.IDatasetDefinition;
import com.torlatro.client.event.ListSelectionChangedEvent;
import com.torlatro.client.form.IFormDefinition;
import com.torlatro.client.groups.GroupDefinition;
import com.torlatro.client.groups.GroupStatus;
import com.torlatro.commons.utils.WorkbookUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.FormStatus;

public class FormRendererJCheckBoxTreeImpl<T extends UIObject> implements FormRenderer<T, JCheckBoxTree<T>>
{
    private JCheckBoxTree<T> checkboxTree;
    /**
     * Node built for each status object, keyed by the object itself, so lookups depend on T's
     * equals and hashCode.
     */
    private Map<T, WorkbookTreeNode<T>> mapValueNode;

    /**
     * Objects passed to the last createContainer call; the getters and setters walk this list
     * rather than the tree.
     */
    private List<T> uiObjects;

    public FormRendererJCheckBoxTreeImpl()
    {
        mapValueNode = new HashMap<T, WorkbookTreeNode<T>>();
    }

    @Override
    public JCheckBoxTree<T> createContainer(List<T> uiObjects)
    {
        // Uses the version-based naming strategy, constructed with false, for node labels.
        return this.createContainer(uiObjects, new ObjectNamingStrategyVersionImpl(false));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public JCheckBoxTree<T> createContainer(List<T> uiObjects, ObjectNamingStrategy<T> objectNamingStrategy)
    {
        this.uiObjects = uiObjects;

        // Raw lists sorted by kind, because the workbook builder takes forms, datasets and groups
        // as separate inputs.
        List<WorkbookTreeNode> groups = new ArrayList<WorkbookTreeNode>();
        List<WorkbookTreeNode> forms = new ArrayList<WorkbookTreeNode>();
        List<WorkbookTreeNode> datasets = new ArrayList<WorkbookTreeNode>();

        // An object of any other status type gets no node and no map entry, so it never shows in
        // the tree.
        for (T uiObject : uiObjects)
        {
            String label = objectNamingStrategy.getLabel(uiObject);
            WorkbookTreeNode treeNode;

            // forms
            if (uiObject instanceof FormStatus)
            {
                IFormDefinition formDefinition = (IFormDefinition) uiObject.getItemDefinition();

                // A form node keeps its group id as its parent link and its ordinal as a float,
                // with its initial checked and enabled state copied from the object.
                treeNode = new WorkbookTreeNode(formDefinition.getId(), formDefinition.getName(),
                        formDefinition.getGroupId(), formDefinition.getOrdinal().floatValue(), label, uiObject, uiObject
                                .isSelected(), uiObject.isEnabled());
                mapValueNode.put(uiObject, treeNode);

                forms.add(treeNode);
            }
            else if (uiObject instanceof DatasetStatus)
            {
                IDatasetDefinition datasetdefinition = (IDatasetDefinition) uiObject.getItemDefinition();

                treeNode = new WorkbookTreeNode(datasetdefinition.getId(), datasetdefinition.getName(),
                        datasetdefinition.getGroupId(), datasetdefinition.getOrdinal().floatValue(), label, uiObject, uiObject
                                .isSelected(), uiObject.isEnabled());
                mapValueNode.put(uiObject, treeNode);
                datasets.add(treeNode);
            }
            else if (uiObject instanceof GroupStatus)
            {
                GroupDefinition groupDefinition = (GroupDefinition) uiObject.getItemDefinition();

                // A group node uses its parent group id as the link, so groups can nest inside
                // other groups.
                treeNode = new WorkbookTreeNode(groupDefinition.getGroupId(), groupDefinition.getGroupTitle(),
                        groupDefinition.getParentGroupId(), groupDefinition.getOrdinal().floatValue(), label, uiObject, uiObject
                                .isSelected(), uiObject.isEnabled());
                mapValueNode.put(uiObject, treeNode);

                groups.add(treeNode);
            }
        }

        // The workbook builder links the three node lists into one hierarchy and returns its root.
        WorkbookTreeNode root = (WorkbookTreeNode) WorkbookUtils.buildWorkbook(forms, datasets, groups);

        checkboxTree = new JCheckBoxTree<T>(root);
        // The root is only a holder; its children show as top-level entries, with handles so they
        // can be expanded.
        checkboxTree.setRootVisible(false);
        checkboxTree.setShowsRootHandles(true);

        checkboxTree.addCheckChangeEventListener(new JCheckBoxTree.CheckChangeEventListener()
        {
            @Override
            public void checkStateChanged(com.torlatro.client.ui.JCheckBoxTree.CheckChangeEvent event)
            {
                WorkbookTreeNode selected = (WorkbookTreeNode) event.getSource();

                // A check change on a disabled node leaves every object unchanged and publishes
                // nothing.
                if (!selected.isEnabled())
                {
                    return;
                }

                // Copies every node's state, not only the clicked one, since checking a parent can
                // also change its children; group objects are updated here too.
                for (WorkbookTreeNode node : mapValueNode.values())
                {
                    UIObject uiObject = (UIObject) node.getValue();

                    uiObject.setSelected(node.isSelected());
                }

                checkboxTree.updateUI();

                EventBus.publish(new ListSelectionChangedEvent());
            }
        });

        // Read from the objects' own flags before any node is checked, so it reflects the
        // selection passed in.
        List<T> selectedObjects = getSelectedObjects();

        // Small trees are expanded fully; otherwise only the selected nodes
        // are expanded.
        final int nResources = forms.size() + datasets.size();
        // Only forms and datasets count toward the limit. For example, 20 forms and 15 datasets
        // make 35, above 30, so only the nodes of selected objects are expanded.
        boolean expandAll = nResources <= 30;

        if (expandAll)
            checkboxTree.expandAllNodes();

        for (T obj : selectedObjects)
        {
            WorkbookTreeNode node = mapValueNode.get(obj);

            if (!expandAll)
                checkboxTree.expandNode(node);

            // Checks the node so the tree shows the object's initial selection.
            checkboxTree.checkNode(node, true);
        }

        EventBus.publish(new ListSelectionChangedEvent());

        return this.checkboxTree;
    }

    @Override
    public List<T> getSelectedObjects()
    {
        return this.getSelectedObjects(null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E extends T> List<E> getSelectedObjects(Class<E> type)
    {
        // No tree has been built yet, so nothing can be selected.
        if (checkboxTree == null)
        {
            return Collections.<E> emptyList();
        }

        List<E> list = new ArrayList<E>();
        for (UIObject uiObject : uiObjects)
        {
            // Groups are left out, so callers get only forms and datasets; a null type accepts
            // every selected object.
            if (!(uiObject instanceof GroupStatus) && uiObject.isSelected())
            {
                if ((type == null) || type.isAssignableFrom(uiObject.getClass()))

                {
                    list.add((E) uiObject);
                }
            }
        }

        return list;
    }

    @Override
    public void setObjectsEnabled(boolean enabled)
    {
        if (checkboxTree == null)
        {
            return;
        }

        for (UIObject uiObject : uiObjects)
        {
            // Changes only the objects' enabled flags; the tree nodes built from them are not
            // touched here.
            uiObject.setEnabled(enabled);
        }

        checkboxTree.setEnabled(enabled);
    }

    @Override
    public void setObjectsSelected(boolean selected)
    {
        if (checkboxTree == null)
        {
            return;
        }

        for (UIObject uiObject : uiObjects)
        {
            uiObject.setSelected(selected);
            // The object's flag is set whether or not checkNode reports success.
            if (checkboxTree.checkNode(mapValueNode.get(uiObject), selected))
            {
                uiObject.setSelected(selected);
            }
        }

        EventBus.publish(new ListSelectionChangedEvent());
    }

    @Override
    public <E extends T> boolean selectObject(Class<E> type, String id)
    {
        if (checkboxTree == null)
        {
            return false;
        }

        boolean objectSelected = false;

        for (UIObject uiObject : uiObjects)
        {
            // Matches on id and on the runtime class, so an id shared by a form and a dataset
            // selects only the one whose type fits.
            if (uiObject.getId().equals(id) && type.isAssignableFrom(uiObject.getClass()))
            {
                // The object's flag is set only when checkNode reports success, and the method
                // returns what the last matching object's checkNode returned.
                objectSelected = checkboxTree.checkNode(mapValueNode.get(uiObject), true);

                if (objectSelected)
                {
                    uiObject.setSelected(true);
                }
            }
        }

        EventBus.publish(new ListSelectionChangedEvent());

        return objectSelected;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void clearItems()
    {
        if (checkboxTree != null)
        {
            uiObjects = new ArrayList<T>();
            // Drops the model and the map, so later getters see an empty object list; this does
            // nothing if no tree was ever built.
            checkboxTree.setModel(null);
            mapValueNode.clear();
        }
    }
}
