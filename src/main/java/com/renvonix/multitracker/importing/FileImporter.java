package com.renvonix.multitracker.importing;

import java.io.File;

/**
 * The base importer supports no file. isSupported is false, createFile returns null and the status
 * is 0 until a subclass overrides them.
 */
public class FileImporter {

    public File createFile(String path, File dst, TrackImportTask importTask) {
        return null;
    }

    /**
     * Checks if is supported.
     * 
     * @param filePath
     *            the file path
     * 
     * @return true, if is supported
     */
    public boolean isSupported(String filePath) {
        return false;
    }

    /**
     * Reset.
     */
    public void reset() {
    }

    /**
     * Gets the status.
     * 
     * @return the status
     */
    public int getStatus() {
        return 0;
    }
}
