/*
 * Shared base for export visitors that gather each instance's field values into an ExportData row
 * and write the rows through per-file buffered writers. The calls are meant to come in order:
 * initialize stores the definition and runs afterInitialization, onInstanceId starts each instance
 * and hands the previous one to finalizeCurrentInstance, track adds that instance's values, and
 * finish finalizes the last instance and closes every writer. Subclasses decide which fields are
 * kept, how file names are formed and what gets written. After failAndDisable clears enabled,
 * onInstanceId, track and finish return without doing anything.
 */
package com.torlatro.client.export;

import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.event.StatusFailedEvent;
import com.torlatro.client.model.ExportException;
import com.torlatro.commons.forms.FormFieldRetrieverImpl;
import com.torlatro.commons.forms.client.FormField;
import com.torlatro.commons.utils.FormUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.ExportProgressEvent;
import org.vellalia.briefcase.model.IDefinition;
import org.vellalia.briefcase.util.ExportToCsv;
import org.vellalia.briefcase.util.FileSystemUtils;

public abstract class FieldVisitorBase implements FieldVisitor {
    
    protected File outputDir;
    protected boolean enabled = true;
    protected String currentInstanceId;
    /**
     * Row that track fills. It is replaced at each onInstanceId, so track needs onInstanceId to
     * have been called first.
     */
    protected ExportData currentInstanceValues;
    /**
     * Open writers keyed by final file name. The LinkedHashMap keeps creation order, which is the
     * order in which finalizeFiles closes them.
     */
    protected Map<String, BufferedWriter> filesMap = new LinkedHashMap<String, BufferedWriter>();
    protected IDefinition itemDefinition;
    protected String formName;
    protected String formId;
    /**
     * Raised by onRowExported and reported in the completion message.
     */
    protected int exportedRowsCount = 0;
    protected final SyncSession syncSession;
    
    public FieldVisitorBase(SyncSession syncSession) {
        this.syncSession = syncSession;
    }

    /**
     * Because this is final, the form fields are always set before the subclass hook runs, so
     * afterInitialization can rely on formName, formId and outputDir.
     */
    @Override
    public final void initialize(File outputDir, IDefinition itemDefinition) {
        this.outputDir = outputDir;
        this.itemDefinition = itemDefinition;
        this.formName = itemDefinition.getName();
        this.formId = itemDefinition.getId();
        
        afterInitialization();
    }

    protected abstract void afterInitialization();
    
    protected void postInitializationTasks() throws Exception {
        
    }
    
    protected abstract String getServiceName();

    /**
     * Requires itemDefinition to be a BriefcaseFormDefinition; otherwise the casts throw
     * ClassCastException. Metadata fields are appended so that selections naming them are also
     * found by exists.
     */
    protected List<FormField> retrieveFormFields(boolean returnInlineSelectChoices) {
        List<FormField> fields = new FormFieldRetrieverImpl(((BriefcaseFormDefinition) itemDefinition).getFormDef(),
                ((BriefcaseFormDefinition) itemDefinition).getSubmissionElement(),
                true).retrieveFields(true, returnInlineSelectChoices, true);
        FormUtils.addMetadataFields(fields, true);
        return fields;
    }
    
