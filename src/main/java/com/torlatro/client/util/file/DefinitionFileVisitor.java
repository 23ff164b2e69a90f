package com.torlatro.client.util.file;

import java.io.File;

import org.vellalia.briefcase.util.BadFormDefinition;

/**
 * An interface for definition files visitors. Implementations of this interface
 * need to know how to create a specific definition given a definition file.
 * 
 * @param <T>
 *            the type of definitions that will be created by the implementation
 *            of this interface.
 */
public interface DefinitionFileVisitor<T> {

    /**
     * Creates and returns a definition for the given definition file.
     * 
     * @param definitionFile
     *            the definition file.
     * @return the created definition.
     * @throws BadFormDefinition
     *             if an error occurs.
     */
    T createDefinition(final File definitionFile) throws BadFormDefinition;

}
