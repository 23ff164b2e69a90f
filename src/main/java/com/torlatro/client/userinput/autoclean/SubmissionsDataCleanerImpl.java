/*
 * Walks each given form that is held in local storage, lists its submission folders, and deletes
 * every folder dated before a cut-off of now minus the given number of days. getSubmissionDate
 * dates each folder: it reads only the root element's attribute through readRootAttribute and
 * parses it with parseDate. On any failure it falls back to the folder's modification time. Each
 * failed deletion and each non-zero count of deletions is published as a debug-log event, and
 * nothing is thrown to the caller.
 */
package com.torlatro.client.userinput.autoclean;

import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.commons.utils.SharedUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.util.FileSystemUtils;
import org.vellalia.briefcase.util.FormInstancesFileFilter;

/**
 * Deletes from local storage the submissions of the given forms that are older than a number of
 * days. A submission's age comes from the submissionDate attribute of its submission.xml, or from
 * its folder's last-modified time when there is no such date.
 */
public class SubmissionsDataCleanerImpl {

    private static final String SUBMISSION_FILE_NAME = "submission.xml";
    private static final String SUBMISSION_DATE_ATTRIBUTE = "submissionDate";

    public void deleteSubmittedDataOlderThanSoManyDays(List<FormStatus> forms, int days) {
        // Worked example: days = 30 puts the cut-off 2,592,000,000 ms before now. days = 0 puts it
        // at now, so every existing submission qualifies.
        long cutOff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);

        for (FormStatus form : forms) {
            // Only forms in local storage have submissions to clean.
            if (!(form.getItemDefinition() instanceof BriefcaseFormDefinition)) {
                // Forms whose definition is elsewhere, for example on a server, are skipped
                // without any event.
                continue;
            }
            BriefcaseFormDefinition formDefinition = (BriefcaseFormDefinition) form.getItemDefinition();
            File instancesDirectory = FileSystemUtils.getFormInstancesDirectory(formDefinition.getFormDirectory());
            // listFiles returns null when the instances folder is missing or unreadable, so that
            // form is skipped.
            File[] instanceDirectories = instancesDirectory.listFiles(new FormInstancesFileFilter());
            if (instanceDirectories == null) {
                continue;
            }

            // The count is kept per form, so each form gets its own summary line.
            int deleted = 0;
            for (File instanceDirectory : instanceDirectories) {
                // The test is strictly older: a submission dated exactly at the cut-off is kept.
                if (getSubmissionDate(instanceDirectory) < cutOff) {
                    try {
                        FileUtils.deleteDirectory(instanceDirectory);
                        deleted++;
                    } catch (Exception e) {
                        // A failed deletion is logged and the loop goes on to the next folder; the
                        // count is not raised for it.
                        EventBus.publish(new DebugLogAppendEvent(form.getFormName()
                            + ": could not delete the submission " + instanceDirectory.getName() + ": "
                            + e.getMessage()));
                    }
                }
            }

            // Forms with nothing deleted publish no message.
            if (deleted > 0) {
                EventBus.publish(new DebugLogAppendEvent(form.getFormName() + ": deleted "
                    + SharedUtils.getSingularOrPluralString(deleted, "submission") + " older than "
                    + SharedUtils.getSingularOrPluralString(days, "day") + " from local storage."));
            }
        }
    }

    /**
     * @return the submission date in milliseconds: from the submissionDate attribute of the root
     *         element of submission.xml if it is there and readable, otherwise the folder's
     *         last-modified time
     */
    private long getSubmissionDate(File instanceDirectory) {
        File submissionFile = new File(instanceDirectory, SUBMISSION_FILE_NAME);
        // Without a submission.xml the folder's time is used directly.
        if (submissionFile.isFile()) {
            try {
                String submissionDate = readRootAttribute(submissionFile, SUBMISSION_DATE_ATTRIBUTE);
                if (StringUtils.isNotBlank(submissionDate)) {
                    // Trimming lets a date padded with whitespace still parse.
                    return parseDate(submissionDate.trim());
                }
            } catch (Exception e) {
                // unreadable file or date: use the folder's time
            }
        }
        // This is also reached when the attribute is missing, blank or unparsable.
        return instanceDirectory.lastModified();
    }

    private static String readRootAttribute(File xmlFile, String attributeName) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // DTD and external entity support are turned off, so the parser neither expands nor
        // fetches outside content referenced by the submission file.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try (InputStream in = new FileInputStream(xmlFile)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            try {
                while (reader.hasNext()) {
                    // Only the first START_ELEMENT is read, which is the root. The attribute is
                    // looked up without a namespace and comes back null when absent.
                    if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                        return reader.getAttributeValue(null, attributeName);
                    }
                }
                // A file with no element at all gives null, and the caller then uses the folder's
                // time.
                return null;
            } finally {
                reader.close();
            }
        }
    }

    /**
     * Parses an ISO-8601 date-time, e.g. "2024-05-16T19:18:34.000Z"; one without an offset is
     * taken as local time.
     */
    private static long parseDate(String date) {
        try {
            // A value with an offset, for example one ending in Z or +02:00, is handled here. If
            // the local parse below also fails, its exception reaches getSubmissionDate, which
            // falls back to the folder's time.
            return OffsetDateTime.parse(date).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(date).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
    }
}
