/*
 * Keeps the application's settings in a Java Preferences user node, with one static getter and
 * setter per setting. Every key goes through createPropertyKey, which puts the current profile
 * name in front of it, so each profile keeps its own values. Flags are stored as "1" or "0", and
 * passing null to a setter removes the key. Lists are joined with "|" and may be spread by
 * storeProperties over a base key plus "$1", "$2" continuation keys; getProperty joins them back
 * and getIds splits them again. List setters turn Preferences size errors into
 * TooManyItemsException, TooManyFieldsException or TooLongKeyException.
 */
package org.vellalia.briefcase.model;

import com.torlatro.client.export.TooLongKeyException;
import com.torlatro.client.export.TooManyFieldsException;
import com.torlatro.client.export.TooManyItemsException;
import com.torlatro.client.model.FieldSelection;
import com.torlatro.client.model.ItemSelection;
import com.torlatro.client.preferences.ListSplitter;
import com.torlatro.client.preferences.ListSplitterFieldSelectionImpl;
import com.torlatro.client.preferences.ListSplitterItemSelectionImpl;
import com.torlatro.client.preferences.ListSplitterStringImpl;
import com.torlatro.client.preferences.ListSplitterUIObjectImpl;
import com.torlatro.client.ui.LocalSyncFrame;
import com.torlatro.client.ui.UIObject;
import com.torlatro.client.util.Config;
import com.torlatro.commons.forms.client.FormField;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * All members are static, so callers use the class directly. The Preferences node is created on
 * first access through getApplicationPreferences.
 */
public class BriefcasePreferences {

	public static final String VERSION = Config.APP_NAME_MAIN;

   /**
    * Joins list entries and continuation chunks. getIds splits on it, so an id that itself
    * contains "|" reads back as several ids.
    */
   private static final String VALUES_SEPARATOR = "|";
   /**
    * Appended with a counter to build continuation keys, for example "selectedForms$1" and
    * "selectedForms$2", which hold the rest of a long list.
    */
   private static final String ADDITIONAL_KEY_PREFIX = "$";

   /**
    * These strings are the stored key names, before the profile prefix. Renaming one leaves values
    * saved under the old name unread.
    */
   private static final String BRIEFCASE_DIR_PROPERTY = "briefcaseDir";
   private static final String AGGREGATE_1_0_CLIENT_NAME = "Aggregate_1.0_Client_name";
   private static final String AGGREGATE_1_0_USERNAME_NAME = "Aggregate_1.0_user_name";
   private static final String EXPORT_TO_CSV = "exportToCsv";
   private static final String EXPORT_TO_CSV_DIRECTORY = "exportToCsvDir";
   private static final String STATA_DIRECTORY = "stataDir";
   private static final String PEM_FILE_PATH = "pemFilePath";

	private static final String SELECTED_FORMS_PROPERTY = "selectedForms";
	private static final String STATA_SELECTED_FORMS_PROPERTY = "selectedFormsStata";

	private static final String EXCEL_EXPORTS_FORMS_PROPERTY = "selectedFormsStatusTracker";
	/**
	 * Per-form prefixes: the form id is appended as is, so form "f1" gives
	 * "selectedFieldsStatusTrackerFor_f1". The whole key, profile prefix included, must fit
	 * Preferences.MAX_KEY_LENGTH.
	 */
	private static final String EXCEL_EXPORTS_FIELDS_PROPERTY = "selectedFieldsStatusTrackerFor_";
	private static final String EXCEL_EXPORTS_UNIQUE_IDENTIFYING_FIELD = "uIFEEx_";

	private static final String KML_EXPORTS_FORMS_PROPERTY = "selectedFormsKmlExports";
	/**
	 * Each KML per-form key is this prefix plus the form id. The field list goes through
	 * setSelectedFieldsInternal, which reports an over-long key as TooLongKeyException. The
	 * single-field setters write through setOrRemoveProperty, where Preferences.put throws
	 * IllegalArgumentException straight to the caller.
	 */
	private static final String KML_EXPORTS_FIELDS_PROPERTY = "sKmlEx_";
	private static final String KML_EXPORTS_GPS_FIELD = "gKmlEx_";
	private static final String KML_EXPORTS_PLACE_LABEL_FIELD = "pKmlEx_";
	private static final String KML_EXPORTS_FIRST_FIELD = "fKmlEx_";
	private static final String KML_EXPORTS_SECOND_FIELD = "sKml_";
	private static final String KML_EXPORTS_THIRD_FIELD = "tKml_";

