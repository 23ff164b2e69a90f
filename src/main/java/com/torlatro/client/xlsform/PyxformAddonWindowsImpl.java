/*
 * Finds the Windows validation add-on zip on disk and reports whether it is current, out of date
 * or absent. The status and file getters each call getPyxformAddonInfo, which scans the folder
 * from getLocation again on every call. It first looks for the exact versioned name built by
 * getRequiredFilename, then falls back to any zip whose name starts with the add-on prefix. No
 * result is cached, so two calls can disagree if files change between them.
 */
package com.torlatro.client.xlsform;

import com.torlatro.client.util.Config;

import java.io.File;
import java.io.FilenameFilter;

public class PyxformAddonWindowsImpl implements PyxformAddon {

	private static final String ADDON_FILE_NAME_PREFIX =
					"TorlaTro_Form_Validation_Add-on_Windows";
	private static final String ADDON_FILE_NAME_SUFFIX = ".zip";

	@Override
	public PyxformAddonStatus getPyxformAddonStatus() {
		return getPyxformAddonInfo().getPyxformAddonStatus();
	}

	@Override
	public File getAddonFile() {
		return getPyxformAddonInfo().getAddonFile();
	}

	@Override
	public String getExecutableFile() {
		return "tcXLSXForm.exe";
	}

	@Override
	public String getRequiredFilename() {
		// If the configured version were 2.1, this yields
		// "TorlaTro_Form_Validation_Add-on_Windows_v2.1.zip".
		String version = "_v" + Config.getWindowsAddonVersion();
		return String.format("%s%s%s",
						ADDON_FILE_NAME_PREFIX,
						version,
						ADDON_FILE_NAME_SUFFIX);
	}

	/**
	 * The exact versioned file counts as current. Failing that, any prefix match in any letter
	 * case is reported as out of date. listFiles returns null when the location is not a readable
	 * directory, and File.listFiles gives no ordering, so with several stale zips files[0] is not
	 * predictable.
	 */
	protected PyxformAddonInfo getPyxformAddonInfo() {
		File addonFile = new File(getLocation(),	getRequiredFilename());
		if (addonFile.exists())
			return new PyxformAddonInfo(PyxformAddonStatus.DOWNLOADED_UPDATED, addonFile);

		File[] files = getLocation().listFiles(
						new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								return (name.toLowerCase().startsWith(
												ADDON_FILE_NAME_PREFIX.toLowerCase()) &&
												name.toLowerCase().endsWith(
																ADDON_FILE_NAME_SUFFIX.toLowerCase()));
							}
						}
		);
		if (files != null && files.length > 0)
			return new PyxformAddonInfo(PyxformAddonStatus.DOWNLOADED_OUT_OF_DATE, files[0]);

		return new PyxformAddonInfo(PyxformAddonStatus.NOT_DOWNLOADED, null);
	}

	/**
	 * When the launch4j.exedir system property is set, it takes precedence over the working
	 * directory (user.dir).
	 */
	protected File getLocation() {
		String exeDir = System.getProperty("launch4j.exedir");
		if (exeDir != null)
			return new File(exeDir);

		String userDir = System.getProperty("user.dir");
		return new File(userDir);
	}

	/**
	 * Pairs a status with the matching file. The file is null only for NOT_DOWNLOADED.
	 */
	private static class PyxformAddonInfo {
		private final File addonFile;
		private final PyxformAddonStatus pyxformAddonStatus;

		public PyxformAddonInfo(
						final PyxformAddonStatus pyxformAddonStatus,
						final File addonFile
		) {
			this.addonFile = addonFile;
			this.pyxformAddonStatus = pyxformAddonStatus;
		}

		public File getAddonFile() {
			return addonFile;
		}

		public PyxformAddonStatus getPyxformAddonStatus() {
			return pyxformAddonStatus;
		}
	}
}
