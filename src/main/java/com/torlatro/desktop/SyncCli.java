/*
 * A command-line entry point. The first argument picks an action, and the action's result is
 * printed to stdout with no trailing newline. The actions are: validate an XForm file, report the
 * briefcase directory, dump export and sync settings as marker-prefixed JSON, or run a mail merge
 * synchronously. The settings come from static BriefcasePreferences getters. Form ids found on
 * disk decide whether each selected export item is labelled FORM or DATASET. Any exception prints
 * its message and exits with status 1.
 */
package com.torlatro.desktop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torlatro.client.userinput.mailmerge.MailMergeProcessImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.odk.validate.FormValidationResult;
import org.odk.validate.FormValidator;
import org.vellalia.aggregate.exception.ODKIncompleteSubmissionData;
import org.vellalia.aggregate.parser.BaseFormParserForJavaRosa;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.util.BadFormDefinition;
import org.vellalia.briefcase.util.FileSystemUtils;

public class SyncCli {

	/**
	 * @param forms                   -- a comma-delimited list of forms
	 * @param destinationDirectories  -- a comma-delimited list of destination directories
	 * @param fallbackEmails          -- a comma-delimited list of emails
	 * @param templatePath            -- path of uploaded template
	 */
	private static String processMailMerge(String forms, String destinationDirectories, String fallbackEmails, String templatePath) {
		// The split does not trim, so "a, b" yields "a" and " b". An empty argument yields a list
		// holding one empty string.
		List<String> formsList 			= Arrays.asList(forms.split(","));
		List<String> folderList 		= Arrays.asList(destinationDirectories.split(","));
		List<String> fallbackEmailsList = Arrays.asList(fallbackEmails.split(","));

		// templatePath is passed for all three of the last parameters, and the merge result is
		// printed via String.valueOf.
		return String.valueOf(new MailMergeProcessImpl().mergeSynchronously(formsList, folderList, fallbackEmailsList, templatePath, templatePath, templatePath));
	}


	// validation result codes: 1 = valid, 3 = invalid
	private static String processValidateForm(File xmlFile) throws Exception {

		// A validator result of 3 is reported straight away, without parsing the form.
		FormValidationResult validationResult = FormValidator.validateXForm(xmlFile);
		if (3 == validationResult.getResult()){
			System.err.println("Error: " + validationResult.getConsoleOutput());
			return String.valueOf(validationResult.getResult());
		}

		// also parse the form using javarosa, so that parse errors are reported
		try {
			// Building the parser only to see whether it throws. Either failure is reported with
			// the message of the innermost cause and code 3.
			BriefcaseFormDefinition formDefinition = BriefcaseFormDefinition.readFile(xmlFile);
			new BaseFormParserForJavaRosa(formDefinition, null, false);
		} catch (ODKIncompleteSubmissionData e) {
			System.err.println("Error: " + getRootMessage(e));
			return String.valueOf(3);
		} catch (BadFormDefinition e) {
			System.err.println("Error: " + getRootMessage(e));
			return String.valueOf(3);
		}

		// Any result other than 1 that reaches this point, meaning neither 1 nor 3, is printed
		// with the console output and returned as is.
		if (validationResult.getResult() != 1) {
			System.err.println("Error: " + validationResult.getConsoleOutput());
			return String.valueOf(validationResult.getResult());
		}

		return String.valueOf(validationResult.getResult());
	}