   /**
    * Secondary-export keys follow the same per-form scheme as the KML keys above.
    */
   private static final String SECONDARY_EXPORTS_FORMS_PROPERTY = "selectedFormsSecondaryExports";
   private static final String SECONDARY_EXPORTS_FIELDS_PROPERTY = "selSecEx_";
   private static final String SECONDARY_EXPORTS_FIRST_FIELD = "fSecEx_";
   private static final String SECONDARY_EXPORTS_SECOND_FIELD = "sSecEx_";
   private static final String SECONDARY_EXPORTS_THIRD_FIELD = "tSecEx_";
   private static final String EXTERNAL_DRIVE_PROPERTY = "externalDrive";
   private static final String DEVICE_DIRECTORY_PROPERTY = "deviceDirectory";
   private static final String SELECTED_SOURCE_PROPERTY = "preferredSource";
   private static final String SELECTED_DESTINATION_PROPERTY = "preferredDestination";
   private static final String AUTO_CLEAN_SUBMISSIONS_ENABLED_PROPERTY = "autoCleanSubmissionsEnabled";
   private static final String AUTO_CLEAN_SUBMISSIONS_DAYS_PROPERTY = "autoCleanSubmissionsDays";
   private static final String AUTO_RUN_MAIL_MERGE_TEMPLATE_PROPERTY = "autoRunMailMergeTemplates";
   private static final String AUTO_RUN_OTHER_PROCESSORS_PROPERTY = "autoRunOtherProcessors";

   private static final String EXCEL_EXPORTS_ENABLED_PROPERTY = "statusTrackersEnabled";
   private static final String KML_EXPORTS_ENABLED_PROPERTY = "kmlExportsEnabled";
   private static final String SECONDARY_EXPORTS_ENABLED_PROPERTY = "secondaryExportsEnabled";

   private static final String CSV_VALUES_SEPARATOR_PROPERTY = "cvsValuesSeparator";
   private static final String CSV_VALUES_SEPARATOR_OVERRIDE_PROPERTY = "cvsValuesSeparatorEnabled";
   private static final String CONNECT_THROUGH_PROXY_PROPERTY = "connectThroughProxy";
   private static final String PROXY_HOST_PROPERTY = "proxyHost";
   private static final String PROXY_PORT_PROPERTY = "proxyPort";
   private static final String MISSING_FIELDS_VALUE_SUBSTITUTION = "missingFieldsValueSubstitution";
   private static final String MISSING_FIELDS_VALUE_SUBSTITUTION_OVERRIDE_PROPERTY = "missingFieldsValueSubstitutionEnabled";
   private static final String LINEBREAK_REPLACER_PROPERTY = "linebreakReplacer";
   private static final String LINEBREAK_REPLACER_OVERRIDE_PROPERTY = "linebreakReplacerEnabled";
   private static final String SHOW_TEST_FORMS_ENABLED_PROPERTY = "showTestFormsEnabled";
   private static final String APPLY_CORRECTIONS_ENABLED_PROPERTY = "applyCorrectionsEnabled";
   private static final String INCLUDE_GROUP_NAMES_IN_CSV_HEADERS_ENABLED_PROPERTY = "includeGroupNamesInCsvHeadersEnabled";
   private static final String IGNORE_GROUPS_ENABLED_PROPERTY = "includeGroupNamesEnabled";
   private static final String EXCLUDE_NOTES_ENABLED_PROPERTY = "excludeNotesEnabledProperty";
   private static final String USE_WIDE_FORMAT_ENABLED_PROPERTY = "wideFormatEnabled";
   private static final String EXPORT_SELECT_MULTIPLE_COLUMN_PROPERTY = "exportSelectMultipleColumnsEnabled";

   /**
    * Filled lazily by getApplicationPreferences; every other method reaches the node through that
    * getter, not through this field.
    */
   private static Preferences applicationPreferences = null;

   /**
    * A null path removes the key, after which getBriefcaseDirectoryProperty falls back to the home
    * directory.
    */
   public static void setBriefcaseDirectoryProperty(String briefcaseDirectoryPath) {
      setOrRemoveProperty(BRIEFCASE_DIR_PROPERTY, briefcaseDirectoryPath);
   }

   /**
    * Returns null when unset, unlike getBriefcaseDirectoryProperty, which puts the home directory
    * in its place.
    */
   public static String getBriefcaseDirectoryIfSet() {
      return getProperty(BRIEFCASE_DIR_PROPERTY, null);
   }

   /**
    * The default is the "user.home" system property, read on each call, and is never written back
    * to the store.
    */
   public static String getBriefcaseDirectoryProperty() {
      return getProperty(BRIEFCASE_DIR_PROPERTY, System.getProperty("user.home"));
   }

   /**
    * The plain string settings from here on return null when their key is absent, and their
    * setters remove the key when given null.
    */
   public static String getAggregate10ClientName() {
      return getProperty(AGGREGATE_1_0_CLIENT_NAME, null);
   }

   public static void setAggregate10ClientName(String aggregate10ClientName) {
      setOrRemoveProperty(AGGREGATE_1_0_CLIENT_NAME, aggregate10ClientName);
   }

   public static String getAggregate10UserName() {
      return getProperty(AGGREGATE_1_0_USERNAME_NAME, null);
   }

   public static void setAggregate10UserName(String aggregate10UserName) {
      setOrRemoveProperty(AGGREGATE_1_0_USERNAME_NAME, aggregate10UserName);
   }

   public static String getExportToCsvDirectory() {
      return getProperty(EXPORT_TO_CSV_DIRECTORY, null);
   }

   public static void setExportToCsvDirectory(String exportToCsvDirectory) {
      setOrRemoveProperty(EXPORT_TO_CSV_DIRECTORY, exportToCsvDirectory);
   }

