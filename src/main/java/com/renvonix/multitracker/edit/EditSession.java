/*
 * Holds the state of one track edit: the activity, engine, controller, worker and track, plus
 * flags that background threads share with the UI. Long operations run on plain threads or
 * AsyncTasks and report through the single progressDialog field. Cancelling that dialog calls
 * cancelTasks. Edits persist as files in the track's clips folder, plus preference keys built from
 * each file name. restoreSavedEdits rebuilds segments from them, and discardEdits deletes both.
 * Leaving the editor goes through undoAll, which first clamps the track bounds, or straight
 * through discardEdits; a true argument makes the activity finish.
 */
package com.renvonix.multitracker.edit;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.edit.task.SaveEditTask;
import com.renvonix.multitracker.edit.task.FileSwapTask;
import com.renvonix.multitracker.edit.ui.EditHandler;
import com.renvonix.multitracker.file.BufferedRandomAccessFile;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the editing session including the edit dialog and worker thread.
 */
public final class EditSession {
    EditActivity activity;
    AudioEngine audioEngine;
    public EditController view;

    public int mode;
    /**
     * trackBusy is true while reloadTrack's thread is inside the engine's onEdit call.
     * stopRequested is set by undoAll and the save choice to ask that work to stop.
     */
    public boolean trackBusy, stopRequested;
    public Track2 track;
    public ClipEditor worker;
    public int state = 0;
    /**
     * The one progress dialog. It is replaced by showProgressDialog, undoAll and the save choice,
     * and dismissed by the tasks' onPostExecute and by discardEdits.
     */
    ProgressDialog progressDialog;
    public boolean hasUnsavedChanges;
    /**
     * Text for the next dialog. After each show it is reset to the generic processing string.
     */
    String message;
    int offset;
    /**
     * Set only after LoadTrackTask built the track's peak data without an exception. While false,
     * closing marks the track dirty.
     */
    boolean wasLoaded;

    public EditSession(EditActivity activity, AudioEngine audioEngine) {
        this.activity = activity;
        this.audioEngine = audioEngine;
    }

    public final void showProgress(String message) {
        this.message = message;
        showProgressDialog();
    }

