package com.torlatro.client.export;

import java.io.IOException;

/**
 * Writes a file piece by piece; close must be called to finish the output.
 */
public interface DataExporter {

	/*
	 * Append a string to the file
	 */
	public void append(String value) throws IOException;

	/*
	 * Create a new line in the file as a line separator.
	 */
	public void newLine() throws IOException;

	/*
	 * Close the exporter to wrap up the modification
	 */
	public void close() throws IOException;

}
