package com.torlatro.client.util;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 * A class for representing a removable drive (USB, SD card) or an unmounted OS
 * X drive volume.
 *
 */
public class Device {
  private static final FileSystemView FILE_SYSTEM_VIEW = FileSystemView.getFileSystemView();

  private final String name;
  private final String path;

  /**
   * Constructs a device object with the given name and path.
   *
   * @param deviceName
   *          the name to associate with this device
   * @param devicePath
   *          the path that the device is mounted on
   */
  public Device(final String deviceName, final String devicePath) {
    name = deviceName;
    // Stored as given, with no check that the path exists.
    path = devicePath;
  }

  /**
   * Constructs a device object from the given {@link File}.
   *
   * @param deviceFile
   *          the file handle of the path that the device is mounted at
   */
  public Device(final File deviceFile) {
    // The name is the system display name, e.g. a volume label, and the path is made absolute.
    name = FILE_SYSTEM_VIEW.getSystemDisplayName(deviceFile);
    path = deviceFile.getAbsolutePath();

  }

  /**
   * Gets the name of this device.
   *
   * @return the name of the device
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the path to where this device is mounted.
   *
   * @return the path to where the device is mounted
   */
  public String getPath() {
    return path;
  }

  /**
   * Returns the name of the device, so that the name can be displayed in the
   * dropdown chooser.
   *
   * @return the name of the device to be displayed in the chooser
   */
  @Override
  public String toString() {
    return getName();
  }

  /**
   * Creates and returns a device with an empty name and its path set to a
   * message saying that the given OS is not supported.
   *
   * @param osName
   *          the name of the OS
   * @return a device describing the unsupported OS
   */
  public static Device getUnsupportedOSAsDevice(final String osName) {
    final String message = osName + " is not a supported platform";
    // The name is empty and the path holds a message, so this device shows no text in a chooser.
    // Its path is not a file location.
    return new Device("", message);
  }
}
