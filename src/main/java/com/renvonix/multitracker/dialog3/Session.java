/*
 * Stores the open session's folder name, notes and storage roots, and builds its paths from them:
 * the folder, properties.txt, the "d" timestamp file and text.txt. Saving writes the project
 * through FileUtils.saveProject, then writes the current time into "d", which is the file the
 * sessions list uses for sorting. updatePaths reads the roots again from AppSettings.
 */
package com.renvonix.multitracker.dialog3;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.playback.AudioEngine;

import java.io.File;

public final class Session {
    public String folderName;
    public String notes;
    public String kind = "Session";
    public boolean autoSave = true;
    public Context context;
    ProgressDialog progressDialog;
    public String rootPath;
    public String dataPath;

    public Session(Context context) {
        this.context = context;
        this.folderName = null;
        this.rootPath = AppSettings.getSessionsPath();
        this.dataPath = AppSettings.getMediaPath();
    }

    public final String getFolderPath() {
        // Adds a trailing slash, so writeTimestamp can append "d" directly. Gives null when
        // getSessionDir gives null.
        return getSessionDir() == null ? null : getSessionDir() + "/";
    }

    public final String getSessionDir() {
        // Gives null when folderName or rootPath is null or empty. Otherwise, for example, root
        // "R" and folder "Demo" give "R/Demo".
        if (this.folderName == null || this.folderName.length() <= 0) {
            return null;
        }
        return (this.rootPath == null || this.rootPath.length() <= 0) ? null : this.rootPath + "/" + this.folderName;
    }

    public final String getPropertiesPath() {
        // Checks only for null, unlike getSessionDir, so an empty folderName still yields a path.
        if (this.folderName == null) {
            return null;
        }
        if (this.rootPath == null) {
            return null;
        }
        return this.rootPath + "/" + this.folderName + "/properties.txt";
    }

    public final void loadNotes() {
        this.notes = readNotes();
    }

    public final boolean saveSettings(AudioEngine audioEngine, Context context, boolean showError) {
        boolean result = saveSettingsChecked(audioEngine, context, showError);
        // The timestamp is written even when the save failed, so the session still moves to the
        // top of the list.
        writeTimestamp("" + System.currentTimeMillis());
        return result;
    }

    public final boolean saveSettingsChecked(AudioEngine audioEngine, Context context, boolean showError) {
        // The storage check runs only when showError is true. The writability check of
        // properties.txt always runs.
        if (showError && !AppSettings.isStorageReady()) {
            Toast.makeText(context, "Could not save settings" + "\n" + "Storage inaccessible.", 0).show();
            return false;
        } else if (!FileUtils.isWritable(getPropertiesPath())) {
            Toast.makeText(context, "Could not save settings" + "\n" + "File is not available.", 0).show();
            return false;
        } else {
            return writeProperties(audioEngine, context);
        }
    }

    public final boolean writeProperties(AudioEngine audioEngine, Context context) {
        // A session without a folder is never written, and false is returned.
        if (this.folderName == null) {
            return false;
        }
        String path = getPropertiesPath();
        return (path == null || path.length() == 0) ? false : 
        		
           
        FileUtils.saveProject(audioEngine, new File(path), context);
            
    }

    public final void writeTimestamp(String data) {
        FileUtils.writeStringToPath(data, getFolderPath() + "d");
    }

    public final String readNotes() {
    	// Notes are read from text.txt inside the session folder.
    	return FileUtils.readTextFile(rootPath + "/" + folderName + "/text.txt");
    }

    /** Reads the sessions and media folders again, as the constructor does. */
    public final void updatePaths() {
        this.rootPath = AppSettings.getSessionsPath();
        this.dataPath = AppSettings.getMediaPath();
    }

    public static final class ErrorToast implements Runnable {
        final Session session;
        final String error;

        public ErrorToast(Session session, String error) {
            this.session = session;
            this.error = error;
        }

        @Override
        public final void run() {
            // Closes the session's progress dialog when one is set, then shows the error as a
            // short toast.
            if (this.session.progressDialog != null) {
                this.session.progressDialog.dismiss();
            }
            Toast.makeText(this.session.context, this.error, Toast.LENGTH_SHORT).show();
        }
    }
}