	/**
	 * Builds a flat map whose keys are dotted paths, and whose per-item keys embed the item id.
	 * Gson serializes it, and the fixed prefix lets the calling program find the JSON in stdout.
	 */
	private static String processSyncSettings() throws Exception {
		Map<String,Object> map = new HashMap<String,Object>();
		
		String localStorage = null;
		localStorage = BriefcasePreferences.getBriefcaseDirectoryProperty();
		final String myBriefcase = FileSystemUtils.getBriefcaseDirectoryName();
		// For example, a preference of /data and a directory name of bc give /data/bc on Unix,
		// since File.separator is used.
		localStorage += File.separator + myBriefcase;
		map.put("localStorage",localStorage);
		
		map.put("autoCleanSubmissionsThresholdDays",BriefcasePreferences.getAutoCleanSubmissionsDays());
		map.put("autoRunMailMerge",BriefcasePreferences.getAutoRunMailMergeTemplates());
		map.put("exportOptions.autoRunOtherProcessors",BriefcasePreferences.getAutoRunOtherProcessors());
		map.put("exportOptions.excelExports.enabled",BriefcasePreferences.getExcelExportsEnabled());
		map.put("exportOptions.kmlExports.enabled",BriefcasePreferences.getKmlExportsEnabled());
		map.put("exportOptions.csvSubsets.enabled",BriefcasePreferences.getSecondaryExportsEnabled());
		map.put("exportOptions.customCSVDelimiter",BriefcasePreferences.getCSVValuesSeparator());
		
		map.put("proxyEnabled",BriefcasePreferences.getConnectThroughProxy());
		map.put("proxyHost",BriefcasePreferences.getProxyHost());
		map.put("proxyPort",BriefcasePreferences.getProxyPort());

		map.put("exportOptions.customMissingValue",BriefcasePreferences.getMissingFieldsValueSubstitution());
		map.put("exportOptions.customLineBreak",BriefcasePreferences.getLineBreakReplacer());
		
		map.put("showTestForms",BriefcasePreferences.getShowTestForms());
		
		map.put("exportOptions.applyCorrections",BriefcasePreferences.getApplyCorrections());
		map.put("exportOptions.excludeNoteFields",BriefcasePreferences.getExcludeNotes());
		map.put("exportOptions.repeatGroupsFormat",BriefcasePreferences.getUseWideFormat()?"wide":"long");
		map.put("exportOptions.serializeSelectMultipleAnswers",BriefcasePreferences.getExportSelectMultipleColumns());
		
		Boolean inclGroupNamesInHeaders = BriefcasePreferences.getIncludeGroupNamesInCsvHeaders();
		Boolean ignoreGroups = BriefcasePreferences.getIgnoreGroups();
		// false/true gives add, false/false gives exclude, true/false gives ignore. When both are
		// true no enclosingGroupsBehavior key is written.
		if (!ignoreGroups && inclGroupNamesInHeaders) {
			map.put("exportOptions.enclosingGroupsBehavior","add");
		} else if (!ignoreGroups && !inclGroupNamesInHeaders) {
			map.put("exportOptions.enclosingGroupsBehavior","exclude");
		} else if (ignoreGroups && !inclGroupNamesInHeaders) {
			map.put("exportOptions.enclosingGroupsBehavior","ignore");
		}
		
		// get these lookup sets so we can check types (form vs. dataset)
		final List<BriefcaseFormDefinition> formDefinitions = FileSystemUtils.getBriefcaseFormList();
		// Ids of forms on disk. Any selected id missing from this list is treated as a dataset by
		// the process*Items helpers.
		List<String> formIdList = new ArrayList<String>();
		for (BriefcaseFormDefinition b : formDefinitions) {
			formIdList.add(b.getId());
		}
		
		// excel exports section
		processExcelItems(BriefcasePreferences.getExcelExportsSelectedItems(),map,formIdList);
		
		// KML exports section
		processKmlItems(BriefcasePreferences.getKmlExportsSelectedForms(),map,formIdList);
		
		// CSV exports section
		processCsvItems(BriefcasePreferences.getSecondaryExportsSelectedForms(),map,formIdList);
		
		final Gson gson = new GsonBuilder().create();
		// The marker text sits directly before the JSON, with no separator.
		return "||SYNC_SETTINGS_JSON_STRING||" + gson.toJson(map);
	}
	
	/**
	 * For form f1 this writes ...FORM|f1.fields. For a dataset d1 it writes ...DATASET|d1.fields
	 * and, for datasets only, ...DATASET|d1.keyColumn.
	 */
	@SuppressWarnings("unchecked")
	private static void processExcelItems( List<String> exportedItems,
			Map<String,Object> map, List<String> formIdList ) {
		for ( String exportedId: exportedItems ) {
			List<String> ids = BriefcasePreferences.getExcelExportsSelectedFields(exportedId);
			if (formIdList.contains(exportedId)) {
				map.put("exportOptions.excelExports.formsAndDatasets.FORM|" + exportedId + ".fields", ids); 
			} else { // it's a dataset
				map.put("exportOptions.excelExports.formsAndDatasets.DATASET|" + exportedId + ".fields", ids);
				String id = BriefcasePreferences.getExcelExportsUniqueIdentifyingField(exportedId);
				map.put("exportOptions.excelExports.formsAndDatasets.DATASET|" + exportedId + ".keyColumn", id);
			}
		}
	}

