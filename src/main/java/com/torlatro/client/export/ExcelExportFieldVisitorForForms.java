package com.torlatro.client.export;

import com.torlatro.commons.forms.client.FormField;

import java.util.List;

import org.vellalia.briefcase.model.BriefcasePreferences;

/**
 * Excel export visitor for form data. Existing rows are never edited.
 */
public class ExcelExportFieldVisitorForForms extends ExcelExportFieldVisitor {
    
    /**
     * Name returned by getKeyColumnName for this export's key column.
     */
    private static final String KEY_COLUMN = "--key--";

    public ExcelExportFieldVisitorForForms(SyncSession syncSession) {
        super(syncSession);
    }

    /**
     * Updates the stored choice of selected fields to make sure that they are valid. If one of the
     * selected fields does not exist in the form definition, then it will be removed from the selected
     * fields.
     */
    @Override
    protected void postInitializationTasks() throws Exception {
        try {
            // Inline select choices are left out, so only field long names take part in the check
            // below.
            List<FormField> fields = retrieveFormFields(false);
            List<String> selectedFields = BriefcasePreferences.getExcelExportsSelectedFields(formId);
            // The handler runs only when some stored names were dropped. It saves the remaining
            // names back under this form id.
            verifySelectedFields(fields, selectedFields, new SelectedFieldsHandler() {
                @Override
                public void handleFields(List<String> selectedFields) throws Exception {
                    BriefcasePreferences.setExcelExportsSelectedFieldsRaw(formId, selectedFields);
                }
            });
        }
        catch (RequiredFieldMissingException e) {
            // A missing required field disables this visitor instead of letting the exception end
            // the whole export.
            failOnMissingField(e.getFieldName());
        }
    }

    /**
     * Returns the key column name
     */
    @Override
    protected String getKeyColumnName() {
        return KEY_COLUMN;
    }

    @Override
    protected boolean allowEditingExistingRows() {
        // Returning false leaves every row that is already written unchanged.
        return false;
    }
}
