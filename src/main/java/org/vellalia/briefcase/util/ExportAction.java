/*
 * A static entry point that runs one synchronous ExportToCsv and turns its checked failures into
 * RuntimeException, so callers need no throws clause. Whatever the export throws reaches the
 * caller with its original message.
 */
package org.vellalia.briefcase.util;

import com.torlatro.client.datasets.ClientDatasetDb;
import com.torlatro.client.export.FormPreprocessor;
import com.torlatro.client.export.SyncSession;

import java.io.File;
import java.util.List;

import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.ExportType;
import org.vellalia.briefcase.model.TerminationFuture;

/**
 * Exports the submissions of one local form (see {@link ExportToCsv}).
 */
public final class ExportAction {

	private ExportAction() {
	}

	/**
	 * Exports the form's submissions into outputDir, synchronously.
	 *
	 * @param datasets
	 *            the client datasets to feed with the submissions; may be null or empty
	 * @param pemFile
	 *            the private key file, null if the form is not encrypted
	 * @param flag
	 *            not used; the one caller passes false
	 * @throws RuntimeException
	 *             if the export fails; its message says why
	 */
	public static void export(File outputDir, ExportType exportType, BriefcaseFormDefinition formDefinition,
			List<ClientDatasetDb> datasets, File pemFile, TerminationFuture terminationFuture, boolean flag,
			FormPreprocessor preprocessor, SyncSession syncSession) {
		try {
			// The returned submission count is dropped; progress reaches the user through the
			// events ExportToCsv publishes.
			new ExportToCsv(outputDir, formDefinition, datasets, pemFile, terminationFuture, preprocessor, syncSession)
					.export();
		} catch (RuntimeException e) {
			// Runtime exceptions are rethrown unchanged, so their type and message reach the
			// caller as they are.
			throw e;
		} catch (Exception e) {
			// Checked exceptions are wrapped with their own message as the wrapper's message, so
			// the text shown to the user stays the same and the cause is kept.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
