package com.torlatro.commons.forms;

import org.javarosa.core.model.FormDef;

/**
 * Chooses the language in which a form's captions and choice labels are read.
 */
public interface LanguageSelector {

	/** @return the locale name to use, or null for the form's default language */
	String selectLanguage(FormDef formDef);
}
