package com.torlatro.client.ui;

/**
 * Used for making the object's name (aka label).
 *
 * @param <T> the type of the object
 */
public interface ObjectNamingStrategy<T extends UIObject> {

    /**
     * Gets the label of the given object.
     */
    String getLabel(T object);
}
