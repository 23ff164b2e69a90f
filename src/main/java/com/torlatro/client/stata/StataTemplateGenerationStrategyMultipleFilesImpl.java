package com.torlatro.client.stata;

import com.torlatro.commons.forms.JRFormField;
import com.torlatro.commons.forms.filter.FormFieldFilterNestedRepeatGroupsImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.javarosa.core.model.instance.AbstractTreeElement;

/**
 * Creates one top level .do file and one .do file per sub {@link MiniForm}
 *
 */
public class StataTemplateGenerationStrategyMultipleFilesImpl extends StataTemplateGenerationStrategySingleFileImpl
		implements StataTemplateGenerationStrategy {

	public StataTemplateGenerationStrategyMultipleFilesImpl(
			String fileName, String templateFile,
			String csvDirectory, String stataDirectory,
			String formId, String formTitle,
			boolean includeGroupNamesInVariableNamesSetting, boolean excludeNotes,
			String currentDateTimeFormat) {
		super(fileName, templateFile, csvDirectory, stataDirectory, formId, formTitle, true, true,
				includeGroupNamesInVariableNamesSetting, excludeNotes, currentDateTimeFormat);
	}

	@Override
	public String processBody(String headers, List<JRFormField> formFields) throws IOException {
		// generate the body for the top level .do file
		String body = super.processBody(headers, formFields);

		// add splitter
		body += "\r\n";
		body += "\r\n";
		body += "* launch .do files to process repeat groups";
		body += "\r\n";
		body += "\r\n";

		// filter the form fields before assigning them to groups
		List<JRFormField> repeatGroupFormFields = new FormFieldFilterNestedRepeatGroupsImpl(1).filter(formFields);

		// map of repeat groups to their mini forms
		Map<AbstractTreeElement, MiniForm> groupMap = new LinkedHashMap<>();
		for (JRFormField formField : repeatGroupFormFields) {
			// Type 0 fields are groups; each one gets a MiniForm keyed by its tree element so that
			// other fields' parent lookups match it.
			if (formField.getType() != 0) {
				continue;
			}

			MiniForm miniForm = new MiniForm(formField);
			groupMap.put(formField.getCurrent(), miniForm);
		}

		// iterate form fields again to add fields
		for (JRFormField formField : repeatGroupFormFields) {
			if (formField.getType() == 0) {
				// group-type JRFormFields have already been added
				continue;
			}

			boolean added = false;
			AbstractTreeElement parentElement = formField.getParent();
			// Walks up the ancestors until the nearest one with a MiniForm, so a field lands in
			// its innermost mapped group.
			while (parentElement != null) {
				MiniForm parentForm = groupMap.get(parentElement);
				if (parentForm == null) {
					// go up higher
					parentElement = parentElement.getParent();
				} else {
					// add the field to the mini form
					formField.setRepeatedField(false);
					formField.setRepeatGroupCount(0);
					parentForm.getFormFields().add(formField);
					added = true;
					break;
				}
			}
			// Every non-group field must sit under some mapped group, or the whole generation
			// fails.
			if (!added) {
				throw new IllegalStateException(formField.getName() + " could not be assigned to a group!");
			}
		}

		// for each group, generate a .do file
		List<MiniForm> allForms = new ArrayList<>(groupMap.values());
		// Sorting by group name makes the order of the "do" lines independent of field order.
		Collections.sort(allForms);
		for (MiniForm miniForm : allForms) {
			JRFormField groupField = miniForm.getGroupField();
			// generate the .do file.
			String miniFormTitle = formName + "-" + groupField.longName();
			String miniFormId = formId + "-" + groupField.longName();
			// Example: formId "survey" and group long name "roster" give
			// "import_survey-roster.do".
			String childFileName = "import_" + miniFormId + ".do";
			StataTemplateGenerationStrategySingleFileImpl miniImplementationContext = new StataTemplateGenerationStrategySingleFileImpl(
					childFileName, templateFile,
					csvDirectory, stataDirectory,
					formId, miniFormTitle, true, false,
					includeGroupNamesInVariableNamesSetting, excludeNotes,
					dateTimeFormat);
			String miniHeaderText = miniImplementationContext.processHeaders();
			String miniText = miniImplementationContext.processBody(miniHeaderText, miniForm.getFormFields());
			File child = new File(stataDirectory, childFileName);
			// Each child file is written as UTF-8 in stataDirectory, and the top-level file runs
			// it by its quoted absolute path.
			FileUtils.writeStringToFile(child, miniText, "UTF-8");
			body += "do " +
					"\"" + child.getAbsolutePath() + "\"" +
					"";
			// add splitter
			body += "\r\n";
		}

		return body;
	}
}
