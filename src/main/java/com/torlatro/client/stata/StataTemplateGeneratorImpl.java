package com.torlatro.client.stata;

import com.torlatro.client.form.FormMetaData;
import com.torlatro.commons.forms.FormFieldRetriever;
import com.torlatro.commons.forms.FormFieldRetrieverJRImpl;
import com.torlatro.commons.forms.JRFormField;
import com.torlatro.commons.forms.LanguageSelector;

import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.javarosa.core.model.FormDef;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.util.BadFormDefinition;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * Writes import_<formId>.do into the Stata directory for every form, and seeds a corrections CSV
 * beside the exported CSVs.
 */
public class StataTemplateGeneratorImpl implements StataTemplateGenerator {

	private boolean includeGroupNamesInVariableNamesSetting;

	public StataTemplateGeneratorImpl(
			boolean includeGroupNamesInVariableNamesSetting) {
		this.includeGroupNamesInVariableNamesSetting = includeGroupNamesInVariableNamesSetting;
	}

	@Override
	public int generateTemplates(List<FormMetaData> formMetaDataList,
			File csvDirectory, File stataDirectory,
			StataTemplateRepeatOption repeatOption) throws IOException, BadFormDefinition {
		// Counts only forms whose do-file was written. A form skipped in the language dialog is
		// not counted. Any other exception ends the whole run.
		int numTemplates = 0;
		for (FormMetaData formMetaData : formMetaDataList) {
			try {
				// create a corrections file in the CSVs directory
				File correctionsFile = new File(csvDirectory,
						FileSystemUtils.asFilesystemSafeName(
								formMetaData.getName(), formMetaData.getId())
								+ "_corrections.csv");
				// An existing corrections file is never overwritten, so edits made to it survive
				// regeneration.
				if (!correctionsFile.exists()) {
					FileUtils.writeStringToFile(
							correctionsFile,
							IOUtils.toString(getClass().getResource(
									"/stata/FORMTITLE_corrections.csv"), Charset.defaultCharset()));
				}

				String stataTemplate = IOUtils.toString(getClass()
						.getResource("/stata/import_FORMID.do"), Charset.defaultCharset());

				String filename = "import_" + formMetaData.getId() + ".do";

				String fullStataTemplate = generateStataTemplate(stataTemplate,
						formMetaData, csvDirectory.getAbsolutePath(),
						stataDirectory.getAbsolutePath(), filename,
						repeatOption);
				// An existing do-file of the same name is overwritten.
				FileUtils.writeStringToFile(new File(stataDirectory, filename),
						fullStataTemplate, UNICODE_ENCODING);
				numTemplates++;

			} catch (CannotDetermineLanguageException e) {
				// The skipped form is reported and the loop moves to the next form.
				System.err.println(e.getMessage());
			}
		}
		return numTemplates;
	}

	protected String generateStataTemplate(String stataTemplate,
			FormMetaData formMetaData, String csvDirectory,
			String stataDirectory, String filename,
			StataTemplateRepeatOption repeatOption) throws IOException, BadFormDefinition, CannotDetermineLanguageException {

		List<JRFormField> fields = getFormFields(formMetaData);
		String formId = formMetaData.getId();
		// note: for stata, we need to remove whitespace from the form title
		String formName = FileSystemUtils.asFilesystemSafeName(
				formMetaData.getName(), formId);

		boolean excludeNotes = BriefcasePreferences.getExcludeNotes();
		final String dateTimeFormat = StataUtils.getSystemBasedStataDateFormat();
		
		StataTemplateGenerationStrategy stataTemplateGenerationStrategy;
		// LONG_FORMAT uses the multiple-files strategy. WIDE_FORMAT keeps repeat groups with
		// masterDoFile on, so the CSV tag becomes formName_WIDE and the datetime list starts with
		// submissiondate.
		switch (repeatOption) {
			case LONG_FORMAT:
				stataTemplateGenerationStrategy = new StataTemplateGenerationStrategyMultipleFilesImpl(
					filename, stataTemplate, csvDirectory, stataDirectory,
					formId, formName, this.includeGroupNamesInVariableNamesSetting, excludeNotes, dateTimeFormat);
				break;
			case WIDE_FORMAT:
				stataTemplateGenerationStrategy = new StataTemplateGenerationStrategySingleFileImpl(
					filename, stataTemplate, csvDirectory, stataDirectory, formId, formName,
					false, true, this.includeGroupNamesInVariableNamesSetting, excludeNotes, dateTimeFormat);
				break;
			default:
				throw new IllegalArgumentException("Unknown option: " + repeatOption);
		}

		// headers are processed before the body
		stataTemplate = stataTemplateGenerationStrategy.processHeaders();
		
		stataTemplate = stataTemplateGenerationStrategy.processBody(stataTemplate,
				fields);

		return stataTemplate;
	}

