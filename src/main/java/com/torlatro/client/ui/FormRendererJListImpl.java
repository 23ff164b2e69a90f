/*
 * Shows status objects in a wrapping JList in one of two modes chosen at construction. In multiple
 * mode each cell is a check box, and a mouse release or the space key flips the object's own
 * selected flag. In single mode the list's selection drives the flags, so exactly the highlighted
 * object is marked selected. Every query and setter reads and writes those flags on the objects in
 * the list model; until createContainer has built the list, they do nothing or return empty or
 * false.
 */
package com.torlatro.client.ui;

import com.torlatro.client.event.ListSelectionChangedEvent;
import com.torlatro.client.util.OS;
import com.torlatro.client.util.OsUtils;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.bushe.swing.event.EventBus;

public class FormRendererJListImpl<T extends UIObject> implements FormRenderer<T, JList>
{
    private JList list;
    /**
     * Kept so both cell renderers can label their cells with the strategy given to
     * createContainer.
     */
    private ObjectNamingStrategy<T> objectNamingStrategy;

    /**
     * Fixed at construction; picks the renderer and the input handling that createContainer sets
     * up.
     */
    private boolean multipleSelect;

    /**
     * Font used for cell text on Windows when it is installed.
     */
    private static final String WINDOWS_UNICODE_FONT = "Arial Unicode MS";

    public FormRendererJListImpl(boolean multipleSelect)
    {
        this.multipleSelect = multipleSelect;
    }

    @Override
    public JList createContainer(List<T> uiObjects)
    {
        return this.createContainer(uiObjects, new ObjectNamingStrategyVersionImpl(false));
    }

