package com.torlatro.client.util;

import com.torlatro.client.datasets.IDatasetDefinition;
import com.torlatro.client.form.FormMetaData;
import com.torlatro.client.form.IFormDefinition;
import com.torlatro.client.util.file.FormMetaDataVisitor;
import com.torlatro.commons.datasets.xml.DatasetTypeDef;
import com.torlatro.commons.forms.client.FieldInfoUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.vellalia.briefcase.model.FileSystemException;
import org.vellalia.briefcase.util.BadFormDefinition;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * A utility class for retrieving files and directories related to parsed form definitions.
 */
public final class FormUtils {
	
	/**
	 * Matches one or more groups of an underscore followed by digits, such as "_1" or "_2_10". It
	 * is used with matches(), so the whole suffix must fit.
	 */
	private static final Pattern DIMENSION_REGEX_PATTERN = Pattern.compile("(\\_(\\d)+)+");

	/**
	 * @param formId
	 * @param formName
	 * @param preferFormId
	 * 
	 * @return the name of the form folder, given the form ID and name.
	 */
	public static String getFormFolderName(String formId, String formName, boolean preferFormId) {
		// The prefix is what hasLegacyFormFolderName tests for, so the two must stay in step.
		// Example: ID "a/b:c" gives "FORMID - abc".
		if (preferFormId) {
			// Strip characters that are not safe in file names.
			return "FORMID - " + formId.replaceAll("[/\\\\:*?<>|\"]","").trim();
		} else {
			return FileSystemUtils.asFilesystemSafeName(formName, formId);
		}
	}
	
	/**
	 * Any folder name not of the form "FORMID - <something>" counts as legacy, including names
	 * built from the form name.
	 */
	public static boolean hasLegacyFormFolderName(String formFolderName) {
		return !Pattern.matches("FORMID\\p{Space}-\\p{Space}(.+)", formFolderName);
	}
	
	/**
	 * Returns the text after the last hyphen. Example: "grp-age" gives "age", and a name with no
	 * hyphen is returned whole.
	 */
	public static String determineShortName(final String longName) {
		int shortNameStartIndex = -1;
		String shortName = null;
		
		// A geopoint part keeps its parent segment. Example: "grp-loc-Latitude" gives
		// "loc-Latitude", while "loc-Latitude" has no earlier hyphen and is returned whole.
		if(longName.endsWith("-Latitude") 
				|| longName.endsWith("-Longitude") 
				|| longName.endsWith("-Altitude") 
				|| longName.endsWith("-Accuracy")) {
			shortNameStartIndex = longName.lastIndexOf("-",longName.lastIndexOf("-") - 1);
		} else {
			shortNameStartIndex = longName.lastIndexOf("-");
		}
		
		if(shortNameStartIndex != -1) {
			shortName = longName.substring(shortNameStartIndex + 1);
		}
		else {
			shortName = longName;
		}

		return shortName;
	}
	
	/**
	 * Synchronized so that only one form definition is opened at a time.
	 * 
	 * @param formId
	 * @param formName
	 * @param preferFormId
	 * 
	 * @return the form meta data that is on the local device, or null if no form def
	 * was found with the specified ID and name.
	 * 
	 * @throws BadFormDefinition 
	 */
	public static synchronized FormMetaData getBriefcaseForm(String formId, String formName, boolean preferFormId) throws BadFormDefinition {
		FormMetaData fmd = null;

		// The legacy folder layout is tried first, so it wins when both layouts exist.
		fmd = FormUtils.getBriefcaseForm(formId, formName, true, preferFormId);
		if (fmd == null) {
			fmd = FormUtils.getBriefcaseForm(formId, formName, false, preferFormId);
		}

		return fmd;
	}

	/**
	 * @param formId
	 * @param formName
	 * @param useLegacy
	 * @param preferFormId
	 * 
	 * @return the form meta data that is on the local device, or null if no form def
	 *  was found with the specified ID and name
	 * @throws BadFormDefinition 
	 */
	public static FormMetaData getBriefcaseForm(String formId, String formName, boolean useLegacy, boolean preferFormId) throws BadFormDefinition {
		File formDirectory = null;
		
		// A file system error is printed and reported as null, which callers cannot tell apart
		// from "no form".
		try {
			formDirectory = FileSystemUtils.getFormDirectory(formName, formId, useLegacy, preferFormId);
			if (!formDirectory.exists()) {
				return null;
			}
		} catch (FileSystemException e) {
			e.printStackTrace();
			return null;
		}
		
		File formDefFile = FileSystemUtils.getFormDefinitionFile(formDirectory);
		if (!formDefFile.exists()) {
			// No form definition file yet: report that there is no form def.
			return null;
		}

		// A malformed definition file surfaces as BadFormDefinition rather than null.
		return new FormMetaDataVisitor().createDefinition(formDefFile);
	}

