/*
 * Keeps added rows in memory and writes them in one batch on save. Reading regroups the per-cell
 * entries into arrays ordered by the definition's columns. Every database access goes through
 * withDatabase, which opens a working copy of the stored file, makes sure the table exists, runs
 * the given work, and copies the file back only for writes. The column list is fixed when the
 * object is built, so rows are written and read against the definition as it was then.
 */
package com.torlatro.client.datasets;

import com.torlatro.commons.datasets.CommonDatasetUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The data of a CLIENT dataset, built from the submissions of its contributing forms during the
 * CSV export. Its columns are the field names of the dataset definition; each submission gives a
 * row holding the values of the fields of those names.
 * <p>
 * The rows are kept in the dataset folder as {@code data.db}, an H2 database (an H2 file of
 * the kind H2 names {@code <name>.mv.db}) with one table,
 * {@code dataset_value(row_id, field_name, field_value)}: one entry per row and column. Since H2
 * adds its own extension to database names, each access works on a copy in a temporary folder.
 */
public class ClientDatasetDb {

    private static final String DATA_FILE_NAME = "data.db";
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS dataset_value "
            + "(row_id INT NOT NULL, field_name VARCHAR NOT NULL, field_value VARCHAR)";

    private final File dataFile;
    private final List<String> columns;
    /**
     * Rows waiting for the next save. They are cleared only after a save succeeds, so a failed
     * save keeps them for another attempt.
     */
    private final List<Map<String, String>> addedRows = new ArrayList<Map<String, String>>();

    /**
     * @param datasetDefinition the CLIENT dataset
     * @param recreate          whether to start from an empty database
     */
    public ClientDatasetDb(LocalDatasetDefinition datasetDefinition, boolean recreate) throws Exception {
        this.dataFile = new File(datasetDefinition.getDatasetFolder(), DATA_FILE_NAME);
        this.columns = CommonDatasetUtils.asNullSafeList(datasetDefinition.getDatasetDef().getDefinition().getFieldNames());
        if (recreate) {
            FileUtils.forceMkdir(datasetDefinition.getDatasetFolder());
            FileUtils.deleteQuietly(dataFile);
            // Runs empty work with write set, so a new database holding only the empty table is
            // copied into place as data.db.
            withDatabase(true, connection -> null);
        }
    }

    /**
     * The column names, in the order of the definition.
     */
    public List<String> getColumns() {
        return columns;
    }

    /**
     * Adds a row, kept in memory until {@link #save()}.
     *
     * @param values values by field name; the columns it has no value for stay empty
     */
    public void addRow(Map<String, String> values) {
        addedRows.add(values);
    }

    /**
     * Appends the rows added since the last save to {@code data.db}.
     */
    public void save() throws Exception {
        if (addedRows.isEmpty()) {
            return;
        }
        withDatabase(true, connection -> {
            // Numbering continues after the highest stored row id, which is 0 for an empty table;
            // for example, with rows 1 to 3 stored, two added rows get ids 4 and 5.
            int rowId = 0;
            try (Statement statement = connection.createStatement();
                    ResultSet result = statement.executeQuery("SELECT COALESCE(MAX(row_id), 0) FROM dataset_value")) {
                result.next();
                rowId = result.getInt(1);
            }
            try (PreparedStatement insert = connection
                    .prepareStatement("INSERT INTO dataset_value (row_id, field_name, field_value) VALUES (?, ?, ?)")) {
                for (Map<String, String> values : addedRows) {
                    rowId++;
                    for (String column : columns) {
                        insert.setInt(1, rowId);
                        insert.setString(2, column);
                        // A column missing from the map is stored as SQL NULL; map keys that are
                        // not columns are ignored.
                        insert.setString(3, values.get(column));
                        insert.addBatch();
                    }
                }
                insert.executeBatch();
            }
            return null;
        });
        addedRows.clear();
    }

    /**
     * @return the saved rows in the order they were added, each holding the values of the
     *         columns (null for a missing value)
     */
    public List<String[]> getRows() throws Exception {
        return withDatabase(false, connection -> {
            // The LinkedHashMap keeps the row_id order of the query, which is the order in which
            // the rows were saved.
            Map<Integer, String[]> rows = new LinkedHashMap<Integer, String[]>();
            try (Statement statement = connection.createStatement();
                    ResultSet result = statement.executeQuery(
                            "SELECT row_id, field_name, field_value FROM dataset_value ORDER BY row_id")) {
                while (result.next()) {
                    String[] row = rows.get(result.getInt(1));
                    if (row == null) {
                        row = new String[columns.size()];
                        rows.put(result.getInt(1), row);
                    }
                    // An entry whose field name is not among the columns is skipped, and that slot
                    // stays null.
                    int index = columns.indexOf(result.getString(2));
                    if (index >= 0) {
                        row[index] = result.getString(3);
                    }
                }
            }
            return new ArrayList<String[]>(rows.values());
        });
    }

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Runs the work on a working copy of {@code data.db} (an empty database if there is none yet),
     * and copies the database back if write is set.
     */
    private <T> T withDatabase(boolean write, Work<T> work) throws Exception {
        File workFolder = Files.createTempDirectory("dataset").toFile();
        try {
            // Named data.mv.db so that the JDBC URL ending in data, to which H2 adds .mv.db, opens
            // this copy.
            File workFile = new File(workFolder, "data.mv.db");
            // If no file is stored yet, H2 creates a new database at that path when it connects.
            if (dataFile.isFile()) {
                FileUtils.copyFile(dataFile, workFile);
            }
            T result;
            try (Connection connection = DriverManager
                    .getConnection("jdbc:h2:file:" + new File(workFolder, "data").getAbsolutePath())) {
                try (Statement statement = connection.createStatement()) {
                    // Creating the table here lets every caller assume it exists, even in a new
                    // database.
                    statement.execute(CREATE_TABLE);
                }
                result = work.run(connection);
            }
            // The copy back happens after try-with-resources has closed the connection, so the
            // database file is complete before it replaces data.db.
            if (write) {
                FileUtils.copyFile(workFile, dataFile);
            }
            return result;
        } finally {
            // Removes the working copy in every case, including when the work throws.
            FileUtils.deleteQuietly(workFolder);
        }
    }
}
