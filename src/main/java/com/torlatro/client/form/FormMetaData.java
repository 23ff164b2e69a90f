/*
 * Describes one form stored on the local disk and acts as its own form definition, so
 * getItemDefinition hands back the same object and getLocation is always LOCAL. Values from the
 * constructors are read back through getters, and nothing shown changes the non-final fields after
 * construction. createBriefcaseFormDefinition parses the definition file into a JavaRosa FormDef,
 * and compareTo orders forms by name, ignoring case.
 */
package com.torlatro.client.form;

import com.torlatro.client.ui.IMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.javarosa.core.model.FormDef;
import org.javarosa.xform.parse.XFormParser;
import org.vellalia.briefcase.model.IDefinition;
import org.vellalia.briefcase.util.BadFormDefinition;

public class FormMetaData extends IMetaData<IFormDefinition> implements IFormDefinition, Comparable<FormMetaData> {
    private final String formName;
    private final String formId;
    private final String formVersion;
    private final boolean pseudoForm;
    private File definitionFile;
    private Long lastDataTimestamp;
    private Integer groupId;
    private Float ordinal;

    public FormMetaData(String formName, boolean pseudoForm) {
        // Leaves id, version, definition file, timestamp, group and ordinal null, so getFormFolder
        // and createBriefcaseFormDefinition cannot be used on a form built this way.
        this(null, formName, null, pseudoForm, null, null);
    }

    public FormMetaData(String formId, String formName, String formVersion, boolean pseudoForm, File definitionFile, Long lastDataTimestamp) {
        this(formId, formName, formVersion, pseudoForm, definitionFile, lastDataTimestamp, null, null);
    }

    public FormMetaData(String formId, String formName, String formVersion, boolean pseudoForm, File definitionFile, Long lastDataTimestamp, Integer groupId, Float ordinal) {
        this.formId = formId;
        this.formName = formName;
        this.formVersion = formVersion;
        this.pseudoForm = pseudoForm;
        this.definitionFile = definitionFile;
        this.lastDataTimestamp = lastDataTimestamp;
        this.groupId = groupId;
        this.ordinal = ordinal;
    }

    @Override
    public String getId() {
        return this.formId;
    }

    @Override
    public String getName() {
        return this.formName;
    }

    @Override
    public IFormDefinition getItemDefinition() {
        return this;
    }

    @Override
    public String getVersionString() {
        return this.formVersion;
    }

    @Override
    public IDefinition.LocationType getLocation() {
        return IDefinition.LocationType.LOCAL;
    }

    public boolean isPseudoForm() {
        return pseudoForm;
    }

    public File getFormFolder() {
        // Null when the definition file sits at a filesystem root, and throws NullPointerException
        // when no definition file was given.
        return definitionFile.getParentFile();
    }

    @Override
    public File getFormDefinitionFile() {
        return this.definitionFile;
    }

    @Override
    public Long getLastDataTimestamp() {
        return lastDataTimestamp;
    }

    public FormDef createBriefcaseFormDefinition(boolean ignorePredicatesInCascadingSelects) throws BadFormDefinition, IOException {
        // Decodes the file as UTF-8 for the XForm parser; a missing or unreadable file surfaces as
        // IOException.
        FormDef formDefinition = new XFormParser(new InputStreamReader(new FileInputStream(this.definitionFile), "UTF-8")).parse();
        return formDefinition;
    }

    @Override
    public int compareTo(FormMetaData otherFmd) {
        // Lower-cases both names first, so "Alpha" and "alpha" compare as 0 and "beta" sorts after
        // "Alpha"; a null name on either side throws NullPointerException.
        return this.getName().toLowerCase().compareTo(otherFmd.getName().toLowerCase());
    }

    @Override
    public Integer getGroupId() {
        return groupId;
    }

    @Override
    public Float getOrdinal() {
        return ordinal;
    }
}
