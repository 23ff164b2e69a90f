/*
 * Starts KeyUniquenessTester in a child JVM with this JVM's java binary and classpath, then reads
 * its progress lines. It checks that the reported count of unique key pairs rises above the first
 * report, and always kills the child process at the end.
 */
package com.torlatro.client.util;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class KeyUniquenessTesterTest {

	@Test
	public void reportsAGrowingCountOfUniqueKeys() throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), KeyUniquenessTester.class.getName()).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
			Pattern report = Pattern.compile("Generated (\\d+) unique key pairs in [\\d.]+ minutes\\.");
			Matcher first = report.matcher(out.readLine());
			assertTrue(first.matches());
			// reports come every 6 seconds; on a busy machine the first keys may take a few reports
			int count = 0;
			// Reads at most ten further reports until one gives a nonzero count; every line must
			// still match the report format.
			for (int i = 0; i < 10 && count == 0; i++) {
				Matcher next = report.matcher(out.readLine());
				assertTrue(next.matches());
				count = Integer.parseInt(next.group(1));
			}
			// The comparison is against the first report's count, so a count that never grows
			// fails the test.
			assertTrue(count > Integer.parseInt(first.group(1)));
		} finally {
			process.destroyForcibly();
		}
	}
}
