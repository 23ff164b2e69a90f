/*
 * Writes exported instances into an .xlsx workbook, one row per instance keyed by a configurable
 * column, either into a fresh sheet or merged into the sheet of an existing file.
 * afterInitialization checks preferences, picks new or update mode from whether the .xlsx file
 * exists, and opens or creates the workbook. On the first instance with values,
 * finalizeCurrentInstance builds the header and columnIndexes. Then, for each instance,
 * prepareInstanceId finds or appends its row and records in instancesStates whether it may be
 * written. finalizeFiles saves the whole workbook back to the file, and subclasses supply the key
 * column name and whether existing rows may be overwritten.
 */
package com.torlatro.client.export;

import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.event.StatusFailedEvent;
import com.torlatro.client.event.StatusUpdateEvent;
import com.torlatro.client.model.ExportException;
import com.torlatro.client.util.ClientUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.ExportProgressEvent;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * A tool for exporting data to excel format
 */
public abstract class ExcelExportFieldVisitor extends FieldVisitorBase {

	/**
	 * Update mode looks for this sheet first, then SHEET_NAME_NEW; new workbooks only ever get
	 * SHEET_NAME_NEW.
	 */
	private static final String SHEET_NAME = "TorlaTro Status Tracker";
	private static final String SHEET_NAME_NEW = "TorlaTro data";

	/**
	 * Header matched case-insensitively in update mode and recorded in columnIndexes; no data is
	 * written under it here.
	 */
	private static final String STATUS_COLUMN = "--status--";

	/**
	 * Modes held in status: new creates the workbook and its header, update merges into the
	 * existing file.
	 */
	private static final int EXCEL_EXPORT_NEW = 2;
	private static final int EXCEL_EXPORT_UPDATE = 3;
	/**
	 * Upper bound on values per instance, checked in initializeSheet; more values disables the
	 * export.
	 */
	public static final int MAX_COLUMNS_COUNT = 16384;

	/**
	 * Only checked for existence, to warn that an older .xls file sits beside the .xlsx one.
	 */
	private static final String OLD_FILE_SUFFIX = "_status.xls";
	private static final String NEW_FILE_SUFFIX = "_status.xlsx";

	private File excelFile;
	/**
	 * Set after the first initializeSheet call so the header is built once per run.
	 */
	private boolean sheetInitialized = false;
	/**
	 * Boxed mode, null until afterInitialization picks one; initializeSheet may switch it from
	 * update to new.
	 */
	private Integer status = null;
	/**
	 * In new mode row 0 is the header and each append goes after the sheet's last row, so the
	 * first instance lands in row 1.
	 */
	private int currentRow = 0;
	/**
	 * Rows appended by addANewRow; finalizeFiles reports this count, or calls onExportCompleted
	 * when it is zero.
	 */
	private int addedRowsCount = 0;
	private Sheet sheet;
	private Workbook workbook;

	/**
	 * Maps the key column name, STATUS_COLUMN or an element id to its column index; filled by
	 * initializeSheet.
	 */
	private Map<String, Integer> columnIndexes = new LinkedHashMap<>();
	/**
	 * Per instance id: true means the row at currentRow is written, false means its existing row
	 * is left untouched, and a missing entry makes every field report a failure.
	 */
	private Map<String, Boolean> instancesStates = new LinkedHashMap<>();
	/**
	 * Both this and the next field are read from preferences for this form in afterInitialization.
	 */
	private List<String> excelExportsSelectedFields;
	private String excelExportsUniqueIdentifyingField;

	protected ExcelExportFieldVisitor(SyncSession session) {
		super(session);
	}

	/**
	 * Provides the column name to be used as a key column in Excel exporter.
	 */
	protected abstract String getKeyColumnName() throws ExportException;

	/**
	 * Returns whether editing of existing rows must be allowed or not.
	 */
	protected abstract boolean allowEditingExistingRows();

