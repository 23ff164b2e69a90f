/*
 * FormField subclass that also stores the JavaRosa element and its parent, and derives the Stata
 * variable name and the CSV column name from the field's names. getName and csvName both return
 * the long name, and createStataName cleans either the long or the short name.
 */
package com.torlatro.commons.forms;

import com.torlatro.commons.forms.client.FormField;

import java.util.List;
import java.util.Locale;

import org.javarosa.core.model.instance.AbstractTreeElement;

/**
 * A FormField that keeps its JavaRosa tree element (and that element's parent), used by the Stata
 * template generator to place fields in their repeat groups.
 */
public class JRFormField extends FormField {

	/** Longest variable name Stata accepts. */
	private static final int MAX_STATA_NAME_LENGTH = 32;

	private final AbstractTreeElement current;
	private final AbstractTreeElement parent;

	/**
	 * @param current the element of the field (for a geopoint part, the geopoint element)
	 */
	public JRFormField(String name, int type, AbstractTreeElement current) {
		super(name, type, 1);
		this.current = current;
		// The parent is read once here; a null element leaves both references null.
		this.parent = current == null ? null : current.getParent();
	}

	public AbstractTreeElement getCurrent() {
		return current;
	}

	public AbstractTreeElement getParent() {
		return parent;
	}

	/** The long name, e.g. "meta-instanceID". */
	public String getName() {
		return longName();
	}

	/** The Stata variable name of the long name (with group names) or of the short name. */
	public String createStataName(boolean includeGroupNames) {
		return createStataName(includeGroupNames ? longName() : shortName());
	}

	/** Lower-cases the name, drops characters Stata does not allow ("-" included) and cuts it to 32 characters. */
	public String createStataName(String name) {
		// Example: "Grp-Age" becomes "grpage". The English locale keeps lower-casing independent
		// of the default locale, and everything outside a-z, 0-9 and underscore is removed.
		String stataName = name.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_]", "");
		// A cleaned name of 40 characters keeps only its first 32; an empty result is returned as
		// it is.
		if (stataName.length() > MAX_STATA_NAME_LENGTH)
			stataName = stataName.substring(0, MAX_STATA_NAME_LENGTH);
		return stataName;
	}

	/** The CSV column of this field: its long name, which is unique in the form, so the list needs no look-up. */
	public String csvName(List<JRFormField> all) {
		return longName();
	}
}
