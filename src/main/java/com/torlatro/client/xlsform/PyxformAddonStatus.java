package com.torlatro.client.xlsform;

/**
 * The add-on status.
 * 
 */
public enum PyxformAddonStatus {

    /**
     * Not downloaded
     */
    NOT_DOWNLOADED,

    /**
     * Downloaded but not up to date.
     */
    DOWNLOADED_OUT_OF_DATE,

    /**
     * Downloaded and current version.
     */
    DOWNLOADED_UPDATED,
}
