package com.torlatro.client.util;

import java.io.File;

/**
 * Contains helper methods for interacting with a particular device (USB or other
 * mounted device).
 *
 */
public class DeviceUtils {
  private static final String FORMS_FOLDER = "forms";

  private static final String INSTANCES_FOLDER = "instances";
  private static final String METADATA_FOLDER = "metadata";

  /**
   * Gets the file handle of the forms folder under the given baseDirectory.
   *
   * @param baseDirectory
   *          the directory to look underneath to find the forms folder
   * @return the file handle of the forms folder under the given baseDirectory
   */
  public static File getFormsFolder(final File baseDirectory) {
    // Only builds the handle: nothing is created or checked, e.g. base "/mnt/x" gives
    // "/mnt/x/forms".
    return new File(baseDirectory, FORMS_FOLDER);
  }

  /**
   * Gets the file handle of the instances folder under the given baseDirectory.
   *
   * @param baseDirectory
   *          the directory to look underneath to find the instances folder
   * @return the file handle of the instances folder under the given
   *         baseDirectory
   */
  public static File getInstancesFolder(final File baseDirectory) {
    // Handle only; the folder may not exist.
    return new File(baseDirectory, INSTANCES_FOLDER);
  }

  /**
   * Gets the file handle of the metadata folder under the given baseDirectory.
   *
   * @param baseDirectory
   *          the directory to look underneath to find the metadata folder
   * @return the file handle of the metadata folder under the given
   *         baseDirectory
   */
  public static File getMetadataFolder(final File baseDirectory) {
    // Handle only; the folder may not exist.
    return new File(baseDirectory, METADATA_FOLDER);
  }
}