	@Override
	protected void afterInitialization() {
		// Two gates, exports enabled overall and this form selected; either failing disables the
		// visitor before any file is touched.
		if (!BriefcasePreferences.getExcelExportsEnabled()) {
			enabled = false;
			return;
		}

		if (!BriefcasePreferences.getExcelExportsSelectedItems().contains(formId)) {
			enabled = false;
			return;
		}

		excelExportsSelectedFields = BriefcasePreferences.getExcelExportsSelectedFields(formId);
		excelExportsUniqueIdentifyingField = BriefcasePreferences.getExcelExportsUniqueIdentifyingField(formId);

		try {
			// Subclass hook, run before the file name is resolved and the workbook opened.
			postInitializationTasks();

			String baseFilename = FileSystemUtils.asFilesystemSafeName(formName, formId);
			String newFilename = baseFilename + NEW_FILE_SUFFIX;
			this.excelFile = new File(outputDir, newFilename);
			// An existing .xlsx means update mode, where its rows are merged; otherwise a fresh
			// workbook is created. Example: a safe base name X makes X_status.xlsx decide the
			// mode.
			this.status = excelFile.exists() ? EXCEL_EXPORT_UPDATE : EXCEL_EXPORT_NEW;

			String oldFilename = baseFilename + OLD_FILE_SUFFIX;
			// The old .xls is never read; its presence only adds a warning to the sync session.
			if (new File(outputDir, oldFilename).exists()) {
				syncSession.addWarning(createExcelMigrationWarning(newFilename, oldFilename));
			}

			if (status == EXCEL_EXPORT_NEW) {
				this.workbook = new XSSFWorkbook();
				sheet = workbook.createSheet(SHEET_NAME_NEW);

			} else if (status == EXCEL_EXPORT_UPDATE) {
				// The stream is closed as soon as the workbook is loaded; finalizeFiles later
				// overwrites the same file.
				try (FileInputStream in = new FileInputStream(excelFile)) {
					this.workbook = WorkbookFactory.create(in);
				}

				sheet = workbook.getSheet(SHEET_NAME);
				if (sheet == null) {
					// try a newer version's sheet name before giving up
					sheet = workbook.getSheet(SHEET_NAME_NEW);
				}
				// With neither sheet present the visitor is disabled, so no rows get written.
				if (sheet == null) {
					EventBus.publish(new DebugLogAppendEvent("Could not find a sheet named 'TorlaTro data' in file '"
							+ excelFile.getAbsolutePath() + "'. "));
					EventBus.publish(new StatusFailedEvent());
					enabled = false;
				}
			}

			if (sheet != null) {
				EventBus.publish(new StatusUpdateEvent("Initialized " + getServiceName() + " for " + formName + "..."));
			}

		} catch (Exception e) {
			// Any failure while resolving, opening or reading the file goes to failAndDisable with
			// its message.
			e.printStackTrace();
			failAndDisable("Cannot initialize " + getServiceName() + " for " + formName + ": " + e.getMessage());
		}

	}

	@Override
	protected String getServiceName() {
		return "Excel exports";
	}

	/**
	 * Nothing goes through the BufferedWriter; all output is held in the workbook until
	 * finalizeFiles.
	 */
	@Override
	protected void initializeWriter(BufferedWriter writer) throws IOException {
		// noop
	}

	@Override
	protected String createIdentifier() {
		// create empty identifier
		return "";
	}

	@Override
	public String getExportsUniqueIdentifyingField() {
		return excelExportsUniqueIdentifyingField;
	}

