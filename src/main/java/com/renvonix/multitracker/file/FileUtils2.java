/*
 * Static file checks for readability and writability, plus discovery of the root paths of external
 * storage volumes other than the primary one.
 */
package com.renvonix.multitracker.file;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class FileUtils2 {
    public static boolean isReadable(File file) {
        if (!file.exists()) {
            return false;
        }
        try {
            return file.canRead();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Writability is tested by opening the file for append, which creates it if needed. A probe
     * file created here is deleted afterwards, so an existing file is left in place.
     */
    public static boolean isWritable(File file) {
        // A folder is probed through a file in it.
        if (file.isDirectory()) file = new File(file, "J4T.tmp");
        boolean fileExists = file.exists();

        try {
            // Any IOException other than FileNotFoundException is ignored, and the result falls to
            // canWrite.
            new FileOutputStream(file, true).close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
        }

        boolean result = file.canWrite();

        if (!fileExists) {
            file.delete();
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String[] getExternalStorageDirs(Context context) {
        List<String> storageDirs = new ArrayList<String>();

        for (File file : context.getExternalFilesDirs("external")) {
            if (file != null) {
                // The primary app directory is skipped. Each other one is cut at "/Android/data"
                // to get its volume root, which is canonicalised when possible.
                if (!file.equals(context.getExternalFilesDir("external"))) {
                    final int index = file.getAbsolutePath().lastIndexOf("/Android/data");

                    if (index < 0) {
                        Log.w("J4T", "Unexpected external file dir: " + file.getAbsolutePath());
                    } else {
                        String path = file.getAbsolutePath().substring(0, index);

                        try {
                            path = new File(path).getCanonicalPath();
                        } catch (IOException e) {
                            // ignore
                        }

                        storageDirs.add(path);
                    }
                }
            }
        }

        // When no secondary volume is found, a fixed default path is returned, so the array is
        // never empty.
        if (storageDirs.isEmpty()) {
            storageDirs.add("/storage/sdcard1");
        }

        return storageDirs.toArray(new String[0]);
    }
}
