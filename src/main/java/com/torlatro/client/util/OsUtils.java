/*
 * Probes the running environment: the operating system and Java version as OS and Java constants,
 * whether a Python 2 install works, which fonts exist, and opening a file with the desktop's
 * default handler. Unknown operating systems or Java versions raise exceptions rather than falling
 * back to a default.
 */
package com.torlatro.client.util;

import com.torlatro.client.xlsform.PythonNotAvailableException;
import com.torlatro.commons.utils.StreamGobbler;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class OsUtils {

	public static OS getOS() {
		String osName = System.getProperty("os.name").toLowerCase();

		// Checked in this order on the lowercased os.name: "Windows" gives WINDOWS, "Mac OS X"
		// gives MAC and "Linux" matches "nux".
		if (osName.contains("win")) {
			return OS.WINDOWS;
		} else if (osName.contains("mac")) {
			return OS.MAC;
		} else if (osName.contains("nix") || osName.contains("nux")) {
			return OS.UNIX_LINUX;
		} else {
			throw new IllegalStateException("Unsupported OS: " + osName);
		}
	}

	public static Java getJavaSpecification() throws UnsupportedJavaSpecificationException {
		String javaSpec = System.getProperty("java.specification.version");

		for (Java java : Java.values()) {
			if (java.getSpec().equals(javaSpec)) {
				return java;
			}
		}
		throw new UnsupportedJavaSpecificationException(javaSpec);
	}

	public static void openLocation(File location) throws IOException {
		// Without desktop support the call silently does nothing.
		if (Desktop.isDesktopSupported()) {
			Desktop.getDesktop().open(location);
		}
	}

	public static void checkPythonInstallation() throws PythonNotAvailableException {
		List<String> supportedVersions = Arrays.asList("2.");
		try {
			// Both streams are drained on separate threads so the process cannot block on a full
			// pipe.
			Process exec = Runtime.getRuntime().exec(new String[] { "python", "--version" });

			StreamGobbler errorGobbler = new StreamGobbler(exec.getErrorStream());
			errorGobbler.start();

			StreamGobbler outputGobbler = new StreamGobbler(exec.getInputStream());
			outputGobbler.start();

			boolean success = false;
			try {
				int returnCode = exec.waitFor();
				success = returnCode == 0;
				// Join both readers before destroy closes the streams, so the output is complete.
				outputGobbler.join();
				errorGobbler.join();
			} finally {
				try {
					exec.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			List<String> output = new ArrayList<String>();
			output.addAll(outputGobbler.getContent());
			// Stderr is included because Python 2 prints its version there.
			output.addAll(errorGobbler.getContent());

			String pythonVersionString = StringUtils.join(output, ClientUtils.LINE_SEPARATOR);

			// A nonzero exit code is reported with the collected output as the message.
			if (success == false) {
				throw new PythonNotAvailableException(pythonVersionString);
			}

			String PYTHON = "python";
			if (pythonVersionString.toLowerCase().startsWith(PYTHON) == false) {
				throw new PythonNotAvailableException(pythonVersionString);
			} else {

				// For "Python 2.7.18" this leaves "2.7.18", which starts with the supported prefix
				// "2.", so the method returns.
				String versionNumber = pythonVersionString.substring(PYTHON.length());
				versionNumber = versionNumber.trim();

				for (String supportedVersion : supportedVersions) {
					if (versionNumber.startsWith(supportedVersion)) {
						return;
					}
				}
				throw new PythonNotAvailableException("Your Python version (" +versionNumber +") is not supported.");
			}

		} catch (Exception e) {
			// Exceptions thrown above pass through unchanged; any other failure, such as python
			// not being on the path, is wrapped with its message.
			if (e instanceof PythonNotAvailableException) {
				throw (PythonNotAvailableException) e;
			} else {
				e.printStackTrace();
				throw new PythonNotAvailableException("Your system reported: " + e.getMessage());
			}

		}
	}

	public static boolean fontExists(String fontName) {
		String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (String font : fonts) {
			// Exact, case-sensitive match against the installed family names.
			if (font.equals(fontName)) {
				return true;
			}
		}
		System.out.println("The font " + fontName + " is not installed in this system.");
		return false;
	}
}
