/*
 * Only one export format exists, comma-separated values.
 */
package org.vellalia.briefcase.model;

/**
 * The format of a form data export.
 */
public enum ExportType {
	CSV
}