   public static String getStataDirectory() {
      return getProperty(STATA_DIRECTORY, null);
   }

   public static void setStataDirectory(String stataDirectory) {
      setOrRemoveProperty(STATA_DIRECTORY, stataDirectory);
   }

   public static String getPemFilePath() {
      return getProperty(PEM_FILE_PATH, null);
   }

   public static void setPemFilePath(String pemFilePath) {
      setOrRemoveProperty(PEM_FILE_PATH, pemFilePath);
   }

   public static String getExternalDrivePath() {
      return getProperty(EXTERNAL_DRIVE_PROPERTY, null);
   }

   public static void setExternalDrivePath(String externalDrivePath) {
      setOrRemoveProperty(EXTERNAL_DRIVE_PROPERTY, externalDrivePath);
   }

   public static String getDeviceDirectory() {
      return getProperty(DEVICE_DIRECTORY_PROPERTY, null);
   }

   public static void setDeviceDirectory(String deviceDirectory) {
      setOrRemoveProperty(DEVICE_DIRECTORY_PROPERTY, deviceDirectory);
   }

   public static String getSelectedSource() {
      return getProperty(SELECTED_SOURCE_PROPERTY, null);
   }

   public static void setSelectedSource(String selectedSource) {
      setOrRemoveProperty(SELECTED_SOURCE_PROPERTY, selectedSource);
   }

   public static String getSelectedDestination() {
      return getProperty(SELECTED_DESTINATION_PROPERTY, null);
   }

   public static void setSelectedDestination(String selectedDestination) {
      setOrRemoveProperty(SELECTED_DESTINATION_PROPERTY, selectedDestination);
   }

   /**
    * The empty-string default makes an unset list read as an empty list rather than null. Any
    * continuation keys have already been joined by getProperty.
    */
   public static List<String> getSelectedForms() {
      String selectedFormIds = getProperty(SELECTED_FORMS_PROPERTY, "");
      return getIds(selectedFormIds);
   }

   public static List<String> getStataSelectedForms() {
      String selectedFormIds = getProperty(STATA_SELECTED_FORMS_PROPERTY, "");
      return getIds(selectedFormIds);
   }

   public static List<String> getExcelExportsSelectedItems() {
      String selectedFormIds = getProperty(EXCEL_EXPORTS_FORMS_PROPERTY, "");
      return getIds(selectedFormIds);
   }

   /**
    * Key per form: for form "f1" the key is "selectedFieldsStatusTrackerFor_f1", with the profile
    * prefix added in getProperty.
    */
   public static List<String> getExcelExportsSelectedFields(String formId) {
      String key = EXCEL_EXPORTS_FIELDS_PROPERTY + formId;
      String selectedFieldIds = getProperty(key, "");
      return getIds(selectedFieldIds);
   }

   /**
    * The setter stores field.longName(), so this returns that name, or null when no field was
    * chosen.
    */
   public static String getExcelExportsUniqueIdentifyingField(String formId) {
      String key = EXCEL_EXPORTS_UNIQUE_IDENTIFYING_FIELD + formId;
      return getProperty(key, null);
   }

   public static List<String> getKmlExportsSelectedForms() {
      String selectedFormIds = getProperty(KML_EXPORTS_FORMS_PROPERTY, "");
      return getIds(selectedFormIds);
   }

   public static List<String> getSecondaryExportsSelectedForms() {
      String selectedFormIds = getProperty(SECONDARY_EXPORTS_FORMS_PROPERTY, "");
      return getIds(selectedFormIds);
   }

   /**
    * Reads the list that setKmlExportsSelectedFields or its Raw variant wrote under "sKmlEx_" plus
    * the form id.
    */
   public static List<String> getKmlExportsSelectedFields(String formId) {
      String key = KML_EXPORTS_FIELDS_PROPERTY + formId;
      String selectedFieldIds = getProperty(key, "");
      return getIds(selectedFieldIds);
   }

   /**
    * Returns the longName stored by setKmlExportsGpsField, or null when it is unset or was cleared
    * with a null field.
    */
   public static String getKmlExportsGpsField(String formId) {
      return getProperty(KML_EXPORTS_GPS_FIELD + formId, null);
   }

   public static String getKmlExportsPlaceLabelField(String formId) {
      return getProperty(KML_EXPORTS_PLACE_LABEL_FIELD + formId, null);
   }

   public static String getKmlExportsFirstField(String formId) {
      return getProperty(KML_EXPORTS_FIRST_FIELD + formId, null);
   }

   public static String getKmlExportsSecondField(String formId) {
      return getProperty(KML_EXPORTS_SECOND_FIELD + formId, null);
   }

   public static String getKmlExportsThirdField(String formId) {
      return getProperty(KML_EXPORTS_THIRD_FIELD + formId, null);
   }

   /**
    * Same reading path as the KML field list, under the "selSecEx_" prefix.
    */
   public static List<String> getSecondaryExportsSelectedFields(String formId) {
      String key = SECONDARY_EXPORTS_FIELDS_PROPERTY + formId;
      String selectedFieldIds = getProperty(key, "");
      return getIds(selectedFieldIds);
   }

