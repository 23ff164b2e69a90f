package com.torlatro.client.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.vellalia.briefcase.model.FileSystemException;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * Some helper methods for creating external drive-related files and
 * directories.
 *
 */
public final class ExternalDriveUtils {
  private static final String EXTERNAL_SYNC_DIR = "TorlaTro Client Sync";

  private static final int FAT_TIME_PRECISION_MS = 2000; // FAT file systems store times in 2000 ms steps
  
  /**
   * Gets the directory handle for the directory where all data from the
   * TorlaTro server will be placed under on the external drive.
   *
   * @param externalDrivePath
   *          the path of the external drive on the current laptop
   * @return a file handle pointing to the path on the external drive where form
   *         data is placed
   */
  public static File getExternalSyncDir(final String externalDrivePath) {
    return new File(externalDrivePath, EXTERNAL_SYNC_DIR);
  }

  /**
   * Creates the form directory on the external drive.
   *
   * @param externalDrivePath
   *          the path of the external drive
   * @param formName
   *          the name of the form to create the directory for
   * @param formId
   *          the "formId" of the form
   * @param inNewPlace
   *          true if the form is kept in the new place (folder named by form ID)
   * @return the created or existing directory for the form on the external
   *         drive
   */
  public static File getFormDirectory(final String externalDrivePath, final String formName,
      final String formId, final boolean inNewPlace) throws FileSystemException {

    final File formsFolder =
        FileSystemUtils.determineFormsFolder(getExternalSyncDir(externalDrivePath),
            inNewPlace);
    final File formFolder =
        FileSystemUtils.getFormDirectory(formsFolder, formName, formId, inNewPlace,
            true);

    try {
      // Creates missing parents and succeeds if the directory already exists; fails if a file has
      // that name.
      FileUtils.forceMkdir(formFolder);
    } catch (IOException e) {
      throw new FileSystemException("Unable to create directory: " + formFolder.getAbsolutePath()
          + ". Reason: " + e.getMessage());
    }

    return formFolder;
  }

  /**
   * Creates the dataset directory on the external drive.
   *
   * @param externalDrivePath
   *          the path of the external drive
   * @param datasetId
   *          the datasetId
   * @param versionString
   *          the version string of the form
   * @return the created or existing directory for the dataset on the external
   *         drive
   */
  public static File getDatasetDirectory(final String externalDrivePath, final String datasetId,
      final String versionString) throws FileSystemException {

    final File datasetsFolder = FormUtils.getDatasetsFolder(getExternalSyncDir(externalDrivePath));
    final File datasetFolder = FormUtils.getDatasetDirectory(datasetsFolder, datasetId, true);

    try {
      // Same contract as getFormDirectory: an existing directory is kept, and failure becomes a
      // FileSystemException.
      FileUtils.forceMkdir(datasetFolder);
    } catch (IOException e) {
      throw new FileSystemException("Unable to create directory: " + datasetFolder.getAbsolutePath()
          + ". Reason: " + e.getMessage());
    }

    return datasetFolder;
  }

  /**
   * Syncs a target directory to a source directory.
   */
  public static void syncDirectory(File sourceIndir, File targetOutdir) throws FileSystemException {
    filesync(sourceIndir,targetOutdir);
  }
    
  /**
   * One-way mirror: the source is authoritative. Target entries missing from the source are
   * deleted, and files are copied only when they look different.
   */
  public static void filesync(File sourceIndir, File targetOutdir) throws FileSystemException {
      
      if(sourceIndir.isDirectory()) {
    	  // sync directory
        if(!targetOutdir.exists()) {
        	// path does not exist, this is easy
          if(!targetOutdir.mkdirs()) throw new FileSystemException("Could not create path: "+targetOutdir);
        } else if(!targetOutdir.isDirectory()) {
          // it is a file, delete and create path
          if(!targetOutdir.delete()) throw new FileSystemException("Could not delete file: "+targetOutdir);
          // A plain file where a directory belongs is replaced by the directory.
          if(!targetOutdir.mkdirs()) throw new FileSystemException("Could not create path: "+targetOutdir);
        }
        // path exists, make sure any files that are there that are no longer in source are removed
        String[] sourcefiles = sourceIndir.list();
        // create a set so we can run a "contains" command on a string object
        Set sourceset = new HashSet(Arrays.asList(sourcefiles)); 
        // reference the files in target, and check them against source
        File[] targetfiles = targetOutdir.listFiles();
        // Stale target entries are removed before copying, so after the loop the target's names
        // are a subset of the source's.
        for(File targetfile : targetfiles) {
          if(!sourceset.contains(targetfile.getName())) {
            // recursively delete
            deleteAndRecurse(targetfile);
          }
        }
        // now sync each file in source to target
        for(String sourcefile : sourcefiles) {
          // Recurses per entry, so nested directories are mirrored the same way.
          filesync(new File(sourceIndir, sourcefile), new File(targetOutdir, sourcefile));
        }
      } else {
        // A directory where a file belongs is deleted first, so the copy below can create the
        // file.
        if (targetOutdir.exists() && targetOutdir.isDirectory()) {
          deleteAndRecurse(targetOutdir);
        }
        if(targetOutdir.exists()) {
          // check date and size to verify same
          long sourceTime = (sourceIndir.lastModified() / FAT_TIME_PRECISION_MS);
          long targetTime = (targetOutdir.lastModified() / FAT_TIME_PRECISION_MS);
          // A source time under 2 s, including 0 for an unknown time, always forces a copy, as
          // does any size difference.
          if(sourceTime == 0 || sourceTime != targetTime || sourceIndir.length() != targetOutdir.length()) {
            try {
              // commons-io copyFile keeps the source's modification date, which lets the next sync
              // see the files as equal.
              FileUtils.copyFile(sourceIndir, targetOutdir);
            } catch (IOException e) {
              throw new FileSystemException("Unable to copy file " + sourceIndir.getAbsolutePath()
              + " to " + targetOutdir.getAbsolutePath());
            }
          }
        } else {
          // destination doesn't exist, make it
          try {
            FileUtils.copyFile(sourceIndir, targetOutdir);
          } catch (IOException e) {
            throw new FileSystemException("Unable to copy file " + sourceIndir.getAbsolutePath()
            + " to " + targetOutdir.getAbsolutePath());
          }
        }
      }
    }
    
  /**
   * Deletes depth-first, children before parents, because a non-empty directory cannot be deleted.
   */
  public static void deleteAndRecurse(File targetfile) throws FileSystemException {
    if(targetfile.isDirectory()) {
      // recurse and delete all of the children
      File[] children = targetfile.listFiles();
      // listFiles returns null if the directory cannot be listed; the delete below then fails and
      // throws.
      if(children != null) {
        for(File child : children) {
          deleteAndRecurse(child);
        }
      }
    }
    
    // now delete the file
    if(targetfile.exists() && !targetfile.delete()) {
      throw new FileSystemException("Unable to delete: "+targetfile);
    }
    
  }
}
