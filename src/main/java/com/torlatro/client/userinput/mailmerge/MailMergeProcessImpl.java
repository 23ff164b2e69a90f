/*
 * Fills Word .docx templates with rows from CSV data files using docx4j, writing one merged
 * document per form and returning how many were saved. Both public overloads work out a data file
 * and a template file named <jobId>_template.docx for each entry, then pass them to
 * mergeFormInternally. That method parses the CSV through readFile into one field map per row,
 * merges, and saves <jobId>_merged.docx in the output directory. Only the form-status overload
 * publishes status, success and failure events on the EventBus. main merges every form listed by
 * FileSystemUtils, using one directory for data, templates and output.
 */
package com.torlatro.client.userinput.mailmerge;

import au.com.bytecode.opencsv.CSVReader;

import com.torlatro.client.event.MailMergeFailedEvent;
import com.torlatro.client.event.MailMergeStatusEvent;
import com.torlatro.client.event.MailMergeSucceededEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bushe.swing.event.EventBus;
import org.docx4j.model.fields.merge.DataFieldName;
import org.docx4j.model.fields.merge.MailMerger;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.util.FileSystemUtils;

public class MailMergeProcessImpl implements MailMergeProcess {
    
    /**
     * Appended to the form name to find the data file in the form-status overload; the job-list
     * overload takes full data file names instead.
     */
    public static final String DATA_FILE_EXTENSION = ".csv";
    /**
     * Used both for the template name <jobId>_template.docx and for the output name
     * <jobId>_merged.docx.
     */
    public static final String TEMPLATE_FILE_EXTENSION = ".docx";
    
    /**
     * The three lists are read at the same index, so names and dataFileNames need at least as many
     * entries as jobIds or get throws; extra entries are ignored. No events are published here.
     */
    public int mergeSynchronously(List<String> jobIds,
            List<String> names, List<String> dataFileNames,
            String dataDirectory, String formsDirectory, String outputDirectory) {
        
        // Sums the 1 or 0 returned per entry; e.g. three jobs where one template is missing give
        // 2.
        int mergedCount = 0;
        String jobId;
        File dataFile;
        File templateFile;
        String name;
        for (int currIndex = 0; currIndex < jobIds.size(); currIndex++) {
            // get the form name/id
            jobId = jobIds.get(currIndex);
            name = names.get(currIndex);
            // locate the data file
            dataFile = new File(dataDirectory,
                dataFileNames.get(currIndex));

            // find the matching template file
            templateFile = new File(formsDirectory, jobId
                + "_template" + TEMPLATE_FILE_EXTENSION);

            // perform the merge
            mergedCount += this.mergeFormInternally(jobId, name,
                dataFile, templateFile, outputDirectory, false);
        }

        return mergedCount;

    }

    /**
     * Each form's data file is <formName>.csv, so a form named Survey reads Survey.csv from
     * dataDirectory, while the template and output names use the form id instead.
     */
    public int mergeSynchronously(List<FormStatus> selectedForms,
            String dataDirectory, String formsDirectory, String outputDirectory) {

        int mergedCount = 0;
        String jobId;
        File dataFile;
        File templateFile;
        String name;
        for (FormStatus status : selectedForms) {
            // get the form name/id
            name = status.getFormName();
            // locate the data file
            dataFile = new File(dataDirectory, name + DATA_FILE_EXTENSION);

            // find the matching template file
            jobId = status.getId();
            templateFile = new File(formsDirectory, jobId
                + "_template" + TEMPLATE_FILE_EXTENSION);

            // perform the merge
            mergedCount += this.mergeFormInternally(jobId, name, dataFile, templateFile, outputDirectory, true);
        }

        return mergedCount;
    }

