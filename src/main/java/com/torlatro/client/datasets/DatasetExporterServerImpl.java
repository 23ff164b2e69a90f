/*
 * Turns a dataset's rows into the exported CSV file and feeds the same rows to the Excel and
 * subset exports. The instance method reads the whole data.csv, splits the header from the records
 * and passes both to the static export, which DatasetExporterClientImpl also calls with rows from
 * its database. The static method sets up a composite visitor before writing anything. It then
 * streams each row to the CSV and, while the visitor is enabled, reports a row key and then every
 * column value to it. After the loop it finishes the visitor and publishes the progress and
 * success events.
 */
package com.torlatro.client.datasets;

import com.torlatro.client.export.ExcelExportFieldVisitorForDatasets;
import com.torlatro.client.export.ExportUtils;
import com.torlatro.client.export.MultipleFieldVisitor;
import com.torlatro.client.export.SecondaryExportsFieldVisitorForDatasets;
import com.torlatro.client.export.SyncSession;
import com.torlatro.client.model.ExportException;
import com.torlatro.commons.utils.SharedUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import au.com.bytecode.opencsv.CSVReader;

import org.apache.commons.lang.StringUtils;
import org.bushe.swing.event.EventBus;
import org.javarosa.core.model.Constants;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.ExportProgressEvent;
import org.vellalia.briefcase.model.ExportSucceededEvent;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * Exports a dataset of any type but CLIENT: its {@code data.csv} (a header row, then one row per
 * record, as the server sent it) goes to {@code <dataset name>.csv} in the export directory, and
 * to the Excel and subset exports the preferences select for the dataset.
 */
public class DatasetExporterServerImpl implements DatasetExporter {

    /**
     * Name of the server data file inside the dataset folder; DatasetStatus looks for the same
     * name when timing non-CLIENT data.
     */
    private static final String DATA_FILE_NAME = "data.csv";

    private final LocalDatasetDefinition datasetDefinition;
    private final SyncSession syncSession;

    public DatasetExporterServerImpl(LocalDatasetDefinition datasetDefinition, SyncSession syncSession) {
        this.datasetDefinition = datasetDefinition;
        this.syncSession = syncSession;
    }

    @Override
    public void export(File outputDir, TerminationFuture terminationFuture) throws ExportException {
        File dataFile = new File(datasetDefinition.getDatasetFolder(), DATA_FILE_NAME);
        // A missing data file, or a folder in its place, stops the export before any output file
        // is created.
        if (!dataFile.isFile()) {
            throw new ExportException("The dataset has no data in local storage.");
        }
        List<String[]> lines;
        try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"))) {
            // readAll keeps the whole file in memory as one String[] per record.
            lines = reader.readAll();
        } catch (IOException e) {
            throw new ExportException("Cannot read " + dataFile.getAbsolutePath() + ": " + e.getMessage(), e);
        }
        // The first record is the header. An empty file yields no columns and no rows, and the
        // export still writes a header line, which is then empty; rows is a view of lines past the
        // header, not a copy.
        List<String> columns = lines.isEmpty() ? new ArrayList<String>() : Arrays.asList(lines.get(0));
        List<String[]> rows = lines.isEmpty() ? lines : lines.subList(1, lines.size());
        export(datasetDefinition, syncSession, columns, rows, outputDir, terminationFuture);
    }

    /**
     * Writes the columns and rows of a dataset to {@code <dataset name>.csv} in outputDir, with
     * the separator of the preferences, and drives the Excel and subset exports of the dataset. A
     * row's key for the Excel export is its value in the configured key column, or its number.
     */
    static void export(LocalDatasetDefinition datasetDefinition, SyncSession syncSession, List<String> columns,
            List<String[]> rows, File outputDir, TerminationFuture terminationFuture) throws ExportException {
        String separator = BriefcasePreferences.getCSVValuesSeparator();
        // The file name is built from the dataset name, with the id also given to
        // asFilesystemSafeName.
        String fileName = FileSystemUtils.asFilesystemSafeName(datasetDefinition.getName(), datasetDefinition.getId())
                + ".csv";

        MultipleFieldVisitor visitor = new MultipleFieldVisitor();
        ExcelExportFieldVisitorForDatasets excelVisitor = new ExcelExportFieldVisitorForDatasets(syncSession);
        visitor.addVisitor(excelVisitor);
        visitor.addVisitor(new SecondaryExportsFieldVisitorForDatasets(syncSession));
        visitor.initialize(outputDir, datasetDefinition);
        // indexOf gives -1 when the configured key field is not among the columns, which sends
        // every row to its row number as key.
        int keyColumn = columns.indexOf(excelVisitor.getExportsUniqueIdentifyingField());

        int count = 0;
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(new File(outputDir, fileName)), "UTF-8"))) {
            writeLine(writer, columns.toArray(new String[0]), separator);
            for (String[] row : rows) {
                // Cancellation is checked before each row; returning here closes the writer
                // through try-with-resources, keeps the rows already written, and skips finish and
                // both events.
                if (terminationFuture.isCancelled()) {
                    return;
                }
                writeLine(writer, row, separator);
                // count is raised before the key is chosen, so row numbers start at 1: the third
                // record without a key column gets the key 3.
                count++;
                if (visitor.isEnabled()) {
                    // A row with too few values for keyColumn also falls back to its row number;
                    // with keyColumn 4, a row of 3 values is keyed by count.
                    visitor.onInstanceId(keyColumn >= 0 && keyColumn < row.length ? row[keyColumn] : String.valueOf(count));
                    for (int i = 0; i < columns.size(); i++) {
                        // Columns past the row's end are tracked with a null value; values past
                        // the last column are written to the CSV but never tracked.
                        String value = (i < row.length) ? row[i] : null;
                        visitor.track(columns.get(i), value, columns.get(i), "", null, Constants.DATATYPE_TEXT);
                    }
                }
            }
        } catch (IOException e) {
            throw new ExportException("Cannot write " + fileName + ": " + e.getMessage(), e);
        }
        // finish is reached only after every row was written without an IO error.
        if (visitor.isEnabled()) {
            visitor.finish();
        }
        // The count covers data rows only, not the header.
        EventBus.publish(new ExportProgressEvent(datasetDefinition, "Exported "
                + SharedUtils.getSingularOrPluralString(count, "row") + "."));
        EventBus.publish(new ExportSucceededEvent(datasetDefinition));
    }

    /**
     * Each value goes through surroundWithQuotesIfNeeded with the separator in use, then the
     * values are joined with that separator; newLine adds the platform line separator.
     */
    private static void writeLine(BufferedWriter writer, String[] values, String separator) throws IOException {
        List<String> quoted = new ArrayList<String>();
        for (String value : values) {
            quoted.add(ExportUtils.surroundWithQuotesIfNeeded(value, separator));
        }
        writer.write(StringUtils.join(quoted, separator));
        writer.newLine();
    }
}
