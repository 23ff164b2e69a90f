/*
 * Builds a BriefcaseFormDefinition from a definition file, passing the file's parent folder as the
 * form directory along with the file itself.
 */
package com.torlatro.client.util.file;

import java.io.File;

import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.util.BadFormDefinition;

/**
 * A definition file visitor that creates {@link BriefcaseFormDefinition}s.
 * 
 */
public class BriefcaseFormDefinitionVisitor implements DefinitionFileVisitor<BriefcaseFormDefinition> {

    @Override
    public BriefcaseFormDefinition createDefinition(File definitionFile) throws BadFormDefinition {
        return new BriefcaseFormDefinition(definitionFile.getParentFile(), definitionFile);
    }

}
