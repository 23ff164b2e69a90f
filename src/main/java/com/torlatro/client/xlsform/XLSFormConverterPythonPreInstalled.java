/*
 * Converts forms by running tcXLSXForm.py with the python command found on the path. The converter
 * bundle is a classpath resource whose name contains the configured commons version. The base
 * class extracts that bundle once, and the script runs with PYTHONPATH set to the extracted folder
 * so it can import its packaged modules.
 */
package com.torlatro.client.xlsform;

import com.torlatro.client.util.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XLSFormConverterPythonPreInstalled extends XLSFormConverterBase implements XLSFormConverter {

	@Override
	protected InputStream getPyxformInputStream() throws PyxformNotAvailableException {
		// The leading slash makes getResourceAsStream resolve the name from the classpath root
		// rather than this class's package. A null stream means the resource is not packaged.
		String packagedPyxformFilename = "/scto-commons-py-" + Config.getCommonsCodeBaseVersion() + "-default.zip";
		InputStream packagedPyxformZip = this.getClass().getResourceAsStream(packagedPyxformFilename);
		if (packagedPyxformZip == null)
			throw new PyxformNotAvailableException(packagedPyxformFilename);

		return packagedPyxformZip;
	}

	@Override
	public FormConversionResult convertForm(File formData) throws IOException, InterruptedException {
		String pyxformLocation = null;

		try {
			pyxformLocation = getPyxformLocation().getAbsolutePath();
		} catch (PyxformNotAvailableException e) {
			// Here a missing module becomes an IOException, whereas the add-on converter turns the
			// same case into an InterruptedException.
			throw new IOException("Client is missing a required module for offline validation: " + e.getMessage());
		}

		File formDefinitionOutputFile = File.createTempFile("xform", ".xml");

		// memory limit (500 MB) and time limit (seconds) for the converter
		String[] command = {"python",
						pyxformLocation + "/tcXLSXForm.py",
						formData.getAbsolutePath(),
						formDefinitionOutputFile.getAbsolutePath(),
						String.valueOf(524288000L),
						String.valueOf(1200L),
						""};

		// When exec is given an environment array, the child receives only those variables, so
		// getPythonEnv copies the whole current environment rather than listing just PYTHONPATH.
		String[] pythonEnv = getPythonEnv(pyxformLocation);

		Process converterProcess = Runtime.getRuntime().exec(command, pythonEnv);

		return createFormConversionResult(converterProcess, formDefinitionOutputFile);
	}

	/**
	 * Copies the current environment and sets PYTHONPATH, replacing any inherited value. For
	 * example, a location of /tmp/p1 gives the entry PYTHONPATH=/tmp/p1.
	 */
	protected static String[] getPythonEnv(String pyxformLocation) {
		Map<String, String> environment = new HashMap<String, String>(System.getenv());
		environment.put("PYTHONPATH", pyxformLocation);
		return mapToStringArray(environment);
	}

	/**
	 * Builds the KEY=value strings that Runtime.exec expects. Their order follows HashMap
	 * iteration and carries no meaning.
	 */
	private static String[] mapToStringArray(Map<String, String> map) {
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String, String> entry : map.entrySet())
			list.add(entry.getKey() + "=" + entry.getValue());
		return list.toArray(new String[map.size()]);
	}
}
