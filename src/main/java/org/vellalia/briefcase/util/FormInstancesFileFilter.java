/*
 * Narrows a form's instances-folder listing to visible sub-folders, so stray files and hidden
 * folders never count as submissions.
 */
package org.vellalia.briefcase.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the entries of a form's instances folder that hold a submission: the folders that are
 * not hidden.
 */
public class FormInstancesFileFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		return file.isDirectory() && !file.isHidden();
	}
}