   public static String getSecondaryExportsFirstField(String formId) {
      return getProperty(SECONDARY_EXPORTS_FIRST_FIELD + formId, null);
   }

   public static String getSecondaryExportsSecondField(String formId) {
      return getProperty(SECONDARY_EXPORTS_SECOND_FIELD + formId, null);
   }

   public static String getSecondaryExportsThirdField(String formId) {
      return getProperty(SECONDARY_EXPORTS_THIRD_FIELD + formId, null);
   }

   /**
    * Only the exact string "1" counts as true. The "0" default makes an unset flag false, and any
    * other stored text also reads false.
    */
   public static boolean getAutoCleanSubmissions() {
      return "1".equals(getProperty(AUTO_CLEAN_SUBMISSIONS_ENABLED_PROPERTY, "0"));
   }

   /**
    * Boolean setters always write "1" or "0", never null. After the first save the getter's
    * default no longer applies.
    */
   public static void setAutoCleanSubmissions(boolean autoCleanSubmissions) {
      setOrRemoveProperty(AUTO_CLEAN_SUBMISSIONS_ENABLED_PROPERTY, autoCleanSubmissions ? "1" : "0");
   }

   /**
    * When unset, the default "30" parses to 30. A stored value that does not parse, such as "abc",
    * also gives 30. Any int that parses, zero or negative included, is returned as it is.
    */
   public static int getAutoCleanSubmissionsDays() {
      int defaultValue = 30;
      String autoCleanSubmissionsDays = getProperty(AUTO_CLEAN_SUBMISSIONS_DAYS_PROPERTY, String.valueOf(defaultValue));
      try {
         return Integer.parseInt(autoCleanSubmissionsDays);
      } catch (NumberFormatException nfe) {
         return defaultValue;
      }
   }

   /**
    * Null removes the key, so the getter returns 30 again.
    */
   public static void setAutoCleanSubmissionsDays(Integer autoCleanSubmissionsDays) {
      setOrRemoveProperty(AUTO_CLEAN_SUBMISSIONS_DAYS_PROPERTY, (autoCleanSubmissionsDays == null) ? null : String.valueOf(autoCleanSubmissionsDays));
   }

   /**
    * Defaults to "1": an unset key reads true, unlike most flags here, which default to false.
    */
   public static boolean getAutoRunMailMergeTemplates() {
      return "1".equals(getProperty(AUTO_RUN_MAIL_MERGE_TEMPLATE_PROPERTY, "1"));
   }

   public static void setAutoRunMailMergeTemplates(boolean autoRunMailMergeTemplates) {
      setOrRemoveProperty(AUTO_RUN_MAIL_MERGE_TEMPLATE_PROPERTY, autoRunMailMergeTemplates ? "1" : "0");
   }

   /**
    * Also defaults to true when unset.
    */
   public static boolean getAutoRunOtherProcessors() {
      return "1".equals(getProperty(AUTO_RUN_OTHER_PROCESSORS_PROPERTY, "1"));
   }

   public static void setAutoRunOtherProcessors(boolean autoRunOtherProcessors) {
      setOrRemoveProperty(AUTO_RUN_OTHER_PROCESSORS_PROPERTY, autoRunOtherProcessors ? "1" : "0");
   }

   public static boolean getExcelExportsEnabled() {
      return "1".equals(getProperty(EXCEL_EXPORTS_ENABLED_PROPERTY, "0"));
   }

   public static void setExcelExportsEnabled(boolean excelExportsEnabled) {
      setOrRemoveProperty(EXCEL_EXPORTS_ENABLED_PROPERTY, excelExportsEnabled ? "1" : "0");
   }

   public static boolean getKmlExportsEnabled() {
      return "1".equals(getProperty(KML_EXPORTS_ENABLED_PROPERTY, "0"));
   }

   public static void setKmlExportsEnabled(boolean kmlExportsEnabled) {
      setOrRemoveProperty(KML_EXPORTS_ENABLED_PROPERTY, kmlExportsEnabled ? "1" : "0");
   }

   public static boolean getSecondaryExportsEnabled() {
      return "1".equals(getProperty(SECONDARY_EXPORTS_ENABLED_PROPERTY, "0"));
   }

   public static void setSecondaryExportsEnabled(boolean secondaryExportsEnabled) {
      setOrRemoveProperty(SECONDARY_EXPORTS_ENABLED_PROPERTY, secondaryExportsEnabled ? "1" : "0");
   }

   /**
    * Comma when unset. Setting null removes the key and restores the comma.
    */
   public static String getCSVValuesSeparator() {
      return getProperty(CSV_VALUES_SEPARATOR_PROPERTY, ",");
   }

   public static void setCSVValuesSeparator(String csvValuesSeparator) {
      setOrRemoveProperty(CSV_VALUES_SEPARATOR_PROPERTY, csvValuesSeparator);
   }

   /**
    * The separator text and this flag are separate keys. Changing one does not touch the other.
    */
   public static boolean isCSVValuesSeparatorOverridden() {
      return "1".equals(getProperty(CSV_VALUES_SEPARATOR_OVERRIDE_PROPERTY, "0"));
   }

