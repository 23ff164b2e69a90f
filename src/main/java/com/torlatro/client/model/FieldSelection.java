package com.torlatro.client.model;

import com.torlatro.commons.forms.client.FormField;

/**
 * Represents a field and whether it's been selected
 */
public class FieldSelection {

  /**
   * Not selected until setSelected is called. Equality is Object identity, which
   * FieldSelectionTable.markSelected relies on.
   */
  private boolean isSelected = false;
  private FormField formField;

  public FieldSelection(FormField item) {
    this.formField = item;
  }

  /**
   * gets the isSelected flag for this instance
   */
  public boolean isSelected() {
    return isSelected;
  }

  /**
   * sets the isSelected flag for this instance
   */
  public void setSelected(boolean isSelected) {
    this.isSelected = isSelected;
  }

  /**
   * gets the form field for this instance
   */
  public FormField getFormField() {
    return formField;
  }

  /**
   * sets the form field for this instance
   */
  public void setFormField(FormField formField) {
    this.formField = formField;
  }
}