	protected void initializeSheet() {
		if (currentInstanceValues == null || currentInstanceValues.isEmpty())
			return;

		// The check counts the instance's values, not the header cells actually created.
		if (currentInstanceValues.size() > MAX_COLUMNS_COUNT) {
			EventBus.publish(new DebugLogAppendEvent(
					formName + ": Cannot export more than " + MAX_COLUMNS_COUNT + " columns into Excel. "
							+ currentInstanceValues.size() + " were supposed to be exported; "
							+ "please configure the export options selecting less fields."));
			EventBus.publish(new StatusFailedEvent());
			enabled = false;

			return;
		}

		try {

			Row headerRow;

			// New mode puts the key column at 0, then one column per element in list order,
			// skipping the element whose header equals the key name. Example: key id and headers
			// id, name, age give id=0, name=1, age=2, with name and age keyed by createID rather
			// than header text.
			if (status == EXCEL_EXPORT_NEW) {
				headerRow = sheet.createRow(0);

				// unique identifying field
				headerRow.createCell(0).setCellValue(getKeyColumnName());
				columnIndexes.put(getKeyColumnName(), 0);

				int i = 1;

				for (DataElement element : currentInstanceValues) {

					if (element.getHeader().equals(getKeyColumnName()))
						continue;

					String id = element.createID();
					headerRow.createCell(i).setCellValue(element.getHeader());
					columnIndexes.put(id, i);

					++i;
				}

			} else if (status == EXCEL_EXPORT_UPDATE) {

				// Update mode reads headers from row 0, creating the row when the sheet has none.
				headerRow = sheet.getRow(0);
				if (headerRow == null) {
					headerRow = sheet.createRow(0);
				}

				int i = 0;

				// Reads consecutive header cells from column 0, stopping at the first missing,
				// non-string or blank one. Key and status headers match case-insensitively after
				// trimming; others must equal an element id, or the header a new sheet gave it.
				while (headerRow.getCell(i) != null && headerRow.getCell(i).getCellType() == CellType.STRING) {

					String header = headerRow.getCell(i).getStringCellValue();
					if (StringUtils.isBlank(header))
						break;

					String columnIndexKey = findColumnIndexKey(header.trim());
					if (header.trim().equalsIgnoreCase(getKeyColumnName()))
						columnIndexes.put(getKeyColumnName(), i);
					else if (header.trim().equalsIgnoreCase(STATUS_COLUMN))
						columnIndexes.put(STATUS_COLUMN, i);
					else if (columnIndexKey != null)
						columnIndexes.put(columnIndexKey, i); // in case new
																// fields have
																// been added to
																// form

					++i;
				}

				// No header matched anything, so the sheet is treated as new: the mode switches
				// and the header is rebuilt in row 0 by recursing once.
				if (columnIndexes.isEmpty()) { // in case someone deleted the
												// status column header row
												// manually
					status = EXCEL_EXPORT_NEW;
					initializeSheet();

					return;
				}

				// Elements without a matching header get columns appended after the last header
				// read, titled with their id rather than their header text. Example: headers in
				// columns 0 to 4 leave i at 5, so the first added field goes to column 5.
				for (DataElement element : currentInstanceValues) {

					String id = element.createID();
					if (!columnIndexes.containsKey(id)) {
						// there's a new column that has been added to the form
						// after
						// the initial excel export

						Cell cell = headerRow.getCell(i);

						if (cell == null) {
							cell = headerRow.createCell(i);
						}

						cell.setCellValue(id);
						columnIndexes.put(id, i);

						++i;
					}

				}

			}

		} catch (Exception e) {
			// Any failure while laying out the header disables the visitor for the rest of the run
			// after logging the exception.
			e.printStackTrace();
			EventBus.publish(new DebugLogAppendEvent(formName + ": Cannot export data due to the following error."));
			EventBus.publish(new DebugLogAppendEvent(e));
			EventBus.publish(new StatusFailedEvent());
			enabled = false;
		}

	}

	/**
	 * Linear scan over the current values: the id of the element whose id or header is in the
	 * cell, or null.
	 */
	private String findColumnIndexKey(String header) {
		// The first element whose id or header equals the text wins; callers pass the trimmed
		// header.
		for (DataElement element : currentInstanceValues) {
			String id = element.createID();
			if (header.equals(id) || header.equals(element.getHeader())) {
				return id;
			}
		}

		return null;
	}

