package com.torlatro.client.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Returns true if the filename doesn't start with "." (the convention for hidden files).
 */
public class MediaFilesFilenameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String filename) {
		// The directory is ignored. Only the name's first character decides.
		return !filename.startsWith(".");
	}
}
