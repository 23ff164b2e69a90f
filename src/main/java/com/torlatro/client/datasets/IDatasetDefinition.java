/*
 * Adds to IDefinition the dataset's type, which decides whether its local data is data.db or
 * data.csv, and the IDs of the forms feeding it.
 */
package com.torlatro.client.datasets;

import com.torlatro.commons.datasets.xml.DatasetTypeDef;

import java.util.List;

import org.vellalia.briefcase.model.IDefinition;

/**
 * The definition of a dataset: an IDefinition with a dataset type and the forms that feed it.
 */
public interface IDatasetDefinition extends IDefinition {

    DatasetTypeDef getDatasetType();

    /**
     * The IDs of the forms that feed this dataset (its FORM links of type INCOMING), in definition
     * order.
     */
    List<String> getContributingFormIDs();
}
