/*
 * Holds a form's ID, title and version as an immutable value, built from a parsed XForm or from an
 * ID and version alone.
 */
package com.torlatro.commons.utils;

/**
 * The identifying data of a form definition: form ID, title and version (any of them may be
 * null when unknown).
 */
public class FormMeta {

    private final String id;
    private final String title;
    private final String version;

    /**
     * No argument is checked; null is stored as given.
     */
    public FormMeta(String id, String title, String version) {
        this.id = id;
        this.title = title;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }
}
