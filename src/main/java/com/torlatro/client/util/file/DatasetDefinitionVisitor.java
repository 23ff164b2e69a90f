/*
 * Reads a dataset definition file into a LocalDatasetDefinition. It parses the file with a reader
 * built once per visitor and records the file's folder and last-modified time; every failure
 * surfaces as BadFormDefinition.
 */
package com.torlatro.client.util.file;

import com.torlatro.client.datasets.LocalDatasetDefinition;
import com.torlatro.commons.datasets.DatasetDefinitionReader;
import com.torlatro.commons.datasets.DatasetException;
import com.torlatro.commons.datasets.xml.DatasetDef;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;
import org.vellalia.briefcase.util.BadFormDefinition;

/**
 * A definition file visitor that creates {@link LocalDatasetDefinition}s.
 * 
 */
public class DatasetDefinitionVisitor implements DefinitionFileVisitor<LocalDatasetDefinition> {

    /**
     * Created once in the constructor and reused for every file this visitor parses.
     */
    private final DatasetDefinitionReader datasetDefinitionReader;

    public DatasetDefinitionVisitor() {
        try {
            this.datasetDefinitionReader = new DatasetDefinitionReader();
        } catch (DatasetException e) {
            // A reader that cannot be built is reported as an unchecked exception, so constructing
            // the visitor fails instead of each later parse.
            throw new IllegalStateException(
                "Some library is corrupted, please download TorlaTro Sync again and retry. (Error: "
                    + e.getMessage()
                    + ")");
        }
    }

    @Override
    public LocalDatasetDefinition createDefinition(File definitionFile)
        throws BadFormDefinition {
        LocalDatasetDefinition datasetDef = null;
        FileInputStream fis = null;

        // Checked before opening, so a missing file gets a message naming its absolute path
        // instead of the raw FileNotFoundException text.
        if (!definitionFile.exists()) {
            throw new BadFormDefinition("The dataset directory does not contain a dataset definition! ("
                + definitionFile.getAbsolutePath()
                + ")");
        }

        try {
            fis = new FileInputStream(definitionFile);
            DatasetDef parsedDatasetDefinition = datasetDefinitionReader.parseDatasetDefinition(fis);
            datasetDef =
                new LocalDatasetDefinition(
                    parsedDatasetDefinition,
                    definitionFile.getParentFile(),
                    definitionFile.lastModified());
        } catch (Exception e) {
            // Any parse or I/O failure, runtime exceptions included, is rewrapped with the
            // original as cause, so callers only have to handle BadFormDefinition.
            throw new BadFormDefinition(e.getMessage(), e);
        } finally {
            // Closes the stream on both paths; closeQuietly accepts the null left when opening the
            // file itself failed.
            IOUtils.closeQuietly(fis);
        }

        return datasetDef;
    }
}
