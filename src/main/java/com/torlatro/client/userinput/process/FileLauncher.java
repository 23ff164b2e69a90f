package com.torlatro.client.userinput.process;

import java.io.File;

/**
 * Runs the files of a folder, e.g. the processing scripts to run after an export.
 */
public interface FileLauncher {

    /**
     * Runs each file of the directory in turn. A missing directory does nothing.
     */
    void executeFiles(File directory);
}