   public static void setCSVValuesSeparatorOverridden(boolean csvValuesSeparatorEnabled) {
      setOrRemoveProperty(CSV_VALUES_SEPARATOR_OVERRIDE_PROPERTY, csvValuesSeparatorEnabled ? "1" : "0");
   }

   public static boolean getConnectThroughProxy() {
      return "1".equals(getProperty(CONNECT_THROUGH_PROXY_PROPERTY, "0"));
   }

   public static void setConnectThroughProxy(boolean connectThroughProxy) {
      setOrRemoveProperty(CONNECT_THROUGH_PROXY_PROPERTY, connectThroughProxy ? "1" : "0");
   }

   /**
    * When no host is stored, falls back to the "https.proxyHost" system property, and to "" when
    * that is null or blank. A stored empty string wins over the system property, because
    * getProperty returns it as it is.
    */
   public static String getProxyHost() {
      return getProperty(PROXY_HOST_PROPERTY, StringUtils.defaultIfBlank(System.getProperty("https.proxyHost"), ""));
   }

   public static void setProxyHost(String proxyHost) {
      setOrRemoveProperty(PROXY_HOST_PROPERTY, proxyHost);
   }

   /**
    * Same fallback through "https.proxyPort". The port stays a String and is not parsed or
    * range-checked here.
    */
   public static String getProxyPort() {
      return getProperty(PROXY_PORT_PROPERTY, StringUtils.defaultIfBlank(System.getProperty("https.proxyPort"), ""));
   }

   public static void setProxyPort(String proxyPort) {
      setOrRemoveProperty(PROXY_PORT_PROPERTY, proxyPort);
   }

   /**
    * An empty string when unset. The override flag below is stored on its own.
    */
   public static String getMissingFieldsValueSubstitution() {
      return getProperty(MISSING_FIELDS_VALUE_SUBSTITUTION, "");
   }

   public static void setMissingFieldsValueSubstitution(String missingFieldsValueSubstitution) {
      setOrRemoveProperty(MISSING_FIELDS_VALUE_SUBSTITUTION, missingFieldsValueSubstitution);
   }

   public static boolean isMissingFieldsValueSubstitutionOverridden() {
      return "1".equals(getProperty(MISSING_FIELDS_VALUE_SUBSTITUTION_OVERRIDE_PROPERTY, "0"));
   }

   public static void setMissingFieldsValueSubstitutionOverridden(boolean missingFieldsValueSubstitutionEnabled) {
      setOrRemoveProperty(MISSING_FIELDS_VALUE_SUBSTITUTION_OVERRIDE_PROPERTY, missingFieldsValueSubstitutionEnabled ? "1" : "0");
   }

   /**
    * A single space when unset.
    */
   public static String getLineBreakReplacer() {
      return getProperty(LINEBREAK_REPLACER_PROPERTY, " ");
   }

   public static void setLineBreakReplacer(String lineBreakReplacer) {
      setOrRemoveProperty(LINEBREAK_REPLACER_PROPERTY, lineBreakReplacer);
   }

   /**
    * Defaults to "1", so the replacer counts as enabled until it is explicitly turned off.
    */
   public static boolean isLineBreakReplacerOverridden() {
      return "1".equals(getProperty(LINEBREAK_REPLACER_OVERRIDE_PROPERTY, "1"));
   }

   public static void setLineBreakReplacerOverridden(boolean lineBreakReplacerEnabled) {
      setOrRemoveProperty(LINEBREAK_REPLACER_OVERRIDE_PROPERTY, lineBreakReplacerEnabled ? "1" : "0");
   }

   public static boolean getShowTestForms() {
      return "1".equals(getProperty(SHOW_TEST_FORMS_ENABLED_PROPERTY, "0"));
   }

   public static void setApplyCorrections(boolean applyCorrectionsEnabled) {
      setOrRemoveProperty(APPLY_CORRECTIONS_ENABLED_PROPERTY, applyCorrectionsEnabled ? "1" : "0");
   }
   
   /**
    * Defaults to true when unset, like the auto-run flags.
    */
   public static boolean getApplyCorrections() {
      return "1".equals(getProperty(APPLY_CORRECTIONS_ENABLED_PROPERTY, "1"));
   }

   public static void setShowTestForms(boolean showTestFormsEnabled) {
      setOrRemoveProperty(SHOW_TEST_FORMS_ENABLED_PROPERTY, showTestFormsEnabled ? "1" : "0");
   }

   public static boolean getIncludeGroupNamesInCsvHeaders() {
      return "1".equals(getProperty(INCLUDE_GROUP_NAMES_IN_CSV_HEADERS_ENABLED_PROPERTY, "0"));
   }

   public static void setIncludeGroupNamesInCsvHeaders(boolean includeGroupNamesInCsvHeadersEnabled) {
      setOrRemoveProperty(INCLUDE_GROUP_NAMES_IN_CSV_HEADERS_ENABLED_PROPERTY, includeGroupNamesInCsvHeadersEnabled ? "1" : "0");
   }

