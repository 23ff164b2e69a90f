/*
 * Contract shared by the dataset exporters: write one dataset into outputDir, checking
 * terminationFuture to stop early, or throw ExportException.
 */
package com.torlatro.client.datasets;

import com.torlatro.client.model.ExportException;

import java.io.File;

import org.vellalia.briefcase.model.TerminationFuture;

/**
 * Exports one dataset to a CSV file in an export directory.
 */
public interface DatasetExporter {

    void export(File outputDir, TerminationFuture terminationFuture) throws ExportException;
}
