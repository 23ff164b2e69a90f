/*
 * Launches a main class in a child JVM that uses the same java binary, classpath and preferences
 * root as the test. It waits up to 60 seconds, then returns the exit status together with the
 * captured standard output and error as text.
 */
package com.torlatro;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Runs one of the program's main classes in its own JVM, as a user would, with the test's classpath
 * and preferences folder.
 */
public final class Cli {

	public final int status;
	public final String out;
	public final String err;

	private Cli(int status, String out, String err) {
		this.status = status;
		this.out = out;
		this.err = err;
	}

	public static Cli run(Class<?> mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				"-cp", System.getProperty("java.class.path"), mainClass.getName()));
		command.addAll(Arrays.asList(args));
		// Output goes to temporary files rather than pipes, so a child that writes a lot cannot
		// stall on a full pipe buffer. The files are deleted once they are read.
		File out = File.createTempFile("out", ".txt");
		File err = File.createTempFile("err", ".txt");
		Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("still running after 60 s");
		}
		try {
			return new Cli(process.exitValue(), FileUtils.readFileToString(out, "UTF-8"), FileUtils.readFileToString(err, "UTF-8"));
		} finally {
			out.delete();
			err.delete();
		}
	}
}
