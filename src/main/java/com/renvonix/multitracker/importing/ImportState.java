/*
 * Carries the activity, the audio engine and a pair of sample rates that one import shares, plus
 * two helpers. CancelButtonListener cancels a progress dialog when its button is pressed.
 * ImportThread copies a chosen file into an existing track's file on a background thread. When the
 * copy succeeds, the thread applies the given id, looping, effect and end position to the track,
 * prepares it and refreshes the engine. In every outcome it then saves settings and dismisses the
 * dialog on the UI thread, and ImportTask2 later reads the two rates to decide whether to change
 * the engine's rate.
 */
package com.renvonix.multitracker.importing;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.dialog3.SessionCreator;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;
import java.io.IOException;

/*
 * ImportState holds a collection of fields that might
 * change over a process of importing.
 */
public final class ImportState {

    /**
     * ImportTask2.onPostExecute compares this with newSampleRate, and after a successful import it
     * switches the engine to newSampleRate when the two differ.
     */
    public int oldSampleRate;
    public int newSampleRate;
    public MultiTrackerActivity activity;
    /**
     * ImportThread indexes this engine's tracks list, and its recorder saves the settings after
     * each import.
     */
    public AudioEngine tracks;

    public ImportState(MultiTrackerActivity activity, AudioEngine tracks) {
        this.activity = activity;
        this.tracks = tracks;
    }

    /**
     * Dialog button handler that cancels the progress dialog given at construction, not the one
     * passed to onClick, so that dialog's cancel listener (such as the one ImportTask2 installs)
     * fires.
     */
    public static final class CancelButtonListener implements DialogInterface.OnClickListener {

        final ImportState       state;
        final ProgressDialog    dialog;

        public CancelButtonListener(ImportState state, ProgressDialog dialog) {
            this.state = state;
            this.dialog = dialog;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            this.dialog.cancel();
        }
    }

    /**
     * Copies one file into track index of the engine; run executes off the main thread, so every
     * toast and dialog change is posted back through runOnUiThread.
     */
    public static final class ImportThread extends Thread {

        final ImportState       state;
        final int               index;
        final String            path;
        final int               id;
        final boolean           looping;
        final int               effectIndex;
        final int               endPosition;
        final ProgressDialog    progressDialog;

        public ImportThread(ImportState state, int index, String path, int id, boolean looping,
            int effectIndex, int endPosition, ProgressDialog progressDialog) {
            this.state = state;
            this.index = index;
            this.path = path;
            this.id = id;
            this.looping = looping;
            this.effectIndex = effectIndex;
            this.endPosition = endPosition;
            this.progressDialog = progressDialog;
        }

        @Override
        public final void run() {

            boolean successful = false;

            try {
                // index must be a valid position in the track list, or this lookup throws an
                // exception that the IOException catch below does not handle.
                Track2 track = state.tracks.tracks.get(index);
                // Runs before the copy, so it takes effect even when the copy below fails.
                track.deleteFiles();

                File source = new File(path);
                File target = new File(track.basePath, track.getFileName());
                boolean existed = target.exists();

                try {
                    // A creation failure is only logged; the canWrite check below then decides
                    // whether the copy happens.
                    target.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Failed to write to this folder? The copy is then skipped, and the end of run
                // saves the settings and closes the dialog.
                boolean writable = target.canWrite() && !target.isDirectory();
                if (!writable) {
                    Session session = state.tracks.recorder;
                    state.activity.runOnUiThread(new Session.ErrorToast(session,
                        "Importing failed, the app could not write to the current folder"));
                }

                // The && short-circuits, so copyFileChannel runs only for a writable target, and
                // result is false otherwise.
                boolean result = writable && FileUtils.copyFileChannel(source, target);
                if (result) {
                    // Track settings are applied only once the file is in place; prepareFile runs
                    // after the id, looping, effect and end position are set, and refreshState
                    // follows so the engine picks up the prepared track.
                    SessionCreator.scanMediaFile(target, state.activity);

                    track.setId(id);
                    track.setLooping(looping, 1);
                    track.setEffectEnabled(effectIndex, false);
                    track.setEndPosition(endPosition);
                    track.prepareFile();
                    state.tracks.refreshState();

                    // Old files are removed only after the new file has been prepared.
                    track.deleteOldFiles();

                    state.tracks.updateTimer();
                }
                // An IOException thrown anywhere above skips this line and leaves successful
                // false.
                successful = result;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Both branches post the same work: save the settings through the recorder, then
            // dismiss the dialog if one was given.
            if (!successful) {
                state.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        state.tracks.recorder.saveSettingsChecked(state.tracks, state.activity, false);

                        // Make sure the progress dialog is closed
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            } else {
                state.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        state.tracks.recorder.saveSettingsChecked(state.tracks, state.activity, false);

                        // Make sure the progress dialog is closed
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }
    }
}
