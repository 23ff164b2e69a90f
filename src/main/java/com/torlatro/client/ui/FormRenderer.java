package com.torlatro.client.ui;

import java.util.List;

import javax.swing.JComponent;

/**
 * Renderer that visualizes a list of objects into a container of the
 * appropriate type for the current client.
 * 
 */
public interface FormRenderer<T extends UIObject, C extends JComponent> {
	/**
	 * Renders a list of objects into a JComponent suitable for visualization.
	 */
	public C createContainer(List<T> objectsToRender);

	/**
	 * Renders a list of objects into a JComponent suitable for visualization.
	 * Accepts an additional parameter strategy for naming components based on
	 * object properties.
	 * 
	 * @param objectsToRender
	 *            - the objects to render
	 * @param namePropertyStrategy
	 *            - the strategy used to name the components
	 * @return the rendered container
	 */
	public C createContainer(List<T> objectsToRender,
			ObjectNamingStrategy<T> namePropertyStrategy);

	/**
	 * Returns the list of objects that are selected by the current user.
	 */
	public List<T> getSelectedObjects();

	/**
	 * Returns the list of objects that are selected by the current user and
	 * match the specified class.
	 */
	public <E extends T> List<E> getSelectedObjects(Class<E> objectClass);

	/**
	 * Enables or disables all rendered objects.
	 * 
	 * @param isEnabled
	 *            - Enable if true, disable if false
	 */
	public void setObjectsEnabled(boolean isEnabled);

	/**
	 * Selects or deselects all objects.
	 * 
	 * @param isSelected
	 *            - Mark as selected if true, deselected if false
	 */
	public void setObjectsSelected(boolean isSelected);

	/**
	 * Selects the object of the given class identified by the given string.
	 * 
	 * @return whether a matching object was selected
	 */
	public <E extends T> boolean selectObject(Class<E> objectClass,
			String objectId);

	/**
	 * Clears the items from the backing rendering container.
	 */
	public void clearItems();
}