    /**
     * Any open dialog is dismissed first, so at most one stays visible.
     */
    public final void showProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setMessage(this.message);
        // Style 1 is the horizontal bar; the tasks feed it percentages from 0 to 100.
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setProgress(0);
        // Backing out of the dialog cancels the worker and flags the amplitude scan.
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                cancelTasks();
            }
        });
        this.progressDialog.show();

        // Resetting here means a later showProgressDialog call without showProgress shows the
        // generic text.
        this.message = activity.getString(R.string.edit_processing);
    }

    /**
     * Loads all saved edit preferences for this track into the session
     */
    final void restoreSavedEdits() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        File clipFile = new File(track.basePath + AudioClip.clipsFolder);
        File[] files = clipFile.listFiles();
        // Concatenation yields a non-null String even when the file name is null.
        String fileName = "" + track.getFileName();
        if (files != null && files.length > 0) {
            for (File f : files) {
                String tempName = f.getName();
                // A clip file belongs to this track when its name is longer than the track file
                // name and its leading part contains that name; for example, track "a.wav" matches
                // clip "a.wav1".
                if (tempName.length() > fileName.length()) {
                    if (tempName.substring(0, fileName.length()).contains(track.getFileName())) {
                        // Every key is the clip file name plus a suffix, and -1 marks a missing
                        // key.
                        int startPosition = prefs.getInt(tempName + "_start", -1);
                        int endPosition = prefs.getInt(tempName + "_end", -1);
                        int mode = prefs.getInt(tempName + "_type", -1);

                        int orgfilestart = prefs.getInt(tempName + "_orgfilestart", -1);
                        int orgfilelen = prefs.getInt(tempName + "_orgfilelen", -1);
                        // Files without a saved type are skipped and get no segment.
                        if (mode != -1) {

                            EditSegment e = new EditSegment(f, startPosition, endPosition, mode);

                            // When the original start or length key is absent, the segment keeps
                            // the values its constructor gave it.
                            if (orgfilestart != -1) e.originalStart = orgfilestart;
                            if (orgfilelen != -1) e.originalLength = orgfilelen;
                            this.track.edits.add(e);

                            // add cut tail
                            if (mode == EditSegment.FUNCTION_CUT && prefs.getInt(tempName + "b" + "_start", -1) != -1) {
                                tempName = tempName + "b";
                                startPosition = prefs.getInt(tempName + "_start", -1);
                                endPosition = prefs.getInt(tempName + "_end", -1);
                                mode = prefs.getInt(tempName + "_type", -1);

                                orgfilestart = prefs.getInt(tempName + "_orgfilestart", -1);
                                orgfilelen = prefs.getInt(tempName + "_orgfilelen", -1);

                                e = new EditSegment(f, startPosition, endPosition, mode);
                                if (orgfilestart != -1) e.originalStart = orgfilestart;
                                if (orgfilelen != -1) e.originalLength = orgfilelen;
                                this.track.edits.add(e);
                            }// end of add second segment
                        }
                    }
                }
            }// end of for each saved file
        }
    }

    // requests the worker copies the currently selected region to clipboard
    public final void startCopy() {
        // The files of the previous last clip are deleted before a new copy is made.
        AudioClip.deleteFiles(EditDialog.findLastClip(this));
        ClipEditor worker = this.worker;
        Track2 track = this.track;
        // The worker's screen and the controller passed to the task are the same object.
        EditController controller = worker.screen = this.view;
        worker.screen.setProgressMessage(worker.activity.getString(R.string.progress_copying));
        worker.session = track;
        // The copy itself runs in SaveEditTask; execute gets an empty parameter array.
        worker.task = new SaveEditTask(worker, controller);
        worker.task.execute(new Integer[0]);
    }

    /**
     * Cancels the running worker and amplitude task
     */
    public final void cancelTasks() {
        // The worker can be null before editing starts, so it is checked first.
        if (worker != null) {
            worker.cancel();
        }
        if (amplitudeTask != null) {
            // This only sets a flag. The scan loop keeps running, and onPostExecute reads the flag
            // to skip opening the dialog or starting the normalize.
            amplitudeTask.cancelled = true;
        }
    }

    /**
     * Saves the track after editing is finished.
     */
    public final void saveTrack() {
        // The UI state is changed on the caller's thread; the file work then runs on a new thread.
        view.showProgress();
        view.setPlayingState(false);

        new Thread() {
            @Override
            public final void run() {
                writeTrack();
            }
        }.start();
    }

    // Saves track data by looking up the file and applying edits
    public final void writeTrack() {
        // The play position is read before any work and becomes the start point of the mix.
        int startMillis = view.getPlayPosition();

        ClipEditor session = this.worker;
        Track2 track = this.track;
        AudioClip clip = session.undoStore;

        // get a pointer to track file
        BufferedRandomAccessFile file = clip.openReader(track);
        // openReader returning null means the file could not be opened. The controller is sent
        // EditHandler.zoomInMessage and nothing is mixed.
        if (file == null) {
            // could not open file
            view.sendMessageWhat(EditHandler.zoomInMessage);
            return;
        }

        try {
            // Mixes the track data into the clip's project from the play position, over the
            // worker's length, at the clip's current gain.
            this.track.mixInto(clip.project, file, clip.samples, startMillis, session.getLength(), clip.currentGain);

            view.attachTrack(clip.project);
            session.attachSession(track);
            // Messages 0 and 12 are sent only when the mix and both attach calls succeed. Any
            // exception instead sends the same message as the open failure.
            view.sendMessageWhat(0);
            view.sendMessageWhat(12);
        } catch (Exception e) {
            e.printStackTrace();
            view.sendMessageWhat(EditHandler.zoomInMessage);
        }
    }

    /**
     * Opens the file with the track's config and rewinds to 0. It returns null on IOException, so
     * callers test for null instead of catching.
     */
    public static BufferedRandomAccessFile openTrackFile(File file, Track2 t) {
        BufferedRandomAccessFile data = null;
        try {
            data = new BufferedRandomAccessFile(t.config, file);
            data.seekTo(0);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    /**
     * Like startCopy, but it first stops playback and shows progress. It also clears the undo
     * store's file before FileSwapTask starts.
     */
    public final void pasteClip(ClipFiles c, boolean isVideo) {
        view.showProgress();
        view.setPlayingState(false);
        ClipEditor worker = this.worker;
        Track2 track = this.track;
        EditController controller = this.view;
        worker.session = track;
        worker.screen = controller;
        worker.screen.setProgressMessage(worker.activity.getString(R.string.progress_pasting));
        worker.undoStore.file = null;
        worker.task = new FileSwapTask(worker, controller, c, isVideo);
        worker.task.execute(new Integer[0]);
    }

    /**
     * Reloads the track's waveform and duration in the background.
     */
    public final void reloadTrack() {
        new Thread() {
            @Override
            public final void run() {
                // trackBusy stays true for the whole onEdit call. It is cleared after the catch,
                // so an exception still resets it.
                try {
                    trackBusy = true;
                    track.engine3.onEdit(EditSession.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                trackBusy = false;
            }
        }.start();
    }

    /**
     * Seeks the audio engine to the stored marker position.
     */
    public final void seekToMarker() {
        // Without an engine there is nothing to seek.
        if (audioEngine != null) {
            audioEngine.waitForThread(MultiTrackerActivity.markerPosition);
        }
    }

    /**
     * Checked by cancelTasks; it stays null until a scan is started.
     */
    AmplitudeTask amplitudeTask;

    /**
     * Finds the peak amplitude of the track, then opens the amplify dialog or starts normalizing
     */
    public final class AmplitudeTask extends AsyncTask implements ClipEditor.ProgressListener {
        /**
         * The first execute parameter; it picks the amplify dialog or the normalize edit once the
         * scan ends.
         */
        int resultMode;

        private int lastProgress;
        private int peak;
        boolean cancelled;

        @Override
        protected final Object doInBackground(Object... params) {
            resultMode = ((Integer[]) params)[0];

            EditSession editSession = EditSession.this;

            boolean trackLooped = editSession.track.isLooping();
            // Looping is switched off during the scan and restored to its earlier state after the
            // loop.
            editSession.track.setLooping(false, 3);

            editSession.audioEngine.seekToTrack(editSession.track.getStartPosition(), editSession.track);
            // The count is interleaved samples. For example, stereo with start 0 and end 1000
            // gives 2000.
            int dataLength = editSession.track.getChannels() * (editSession.track.getEndPosition() - editSession.track.getStartPosition());
            // The buffer equals dataLength when that is 1 to 2047, otherwise 2048. For example,
            // 2000 gives 2000 and 100000 gives 2048. When dataLength is 0 or less the loop never
            // runs and the peak stays 0.
            short[] data = new short[dataLength > 0 && dataLength < 2048 ? dataLength : 2048];
            int rendered = 0;
            long position = 0;

            int tempPeak = 0;
            // The loop stops when render returns -1 or once dataLength samples have been counted.
            while (rendered != -1 && position < dataLength) {
                rendered = editSession.track.render(data, data.length);
                if (rendered > 0) {
                    // The last chunk is cut to the range. For example, with dataLength 5000,
                    // position 4096 and 2048 rendered, only 904 samples are scanned.
                    if (position + rendered >= dataLength) {
                        rendered = (int) (dataLength - position);
                    }
                    for (int i = 0; i < rendered; i++) {
                        // The short is widened to int before Math.abs, so -32768 yields 32768.
                        if (Math.abs(data[i]) > tempPeak) {
                            tempPeak = Math.abs(data[i]);
                        }
                    }
                    position += rendered;
                    // For example, position 2500 of 5000 reports 50.
                    setProgress((int) (position * 100.0f / dataLength));
                }
            }
            editSession.track.setLooping(trackLooped, 3);
            this.peak = tempPeak;
            return 0;
        }

        @Override
        public final void onProgressUpdate(Object[] value) {
            int progress = ((Integer[]) value)[0];
            // Negative values are ignored here.
            if (progress >= 0) {
                progressDialog.setProgress(progress);
            }
        }

        @Override
        public final void setProgress(int step) {
            // A value is published only when it differs from the last one, so repeated percentages
            // cause no UI update.
            if (step != lastProgress) {
                lastProgress = step;
                publishProgress(new Integer[]{step});
            }
        }

        @Override
        public final void publishProgress2(int progress) {
            if (progress != lastProgress) {
                lastProgress = progress;
                publishProgress(new Integer[]{progress});
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The dialog closes even when the scan was cancelled.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (cancelled) {
                return;
            }
            // Any other mode only closes the dialog.
            if (resultMode == EditSegment.FUNCTION_AMPLIFY) {
                new AmplifyDialog(activity, EditSession.this, this.peak).show();

            } else if (resultMode == EditSegment.FUNCTION_NORMALIZE) {
                worker.startEdit(track, view, EditSegment.FUNCTION_NORMALIZE, this.peak);
            }
        }

        @Override
        public final boolean isCancelRequested() {
            // Always false, so the worker never sees a cancel request through this listener.
            return false;
        }
    }

    /**
     * Builds the track's peak data when it has none. It then refreshes the editor views and
     * reprocesses the track, unless the track is dirty.
     */
    public final class LoadTrackTask extends AsyncTask implements ClipEditor.ProgressListener {

        private int progressStep;

        @Override
        protected final Object doInBackground(Object... params) {
            return loadTrack();
        }

        @Override
        public final void onProgressUpdate(Object[] progress) {
            Integer[] updates = (Integer[]) progress;
            if (updates[0] >= 0) {
                progressDialog.setProgress(updates[0]);// tick
            }
            // -1 is a marker published before loading; it sets the loading title instead of moving
            // the bar.
            if (updates[0] == -1) {
                progressDialog.setTitle(R.string.progress_loadingtrack);
            }
        }

        private Integer loadTrack() {
            this.progressStep = 0;
            // When peak data already exists nothing is loaded and wasLoaded is left unchanged.
            if (track.peakBuffer == null) {
                publishProgress(new Integer[]{-1});
                try {
                    track.applyActionOpt(this, true);
                    wasLoaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }

        @Override
        public final void setProgress(int step) {
            if (step != this.progressStep) {
                this.progressStep = step;
                publishProgress(new Integer[]{step});
            }
        }

        @Override
        public final void publishProgress2(int progress) {
            if (progress != this.progressStep) {
                this.progressStep = progress;
                publishProgress(new Integer[]{progress});
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A dirty track skips the refresh and reloadTrack.
            if (!track.dirty) {
                view.refreshViews();
                view.waveView.notifyChanged();
                view.updateView();
                view.zoomIn();
                reloadTrack();
            }
        }

        @Override
        public final boolean isCancelRequested() {
            return false;// never
        }
    }

    /**
     * Stores the edit marker position in the shared preferences, limited to the longest track length
     */
    final void saveMarkerPosition() {
        // With no view there is no playback position to store.
        if (this.view == null) {
            return;
        }
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        final long position = this.view.project.playbackPosition;
        // The stored value is clamped to the longest track. For example, position 90000 with
        // longest 60000 stores 60000.
        preferences.putLong("markerPositionFromEdit", position > Track2.getLongestLength() ? Track2.getLongestLength() : position);
        preferences.commit();
    }

    protected final void undoAll(boolean prefsAlreadySet) {
        saveMarkerPosition();

        // Only the closing path shows this dialog; discardEdits dismisses it.
        if (prefsAlreadySet) {
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setTitle(this.activity.getString(R.string.edit_undoall));
            this.progressDialog.show();
        }

        if (this.track == null) {
            return;
        }
        // if the track is busy ask it to stop and wait a short time
        if (this.trackBusy) {
            this.stopRequested = true;
            ViewUtils.sleepQuietly(500L);
        } else {
            if (!this.wasLoaded) {
                this.track.dirty = true;
            }
            // For a selected2 track the file is rescanned and recreated at its base path before
            // commit. createNewFile does nothing if the file already exists.
            if (this.track.selected2) {
                this.track.scanFile(this.activity);
                String newTitle = this.track.basePath + this.track.getFileName();
                File newFile = new File(newTitle);
                try {
                    newFile.createNewFile();
                    this.track.prepareFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            track.commitTempFile(activity);
        }

        // The length is taken before any clamp and reused at the move-back step below.
        int tracklen = this.track.getEndIndex() - this.track.getStartOffset();
        // check length is not negative - reset offset and end if so
        if (tracklen < 0) {
            this.track.setEffectEnabled(0, false);
            this.track.setEndIndex(0);
        }
        // also check it is within max current duration
        if (this.track.getEndIndex() > this.track.engine3.getLength()) {
            this.track.setEndIndex((int) (this.track.engine3.getLength()));
        }
        // check offset is not greater than or equal to end position - move back
        // if so
        if (this.track.getStartOffset() >= this.track.getEndIndex()) {
            // The offset moves back by the old length. For example, end 800 and length 300 give
            // offset 500.
            this.track.setEffectEnabled((this.track.getEndIndex() - (tracklen)), false);
        }

        // check offset is not negative and smaller than end position, else
        // reset it
        if (!(this.track.getStartOffset() >= 0 && this.track.getStartOffset() < this.track.getEndIndex())) {
            this.track.setEffectEnabled(0, false);
        }

        this.track.clearPeak();
        // The bounds are fixed and the peak cleared before the edit files and keys are removed.
        discardEdits(prefsAlreadySet);
    }

    /**
     * Cancels the edit by deleting any temporary files.<br>
     * Removes the saved preferences of the temp files.
     * 
     * @param prefsAlreadySet
     *             - if true the activity's closeEditor() is called afterwards
     */
    final void discardEdits(boolean prefsAlreadySet) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (this.track != null) {
            File editFile = new File(this.track.basePath + AudioClip.clipsFolder);
            File[] files = editFile.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Every file in the clips folder is deleted, whichever track it came from.
                    files[i].delete();
                }
            }

            // delete the clip folder itself
            editFile.delete();
        }
        if (this.audioEngine != null) {
            this.audioEngine.updateTimer();
        }

        if (this.track != null && this.track.edits != null) {
            SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            for (EditSegment e : this.track.edits) {
                // Only keys of segments in track.edits are removed.
                preferences.remove(e.getName() + "_start");
                preferences.remove(e.getName() + "_end");
                preferences.remove(e.getName() + "_type");
                preferences.remove(e.getName() + "_orgfilestart");
                preferences.remove(e.getName() + "_orgfilelen");
            }
            preferences.commit();
        }
        // On the closing path this hands control back to the activity.
        if (prefsAlreadySet) {
            this.activity.finishEditing();
        }
    }
}
