/*
 * Unpacks a zip archive into a new folder beside it, named after the archive minus its last four
 * characters, and returns that folder. Each entry's target path is resolved canonically and
 * rejected if it lands outside that folder. Parent folders are created as needed and files are
 * copied through a fixed buffer. Any entry whose name ends in ".zip" is then unpacked the same way
 * into its own sibling folder, recursively.
 */
package com.torlatro.client.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public final class ZipUtils {

    public static File extractFolder(File zipFile) throws IOException {
        final int BUFFER_SIZE = 2048;
        // extract into a sibling folder named after the zip file, without its extension
        String fileName = zipFile.getName();
        ZipFile zip = new ZipFile(zipFile);
        // Drops the last four characters, assuming a ".zip"-style suffix: "forms.zip" gives
        // "forms".
        String newPath = fileName.substring(0, fileName.length() - 4);
        File newSubdir = new File(zipFile.getParent(), newPath);
        // forceMkdir accepts a folder that already exists, so files with the same names from an
        // earlier extraction are overwritten.
        FileUtils.forceMkdir(newSubdir);
        // The canonical form resolves ".." and links, so the containment test below compares real
        // locations.
        String basePath = newSubdir.getCanonicalPath();
        // the archive is closed however the extraction ends
        try {
            Enumeration<? extends ZipEntry> baseFilesEnum = zip.entries();
            while (baseFilesEnum.hasMoreElements()) {
                ZipEntry entry = baseFilesEnum.nextElement();
                String newFileName = entry.getName();
                File destinationFilePath = new File(newSubdir, newFileName);
                String destinationPath = destinationFilePath.getCanonicalPath();
                // An entry such as "../x.txt" resolves outside basePath and aborts the whole
                // extraction with an IOException; files already written stay on disk. Requiring
                // the separator after basePath stops a sibling such as "forms2" from passing as a
                // child of "forms".
                if (!destinationPath.equals(basePath)
                    && !destinationPath.startsWith(basePath + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + newFileName);
                }

                // Only the parent is created, so a directory entry with no files under it produces
                // no folder of its own.
                FileUtils.forceMkdir(destinationFilePath.getParentFile());
                if (!entry.isDirectory()) {
                    // Writing the file to the destination
                    BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
                    int bytesRead;
                    // establish buffer for writing file
                    byte data[] = new byte[BUFFER_SIZE];

                    // write the current file to the destination
                    FileOutputStream fos = new FileOutputStream(destinationFilePath);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);

                    // read/write all the bytes from the zip file; both streams are closed however
                    // the copy ends
                    try {
                        while ((bytesRead = is.read(data, 0, BUFFER_SIZE)) != -1) {
                            dest.write(data, 0, bytesRead);
                        }

                        dest.flush();
                    } finally {
                        dest.close();
                        is.close();
                    }

                }

                // The nested archive has already been written to disk, so it is extracted into a
                // folder next to it and is also kept.
                if (newFileName.endsWith(".zip")) {
                    // extract it
                    ZipUtils.extractFolder(destinationFilePath);
                }

            }
        } finally {
            zip.close();
        }
        return newSubdir;
    }

}
