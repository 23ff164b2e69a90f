/*
 * Contract for building Stata .do text: headers are produced first, then passed with the form
 * fields to build the body.
 */
package com.torlatro.client.stata;

import com.torlatro.commons.forms.JRFormField;

import java.io.IOException;
import java.util.List;

public interface StataTemplateGenerationStrategy {
	public String processHeaders();

	public String processBody(String headers, List<JRFormField> formFields) throws IOException;

}
