/*
 * Holds the values a server listing gave for one dataset, unchanged, and answers the IDefinition
 * and IDatasetDefinition questions from them. It adds the two download URLs that only a remote
 * entry has, and does no parsing or checking of its own.
 */
package com.torlatro.client.datasets;

import com.torlatro.commons.datasets.xml.DatasetTypeDef;

import java.util.List;

/**
 * A dataset as listed by a server: its id, name, version and type, its place in the server's
 * groups, the forms that feed it, and where its definition and its data can be downloaded.
 */
public class RemoteDatasetDefinition implements IDatasetDefinition {

    private final String id;
    private final String name;
    private final String versionString;
    private final DatasetTypeDef datasetType;
    private final Integer groupId;
    private final Float ordinal;
    /**
     * Kept as the list passed in; getContributingFormIDs hands back that same list, so a change
     * made through either reference is seen through the other.
     */
    private final List<String> contributingFormIDs;
    private final String definitionUrl;
    private final String dataUrl;

    /**
     * @param groupId       null if the dataset is not in a group
     * @param ordinal       the position within the group; must not be null when the listing has
     *                      groups
     * @param definitionUrl the URL of the dataset's definition.xml
     * @param dataUrl       the URL of its data.csv, or null when the server has no data for it (a
     *                      CLIENT dataset is built locally from its contributing forms)
     */
    public RemoteDatasetDefinition(String id, String name, String versionString, DatasetTypeDef datasetType,
            Integer groupId, Float ordinal, List<String> contributingFormIDs, String definitionUrl, String dataUrl) {
        this.id = id;
        this.name = name;
        this.versionString = versionString;
        this.datasetType = datasetType;
        this.groupId = groupId;
        this.ordinal = ordinal;
        this.contributingFormIDs = contributingFormIDs;
        this.definitionUrl = definitionUrl;
        this.dataUrl = dataUrl;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersionString() {
        return versionString;
    }

    @Override
    public LocationType getLocation() {
        // Fixed at REMOTE; LocalDatasetDefinition answers LOCAL for a dataset held in local
        // storage.
        return LocationType.REMOTE;
    }

    @Override
    public Integer getGroupId() {
        return groupId;
    }

    @Override
    public Float getOrdinal() {
        return ordinal;
    }

    @Override
    public DatasetTypeDef getDatasetType() {
        return datasetType;
    }

    @Override
    public List<String> getContributingFormIDs() {
        return contributingFormIDs;
    }

    /**
     * Neither URL is checked or resolved here; both are returned as the listing gave them.
     */
    public String getDefinitionUrl() {
        return definitionUrl;
    }

    public String getDataUrl() {
        return dataUrl;
    }
}