	protected void prepareInstanceId(String instanceId) throws ExportException {
		// Assumes initializeSheet mapped the key column; unboxing a missing entry throws, which
		// finalizeCurrentInstance catches and reports.
		int keyColumnIndex = this.columnIndexes.get(getKeyColumnName());

		if (status == EXCEL_EXPORT_NEW) {
			// Scans for a row already holding this key; when found, the instance's values
			// overwrite that row's cells.
			if (allowEditingExistingRows()) {
				// check if the id exists in Excel; in case of additional fields
				// added,
				// we may want to include those data even if the instance has
				// been included in the Excel sheet

				int id = getExistingRowIndex(instanceId, keyColumnIndex);
				if (id != -1) {
					instancesStates.put(instanceId, true);
					currentRow = id;
					return;
				}
			}

			// new row if already existing row is not allowed to be edited or is
			// not found; it goes after the last row, as currentRow may point at an edited one
			currentRow = sheet.getLastRowNum() + 1;
			addANewRow(currentRow, instanceId, keyColumnIndex);

		} else if (status == EXCEL_EXPORT_UPDATE) {
			// Scans down from row 0 until the first missing row, missing key cell or blank key; a
			// key cell holding a non-string value makes getStringCellValue throw.
			int row = 0;
			while (true) {
				if (sheet.getRow(row) == null || sheet.getRow(row).getCell(keyColumnIndex) == null)
					break;

				String id = sheet.getRow(row).getCell(keyColumnIndex).getStringCellValue();
				if (StringUtils.isBlank(id)) // the cell has been erased before
					break;

				if (id.trim().equals(instanceId)) {
					// A match either becomes the row to write or, when editing is not allowed, is
					// marked false so its fields are skipped.
					if (allowEditingExistingRows()) {
						instancesStates.put(instanceId, true);
						currentRow = row;
					} else {
						instancesStates.put(instanceId, false);
					}
					return;
				}

				++row;
			}

			// add a new row
			currentRow = row;
			addANewRow(currentRow, instanceId, keyColumnIndex);
		}

	}

	@Override
	protected void finalizeCurrentInstance() {
		if (!enabled)
			return;

		// Skips instances with no id or no values, so only an instance with values can trigger the
		// header build.
		if (currentInstanceId == null || currentInstanceValues == null || currentInstanceValues.isEmpty())
			return;

		// The header and column map come from the first instance that has values.
		if (!sheetInitialized) {
			initializeSheet();
			sheetInitialized = true;
		}

		try {
			prepareInstanceId(currentInstanceId);

			for (DataElement element : currentInstanceValues) {

				String id = element.createID();
				String value = element.getValue();

				// write the data
				Boolean parsedRow = instancesStates.get(currentInstanceId);

				// Identity comparison holds because autoboxed true and false are the Boolean.TRUE
				// and Boolean.FALSE constants.
				if (parsedRow == Boolean.TRUE) {
					Integer index = columnIndexes.get(id);

					if (index != null) {
						Row row = sheet.getRow(currentRow);

						Cell cell = row.getCell(index);

						if (cell == null) {
							cell = row.createCell(index);
						}

						cell.setCellValue(value);
					} else {
						// A missing column reports a failure for that field, but the remaining
						// fields are still written.
						EventBus.publish(new DebugLogAppendEvent("Could not find the column of " + id));
						EventBus.publish(new StatusFailedEvent());
					}

				} else if (parsedRow == Boolean.FALSE) {
					continue;
				} else {
					// Reached when prepareInstanceId recorded no state for this instance.
					EventBus.publish(new DebugLogAppendEvent(
							"Excel export could not handle field '" + id + "' of instance " + currentInstanceId));
					EventBus.publish(new StatusFailedEvent());
				}
			}

			onRowExported();

		} catch (Exception e) {
			e.printStackTrace();
			EventBus.publish(
					new DebugLogAppendEvent(formName + ": Cannot export to Excel due to the following error."));
			EventBus.publish(new DebugLogAppendEvent(e));
			EventBus.publish(new StatusFailedEvent());
		}

	}