	/**
	 * Forms and datasets share the same key shapes and differ only in the FORM or DATASET tag.
	 * Each item gets fields, gpsField, labelField and groupByFields. groupByFields always holds
	 * exactly three entries in first, second, third order.
	 */
	@SuppressWarnings("unchecked")
	private static void processKmlItems( List<String> exportedItems,
			Map<String,Object> map, List<String> formIdList ) {
		for ( String exportedId: exportedItems ) {
			String type = "FORM";
			if (!formIdList.contains(exportedId)) {
				type = "DATASET";
			}
			List<String> ids = BriefcasePreferences.getKmlExportsSelectedFields(exportedId);
			map.put("exportOptions.kmlExports.forms." + type + "|" + exportedId + ".fields", ids);
			String id = BriefcasePreferences.getKmlExportsGpsField(exportedId);
			map.put("exportOptions.kmlExports.forms." + type + "|" + exportedId + ".gpsField", id);
			id = BriefcasePreferences.getKmlExportsPlaceLabelField(exportedId);
			map.put("exportOptions.kmlExports.forms." + type + "|" + exportedId + ".labelField", id);
			List<String> arr = new ArrayList<String>();
			arr.add(BriefcasePreferences.getKmlExportsFirstField(exportedId));
			arr.add(BriefcasePreferences.getKmlExportsSecondField(exportedId));
			arr.add(BriefcasePreferences.getKmlExportsThirdField(exportedId));
			map.put("exportOptions.kmlExports.forms." + type + "|" + exportedId + ".groupByFields", arr);
		}
	}

	/**
	 * Forms use the fields and groupByFields keys, while datasets use columns and groupByColumns.
	 * Both get the same three-entry group list in first, second, third order.
	 */
	@SuppressWarnings("unchecked")
	private static void processCsvItems( List<String> exportedItems,
			Map<String,Object> map, List<String> formIdList ) {
		for ( String exportedId: exportedItems ) {
			List<String> ids = BriefcasePreferences.getSecondaryExportsSelectedFields(exportedId);
			List<String> groups = new ArrayList<String>();
			groups.add(BriefcasePreferences.getSecondaryExportsFirstField(exportedId));
			groups.add(BriefcasePreferences.getSecondaryExportsSecondField(exportedId));
			groups.add(BriefcasePreferences.getSecondaryExportsThirdField(exportedId));
			if (formIdList.contains(exportedId)) {
				map.put("exportOptions.csvExports.formsAndDatasets.FORM|" + exportedId + ".fields", ids); 
				map.put("exportOptions.csvExports.formsAndDatasets.FORM|" + exportedId + ".groupByFields", groups); 
			} else { // it's a dataset
				map.put("exportOptions.csvExports.formsAndDatasets.DATASET|" + exportedId + ".columns", ids); 
				map.put("exportOptions.csvExports.formsAndDatasets.DATASET|" + exportedId + ".groupByColumns", groups); 
			}
		}
	}

	public static void main( String[] args ) {
		// At least one argument is required, and it is read outside the try, so calling with none
		// ends in an uncaught exception rather than exit status 1. ValidateForm needs one more
		// argument, MailMerge four more.
		String actionType = args[0];
		String value = null;
		
		try {
			if ("ValidateForm".equals(actionType)) {
				value = processValidateForm(new File(args[1]));
			}
			else if ("SyncCheck".equals(actionType)) {
				// If no directory is set and this returns null, the final print shows null.
				value = BriefcasePreferences.getBriefcaseDirectoryIfSet();
			}
			else if ("SyncSettings".equals(actionType)) {
				value = processSyncSettings();
			}
			else if ("MailMerge".equals(actionType)) {
				value = processMailMerge(args[1], args[2], args[3], args[4]);
			}
			else {
				// An unrecognised action exits with status 1 and prints nothing.
				System.exit(1);
			}
		} catch (Exception e) {
			// Only the message is printed, or null if it has none, with no stack trace.
			System.out.print(e.getMessage());
			System.exit(1);
		}
		System.out.print(value);
	}

	/**
	 * Follows getCause to the innermost throwable. For A caused by B caused by C, the message of C
	 * is returned, even when it is null.
	 */
	private static String getRootMessage(Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause.getMessage();
	}
}