	public static File getFormPackagesFolder() {
		return new File(FileSystemUtils.getBriefcaseFolder(), "form packages");
	}
	
	public static File getDatasetsFolder(File folder) {
		return new File(folder, "datasets");
	}
	
	public static File getDatasetsFolder() {
		return getDatasetsFolder(FileSystemUtils.getBriefcaseFolder());
	}
	
	/**
	 * Side effect: getDatasetDirectory(String) creates the dataset folder if it is missing.
	 */
	public static File getDatasetDefinitionFile(String datasetId) throws FileSystemException {
		return new File(getDatasetDirectory(datasetId), "definition.xml");
	}
	
	public static File getDatasetDataFile(IDatasetDefinition datasetDef) throws FileSystemException {
		// Server and report datasets are stored as CSV and client datasets as a database file. Any
		// other type throws.
		if ( datasetDef.getDatasetType().equals(DatasetTypeDef.SERVER) ||
				datasetDef.getDatasetType().equals(DatasetTypeDef.REPORT) ) {
			return new File(getDatasetDirectory(datasetDef.getId()), "data.csv");
		} else if ( datasetDef.getDatasetType().equals(DatasetTypeDef.CLIENT) ) {
			return new File(getDatasetDirectory(datasetDef.getId()), "data.db");
		} else {
			throw new FileSystemException("Cannot handle dataset type: " + datasetDef.getDatasetType().name());
		}
	}
	
	public static File getDatasetDirectory(File bcDatasetFolder, String datasetId, boolean createIfNotExist) throws FileSystemException {
		String datasetFolderName = getDatasetFolderName(datasetId);
		File datasetDirectory = new File(bcDatasetFolder, datasetFolderName);
		
		// mkdirs also creates missing parents. Failure is reported as an exception, never as a
		// null return.
		if ( createIfNotExist ) {
			if ( !datasetDirectory.exists() ) {
				boolean success = datasetDirectory.mkdirs();
				if ( !success ) {
					throw new FileSystemException("unable to create directory: " + datasetDirectory.getAbsolutePath());
				}
			}
		}
		
		return datasetDirectory;
	}
	
	public static File getDatasetDirectory(String datasetId) throws FileSystemException {
		return getDatasetDirectory( getDatasetsFolder(), datasetId, true);
	}
	
	public static String getDatasetFolderName(String datasetId) {
		// The dataset ID serves as both the name and its fallback.
		return "DATASET - " + FileSystemUtils.asFilesystemSafeName(datasetId, datasetId);
	}
	
	/**
	 * Returns the raw text of datasets.json next to the form definition, read as UTF-8 and not
	 * parsed. Returns null when the file is absent.
	 */
	public static String getFormLinkedDatasetsInfoAsJson(IFormDefinition formDefinition) throws IOException {
		File formFile = formDefinition.getFormDefinitionFile();
		File formFolder = formFile.getParentFile();
		File linkedDatasetsInfoFile = getDatasetsInfoFile(formFolder);
		if ( linkedDatasetsInfoFile.exists() ) {
			String linkedDatasetsInfoFileAsString = FileUtils.readFileToString(linkedDatasetsInfoFile, "UTF-8");	
			return linkedDatasetsInfoFileAsString;
		} else {
			return null;
		}
	}
	
	public static File getDatasetsInfoFile(File formFolder) {
		return new File(formFolder, "datasets.json");
	}
	
	public static boolean hasMediaFiles(FormMetaData fmd) {
		File mediaFolder = FileSystemUtils.getMediaDirectoryIfExists(fmd.getFormFolder());
		
		// Hidden files count too. A listing error yields null and is treated as no media.
		if ( mediaFolder != null && mediaFolder.exists() ) {
			File[] files = mediaFolder.listFiles();
			return (files != null) && (files.length > 0);
		}
		return false;
	}
	
	/**
	 * Only entries that FieldInfoUtils reports as repeated are considered. An empty list always
	 * yields false.
	 */
	public static boolean isRepeatedInstance(String instanceName, List<String> allRepeatedFields) {
		for ( String repeatedField : allRepeatedFields ) {
			if ( FieldInfoUtils.isRepeated(repeatedField)) {
				String repeatedFieldBase = FieldInfoUtils.asBase(repeatedField);
				if ( instanceName.startsWith(repeatedFieldBase)) {
					String suffix = instanceName.substring(repeatedFieldBase.length());
					// The suffix after the base must be only dimension indexes such as "_1_2". An
					// empty suffix does not match.
					if ( DIMENSION_REGEX_PATTERN.matcher(suffix).matches() ) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
