/*
 * Reads an input stream to its end on its own thread, collecting each line in a list guarded by
 * that list's monitor. run adds lines as they arrive; getContent copies them under the same lock,
 * so callers may poll while reading continues, and getContentAsString rebuilds text from that
 * copy.
 */
package com.torlatro.commons.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A thread that reads a stream (e.g. a child process's output) line by line to its end and keeps
 * the lines. Start it, join it, then read the content.
 */
public class StreamGobbler extends Thread {

    /**
     * Read once when the class loads, so every line gets the platform separator, e.g. "\r\n" on
     * Windows.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final InputStream inputStream;
    private final List<String> lines = new ArrayList<String>();

    public StreamGobbler(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public void run() {
        // The platform charset, which child processes write in.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()))) {
            String line;
            // readLine strips \n, \r or \r\n, so the original terminators are lost; a last line
            // without a terminator is still kept.
            while ((line = reader.readLine()) != null) {
                synchronized (lines) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // The stream was closed (e.g. the process was destroyed); keep what was read.
        }
    }

    /**
     * The lines read so far, without line terminators; all of them once the thread has ended.
     */
    public List<String> getContent() {
        synchronized (lines) {
            // A copy, so the caller's list does not change as reading goes on.
            return new ArrayList<String>(lines);
        }
    }

    /**
     * The lines read so far, each followed by the line separator; "" when nothing was read.
     */
    public String getContentAsString() {
        StringBuilder content = new StringBuilder();
        for (String line : getContent()) {
            content.append(line).append(LINE_SEPARATOR);
        }
        return content.toString();
    }
}