   /**
    * Reads the key named "includeGroupNamesEnabled", which setIgnoreGroups writes.
    */
   public static boolean getIgnoreGroups() {
      return "1".equals(getProperty(IGNORE_GROUPS_ENABLED_PROPERTY, "0"));
   }

   public static void setIgnoreGroups(boolean ignoreGroupsEnabled) {
      setOrRemoveProperty(IGNORE_GROUPS_ENABLED_PROPERTY, ignoreGroupsEnabled ? "1" : "0");
   }

   public static boolean getExcludeNotes() {
      return "1".equals(getProperty(EXCLUDE_NOTES_ENABLED_PROPERTY, "0"));
   }

   public static void setExcludeNotes(boolean excludeNotesEnabled) {
      setOrRemoveProperty(EXCLUDE_NOTES_ENABLED_PROPERTY, excludeNotesEnabled ? "1" : "0");
   }

   public static boolean getUseWideFormat() {
      return "1".equals(getProperty(USE_WIDE_FORMAT_ENABLED_PROPERTY, "0"));
   }

   public static void setUseWideFormat(boolean useWideFormatEnabled) {
      setOrRemoveProperty(USE_WIDE_FORMAT_ENABLED_PROPERTY, useWideFormatEnabled ? "1" : "0");
   }
   
   public static boolean getExportSelectMultipleColumns() {
	   return "1".equals(getProperty(EXPORT_SELECT_MULTIPLE_COLUMN_PROPERTY, "0"));
   }
   
   public static void setExportSelectMultipleColumns(boolean exportSelectMultipleEnabled) {
	   setOrRemoveProperty(EXPORT_SELECT_MULTIPLE_COLUMN_PROPERTY, exportSelectMultipleEnabled ? "1" : "0");
   }
   
   /**
    * StringTokenizer drops empty tokens, so "a||b|" gives [a, b] and "" gives an empty list. Order
    * and duplicates are kept, and a new ArrayList is returned each call.
    */
   protected static List<String> getIds(String propertyValues) {
      List<String> ids = new ArrayList<String>();
      StringTokenizer tok = new StringTokenizer(propertyValues, VALUES_SEPARATOR);
      while (tok.hasMoreTokens()) {
         ids.add(tok.nextToken());
      }
      return ids;
   }

   /**
    * The splitter wraps the UI objects. storeProperties writes the base key and any continuations,
    * and any size failure comes back as TooManyItemsException.
    */
   public static void setSelectedForms(List<? extends UIObject> selectedForms) throws TooManyItemsException {
      ListSplitter list = new ListSplitterUIObjectImpl(selectedForms);
      setSelectedItemsInternal(SELECTED_FORMS_PROPERTY, list);
   }

   public static void setStataSelectedForms(List<? extends UIObject> selectedForms) throws TooManyItemsException {
      ListSplitter list = new ListSplitterUIObjectImpl(selectedForms);
      setSelectedItemsInternal(STATA_SELECTED_FORMS_PROPERTY, list);
   }

   /**
    * Stores field.longName() under "uIFEEx_" plus the form id. A null field removes the key.
    */
   public static void setExcelExportsUniqueIdentifyingField(String formId, FormField field) {
      String key = EXCEL_EXPORTS_UNIQUE_IDENTIFYING_FIELD + formId;
      setOrRemoveProperty(key, (field == null) ? null : field.longName());
   }

   public static void setExcelExportsSelectedItems(List<ItemSelection> selectedItems) throws TooManyItemsException {
      ListSplitter list = new ListSplitterItemSelectionImpl(selectedItems);
      setSelectedItemsInternal(EXCEL_EXPORTS_FORMS_PROPERTY, list);
   }

   /**
    * The Raw variant takes field ids already as strings. It writes the same key as
    * setExcelExportsSelectedFields, which takes FieldSelection objects.
    */
   public static void setExcelExportsSelectedFieldsRaw(String formId, List<String> selectedFields) throws TooManyFieldsException, TooLongKeyException {
      ListSplitter list = new ListSplitterStringImpl(selectedFields);
      setExcelExportsSelectedFieldsInternal(formId, list);
   }

   public static void setExcelExportsSelectedFields(String formId, List<FieldSelection> selectedFields) throws TooManyFieldsException, TooLongKeyException {
      ListSplitter list = new ListSplitterFieldSelectionImpl(selectedFields);
      setExcelExportsSelectedFieldsInternal(formId, list);
   }

   private static void setExcelExportsSelectedFieldsInternal(String formId, ListSplitter list) throws TooLongKeyException, TooManyFieldsException {
      setSelectedFieldsInternal(EXCEL_EXPORTS_FIELDS_PROPERTY, formId, list);
   }

   public static void setKmlExportsSelectedForms(List<ItemSelection> selectedForms) throws TooManyItemsException {
      ListSplitter list = new ListSplitterItemSelectionImpl(selectedForms);
      setSelectedItemsInternal(KML_EXPORTS_FORMS_PROPERTY, list);
   }

   /**
    * Writes the same key as setKmlExportsSelectedForms, but from plain id strings.
    */
   public static void setKmlExportsSelectedFormIds(List<String> selectedForms) throws TooManyItemsException {
      ListSplitter list = new ListSplitterStringImpl(selectedForms);
      setSelectedItemsInternal(KML_EXPORTS_FORMS_PROPERTY, list);
   }

