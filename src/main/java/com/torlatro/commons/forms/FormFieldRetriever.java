/*
 * Contract for listing a form's fields as FormField objects, with flags choosing which kinds of
 * node appear. The second overload adds a language choice; FormFieldRetrieverImpl and
 * FormFieldRetrieverJRImpl route the three-flag call to it with a null selector.
 */
package com.torlatro.commons.forms;

import com.torlatro.commons.forms.client.FormField;

import java.util.List;

/**
 * Reads the fields of a form definition, depth-first in document order.
 * <p>
 * The flags of retrieveFields:
 * <ul>
 * <li>includeRepeats: include repeat-group nodes and the fields inside repeats (flagged isRepeatedField).</li>
 * <li>includeOriginalFields: in export mode, also return the original (unsplit) geopoint, as type 10 with isExportable() false, before its parts.</li>
 * <li>includeGroups: also return the non-repeat group nodes as type 0 entries (repeat nodes come with includeRepeats).</li>
 * </ul>
 */
public interface FormFieldRetriever<T extends FormField> {

	/**
	 * Returns the fields in walk order; the type parameter lets an implementation return a
	 * FormField subtype such as JRFormField.
	 */
	List<T> retrieveFields(boolean includeRepeats, boolean includeOriginalFields, boolean includeGroups);

	/** As retrieveFields(boolean, boolean, boolean), with captions and choice labels in the language the selector returns. */
	List<T> retrieveFields(boolean includeRepeats, boolean includeOriginalFields, boolean includeGroups,
			LanguageSelector languageSelector);
}
