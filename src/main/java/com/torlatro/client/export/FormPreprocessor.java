package com.torlatro.client.export;

import com.torlatro.commons.datasets.TypelessField;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Set;

import org.javarosa.core.model.instance.TreeElement;

/**
 * Stores per-element dimensions, choices and per-version field data gathered while processing
 * submissions.
 */
public interface FormPreprocessor {
    public static String NO_VERSION = "NO_VERSION";
    
    public static enum Mode {
        SINGLE_PASS,
        
        PASS1
        {
            @Override
            public DataExporter createPrimaryDataExporter(File file) throws IOException
            {
                // This pass writes nothing. The exporter has no writer, so every call is a no-op
                // and no file is created.
                return new VoidDataExporter();
            }
        },
        
        PASS2;
        
        public DataExporter createPrimaryDataExporter(File file) throws IOException
        {
            // Opening the stream creates the file, or empties an existing one, right away.
            FileOutputStream fos = new FileOutputStream(file);
            return new DataExporterImpl(new BufferedWriter(new OutputStreamWriter(fos, "UTF-8")));
        }
    }

    public static class DataExporterImpl implements DataExporter
    {
        private BufferedWriter bw;
        
        public DataExporterImpl(BufferedWriter bw)
        {
            this.bw = bw;
        }
        
        public void append(String s) throws IOException
        {
            // A null writer turns append, newLine and close into no-ops, which VoidDataExporter
            // relies on.
            if (bw != null) {
                bw.append(s);
            }
        }
        
        public void newLine() throws IOException
        {
            if (bw != null) {
                bw.newLine();
            }
        }
        
        public void close() throws IOException
        {
            if (bw != null) {
                // Flushing before closing makes buffered text reach the file.
                bw.flush();
                bw.close();
            }
        }
    }

    public static class VoidDataExporter extends DataExporterImpl
    {
        public VoidDataExporter()
        {
            super(null);
        }
    }
    
    /**
     * Gets the mode of the preprocessor.
     * 
     * @return one of {@link Mode} values
     */
    Mode getMode();
    void setMode(Mode mode);
    
    /**
     * Records the passed {@code dim} for the passed {@code set}, keeping
     * the largest dimension recorded so far.
     * 
     * @param set the set whose max dimension will be set
     * @param dim the verified dimension
     */
    void recordDimension(TreeElement set, int dim);
    
    /**
     * Gets the maximum dimension detected on a set. If a set
     * has zero dimension it means it does not contain at least one value.
     * 
     * @return a value greater or equal than zero
     */
    int getMaxDimension(TreeElement set);
    
    /**
     * Returns null when no choices were set for the element.
     */
    Set<String> getChoicesByDefinition(TreeElement element);
    void setChoicesByDefinition(TreeElement element, Set<String> choices);
    
    void addDataChoices(TreeElement element, List<String> choices);
    Set<String> getDataChoices(TreeElement element);
    
    void addDeletedFieldsInfo(String xPath, TypelessField field);
    void addRelevantFieldInVersion(String xPath, String version);
    boolean isRelevantFieldInVersion(String xPath, String version);
    void storeXPath(String fieldName, String version, String xPath);
    String getXPath(String fieldName, String version);
    
    TypelessField getDeletedFieldsInfo(String xPath);
    
    String getStatusDescription();
}
