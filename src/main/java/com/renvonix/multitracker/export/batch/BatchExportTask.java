/*
 * Exports the marked sessions in the background, copying each session's track files Track01 to
 * Track04 into WAV files under a new, uniquely named folder. doInBackground runs exportAll, which
 * reports through publishProgress; onProgressUpdate, on the UI thread, turns code -3 into a title
 * naming the current session and any other value into a percent message. Cancelling the progress
 * dialog sets cancelled, which the loop polls between sessions, tracks and buffer reads. When the
 * loop ends, onPostExecute shows a summary dialog whose OK (via onResult) or cancel (via
 * BatchCancelListener) dismisses it and calls markExportDone.
 */
package com.renvonix.multitracker.export.batch;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.dialog3.SessionFile;
import com.renvonix.multitracker.export.BatchExportActivity;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.file.StorageUtils;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.wave.WavWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;

public final class BatchExportTask extends AsyncTask implements OptionDialog.ResultListener {
    /**
     * Request id the summary dialog is shown with; onResult ignores any other id.
     */
    protected static int DIALOG_OK_TYPE = 2;
    protected boolean cancelled;
    /**
     * Sessions counted as done; it sets both the progress base of each track and the count in the
     * summary.
     */
    int completedSessions;
    protected OptionDialog resultDialog;
    /**
     * 18 means a session needed more free space than was available; it stops the loop and selects
     * the no-space summary.
     */
    protected int errorCode;
    private int selectedCount;
    private int totalSteps;
    private float totalProgress;
    private boolean lastTrackDone;
    private String currentName;
    protected BatchExportActivity activity;
    protected ProgressDialog progressDialog;
    private ArrayList<SessionFile> sessions;

    @Override
    protected final Object doInBackground(Object[] params) {
        return exportAll();
    }

    @Override
    protected final void onProgressUpdate(Object[] progressArgs) {
        // publishProgress is only given Integer arrays here, so the cast holds; the value becomes
        // a float only for formatting.
        float progressType = ((Integer[]) progressArgs)[0];
        // -3 is sent at the start of each session to retitle the dialog with currentName.
        if (progressType == -3.0f) {
            this.progressDialog.setTitle("Exporting:\n " + this.currentName);
            this.progressDialog.show();
            return;
        }
        String str3 = String.valueOf(progressType);
        int indexOfDecimal = str3.indexOf('.');
        // Keeps at most two decimals: 12.3456 would become 12.34, while a whole value such as 43.0
        // is shown as is.
        if (indexOfDecimal > 0 && indexOfDecimal < str3.length() - 3) {
            str3 = str3.substring(0, indexOfDecimal + 3);
        }
        this.progressDialog.setMessage("Progress:" + str3 + " %");
        this.progressDialog.show();
    }

	protected void onPreExecute() {
    }

