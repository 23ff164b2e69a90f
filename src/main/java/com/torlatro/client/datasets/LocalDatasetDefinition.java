/*
 * Answers every definition question from the parsed DatasetDef it was built with, reading its
 * definition element on each call rather than caching. It pairs that definition with the dataset's
 * folder, so exporters and status entries can find the data files inside it.
 */
package com.torlatro.client.datasets;

import com.torlatro.commons.datasets.xml.DataLinkClassDef;
import com.torlatro.commons.datasets.xml.DataLinkDef;
import com.torlatro.commons.datasets.xml.DataLinkTypeDef;
import com.torlatro.commons.datasets.xml.DatasetDef;
import com.torlatro.commons.datasets.xml.DatasetTypeDef;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A dataset stored in local storage: its parsed {@code definition.xml} and the folder holding it.
 */
public class LocalDatasetDefinition implements IDatasetDefinition {

    private final DatasetDef datasetDef;
    private final File datasetFolder;

    /**
     * @param datasetDef    the parsed definition.xml
     * @param datasetFolder the dataset folder, {@code DATASET - <id>}
     * @param lastModified  the definition file's last-modified time; no caller reads it back, so
     *                      it is not kept
     */
    public LocalDatasetDefinition(DatasetDef datasetDef, File datasetFolder, long lastModified) {
        this.datasetDef = datasetDef;
        this.datasetFolder = datasetFolder;
    }

    public DatasetDef getDatasetDef() {
        return datasetDef;
    }

    public File getDatasetFolder() {
        return datasetFolder;
    }

    @Override
    public String getId() {
        return datasetDef.getDefinition().getId();
    }

    @Override
    public String getName() {
        return datasetDef.getDefinition().getName();
    }

    @Override
    public String getVersionString() {
        return datasetDef.getDefinition().getVersion();
    }

    @Override
    public LocationType getLocation() {
        // Fixed at LOCAL; the location is not read from the definition.
        return LocationType.LOCAL;
    }

    @Override
    public Integer getGroupId() {
        return datasetDef.getDefinition().getGroupId();
    }

    @Override
    public Float getOrdinal() {
        return datasetDef.getDefinition().getOrdinal();
    }

    @Override
    public DatasetTypeDef getDatasetType() {
        return datasetDef.getDefinition().getDatasetType();
    }

    @Override
    public List<String> getContributingFormIDs() {
        // Builds a new list on each call, so callers may change it; the list is empty when no link
        // is a FORM link of type INCOMING.
        List<String> formIds = new ArrayList<String>();
        for (DataLinkDef dataLink : datasetDef.getDefinition().getDataLinks().getDataLink()) {
            // The constants are compared first, so a link without a class or type is left out
            // without throwing; a form linked twice appears twice.
            if (DataLinkClassDef.FORM.equals(dataLink.getDataLinkClass())
                    && DataLinkTypeDef.INCOMING.equals(dataLink.getDataLinkType())) {
                formIds.add(dataLink.getLinkObjectId());
            }
        }
        return formIds;
    }
}
