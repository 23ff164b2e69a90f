/*
 * Declares two synchronous mail merges, one driven by parallel job id, name and data-file lists,
 * one by selected form statuses, each returning an int.
 */
package com.torlatro.client.userinput.mailmerge;

import java.util.List;

import org.vellalia.briefcase.model.FormStatus;

public interface MailMergeProcess {
    
    int mergeSynchronously(List<String> jobIds,
        List<String> names, List<String> dataFileNames,
        String dataDirectory, String formsDirectory,
        String outputDirectory);

    int mergeSynchronously(List<FormStatus> selectedForms,
        String dataDirectory, String formsDirectory, String outputDirectory);

}