    /**
     * Returns 1 once the merged file is saved, else 0. If either file is missing it returns 0 with
     * no event, even when publishEvents is set. Any Throwable from parsing, loading, merging or
     * saving is caught here, so one bad form does not stop the callers' loops.
     */
    private int mergeFormInternally(String jobId, String name,
            File dataFile, File templateFile,
            String outputDirectory, boolean publishEvents) {
        // make sure both the data and the template files exist
        if (dataFile.exists() && templateFile.exists()) {
            try {
                // post the "merge in progress" message
                if (publishEvents)
                    EventBus.publish(new MailMergeStatusEvent(
                        "Performing mail merge of form \"" + name
                                + "\" submissions..."));
                // perform the mail merge
                List<Map<DataFieldName, String>> data = readFile(dataFile);
                // Loaded only after the CSV is parsed, so a malformed data file fails before the
                // template is opened.
                WordprocessingMLPackage mergePackage = WordprocessingMLPackage.load(templateFile);
                // save the merged document
                MailMerger.getConsolidatedResultCrude(mergePackage, data, true).save(new File(outputDirectory, jobId
                    + "_merged" + TEMPLATE_FILE_EXTENSION));
                // post the success message
                if (publishEvents)
                    EventBus.publish(new MailMergeSucceededEvent(
                        "Completed mail merge of form \"" + name + "\"" + " submissions."));
                // increase the merged count
                return 1;
            } catch (Throwable e) {
                // The failure event below goes out only when publishEvents is set, so this
                // trace is the sole record in the job-list overload.
                e.printStackTrace();
                // handle any failure
                if (publishEvents)
                    EventBus.publish(new MailMergeFailedEvent(
                            "The submissions of the form \"" + name
                                    + "\" failed to merge into the template. Reason: "
                                    + e.getMessage()));
            }
        }
        return 0;
    }

    /**
     * Treats the first CSV row as headers and returns one LinkedHashMap per later row, keyed by
     * header in column order. An empty file makes lines.get(0) throw, which the caller's catch
     * turns into a 0 result; a header-only file gives an empty list.
     */
    protected List<Map<DataFieldName, String>> readFile(File dataFile) throws IOException {
        InputStreamReader fin = null;
        try {
            fin = new InputStreamReader(new FileInputStream(dataFile), "UTF-8");
            // The separator is the first character of the preference value, the quote is a double
            // quote, and the escape is the NUL character, so backslashes in the data are kept as
            // they are.
            CSVReader r = new CSVReader(fin, BriefcasePreferences.getCSVValuesSeparator().charAt(0), '"', '\0');
            List<String[]> lines = r.readAll();
            List<Map<DataFieldName, String>> mapped = new ArrayList<Map<DataFieldName, String>>();
            List<String> headers = Arrays.asList(lines.get(0));
            List<String> values;
            for (int currIndex = 1; currIndex < lines.size(); currIndex++) {
                values = Arrays.asList(lines.get(currIndex));
                Map<DataFieldName, String> submissionData = new LinkedHashMap<DataFieldName, String>();
                String value;
                // Stops at the shorter of the row and the header, so surplus values are dropped
                // and missing trailing columns are absent from the map; e.g. 3 headers and a
                // 2-value row give a 2-entry map.
                for (int index = 0; index < values.size() && index < headers.size(); index++) {
                    value = values.get(index);
                    // a value consisting only of two double quotes is
                    // treated as an empty value
                    if (value.equals("\"\"")) {
                        value = "";
                    }
                    submissionData.put(
                        new DataFieldName(headers.get(index)), value);
                }
                // add the user data to the list
                mapped.add(submissionData);
            }
            return mapped;
        } finally {
            // Runs on success and on exceptions, closing the reader and the file stream it wraps;
            // closeQuietly ignores null when the stream never opened.
            IOUtils.closeQuietly(fin);
        }
    }

    /**
     * Expects the directory as args[0]; every listed form is wrapped as a SELECT_ONLY status so
     * the event-publishing overload runs over all of them.
     */
    public static void main(String[] args) {
        // load the list of forms available to briefcase
        List<BriefcaseFormDefinition> matchingForms = FileSystemUtils.getBriefcaseFormList();
        
        // wrap each one inside of a form status object
        List<FormStatus> selectedForms = new ArrayList<FormStatus>();
        for (BriefcaseFormDefinition form : matchingForms) {
            selectedForms.add(new FormStatus(FormStatus.TransferType.SELECT_ONLY, form));
        }
        String dataDirectory = args[0];
        
        // One directory serves for CSV input, templates and merged output; the returned count is
        // discarded.
        new MailMergeProcessImpl().mergeSynchronously(selectedForms, dataDirectory, dataDirectory, dataDirectory);
    }
    
}
