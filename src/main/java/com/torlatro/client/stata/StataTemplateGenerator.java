package com.torlatro.client.stata;

import com.torlatro.client.form.FormMetaData;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.vellalia.briefcase.util.BadFormDefinition;

public interface StataTemplateGenerator {

	/**
	 * Charset used when each generated do-file is written to the Stata directory.
	 */
	public static final String UNICODE_ENCODING = "UTF-8";

	/**
	 * Generates Stata templates in the specified <code>stataDirectory</code> for the specified
	 * <code>formMetaDataList</code>.
	 * 
	 * @return the number of generated templates
	 */
	public int generateTemplates(List<FormMetaData> formMetaDataList,
			File csvDirectory, File stataDirectory,
			StataTemplateRepeatOption repeatOption) throws IOException, BadFormDefinition;

}