	/**
	 * Same scan as update mode in prepareInstanceId, from row 0 up to the first missing or blank
	 * key; returns -1 when no key matches.
	 */
	private int getExistingRowIndex(String instanceId, int keyColumnIndex) {
		int row = 0;
		while (true) {
			if (sheet.getRow(row) == null || sheet.getRow(row).getCell(keyColumnIndex) == null)
				break;

			String id = sheet.getRow(row).getCell(keyColumnIndex).getStringCellValue();
			if (StringUtils.isBlank(id)) // the cell has been erased before
				break;

			if (id.trim().equals(instanceId)) {
				return row;
			}

			++row;
		}

		return -1;
	}

	private void addANewRow(int newRow, String instanceId, int keyColumnIndex) {
		// Reuses a row already present at that index, as a gap row in update mode may still hold
		// other cells.
		Row row = sheet.getRow(newRow);

		if (row == null) {
			row = sheet.createRow(newRow);
		}

		Cell cell = row.getCell(keyColumnIndex);

		if (cell == null) {
			cell = row.createCell(keyColumnIndex);
		}

		cell.setCellValue(instanceId);

		// Every added row is writable, whatever allowEditingExistingRows returns.
		instancesStates.put(instanceId, true);

		++addedRowsCount;
	}

	@Override
	protected void finalizeFiles(String fileEnd) {
		// Nothing is saved when the latest values are null or empty.
		if (currentInstanceValues == null || currentInstanceValues.isEmpty())
			return;

		FileOutputStream fileOut = null;

		try {
			// The whole workbook is written over the file, including rows loaded in update mode.
			fileOut = new FileOutputStream(excelFile);

			workbook.write(fileOut);

			// With added rows a progress event reports their count; with none, onExportCompleted
			// runs instead.
			if (addedRowsCount > 0) {
				EventBus.publish(new ExportProgressEvent(this.itemDefinition,
						"Excel export added " + addedRowsCount + " more instances."));
			} else {
				onExportCompleted();
			}

		} catch (Throwable e) {
			e.printStackTrace();
			EventBus.publish(
					new DebugLogAppendEvent(formName + ": Cannot export to Excel due to the following error."));
			EventBus.publish(new DebugLogAppendEvent(e));
			EventBus.publish(new StatusFailedEvent());
		} finally {
			// closeQuietly also covers a failed open, where fileOut is still null.
			IOUtils.closeQuietly(fileOut);
		}
	}

	@Override
	protected List<String> getSelectedFields(String formId) {
		// Ignores the argument and returns the fields read in afterInitialization.
		return excelExportsSelectedFields;
	}

	/**
	 * Four placeholders, filled by createExcelMigrationWarning in the order new file, old file,
	 * new file, old file.
	 */
	private static final String excelMigrationWarningFormat = "Exported data to \"%s\"," + ClientUtils.LINE_SEPARATOR
			+ "but \"%s\" already existed" + ClientUtils.LINE_SEPARATOR
			+ "(perhaps exported from an earlier version of TorlaTro)."
			+ ClientUtils.LINE_SEPARATOR + "If you want to merge with that old data, please:"
			+ ClientUtils.LINE_SEPARATOR + "" + ClientUtils.LINE_SEPARATOR
			+ "1. Delete the \"%s\" just exported." + ClientUtils.LINE_SEPARATOR
			+ "2. Open \"%s\" and \"Save as...\" .xlsx format." + ClientUtils.LINE_SEPARATOR
			+ "3. Re-run the export." + ClientUtils.LINE_SEPARATOR + "" + ClientUtils.LINE_SEPARATOR
			+ "That will merge new data with your old data.";

	private String createExcelMigrationWarning(String newFilename, String oldFilename) {
		return String.format(excelMigrationWarningFormat, newFilename, oldFilename, newFilename, oldFilename);
	}

}