    @Override
    public JList createContainer(List<T> uiObjects, ObjectNamingStrategy<T> objectNamingStrategy)
    {
        this.objectNamingStrategy = objectNamingStrategy;

        list = new JList();
        // Even in multiple mode the list highlights only one cell; multiple choice comes from the
        // objects' flags, not from the selection model.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // With HORIZONTAL_WRAP, -1 lets Swing fit as many cells into each row as the width allows.
        list.setVisibleRowCount(-1);

        if (this.multipleSelect)
        {
            list.setCellRenderer(new MultipleFormListCellRenderer());

            list.addMouseListener(new MouseAdapter()
            {
                public void mouseReleased(MouseEvent event)
                {
                    // locationToIndex returns -1 only when the list is empty; otherwise it returns
                    // the cell nearest the point.
                    int index = list.locationToIndex(event.getPoint());

                    if (index == -1)
                    {
                        return;
                    }

                    UIObject uiObject = (UIObject) list.getModel().getElementAt(index);

                    if (uiObject != null)
                    {
                        toggleStatus((T) uiObject);
                    }
                }
            });

            list.addKeyListener(new KeyAdapter()
            {
                public void keyReleased(KeyEvent e)
                {
                    // Space toggles the highlighted cell, giving keyboard users the same toggle as
                    // a click.
                    if (e.getKeyCode() == KeyEvent.VK_SPACE)
                    {
                        Object item = list.getSelectedValue();

                        if (item != null)
                        {
                            UIObject form = (UIObject) item;
                            toggleStatus((T) form);
                        }
                    }
                }
            });
        }
        else
        {
            list.setCellRenderer(new SingleFormListCellRenderer());

            list.getSelectionModel().addListSelectionListener(new ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    ListModel listModel = list.getModel();
                    int selectedIndex = list.getSelectedIndex();

                    // Marks only the object at the selected index. For example, with three items
                    // and index 1 selected, the flags become false, true, false; with no selection
                    // (index -1) all become false.
                    for (int i = 0; i < listModel.getSize(); i++)
                    {
                        UIObject formListElement = (UIObject) listModel.getElementAt(i);
                        formListElement.setSelected(selectedIndex == i);
                    }
                }
            });
            list.getSelectionModel().setSelectionInterval(0, 0);
        }

        // The model holds the caller's objects themselves, so flag changes are seen by the caller.
        list.setListData(uiObjects.toArray(new Object[uiObjects.size()]));

        if (uiObjects.size() > 0)
        {
            // In single mode this fires the selection listener, so the first object becomes the
            // only selected one.
            list.setSelectedIndex(0);
        }

        EventBus.publish(new ListSelectionChangedEvent());
        return list;
    }

    /**
     * Flips one object's flag and repaints; a disabled object, or a call before the list exists,
     * changes nothing and publishes nothing.
     */
    protected void toggleStatus(T uiObject)
    {
        if (list == null)
        {
            return;
        }

        if (!uiObject.isEnabled())
        {
            return;
        }

        uiObject.setSelected(!uiObject.isSelected());

        // Repaints so the check box of the toggled cell shows the new flag.
        list.updateUI();

        EventBus.publish(new ListSelectionChangedEvent());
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
        if (list == null)
        {
            return Collections.<E> emptyList();
        }

        // This local list shadows the field; the JList is reached through this.list.
        List<E> list = new ArrayList<E>();
        ListModel listModel = this.list.getModel();

        for (int i = 0; i < listModel.getSize(); i++)
        {
            UIObject uiObject = (UIObject) listModel.getElementAt(i);

            // Selection is read from the objects' flags, which in either mode are kept in step by
            // the listeners above.
            if (uiObject.isSelected())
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
        if (list == null)
        {
            return;
        }

        // In single mode clearing the selection fires the listener with index -1, which clears
        // every object's flag.
        if (!enabled)
        {
            list.getSelectionModel().clearSelection();
        }

        list.setEnabled(enabled);

        ListModel listModel = list.getModel();

        for (int i = 0; i < listModel.getSize(); i++)
        {
            UIObject formListElement = (UIObject) listModel.getElementAt(i);
            formListElement.setEnabled(enabled);
        }
    }

    @Override
    public void setObjectsSelected(boolean selected)
    {
        if (list == null)
        {
            return;
        }

        ListModel listModel = list.getModel();

        for (int i = 0; i < listModel.getSize(); i++)
        {
            UIObject uiObject = (UIObject) listModel.getElementAt(i);
            // Only the flags change; the list's own selection model is left as it was.
            uiObject.setSelected(selected);
        }

        // Repaints so the check boxes of multiple mode show the new flags.
        list.repaint();

        EventBus.publish(new ListSelectionChangedEvent());
    }

    @Override
    public <E extends T> boolean selectObject(Class<E> type, String id)
    {
        if (list == null)
        {
            return false;
        }

        boolean objectSelected = false;
        ListModel listModel = list.getModel();

        for (int i = 0; i < listModel.getSize(); i++)
        {
            UIObject uiObject = (UIObject) listModel.getElementAt(i);

            // Every object whose id and runtime class match is marked, so several can be selected
            // by one call.
            if (uiObject.getId().equals(id) && type.isAssignableFrom(uiObject.getClass()))
            {
                uiObject.setSelected(true);
                objectSelected = true;
            }
        }

        list.repaint();

        EventBus.publish(new ListSelectionChangedEvent());

        return objectSelected;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void clearItems()
    {
        if (list != null)
        {
            // Empties the visible list; the removed objects keep their flags.
            list.setListData(new Object[0]);
        }
    }

    /**
     * One check box serves as the stamp for every cell: each call resets its text, check state,
     * enabled state and colours from the object being drawn.
     */
    class MultipleFormListCellRenderer extends JCheckBox implements ListCellRenderer
    {
        public MultipleFormListCellRenderer()
        {
        }

        @SuppressWarnings("unchecked")
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            if (value == null)
            {
                return null;
            }

            UIObject uiObject = (UIObject) value;

            // A disabled object is drawn greyed, matching toggleStatus, which ignores it.
            setEnabled(uiObject.isEnabled());
            setText(objectNamingStrategy.getLabel((T) uiObject));
            setSelected(uiObject.isSelected());

            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

            // Swaps to the Unicode font while keeping the current style and size, only when
            // running on Windows with that font installed.
            if (OsUtils.getOS().equals(OS.WINDOWS) && OsUtils.fontExists(WINDOWS_UNICODE_FONT))
            {
                Font oldFont = getFont();
                setFont(new Font(WINDOWS_UNICODE_FONT, oldFont.getStyle(), oldFont.getSize()));
            }

            return this;
        }
    }

    /**
     * Draws a plain label per cell; the selected object is shown by the list highlight, not a
     * check box.
     */
    class SingleFormListCellRenderer extends DefaultListCellRenderer
    {
        @SuppressWarnings("unchecked")
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            if (value == null)
            {
                return null;
            }

            UIObject uiObject = (UIObject) value;

            setEnabled(uiObject.isEnabled());
            setText(objectNamingStrategy.getLabel((T) uiObject));

            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

            if (OsUtils.getOS().equals(OS.WINDOWS) && OsUtils.fontExists(WINDOWS_UNICODE_FONT))
            {
                Font oldFont = getFont();
                setFont(new Font(WINDOWS_UNICODE_FONT, oldFont.getStyle(), oldFont.getSize()));
            }

            return this;
        }
    }
}
