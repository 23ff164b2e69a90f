/*
 * Excel export variant whose key column is the unique identifying field configured for the
 * dataset, and which always lets existing rows be overwritten.
 */
package com.torlatro.client.export;

import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.event.StatusFailedEvent;
import com.torlatro.client.model.ExportException;

import org.apache.commons.lang.StringUtils;
import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcasePreferences;

/**
 * A {@link ExcelExportFieldVisitor} that exports data for datasets.
 */
public class ExcelExportFieldVisitorForDatasets extends ExcelExportFieldVisitor {

	private String keyColumnName;

	public ExcelExportFieldVisitorForDatasets(SyncSession session) {
		super(session);
	}

	@Override
	protected void postInitializationTasks() throws Exception {
		keyColumnName = BriefcasePreferences.getExcelExportsUniqueIdentifyingField(this.formId);

		// A blank setting disables this visitor up front; getKeyColumnName guards separately by
		// throwing.
		if (StringUtils.isBlank(keyColumnName)) {
			EventBus.publish(new DebugLogAppendEvent(
					"The field to uniquely identify rows is not configured. Aborting Excel export for this dataset."));
			EventBus.publish(new StatusFailedEvent());
			enabled = false;
		}
	}

	@Override
	protected String getKeyColumnName() throws ExportException {
		if (StringUtils.isBlank(keyColumnName)) {
			throw new ExportException("The ID column is not configured in the Excel export options.");
		}
		return keyColumnName;
	}

	@Override
	protected boolean allowEditingExistingRows() {
		// Rows whose key already exists are rewritten in both new and update modes rather than
		// skipped.
		return true;
	}
}