    public BatchExportTask(BatchExportActivity activity, ArrayList<SessionFile> sessionArrayList, ProgressDialog progressDialog) {
        this.completedSessions = 0;
        this.currentName = "";
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.sessions = sessionArrayList;
        // Runs on the UI thread; exportAll polls the flag, so work stops at its next check rather
        // than at once.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface di) {
                BatchExportTask.this.cancelled = true;
                Toast.makeText(BatchExportTask.this.activity, R.string.exportstopped, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private Integer exportAll() {
        // Sorting by NameComparator and then reversing processes the sessions in the reverse of
        // that order.
        Collections.sort(this.sessions, new SessionFile.NameComparator());
        Collections.reverse(this.sessions);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        final boolean oneFolder = prefs.getBoolean("useOneFolderForBatchExport", false);
        final boolean mixDown = prefs.getBoolean("mixDownBatchExportedTracks", false);
        prefs.getBoolean("settingsIncludedForExport", false);
        // Falls back to the app folder when no export folder was saved; the folder is created if
        // missing.
        String exportFolderPath = prefs.getString("lastUsedBatchExportFolder", AppSettings.getAppFolder());
        if (!FileUtils.dirExists(exportFolderPath)) {
            FileUtils.makeDirs(exportFolderPath);
        }
        byte[] buffer = new byte[8192];
        this.selectedCount = 0;
        for (SessionFile sessionFile : this.sessions) {
            if (sessionFile.marked) {
                this.selectedCount++;
            }
        }
        // With mixDown off each marked session counts four track steps, so two marked sessions
        // give 8 steps and a totalProgress of 80 units.
        this.totalSteps = this.selectedCount;
        if (!mixDown) {
            this.totalSteps *= 4;
        }
        this.totalProgress = (float) (this.totalSteps * 10);
        String timestampWithMillis = "" + ViewUtils.createTimestamp(System.currentTimeMillis());
        int dotIndex = timestampWithMillis.indexOf('.');
        timestampWithMillis = dotIndex > 0 ? timestampWithMillis.substring(0, dotIndex) : timestampWithMillis; 
        // uniqueName returns, for example, "Batch (2)" when "Batch" and "Batch (1)" already exist,
        // so each run writes into a fresh folder.
        String uniqueBatchName = exportFolderPath + "/" + uniqueName("Batch", exportFolderPath);
                
        if (!FileUtils.dirExists(uniqueBatchName)) {
            FileUtils.makeDirs(uniqueBatchName);
        }
        for (SessionFile sessionFile : this.sessions) {
            if (this.cancelled) {
                break;
            }
            if (sessionFile.marked) {
                this.lastTrackDone = false;
                this.currentName = sessionFile.name;
                publishProgress(new Integer[]{-3});
                String sessionFolderPath = uniqueBatchName + "/" + sessionFile.name;
                // With oneFolder all tracks go straight into the batch folder and the session name
                // is put into each file name so files do not collide; otherwise each session gets
                // its own subfolder.
                if (oneFolder) {
                    sessionFolderPath = uniqueBatchName;
                } else if (!FileUtils.dirExists(sessionFolderPath)) {
                    FileUtils.makeDirs(sessionFolderPath);
                }
                String sessionFilePath = sessionFile.path;
                File sessionDir = new File(sessionFilePath);
                long availableBytes = StorageUtils.getAvailableStorageBytes();
                StatFs stat = new StatFs(sessionDir.getAbsolutePath());
                // Required space is twice the session folder's size, measured with the block size
                // of the filesystem holding it; API 18 and later use the long getter.
                long required = StorageUtils.getDirectorySize(sessionDir, Build.VERSION.SDK_INT >= 18 ? stat.getBlockSizeLong() : (long) stat.getBlockSize()) * 2L;
                
                // Too little space stops the whole batch, not just this session.
                if (availableBytes < required) {
                    this.errorCode = 18;
                    break;
                }
                String propertiesFilePath = sessionFilePath + "/" + "properties.txt";
                String prefix = oneFolder ? sessionFile.name + "_TRACK_" : "TRACK_";
                int trackCount = FileUtils.readTrackCount(propertiesFilePath);
                // Per-track values read from the properties file; a null result skips every track,
                // so the session is not counted.
                int[] trackWidths = FileUtils.readIntHeader(propertiesFilePath);
                if (trackWidths != null) {
                    // Tracks are copied from 4 down to 1: source Track04 becomes the destination
                    // named with the prefix and 4.
                    for (int i = 3; i >= 0; i--) {
                        if (cancelled) {
                            break;
                        }
                        // Progress units covered before this track, ten per track: the fourth
                        // track of a batch with no completed sessions starts at 30.
                        float trackProgressBase = (completedSessions * 4 + i) * 10;
                        String sourceTrackFile = "Track0" + (i + 1);
                        String destinationTrackFile = sessionFolderPath + "/" + prefix + (i + 1) + ".wav";
                        try {
                            File sourceFile = new File(sessionFilePath, sourceTrackFile);
                            int lastProgress = 0;
                            int byteCount = 0;
                            // A tenth of the source size, so the bytes copied divided by
                            // trackLength run from 0 to 10 units across the track.
                            long trackLength = sourceFile.length() / 10L;
                            FileInputStream inputStream = new FileInputStream(sourceFile);
                            File destinationFile = new File(destinationTrackFile);
                            destinationFile.createNewFile();
                            RandomAccessFile outputFile = new RandomAccessFile(destinationFile, "rw");
                            // Placeholder header with zero sizes; it reserves the header bytes so
                            // the audio data follows it, and it is overwritten once the size is
                            // known.
                            outputFile.write(WavWriter.buildHeader(trackCount, trackWidths[i], 0, 0));
                            int bytesRead = inputStream.read(buffer);
                            while (bytesRead != -1 && !cancelled) {
                                outputFile.write(buffer, 0, bytesRead);
                                byteCount += bytesRead * 2;
                                bytesRead = inputStream.read(buffer);
                                // Integer division makes the per-track part whole units; halfway
                                // through track 4 of the first session with totalProgress 80 gives
                                // (5 + 30) / 80 * 100 = 43.
                                int progressPercent = (int) ((byteCount / 2 / trackLength + trackProgressBase) / totalProgress * 100.0f);
                                if (progressPercent != lastProgress) {
                                    publishPercent(progressPercent);
                                    lastProgress = progressPercent;
                                }
                            }
                            // Rewrite the header now that the data size is known
                            outputFile.seek(0L);
                            // The header is 44 bytes, and the RIFF size field counts everything
                            // after the first 8 of them. byteCount counts each byte twice.
                            outputFile.write(WavWriter.buildHeader(trackCount, trackWidths[i], byteCount / 2 + 44 - 8, byteCount / 2));
                            // For 1000 copied bytes byteCount is 2000, so the header written above
                            // carries the sizes 1036 and 1000.
                            outputFile.close();
                            inputStream.close();
                            // Index 3 is copied first, so the flag turns true after the first
                            // track and only a later exception clears it again.
                            if (i == 3) {
                                lastTrackDone = true;
                            }
                        } catch (FileNotFoundException fileNotFound) {
                            // A failing track ends this session's track loop; the batch goes on
                            // with the next session.
                            fileNotFound.printStackTrace();
                            lastTrackDone = false;
                            break;
                        } catch (IOException ioError) {
                            ioError.printStackTrace();
                            lastTrackDone = false;
                            break;
                        }
                    }
                }
                // A session counts as completed when all its track copies finished without an
                // exception.
                if (this.lastTrackDone) {
                    this.completedSessions++;
                }
                // Progress after the session comes from completed sessions alone: one of two
                // sessions done with totalProgress 80 gives 40 / 80 * 100 = 50.
                int finalProgress = (int) ((10.0f * this.completedSessions * 4) / this.totalProgress * 100.0f);
                publishPercent(finalProgress);
            }
        }
        return 0;
    }

    /**
     * Returns name, or name followed by " (n)" with the smallest n from 1 not already used by an
     * entry in path; a missing folder counts as empty.
     */
    private static String uniqueName(String name, String path) {
        ArrayList<String> existingNames = new ArrayList<>();
        File folderFile = new File(path);
        if (folderFile.exists()) {
            for (File existingFile : folderFile.listFiles()) {
                existingNames.add(existingFile.getName());
            }
        }
        String baseName = name;
        int attempt = 0;
        while (existingNames.contains(baseName)) {
            attempt++;
            baseName = name + " (" + attempt + ")";
        }
        return baseName;
    }

    private void publishPercent(int percent) {
        publishProgress(new Integer[]{percent});
    }

    @Override
    public final void onResult(int buttonPressed, int requestId) {
        if (requestId == DIALOG_OK_TYPE) {
            if (this.resultDialog != null) {
                this.resultDialog.dismiss();
            }
            this.activity.markExportDone();
        }
    }

    @Override
    protected final void onPostExecute(Object unused) {
        this.progressDialog.dismiss();
        String finishMessage = "Exported " + this.completedSessions + " sessions";
        // The no-space check runs last, so its message replaces the interrupted one when both
        // apply.
        if (this.cancelled) {
            finishMessage = "Export interrupted.\nExported " + this.completedSessions + " sessions";
        }
        if (this.errorCode == 18) {
            finishMessage = "No more space on sdcard.\nExported " + this.completedSessions + " sessions";
        }
        this.resultDialog = new OptionDialog(this.activity);
        this.resultDialog.showTextRow(DIALOG_OK_TYPE, "Batch finished", finishMessage, this.activity.getString(R.string.okbutton), null, null, this);
        // Cancelling the summary takes the same finishing steps as its OK button.
        this.resultDialog.setOnCancelListener(new BatchCancelListener(this));
        this.resultDialog.show();
    }
}
