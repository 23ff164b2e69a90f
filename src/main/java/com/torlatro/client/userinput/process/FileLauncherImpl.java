/*
 * Runs every plain, visible file of a folder in sorted order, each to completion before the next.
 * executeFiles filters and sorts the files, and executeFile publishes a status event and asks
 * createCommand for a command. With no command, the file is opened through the desktop; otherwise
 * a process is started in the file's folder and waited for. StreamGobbler threads gather both
 * output streams, and the output is logged once the process ends. The exit code chooses between
 * the success and failure events, and a failure on one file never stops the next.
 */
package com.torlatro.client.userinput.process;

import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.event.FileExecutionFailedEvent;
import com.torlatro.client.event.FileExecutionStatusEvent;
import com.torlatro.client.event.FileExecutionSucceededEvent;
import com.torlatro.client.util.OS;
import com.torlatro.client.util.OsUtils;
import com.torlatro.commons.utils.StreamGobbler;

import java.awt.Desktop;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bushe.swing.event.EventBus;

/**
 * Runs the files of a folder one after the other, in name order: shell scripts with sh, batch
 * files with cmd on Windows, executables directly, and any other file with the program the desktop
 * opens it with. Each run is reported through FileExecution*Events.
 */
public class FileLauncherImpl implements FileLauncher {

    @Override
    public void executeFiles(File directory) {
        // A missing path or a plain file runs nothing and publishes no event.
        if (!directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        // File compares by pathname, so within one folder this is name order, for example
        // 01-clean.sh before 02-upload.sh. Case sensitivity follows the platform's path
        // comparison.
        Arrays.sort(files);
        for (File file : files) {
            // sub-folders and hidden files (e.g. .DS_Store) are not run
            if (file.isFile() && !file.isHidden()) {
                executeFile(file);
            }
        }
    }

    private void executeFile(File file) {
        String name = file.getName();
        EventBus.publish(new FileExecutionStatusEvent("Running " + name + "..."));
        try {
            List<String> command = createCommand(file);
            if (command == null) {
                // Not a program: hand it to the program the desktop opens it with.
                Desktop.getDesktop().open(file);
                // Desktop.open only hands the file over, so this success does not mean the opened
                // program has finished.
                EventBus.publish(new FileExecutionSucceededEvent("Opened " + name + "."));
                return;
            }

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // The working directory is the file's own folder, so relative paths inside a script
            // resolve there.
            processBuilder.directory(file.getParentFile());
            Process process = processBuilder.start();
            // Closing stdin at once means a script that reads input sees end of input instead of
            // waiting for it.
            process.getOutputStream().close();

            // Both streams are drained so that the process cannot stall on a full pipe.
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream());
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream());
            outputGobbler.start();
            errorGobbler.start();

            // This blocks the launching thread until the process ends; there is no timeout.
            int exitCode = process.waitFor();
            // Joining after waitFor ensures all output has been read before it is logged.
            outputGobbler.join();
            errorGobbler.join();

            // Standard output and error output are concatenated, not interleaved in time order.
            String output = (outputGobbler.getContentAsString() + errorGobbler.getContentAsString()).trim();
            if (StringUtils.isNotEmpty(output)) {
                EventBus.publish(new DebugLogAppendEvent(name + " output:" + System.lineSeparator() + output));
            }
            if (exitCode == 0) {
                EventBus.publish(new FileExecutionSucceededEvent(name + " ran successfully."));
            } else {
                EventBus.publish(new FileExecutionFailedEvent(name + " failed with exit code " + exitCode + "."));
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that code further up this thread can still see it.
            Thread.currentThread().interrupt();
            EventBus.publish(new FileExecutionFailedEvent("Running " + name + " was interrupted."));
        } catch (Exception e) {
            EventBus.publish(new DebugLogAppendEvent(e));
            EventBus.publish(new FileExecutionFailedEvent("Could not run " + name + ": " + e.getMessage()));
        }
    }

    /**
     * @return the command that runs the file, or null if the file is not a program
     */
    private List<String> createCommand(File file) {
        String path = file.getAbsolutePath();
        String lowerCaseName = file.getName().toLowerCase();
        boolean windows = OsUtils.getOS() == OS.WINDOWS;

        // .sh files run through sh on every OS, so they need no executable bit.
        if (lowerCaseName.endsWith(".sh")) {
            return Arrays.asList("sh", path);
        }
        // cmd /c runs the batch file and then exits. Outside Windows, .bat and .cmd files fall
        // through to the checks below.
        if (windows && (lowerCaseName.endsWith(".bat") || lowerCaseName.endsWith(".cmd"))) {
            return Arrays.asList("cmd", "/c", path);
        }
        // On Windows only .exe files run directly. Elsewhere the executable permission decides,
        // for example a chmod +x binary or a script with its own interpreter line.
        if (windows ? lowerCaseName.endsWith(".exe") : file.canExecute()) {
            return Arrays.asList(path);
        }
        // Example: a PDF, or a non-executable .bat outside Windows, is opened through the desktop.
        return null;
    }
}
