/*
 * Converts forms with the add-on's executable. getPyxformInputStream gives the base class the
 * add-on zip, first offering a download dialog when the zip is not current. convertForm makes the
 * base extract that zip once and runs the executable from the extracted folder. The executable
 * gets the form path, a temporary output path and the memory and time limits. The finished process
 * then goes back to the base class, which builds the result.
 */
package com.torlatro.client.xlsform;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class XLSFormConverterAddonImpl extends XLSFormConverterBase implements XLSFormConverter {

	private final Window parentWindow;
	private final PyxformAddon pyxformAddon;

	public XLSFormConverterAddonImpl(Window parentWindow, PyxformAddon pyxformAddon) {
		this.parentWindow = parentWindow;
		this.pyxformAddon = pyxformAddon;
	}

	/**
	 * After a download the status is checked again, because download returning true does not by
	 * itself show that the required version is now on disk. A file that vanishes between that
	 * check and opening it surfaces as an unchecked RuntimeException.
	 */
	@Override
	protected InputStream getPyxformInputStream() throws PyxformNotAvailableException {
		try {
			if (pyxformAddon.getPyxformAddonStatus().equals(PyxformAddonStatus.DOWNLOADED_UPDATED))
				return new FileInputStream(pyxformAddon.getAddonFile());

			if (!AddonDownloaderDialog.download(pyxformAddon, parentWindow) ||
							!pyxformAddon.getPyxformAddonStatus().equals(PyxformAddonStatus.DOWNLOADED_UPDATED)) {
				throw new PyxformNotAvailableException(pyxformAddon.getRequiredFilename());
			}

			File pyxformZip = pyxformAddon.getAddonFile();
			return new FileInputStream(pyxformZip);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public FormConversionResult convertForm(File formData) throws IOException, InterruptedException {

		File pyxformLocation = null;
		try {
			pyxformLocation = getPyxformLocation();
		} catch (PyxformNotAvailableException e) {
			// Rethrown as InterruptedException so it fits the method's declared throws clause. The
			// original message (the required filename) is kept.
			throw new InterruptedException("A required module was not downloaded: " + e.getMessage());
		}

		File converterExecutable = new File(pyxformLocation, pyxformAddon.getExecutableFile());

		// The output file is created before the converter runs. The base class hands it back in
		// the result when the exit code is 0.
		File formDefinitionOutputFile = File.createTempFile("xform", ".xml");

		// memory limit (500 MB) and time limit (seconds) for the converter
		String[] command = {
						converterExecutable.getAbsolutePath(),
						formData.getAbsolutePath(),
						formDefinitionOutputFile.getAbsolutePath(),
						String.valueOf(524288000L),
						String.valueOf(1200L),
						""};

		Process converterProcess = Runtime.getRuntime().exec(command);

		return createFormConversionResult(converterProcess, formDefinitionOutputFile);
	}

}
