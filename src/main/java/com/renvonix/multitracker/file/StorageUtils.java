/*
 * Storage size helpers for free space on the app's storage root and the on-disk size of a folder
 * tree. They also give the paths of the internal folders that hold recent export and import
 * folders, creating them on first request.
 */
package com.renvonix.multitracker.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.StatFs;

import com.renvonix.multitracker.main.AppSettings;

import java.io.File;

@SuppressLint(value = "NewApi")
public final class StorageUtils {
    public static long getAvailableStorageBytes() {
        File storageDir = new File(AppSettings.getStorageRoot());
        if (!storageDir.exists()) {
            return 0L;
        }
        StatFs statFs = new StatFs(storageDir.getPath());
        // The long-returning StatFs getters exist from API 18, and older devices use the int ones
        // widened to long. A missing root reports 0 bytes.
        long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockSizeLong() : (long) statFs.getBlockSize();
        long availableBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getAvailableBlocksLong() : (long) statFs.getAvailableBlocks();
        return blockSize * availableBlocks;
    }

    public static long getDirectorySize(File dir, long blockSize) {
        // A folder that cannot be listed counts as 0. Otherwise its own length is added and
        // subfolders are summed recursively.
        File[] files = dir.listFiles();
        long total = 0L;
        if (files != null) {
            total = dir.length();
            for (File file : files) {
                if (file.isDirectory()) {
                    total += getDirectorySize(file, blockSize);
                    continue;
                }
                // Each file counts one block more than its whole blocks: with 4096-byte blocks a
                // 5000-byte file counts 8192. A zero block size throws ArithmeticException.
                total += (1L + file.length() / blockSize) * blockSize;
            }
        }
        return total;
    }

    public static String getRecentExportFoldersPath(Activity activity) {
        String rootPath = activity.getFilesDir().getAbsolutePath() + "/" + AppSettings.getAppName();
        String folderPath = rootPath + "/recentexportfolders";
        if (!FileUtils.dirExists(folderPath)) {
            FileUtils.makeDirs(folderPath);
        }
        return folderPath;
    }

    public static String getRecentImportFoldersPath(Activity activity) {
        String rootPath = activity.getFilesDir().getAbsolutePath() + "/" + AppSettings.getAppName();
        String folderPath = rootPath + "/recentimportfolders";
        if (!FileUtils.dirExists(folderPath)) {
            FileUtils.makeDirs(folderPath);
        }
        return folderPath;
    }
}
