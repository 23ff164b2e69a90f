package com.torlatro.client.export;

import com.torlatro.client.model.ExportException;

import java.io.File;

import org.vellalia.briefcase.model.IDefinition;

/**
 * This class defines methods to walk over all the fields of a form definition and their corresponding
 * values.
 */
public interface FieldVisitor {
    
    /**
     * FieldVisitorBase returns false after a failure, and from then on its onInstanceId, track and
     * finish do nothing.
     */
    public boolean isEnabled();

    /** Any initialization necessary, called before onInstanceId() is called for the first instance */
    public void initialize(File outputDir, IDefinition itemDefinition);

    /** Called at the start of each instance with its id */
    public void onInstanceId(String instanceId) throws ExportException;

    /**
     * Called for each field, once per instance, in document order.
     */
    public void track(String destinationLabel, String value, String longFieldName, String suffix, String choiceValue, int fieldType);

    /** Called when all instances have been processed. Any clean-up necessary. */
    public void finish();

    /**
     * FieldVisitorBase returns null here unless a subclass overrides it.
     */
    public String getExportsUniqueIdentifyingField();
}
