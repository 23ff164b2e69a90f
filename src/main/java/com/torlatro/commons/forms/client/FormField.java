/*
 * Data holder for one form field or group node. The name and type are fixed at construction, and
 * everything else is filled in by setters. Retrievers set the flags as they walk a form, and
 * filters and exporters read them back. Besides accessors, the class derives a short name that
 * keeps geopoint part names readable and tests whether the select choices are integers.
 */
package com.torlatro.commons.forms.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A field of a form (or a column of a dataset), described by plain values only: its hyphen-joined
 * long name, JavaRosa data type code, caption, choices and flags. Group and repeat nodes are
 * type 0 entries.
 */
public class FormField {

	/**
	 * Matched with endsWith against the whole long name, so any field whose name ends in one of
	 * these suffixes is shortened as a part.
	 */
	private static final String[] GEOPOINT_PARTS = { "-Latitude", "-Longitude", "-Altitude", "-Accuracy" };

	private final String name;
	private final int type;
	/** Occurrences of the field in one submission; 1 for a plain field. Informational only. */
	@SuppressWarnings("unused")
	private final int occurrences;
	/**
	 * Null means no caption; FormFieldRetrieverImpl stores blank captions as null.
	 */
	private String caption;
	/**
	 * Starts as an empty map, so untouched fields never return null, though setChoices can replace
	 * it with null.
	 */
	private Map<String, String> choices = new LinkedHashMap<String, String>();
	private String appearance;
	/** XLSForm notation once FormUtils.translateXMLConstraintsToXLSConstraints ran; "" when none. */
	private String constraint = "";
	private boolean required;
	private boolean readOnly;
	/**
	 * Defaults to true; only an explicit setExportable(false) clears it.
	 */
	private boolean exportable = true;
	private boolean metadataField;
	private boolean repeatedField;
	private boolean repeatGroupField;
	/**
	 * 0 outside repeats; otherwise the repeat nesting depth the retriever assigns.
	 */
	private int repeatGroupCount;

	/**
	 * @param name        the long name, e.g. "grp-q" (the path under the instance root, joined with "-")
	 * @param type        the JavaRosa data type code (0 group, 1 text, 2 int, 3 decimal, ...)
	 * @param occurrences how often the field occurs in one submission; 1 for a plain, non-repeated field
	 */
	public FormField(String name, int type, int occurrences) {
		this.name = name;
		this.type = type;
		this.occurrences = occurrences;
	}

	/** The path under the instance root joined with "-", e.g. "grp-sub-q" or "loc-Latitude". */
	public String longName() {
		return name;
	}

	/** The last path segment; a geopoint part keeps its parent segment ("grp-loc-Latitude" gives "loc-Latitude"). */
	public String shortName() {
		// Example: for "grp-loc-Latitude" the last hyphen precedes Latitude, the suffix matches,
		// and the search moves back to the hyphen before loc, giving "loc-Latitude". With no
		// hyphen, lastIndexOf gives -1 and the whole name is returned.
		int start = name.lastIndexOf('-');
		for (String part : GEOPOINT_PARTS) {
			// For "loc-Latitude" the second search finds no hyphen, so -1 returns the whole name;
			// the break means at most one extra segment is ever kept.
			if (name.endsWith(part) && start > 0) {
				start = name.lastIndexOf('-', start - 1);
				break;
			}
		}
		return name.substring(start + 1);
	}

	public int getType() {
		return type;
	}

	/** The label of the field, or null when it has none. */
	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/** Choice value to label, in the order of the form. Empty for non-select fields. */
	public Map<String, String> getChoices() {
		return choices;
	}

	public void setChoices(Map<String, String> choices) {
		// Stores the given map itself, not a copy, and accepts null.
		this.choices = choices;
	}

	/** True when there is at least one choice and every choice value is an integer (what Stata value labels take). */
	public boolean areChoiceValuesNumeric() {
		// Null or empty choices give false, so fields without choices never count as numeric.
		if (choices == null || choices.isEmpty())
			return false;
		for (String value : choices.keySet()) {
			// Accepts whole integers with an optional minus only: "1" and "-2" pass, while "1.0",
			// "+1" and " 1" fail.
			if (value == null || !value.matches("-?\\d+"))
				return false;
		}
		return true;
	}

	public String getAppearance() {
		return appearance;
	}

	public void setAppearance(String appearance) {
		this.appearance = appearance;
	}

	/** The constraint expression, never null ("" when the field has none). */
	public String getConstraint() {
		return constraint;
	}

	public void setConstraint(String constraint) {
		// Null is normalised to "", so getConstraint never returns null.
		this.constraint = (constraint == null) ? "" : constraint;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/** True for read-only display fields (notes) and other read-only fields. */
	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/** False for entries that are no export column of their own, such as the unsplit geopoint. */
	public boolean isExportable() {
		return exportable;
	}

	public void setExportable(boolean exportable) {
		this.exportable = exportable;
	}

	/** True for the fields under the form's meta group and the ones FormUtils.addMetadataFields adds. */
	public boolean isMetadataField() {
		return metadataField;
	}

	public void setMetadataField(boolean metadataField) {
		this.metadataField = metadataField;
	}

	/** True when the field is a repeat-group node or sits inside a repeat. */
	public boolean isRepeatedField() {
		return repeatedField;
	}

	public void setRepeatedField(boolean repeatedField) {
		this.repeatedField = repeatedField;
	}

	/** True when the field is the repeat-group node itself. */
	public boolean isRepeatGroupField() {
		return repeatGroupField;
	}

	public void setRepeatGroupField(boolean repeatGroupField) {
		this.repeatGroupField = repeatGroupField;
	}

	/** The number of repeat groups the field belongs to, a repeat node counting itself (0 outside repeats). */
	public int getRepeatGroupCount() {
		return repeatGroupCount;
	}

	public void setRepeatGroupCount(int repeatGroupCount) {
		this.repeatGroupCount = repeatGroupCount;
	}

	/** The long name, which is what the export configuration combos show. */
	@Override
	public String toString() {
		return longName();
	}
}
