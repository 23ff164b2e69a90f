package com.torlatro.client.xlsform;

import java.io.File;

/**
 * An add-on that offers pyxform-based validation.
 * 
 */
public interface PyxformAddon {

    /**
     * Returns the status of the add-on.
     * 
     * @return the status of the addon.
     */
    PyxformAddonStatus getPyxformAddonStatus();

    /**
     * Returns the addon file itself.
     * 
     * @return the addon file itself.
     */
    File getAddonFile();

    /**
     * Returns the name of the binary in the addon that can be executed.
     * 
     * @return the name of the binary in the addon that can be executed.
     */
    String getExecutableFile();

    /**
     * Returns the required filename of this addon.
     * 
     * @return the required filename of this addon.
     */
    String getRequiredFilename();
}
