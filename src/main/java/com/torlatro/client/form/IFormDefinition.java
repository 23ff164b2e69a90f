/*
 * Adds access to the file holding a form's definition to the shared definition type.
 */
package com.torlatro.client.form;

import java.io.File;

import org.vellalia.briefcase.model.IDefinition;

public interface IFormDefinition extends IDefinition {

    File getFormDefinitionFile();

}
