/*
 * Holds one item definition together with the user's choices for it: whether it is selected, its
 * list of field selections, and a set of single field picks plus a readiness flag. The class only
 * stores and returns these values and applies no rules between them. Equality and hashing depend
 * only on the definition's id, so list lookups and hash-based collections treat two selections of
 * the same definition as one entry.
 */
package com.torlatro.client.model;

import com.torlatro.commons.forms.client.FormField;

import java.util.List;

import org.vellalia.briefcase.model.IDefinition;

/**
 * Represents a form and whether it's been selected
 */
public class ItemSelection {

  /**
   * New instances start unselected, with no field picks set and fieldConfigurationReady false.
   */
  private boolean isSelected = false;
  private IDefinition itemDefinition;
  /**
   * Stays null until setFieldSelections is called; getFieldSelections returns the stored list
   * itself.
   */
  private List<FieldSelection> fieldSelections;

  //per-item choice fields
  private FormField gpsField;
  /**
   * Each of these single-field choices is null until set, and the class does not require any of
   * them before the readiness flag is set.
   */
  private FormField placeLabelField;
  private FormField firstField;
  private FormField secondField;
  private FormField thirdField;
  private FormField uniqueIdentifyingField;
  /**
   * Set only through its setter; nothing here sets it from the field values.
   */
  private boolean fieldConfigurationReady = false;

  public ItemSelection(IDefinition itemDefinition) {
    this.itemDefinition = itemDefinition;
  }

  /**
   * gets the form object for this instance
   */
  public IDefinition getItemDefinition() {
    return itemDefinition;
  }

  /**
   * sets the form object for this instance
   */
  public void setItemDefinition(IDefinition definition) {
    this.itemDefinition = definition;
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
   * gets the field selections for this instance
   */
  public List<FieldSelection> getFieldSelections() {
    return fieldSelections;
  }

  /**
   * sets the field selections for this instance
   */
  public void setFieldSelections(List<FieldSelection> fieldSelections) {
    this.fieldSelections = fieldSelections;
  }

  public FormField getGpsField() {
    return gpsField;
  }

  public void setGpsField(FormField gpsField) {
    this.gpsField = gpsField;
  }

  public FormField getPlaceLabelField() {
    return placeLabelField;
  }

  public void setPlaceLabelField(FormField placeLabelField) {
    this.placeLabelField = placeLabelField;
  }

  public FormField getFirstField() {
    return firstField;
  }

  public void setFirstField(FormField firstField) {
    this.firstField = firstField;
  }

  public FormField getSecondField() {
    return secondField;
  }

  public void setSecondField(FormField secondField) {
    this.secondField = secondField;
  }

  public FormField getThirdField() {
    return thirdField;
  }

  public void setThirdField(FormField thirdField) {
    this.thirdField = thirdField;
  }

  public FormField getUniqueIdentifyingField() {
    return uniqueIdentifyingField;
  }

  public void setUniqueIdentifyingField(FormField uniqueIdentifyingField) {
    this.uniqueIdentifyingField = uniqueIdentifyingField;
  }

  public boolean isFieldConfigurationReady() {
    return fieldConfigurationReady;
  }

  public void setFieldConfigurationReady(boolean fieldConfigurationReady) {
    this.fieldConfigurationReady = fieldConfigurationReady;
  }

  /**
   * Two selections are equal when their definitions have equal ids, whatever their selection state
   * or field choices. Both definitions, and their ids, must be non-null.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    ItemSelection other = (ItemSelection) obj;
    return itemDefinition.getId().equals(other.itemDefinition.getId());
  }

  /**
   * Uses the same id as equals, so equal selections always produce the same hash.
   */
  @Override public int hashCode() {
    return itemDefinition.getId().hashCode();
  }

}
