/*
 * Builds FormMetaData from a form definition file. SharedUtils parses the file for its id, title
 * and version, and these are paired with the newest modification time among the form's saved
 * instances.
 */
package com.torlatro.client.util.file;

import com.torlatro.client.form.FormMetaData;
import com.torlatro.commons.utils.FormMeta;
import com.torlatro.commons.utils.SharedUtils;

import java.io.File;

import org.vellalia.briefcase.util.BadFormDefinition;
import org.vellalia.briefcase.util.FileSystemUtils;
import org.vellalia.briefcase.util.FormInstancesFileFilter;

/**
 * A definition file visitor that creates {@link FormMetaData}s.
 * 
 */
public class FormMetaDataVisitor implements DefinitionFileVisitor<FormMetaData> {

    @Override
    public FormMetaData createDefinition(File definitionFile) throws BadFormDefinition {
        FormMetaData formMetadata = null;
        try {

            File formDirectory = definitionFile.getParentFile();
            File file =
                FileSystemUtils.getFormInstancesDirectory(formDirectory);
            File[] files = file.listFiles(new FormInstancesFileFilter());
            // Stays 0 when the instances folder has no matching entries or cannot be listed, since
            // listFiles returns null in that case.
            Long latestTimeStamp = Long.valueOf(0);
            if (files != null && files.length > 0) {
                for (File f : files) {
                    // Keeps the largest value: instances stamped 100 and 250 give 250.
                    latestTimeStamp = Math.max(latestTimeStamp, f.lastModified());
                }
            }

            FormMeta result = SharedUtils.parseXML(definitionFile);
            formMetadata =
                new FormMetaData(
                    result.getId(),
                    result.getTitle(),
                    result.getVersion(),
                    false,
                    definitionFile,
                    latestTimeStamp);

        } catch (Exception e) {
            // Covers failures from both the instance scan and the XML parse, keeping the original
            // exception as the cause.
            throw new BadFormDefinition(e.getMessage(), e);
        }
        return formMetadata;
    }
}
