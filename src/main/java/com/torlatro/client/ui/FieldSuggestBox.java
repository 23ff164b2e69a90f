package com.torlatro.client.ui;

import com.torlatro.commons.forms.client.FormField;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

import org.javarosa.core.model.Constants;

public class FieldSuggestBox extends SpecialComboBox implements FocusListener {
    /**
     * Marker placed in the type list. When present, every repeat group field is suggested whatever
     * its type.
     */
    public static final int REPEAT_GROUP_TYPE_FILTER = -999;
    private List<FormField> formFields;

    /**
     * With no filters the list is empty, and every field is suggested.
     */
    public FieldSuggestBox(List<FormField> formFields, Integer... typeFilters) {
        this.formFields = formFields;
        setEditable(true);
        addActionListener(this);
        setTypeFilters(typeFilters);
    }

    public FieldSuggestBox(List<FormField> formFields) {
        this(formFields, new Integer[0]);
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Opens the suggestion list as soon as the box gains focus.
        setPopupVisible(true);
    }

    @Override
    public void focusLost(FocusEvent e) {}

    public void setTypeFilters(Integer... typeFilters) {
        populateSuggestions(Arrays.asList(typeFilters));
    }

    protected void populateSuggestions(List<Integer> types) {
        // With no fields, the current model is left unchanged.
        if (formFields == null)
            return;
        Vector<String> suggestions = new Vector<>();

        // Strict filtering applies unless no types are given or integer or decimal is among them
        boolean isStrictTypeFilteringEnabled = types != null && !types.contains(Constants.DATATYPE_INTEGER) && !types
                .contains(Constants.DATATYPE_DECIMAL);

        for (FormField field : formFields) {
            String fieldName = field.shortName();
            // A string field here means a text field, with no caption, not metadata, and not named
            // instanceID.
            boolean isStringField = field.getType() == Constants.DATATYPE_TEXT
                    && field.getCaption() == null
                    && !field.isMetadataField()
                    && !fieldName.equals("instanceID");

            // The first matching branch adds the name, so each field is added at most once.
            if (types != null && types.contains(REPEAT_GROUP_TYPE_FILTER) && field.isRepeatGroupField()) {
                // A repeat group filter has been specified -- add all repeat group field
                // short names to the suggestion list
                suggestions.add(fieldName);
            } else if (types == null || types.isEmpty() || types.contains(field.getType())) {
                suggestions.add(fieldName);
            } else if (!isStrictTypeFilteringEnabled && isStringField) {
                // Include string fields even if they're not explicitly listed in the 'types'
                // parameter, except in case where strict type filtering is enabled
                suggestions.add(fieldName);
            }
        }

        setModel(new DefaultComboBoxModel<>(suggestions));
        // Clears the editable text after the model swap, so no suggestion appears chosen.
        setSelectedItem("");
    }

    /**
     * Drops any type filter and lists every field again.
     */
    public void refresh() {
        populateSuggestions(null);
    }
}