   public static void setKmlExportsSelectedFields(String formId, List<FieldSelection> selectedFields) throws TooManyFieldsException, TooLongKeyException {
      ListSplitter list = new ListSplitterFieldSelectionImpl(selectedFields);
      setKmlExportsSelectedFieldsInternal(formId, list);
   }

   public static void setKmlExportsSelectedFieldsRaw(String formId, List<String> selectedFields) throws TooManyFieldsException, TooLongKeyException {
      ListSplitter list = new ListSplitterStringImpl(selectedFields);
      setKmlExportsSelectedFieldsInternal(formId, list);
   }

   private static void setKmlExportsSelectedFieldsInternal(String formId, ListSplitter list) throws TooLongKeyException, TooManyFieldsException {
      setSelectedFieldsInternal(KML_EXPORTS_FIELDS_PROPERTY, formId, list);
   }

   /**
    * No exception mapping here: a key over the length limit surfaces as the
    * IllegalArgumentException from Preferences.put.
    */
   public static void setKmlExportsGpsField(String formId, FormField field) {
      setOrRemoveProperty(KML_EXPORTS_GPS_FIELD + formId, (field == null) ? null : field.longName());
   }

   public static void setKmlExportsPlaceLabelField(String formId, FormField field) {
      setOrRemoveProperty(KML_EXPORTS_PLACE_LABEL_FIELD + formId, (field == null) ? null : field.longName());
   }

   public static void setKmlExportsFirstField(String formId, FormField field) {
      setOrRemoveProperty(KML_EXPORTS_FIRST_FIELD + formId, (field == null) ? null : field.longName());
   }

   public static void setKmlExportsSecondField(String formId, FormField field) {
      setOrRemoveProperty(KML_EXPORTS_SECOND_FIELD + formId, (field == null) ? null : field.longName());
   }

   public static void setKmlExportsThirdField(String formId, FormField field) {
      setOrRemoveProperty(KML_EXPORTS_THIRD_FIELD + formId, (field == null) ? null : field.longName());
   }

   public static void setSecondaryExportsSelectedForms(List<ItemSelection> selectedForms) throws TooManyItemsException {
      ListSplitter list = new ListSplitterItemSelectionImpl(selectedForms);
      setSelectedItemsInternal(SECONDARY_EXPORTS_FORMS_PROPERTY, list);
   }

   /**
    * The FieldSelection and Raw variants both reach setSelectedFieldsInternal with the "selSecEx_"
    * prefix.
    */
   public static void setSecondaryExportsSelectedFields(String formId, List<FieldSelection> fields) throws TooManyFieldsException, TooLongKeyException {
      ListSplitter list = new ListSplitterFieldSelectionImpl(fields);
      setSecondaryExportsSelectedFieldsInternal(formId, list);
   }

   public static void setSecondaryExportsSelectedFieldsRaw(String formId, List<String> fieldIds) throws TooManyFieldsException, TooLongKeyException {
      ListSplitter list = new ListSplitterStringImpl(fieldIds);
      setSecondaryExportsSelectedFieldsInternal(formId, list);
   }

   private static void setSecondaryExportsSelectedFieldsInternal(String formId, ListSplitter list) throws TooLongKeyException, TooManyFieldsException {
      setSelectedFieldsInternal(SECONDARY_EXPORTS_FIELDS_PROPERTY, formId, list);
   }

   public static void setSecondaryExportsFirstField(String formId, FormField field) {
      setOrRemoveProperty(SECONDARY_EXPORTS_FIRST_FIELD + formId, (field == null) ? null : field.longName());
   }

   public static void setSecondaryExportsSecondField(String formId, FormField field) {
      setOrRemoveProperty(SECONDARY_EXPORTS_SECOND_FIELD + formId, (field == null) ? null : field.longName());
   }

   public static void setSecondaryExportsThirdField(String formId, FormField field) {
      setOrRemoveProperty(SECONDARY_EXPORTS_THIRD_FIELD + formId, (field == null) ? null : field.longName());
   }

   /**
    * Sorts any IllegalArgumentException raised while storing. If the base key with its profile
    * prefix is longer than Preferences.MAX_KEY_LENGTH, the result is TooLongKeyException;
    * otherwise it is TooManyFieldsException. For example, "sKmlEx_" (7 chars) plus a 75-char form
    * id gives 82 > 80, so TooLongKeyException. Entries written before the failure stay in the
    * node.
    */
   private static void setSelectedFieldsInternal(String propertyBase, String formId, ListSplitter list) throws TooManyFieldsException, TooLongKeyException {
      String key = propertyBase + formId;
      try {
         storeProperties(key, list);
      } catch (IllegalArgumentException e) {
         // createPropertyKey is applied because the profile prefix counts toward the stored key
         // length.
         if (isKeyTooLong(createPropertyKey(key))) {
            throw new TooLongKeyException(formId);
         } else {
            throw new TooManyFieldsException(formId);
         }
      }
   }

