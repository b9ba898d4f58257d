/*
 * Background task that reverts one undo entry on a track's audio file while a progress dialog is
 * shown. The constructor shows the dialog, and doInBackground runs performUndo. For operations 1
 * to 4 it swaps in a full file snapshot; otherwise it splices the saved bytes back into the file
 * at the entry's page. Both paths keep a redo copy first. The task is passed to the file copy
 * helpers as their progress listener and maps reported percentages into its own range.
 * onPostExecute restores selection and track states, refreshes views, saves settings only for
 * result 0, and dismisses the dialog.
 */
package com.renvonix.multitracker.undo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.playback.UndoEntry;
import com.renvonix.multitracker.playback.UndoFiles;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class UndoTask extends AsyncTask implements ClipEditor.ProgressListener {
	
	/**
	 * Engine of the main screen; its track states are saved before the undo and restored in
	 * onPostExecute.
	 */
	AudioEngine project;

	/**
	 * A listener value from 0 to 100 is mapped to progressBase plus that share of progressSpan.
	 */
	public int progressBase;
	protected int progressSpan;
	protected int lastProgress;
	public int progressMax;
	
	protected ProgressDialog progressDialog;

	Context context;
	
	/**
	 * Returned by isCancelRequested to the helpers that receive this task as their listener.
	 */
	public boolean cancelRequested = false;
	
	protected Track2 track;
	protected UndoEntry undoItem;
	
	@Override
	protected Object doInBackground(Object... params) {
		
		return performUndo();
	}

    /**
     * Touches the dialog only when the value differs from what it already shows.
     */
    @Override
    protected void onProgressUpdate(Object... progress) {
        Integer[] params = (Integer[]) progress;
        int progressValue = params[0];
        if (progressDialog != null && progressDialog.getProgress() != progressValue) {
            progressDialog.setProgress(progressValue);
        }
    }

    /**
     * Shows the dialog straight away, so the task must be built on the UI thread.
     */
    public UndoTask(MultiTrackerActivity mainScreen, Track2 track, UndoEntry item) {
        progressDialog = new ProgressDialog(mainScreen);
        progressDialog.setTitle("Undoing ...");
        progressDialog.show();
        context = mainScreen;
        progressBase = 0;
        lastProgress = 0;
        progressMax = 100;
        this.track = track;
        this.undoItem = item;
        project = mainScreen.audioEngine;
    }
    
    protected Integer performUndo() {
        // Track states and the selected index are saved before any file changes.
        project.saveTrackStates();
        project.updateSelectedIndex();
        // operations 1 to 4 are restored from a full snapshot of the track file
        if (undoItem.operation == 1 || undoItem.operation == 2 || undoItem.operation == 3 || undoItem.operation == 4) {
            return restoreFromSnapshot();
        }
        try {
            // The track file is closed before it is opened for raw access.
            this.track.closeFile();
            File originalFile = new File(this.track.getPath());
            RandomAccessFile originalChannels = new RandomAccessFile(originalFile, "rw");
            File undoDir = Track2.getFilesDir(track);
            File backup = new File(undoDir, UndoFiles.entryFileName(this.track.getFileName() +
                    UndoFiles.makeFileName("redo", undoItem.operation, 2), undoItem));
            // If a second redo copy already exists, it is renamed to the first redo name.
            // Otherwise the entry's fileSize bytes are copied into a new redo file, starting at
            // page * 2 * channels; for example, page 1000 with 2 channels gives offset 4000.
            if (backup.exists()) {
                File finalFile = new File(undoDir, UndoFiles.entryFileName(this.track.getFileName() +
                        UndoFiles.makeFileName("redo", undoItem.operation, 1), undoItem));
                backup.renameTo(finalFile);
                
            } else {
                backup = new File(undoDir, UndoFiles.buildFileName(this.track.getFileName() +
                        UndoFiles.makeFileName("redo", undoItem.operation, 1), undoItem.page, this.track.getChannels(), originalFile.length()));
                originalChannels.seek(undoItem.page * 2 * this.track.getChannels());
                FileUtils.extractBytes(this, backup, originalChannels, undoItem.fileSize);
            }
            
            // Re-seeks to the entry offset because the copy above may have moved the file pointer,
            // then writes the undo file's bytes back there.
            originalChannels.seek(undoItem.page * 2 * this.track.getChannels());
            FileUtils.copyPrefix((ClipEditor.ProgressListener) this, undoItem.file, originalChannels, (float) undoItem.file.length());
            
            // The file is cut to the entry's position when that is below the offset plus the
            // current length; for example, offset 4000, length 50000 and position 30000 truncate
            // the file to 30000.
            if (undoItem.position < (undoItem.page * 2 * this.track.getChannels()) + originalChannels.length()) {
                originalChannels.setLength(undoItem.position);
            }
            originalChannels.close();
            File newBackup = new File(undoDir, UndoFiles.entryFileName(this.track.getFileName() +
                    UndoFiles.makeFileName("undo", undoItem.operation, 2), undoItem));
            // The used undo file is renamed to the undo name with index 2.
            undoItem.file.renameTo(newBackup);
            
            // Reopens the file and refreshes the view. Any exception returns 1, and onPostExecute
            // then skips saveSettings.
            this.track.prepareFile();
            this.track.notifyView();
        } catch (Exception e) {
            e.printStackTrace();
            return Integer.valueOf(1);
        }
        return Integer.valueOf(0);
    }

    /**
     * Moves the current track file to a redo name and saves its settings once as redo_SETTINGS.
     * The snapshot is then renamed into the track's path, and the settings line from undo_SETTINGS
     * is applied.
     */
    private int restoreFromSnapshot() {
        try {
            this.track.closeFile();
            File undoDir = Track2.getFilesDir(track);
            File redoOriginal = new File(undoDir, UndoFiles.buildFileName(
                this.track.getFileName() + UndoFiles.makeFileName("redo", undoItem.operation, 1), 0, this.track.getChannels(), undoItem.file.length()));
            // Moving the current file away first frees the track path for the snapshot rename
            // below.
            new File(this.track.basePath + this.track.getFileName()).renameTo(redoOriginal);
            File redoSettings = new File(undoDir, this.track.getFileName() + "redo_SETTINGS");
            if (!redoSettings.exists()) {
                FileUtils.writeStringToFile(FileUtils.serializeTrack(this.track, FileUtils.separator), redoSettings);
            }
            File restored = new File(this.track.basePath + this.track.getFileName());
            undoItem.file.renameTo(restored);
            File undoSettings = new File(undoDir, this.track.getFileName() + "undo_SETTINGS");
            
            HashMap<Integer, String> settings = FileUtils.splitToMap(FileUtils.readFirstLine(undoSettings));
            this.track.applySettings(project, settings);
		    
            this.track.prepareFile();
            this.track.notifyView();
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        return Integer.valueOf(0);
    }

    /**
     * Clamps to 0..100, then scales into the span; for example, base 20, span 50 and progress 40
     * give 20 + 20 = 40. A value equal to the last one is not published again.
     */
    @Override
    public final void publishProgress2(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        int progressDelta = (int) (((float) progressSpan) * (((float) progress) / 100.0f));
        progress = progressBase + progressDelta;
        if (progress != lastProgress) {
            lastProgress = progress;
            publishProgress(new Integer[]{lastProgress});
        }
    }

    /**
     * Publishes the value as it is, without clamping or scaling.
     */
    @Override
    public final void setProgress(int progress) {
        publishProgress(new Integer[]{Integer.valueOf(progress)});
    }

    @Override
    public final boolean isCancelRequested() {
        return cancelRequested;
    }
    
    /**
     * Runs on the UI thread: restores selection and track states, refreshes views, saves settings
     * only for result 0, then closes the dialog.
     */
    @Override
    protected void onPostExecute(Object result) {
        project.restoreSelection(track.getLevel());
        project.restoreTrackStates();
        project.updateViews();
        if (Integer.valueOf(0).equals(result)) {
            project.recorder.saveSettings(project, context, true);
        }
        
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
	}
}
