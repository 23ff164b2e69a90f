/*
 * Adapter that reuses FormFieldRetrieverImpl unchanged: it switches that retriever to export mode
 * and JRFormField creation at construction, then re-types the list it returns.
 */
package com.torlatro.commons.forms;

import java.util.List;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.instance.TreeElement;

/**
 * The FormFieldRetrieverImpl walk in export mode, returning JRFormField objects that keep their
 * tree elements (for the Stata template generator).
 */
public class FormFieldRetrieverJRImpl implements FormFieldRetriever<JRFormField> {

	private final FormFieldRetrieverImpl retriever;

	public FormFieldRetrieverJRImpl(FormDef formDef, TreeElement root) {
		retriever = new FormFieldRetrieverImpl(formDef, root, true);
		// Must be set before any retrieval; this package-private flag is what makes the cast below
		// hold.
		retriever.createJRFields = true;
	}

	@Override
	public List<JRFormField> retrieveFields(boolean includeRepeats, boolean includeOriginalFields,
			boolean includeGroups) {
		// Routes through the four-argument overload, so both entry points share the cast.
		return retrieveFields(includeRepeats, includeOriginalFields, includeGroups, null);
	}

	/**
	 * The double cast through List<?> is needed because List<FormField> cannot be cast to
	 * List<JRFormField> directly; the cast is unchecked, so no element is checked here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<JRFormField> retrieveFields(boolean includeRepeats, boolean includeOriginalFields,
			boolean includeGroups, LanguageSelector languageSelector) {
		// Every element is a JRFormField, since createJRFields is set.
		return (List<JRFormField>) (List<?>) retriever.retrieveFields(includeRepeats,
				includeOriginalFields, includeGroups, languageSelector);
	}
}