	/**
	 * Returns the fields of the form connected to the FormMetaData in the
	 * <code>formMetaData</code> parameter.
	 * 
	 * @return the fields of the form
	 */
	protected List<JRFormField> getFormFields(FormMetaData formMetaData)
			throws IOException, BadFormDefinition,
			CannotDetermineLanguageException {
		// The language is chosen before fields are read. The dialog can throw here and skip the
		// whole form.
		final FormDef formDef = formMetaData.createBriefcaseFormDefinition(true);
		final String language = selectLanguage(formDef);
		FormFieldRetriever formFieldRetriever = new FormFieldRetrieverJRImpl(
				formDef, formDef.getMainInstance().getRoot());
		List<JRFormField> fields = formFieldRetriever.retrieveFields(true,
				false, true, new LanguageSelector() {
					@Override
					public String selectLanguage(FormDef formDef) {
						return language;
					}
				});
		return fields;
	}
	

	/**
	 * Returns the language to use for the given
	 * formDef. If there are multiple languages available in the formDef
	 * (according to the formDef's localizer available locales) then those
	 * available languages will be presented as options in a dialog to the user,
	 * with the formDef's default locale option as default.
	 * 
	 * If the formDef has no localizer then null will be returned.
	 * 
	 * If the user does not select any language, an exception is thrown, so that
	 * the export of this particular file can be skipped.
	 * 
	 * @throws CannotDetermineLanguageException
	 */
	protected String selectLanguage(FormDef formDef)
			throws CannotDetermineLanguageException {

		String selectedLanguage;
		if (formDef.getLocalizer() != null) {
			String[] availableLanguages = formDef.getLocalizer()
					.getAvailableLocales();
			// A single language is returned without showing a dialog. With no locales at all, the
			// dialog offers only the skip option.
			if (availableLanguages.length == 1) {
				return availableLanguages[0];
			}

			int indexOfDefaultLanguage = 0;
			// One extra slot holds the skip option, which is always the last index.
			String[] optionList = new String[availableLanguages.length + 1];
			for (int j = 0; j < availableLanguages.length; j++) {
				String languageOption = availableLanguages[j];
				if (formDef.getLocalizer().getDefaultLocale() != null
						&& formDef.getLocalizer().getDefaultLocale()
								.equals(languageOption)) {
					indexOfDefaultLanguage = j;
				}
				// Only the displayed label is proper-cased. The returned language is the raw
				// locale string.
				optionList[j] = toProperCase(languageOption);
			}
			// add "Skip this form" option:
			optionList[optionList.length - 1] = "Skip this form";

			int selectedOption = JOptionPane
					.showOptionDialog(
							KeyboardFocusManager.getCurrentKeyboardFocusManager()
									.getFocusedWindow(),
							"Please select a language for the form \""
									+ formDef.getName() + "\"",
							"Multilingual form detected.",
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, optionList,
							optionList[indexOfDefaultLanguage]);
			// Closing the dialog or choosing the last option both skip the form.
			if (selectedOption != JOptionPane.CLOSED_OPTION
					&& selectedOption != optionList.length - 1) {
				selectedLanguage = availableLanguages[selectedOption];
			} else {
				throw new CannotDetermineLanguageException(
						"User did not select a language for the form \""
								+ formDef.getName() + "\"");
			}
		} else {
			selectedLanguage = null;
		}
		return selectedLanguage;
	}

	/**
	 * Transforms the given String into Proper Case by capitalizing the first
	 * character and making all other characters lower case.
	 * 
	 * @return the properly cased text
	 */
	protected String toProperCase(String text) {
		// E.g. "english" and "ENGLISH" both become "English".
		return text.substring(0, 1).toUpperCase()
				+ text.substring(1).toLowerCase();
	}

}
