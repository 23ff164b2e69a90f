package com.torlatro.client.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Handles reading a configuration properties file and allows clients to get
 * property values by key.
 *
 */
public final class Config {

  /**
   * Static fields initialize in textual order: these two load the file first, then the later
   * "config = null" initializer clears it, so the next lookup loads the file again. A missing
   * version key throws here and fails class initialization.
   */
  public static final String APP_NAME_MAIN = "TorlaTro Sync v" + Config.getMainVersion();
  public static final String APP_NAME_FULL = "TorlaTro Sync v" + Config.getFullVersion();

  public static final String FORM_LIST_SERVER_PATH_PROPERTY = "formListPath";

  // CONSTANTS FOR LOOKING UP SPECIFIC CONFIGURATION PROPERTY VALUES:
  private static final String COMMONS_CODE_BASE_VERSION_PROPERTY = "commonsCodeBaseVersion";
  private static final String MAIN_VERSION_PROPERTY = "mainVersionLabel";
  private static final String FULL_VERSION_PROPERTY = "fullVersionLabel";
  private static final String WINDOWS_ADDON_VERSION = "windowsAddonVersion";

  /**
   * Holds the parsed properties once creating is attempted for the first time.
   */
  private static Properties config = null;

  /**
   * Gets the parsed configuration as a Properties class.
   * 
   * @return the parsed configuration as a Properties class
   */
  private static Properties getConfig() {
    // Loaded lazily on first use. If loading fails, for example because the resource is missing,
    // the error is printed and an empty Properties is kept. It is not reloaded, so later lookups
    // return defaults or throw.
    if (config == null) {
      config = new Properties();

      try {
        try (InputStream in = Config.class.getResourceAsStream("/client.conf")) {
          config.load(in);
        }
      } catch (final Throwable e) {
        e.printStackTrace();
      }
    }

    return config;
  }

  /**
   * Retrieves the configuration with the given property name.
   *
   * @param propertyName
   *          the name of the property to look up
   * @param defaultValue
   *          the value to return no value was found for the property
   * @return the value of the property, or if no value found, the defaultValue
   *         parameter is returned
   */
  public static String getConfigurationProperty(final String propertyName,
      final String defaultValue) {

    final Object configurationValue = getConfig().get(propertyName);

    // Values are converted with toString because Properties.get returns Object.
    return configurationValue == null ? defaultValue : configurationValue.toString();
  }

  /**
   * Retrieves the configuration with the given property name.
   *
   * @param propertyName
   *          the name of the property to look up
   * @return the value of the property
   * @throws IllegalStateException
   *           if no value is found for the property
   */
  public static String getConfigurationProperty(final String propertyName) {
    final Object configurationValue = getConfig().get(propertyName);

    if (configurationValue == null) {
      // The single-argument form treats a missing key as an error; use the two-argument form for
      // optional keys.
      throw new IllegalStateException(propertyName + " not found in the configuration!");
    }

    return configurationValue.toString();
  }

  /**
   * Retrieves the commons code base version from the configuration.
   *
   * @return the commons code base version from the configuration
   */
  public static String getCommonsCodeBaseVersion() {
    return getConfigurationProperty(Config.COMMONS_CODE_BASE_VERSION_PROPERTY);
  }

  /**
   * Retrieves the main version label from the configuration.
   *
   * @return the main version label from the configuration
   */
  public static String getMainVersion() {
    return getConfigurationProperty(Config.MAIN_VERSION_PROPERTY);
  }

  /**
   * Retrieves the full version label from the configuration.
   *
   * @return the full version label from the configuration
   */
  public static String getFullVersion() {
    return getConfigurationProperty(Config.FULL_VERSION_PROPERTY);
  }

  /**
   * Retrieves the windows addon version from the configuration.
   *
   * @return the windows addon version from the configuration
   */
  public static String getWindowsAddonVersion() {
    return getConfigurationProperty(Config.WINDOWS_ADDON_VERSION);
  }
}