   /**
    * Every IllegalArgumentException, including one from an over-long value, becomes
    * TooManyItemsException, with the original kept as its cause.
    */
   private static void setSelectedItemsInternal(String property, ListSplitter list) throws TooManyItemsException {
      try {
         storeProperties(property, list);
      } catch (IllegalArgumentException e) {
         throw new TooManyItemsException(e);
      }
   }

   /**
    * Writes each map entry through setOrRemoveProperty, so each key gets the profile prefix and a
    * null value removes that key.
    */
   private static void storeProperties(String key, ListSplitter list) {
      // The chunk limit passed to the splitter is Preferences.MAX_VALUE_LENGTH, the largest value
      // Preferences.put accepts.
      Map<String, String> props = list.createMapOfProperties(key, ADDITIONAL_KEY_PREFIX, Preferences.MAX_VALUE_LENGTH, VALUES_SEPARATOR);
      for (Map.Entry<String, String> entry : props.entrySet()) {
         setOrRemoveProperty(entry.getKey(), entry.getValue());
      }
      // Removes the first continuation key this save did not write (the entries are the base key
      // and "$1" to "$" + (count - 1)). Because getProperty stops at the first gap, this cuts off a
      // longer chain left by an earlier save. An empty list removes the base key, so the setting
      // reads back empty.
      if (props.size() > 0) {
         setOrRemoveProperty(key + ADDITIONAL_KEY_PREFIX + String.valueOf(props.size()), null);
      } else {
         setOrRemoveProperty(key, null);
      }
   }

   /**
    * Looks up the profile-prefixed key. With a null default and nothing stored, it returns null
    * without looking for continuations. Otherwise the base value is followed by each consecutive
    * "$1", "$2" value, joined with "|": base "a|b" and "$1" = "c" give "a|b|c". A missing "$2"
    * ends the loop even if "$3" exists.
    */
   protected static String getProperty(String property, String defaultValue) {
      String key = createPropertyKey(property);
      String value = getApplicationPreferences().get(key, defaultValue);
      if (value == null) {
         return null;
      }
      StringBuilder builder = new StringBuilder();
      builder.append(value);
      // An empty base value skips the continuation lookup, so an empty list never picks up stray
      // continuation keys.
      if (builder.length() > 0) {
         int i = 1;
         String newKey;
         while (keyExists(newKey = key + ADDITIONAL_KEY_PREFIX + String.valueOf(i))) {
            if (builder.length() > 0) {
               builder.append(VALUES_SEPARATOR);
            }
            // keyExists has just found this key, so the default is normally not what comes back
            // here.
            builder.append(getApplicationPreferences().get(newKey, defaultValue));
            i++;
         }

      }
      return builder.toString();
   }

   /**
    * Fetches the node's full key list for each check, so reading n continuations scans the keys n
    * + 1 times. On BackingStoreException it prints the trace and returns false, which ends
    * getProperty's loop.
    */
   private static boolean keyExists(String key) {
      try {
         return Arrays.asList(getApplicationPreferences().keys()).contains(key);
      } catch (BackingStoreException e) {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * Null removes the key, and removing an absent key does nothing. Preferences.put throws
    * IllegalArgumentException when the key exceeds MAX_KEY_LENGTH or the value exceeds
    * MAX_VALUE_LENGTH; the list setters above catch it.
    */
   protected static void setOrRemoveProperty(String property, String value) {
      String key = createPropertyKey(property);
      if (value == null) {
         getApplicationPreferences().remove(key);
      } else {
         getApplicationPreferences().put(key, value);
      }
   }

   /**
    * Reads the profile on every call, so after a profile change all later reads and writes use the
    * new prefix. Profile "p" turns "briefcaseDir" into "p:briefcaseDir"; a null profile leaves the
    * key bare.
    */
   private static String createPropertyKey(String property) {
      String selectedProfile = LocalSyncFrame.getProfile();
      return selectedProfile == null ? property : selectedProfile + ":" + property;
   }

   /**
    * Preferences.MAX_KEY_LENGTH is 80 characters.
    */
   private static boolean isKeyTooLong(String key) {
      return key.length() > Preferences.MAX_KEY_LENGTH;
   }

   /**
    * Synchronized, so concurrent first callers create and seed the node only once. The node is the
    * user-root node for this class's package. A BackingStoreException during seeding is printed,
    * and the node is still returned.
    */
   private synchronized static Preferences getApplicationPreferences() {
      if (applicationPreferences == null) {
         // Install the Bouncy Castle provider as security provider
         Security.addProvider(new BouncyCastleProvider());
         applicationPreferences = Preferences.userNodeForPackage(BriefcasePreferences.class);
         try {
            // On an empty node the only default written is the wide-format flag, under the key of
            // the selected profile, where getUseWideFormat reads it.
            if (applicationPreferences.keys().length == 0) {
               // If no properties, set by default useWideFormat
               applicationPreferences.put(createPropertyKey(USE_WIDE_FORMAT_ENABLED_PROPERTY), "1");
            }
         } catch (BackingStoreException e) {
            e.printStackTrace();
         }
      }
      return applicationPreferences;
   }
}