    /**
     * Linear scan with an exact, case-sensitive match on the long name.
     */
    protected boolean exists(List<FormField> fields, String longName) {
        for (FormField field : fields) {
            if (field.longName().equals(longName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Null or blank names pass, so an optional setting left empty never fails.
     */
    protected void verifyFieldIfSet(List<FormField> fields, String longName) throws RequiredFieldMissingException {
        if (StringUtils.isNotBlank(longName)) {
            if (! exists(fields, longName)) {
                throw new RequiredFieldMissingException(longName);
            }
        }
    }
    
    /**
     * Splits the selection into names found in fields and the rest. The handler runs only when at
     * least one name is missing: with fields a and b, a selection of a and x passes [a], and a
     * selection of only x passes an empty list. An empty selection, or one where every name is
     * present, triggers nothing.
     */
    protected void verifySelectedFields(List<FormField> fields, List<String> selectedFields, SelectedFieldsHandler handler) throws Exception {
        List<String> invalidFields = new ArrayList<String>(selectedFields);
        List<String> validFields = new ArrayList<String>();
        for (String field : invalidFields) {
            if (exists(fields, field)) {
                validFields.add(field);
            }
        }
        // See if any of the selected fields is no longer available in the form version
        if (invalidFields.removeAll(validFields) || validFields.isEmpty()) {
            if (invalidFields.size() > 0) {
                EventBus.publish(new DebugLogAppendEvent(
                        "The following fields will not be exported for '" + 
                        getServiceName() + 
                        "' since they no longer exist in the form definition: " + 
                        invalidFields.toString()));
                // Some of the selected fields are no longer available in the form, so leave
                // only the valid fields as the selected ones.
                handler.handleFields(validFields);
            }
        }
    }
    
    protected void failOnMissingField(String fieldName) {
        String errorMsg = "Cannot initialize '" + getServiceName() + "' of form " + formName + ": " + fieldName + 
                " does not exist in the form definition. Please review the export options in the preferences dialog.";
        failAndDisable(errorMsg);
    }
    
    /**
     * Publishes the message and a failure status, then disables the visitor. This class never sets
     * enabled back to true.
     */
    protected void failAndDisable(String errorMsg) {
        EventBus.publish(new DebugLogAppendEvent(errorMsg));
        EventBus.publish(new StatusFailedEvent());
        enabled = false;
    }

    /** 
     * Starts collecting the values of a new instance, finalizing the previous one if there is one.
     **/
    @Override
    public void onInstanceId(String instanceId) throws ExportException {
        
        if (!enabled)
            return;
        
        // If the current instance id is defined, it means this is the end of the last instance
        if (currentInstanceId != null)
            finalizeCurrentInstance();
        
        currentInstanceId = instanceId;
        currentInstanceValues = new ExportData();
    }

    public void track(String destinationLabel, String value, String longFieldName, String suffix, String choiceValue, int fieldType) {
        
        if (! enabled) 
            return;
        
        if (isDataTypeFiltered(fieldType))
            return;
        
        String header = createHeader(destinationLabel, choiceValue, suffix);
        value = ExportUtils.stripOutValueContainers(value);
        // The selection is fetched again for every tracked field. A null selection keeps every
        // field; otherwise a value is kept if the field is selected, the subclass marks it
        // required, or FormUtils.isRepeatedInstance accepts the header against the selection.
        List<String> selectedFields = getSelectedFields(formId);
        if (selectedFields == null ||
                selectedFields.contains(longFieldName) ||
                isRequiredForExport(longFieldName) ||
                com.torlatro.client.util.FormUtils.isRepeatedInstance(header, selectedFields)) {
            currentInstanceValues.add(header, value, longFieldName, suffix, choiceValue);
        }
    }
    
    protected boolean isRequiredForExport(String longFieldName) {
        return false;
    }
    
    protected boolean isDataTypeFiltered(int fieldType) {
        return false;
    }
    
    protected String createHeader(String destinationLabel, String choiceValue, String suffix) {
        // A blank choice gives label plus suffix. Otherwise the safe form of the choice goes after an
        // underscore, as label_choice plus suffix.
        if (StringUtils.isBlank(choiceValue)) {
            return destinationLabel + suffix;
        }
        // With label color, choice red and an empty suffix, the header is color_ followed by the
        // safe form of red.
        return destinationLabel + "_" + ExportToCsv.getSafeValue(choiceValue) + suffix;
    }
    
    protected String prepareFieldName(String name) {
        return name;
    }
    
    protected abstract void finalizeCurrentInstance();
    
    protected void onRowExported() {
        ++exportedRowsCount;
    }

    protected void onExportCompleted() {
        EventBus.publish(new ExportProgressEvent(itemDefinition, getServiceName() + ": Completed (" + exportedRowsCount + " rows.)"));
    }

    /**
     * The name is the safe form of the form name, then the separator and the subclass identifier
     * if it is not blank, then fileEnd, and the whole name is made safe again. With identifier grp
     * and end .csv, that is the safe form name plus " - grp.csv". A name already in filesMap
     * returns the same open writer, so each distinct file is created and initialized once per
     * export.
     */
    protected BufferedWriter determineFileWriter(String fileEnd) throws IOException {
        String fileName = FileSystemUtils.asFilesystemSafeName(formName, formId);
        
        String groupRepeatIdentifier = createIdentifier();
        
        if (StringUtils.isNotBlank(groupRepeatIdentifier)) {
            fileName += getPrefixSuffixSeparator() + groupRepeatIdentifier;
        }
        fileName += fileEnd;

        fileName = FileSystemUtils.asFilesystemSafeName(fileName, fileName);
        
        if (filesMap.containsKey(fileName)) {
            return filesMap.get(fileName);
        }

        BufferedWriter buffer;
        // Files are written as UTF-8 in outputDir. FileOutputStream replaces any existing file
        // with that name.
        buffer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(outputDir, fileName)), "UTF-8"));
        try {
            // If initializing the writer fails, it is closed and not cached, so a later call for
            // the same name tries to create the file again.
            initializeWriter(buffer);
        } catch (IOException e) {
            IOUtils.closeQuietly(buffer);
            throw e;
        }

        filesMap.put(fileName, buffer);
        
        return buffer;
    }

    protected String getPrefixSuffixSeparator() {
        return " - ";
    }
    
    protected abstract String createIdentifier();
    
    protected abstract void initializeWriter(BufferedWriter buffer) throws IOException;
    
    /**
     * Writes fileEnd to every open writer, then flushes and closes it. An IOException on one file
     * is reported and the loop continues with the others, and the completion event is published
     * even when some file failed.
     */
    protected void finalizeFiles(String fileEnd) {
        for (BufferedWriter buffer : filesMap.values()) {
            try {
                buffer.write(fileEnd);
                buffer.flush();
                buffer.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                EventBus.publish(formName + ": Cannot finalize " + getServiceName() + " due to the following error.");
                EventBus.publish(new DebugLogAppendEvent(e));
                EventBus.publish(new StatusFailedEvent());
            }
            finally {
                IOUtils.closeQuietly(buffer);
            }
        }
        
        onExportCompleted();
    }

    @Override
    public void finish() {
        
        if (! enabled)
            return;
        
        // The last instance has no following onInstanceId, so it is finalized here before the
        // files close. This also runs when no instance ever arrived, with currentInstanceId still
        // null.
        finalizeCurrentInstance();

        finalizeFiles(getFileEnd());
    }

    @Override
    public String getExportsUniqueIdentifyingField() {
        // Null by default, meaning no unique identifying field unless a subclass overrides this.
        return null;
    }
    
    /**
     * Empty by default, so finalizeFiles writes nothing extra before closing.
     */
    protected String getFileEnd() {
        return "";
    }
    
    protected abstract List<String> getSelectedFields(String formId);
    
    public boolean isEnabled() {
        return enabled;
    }
}
