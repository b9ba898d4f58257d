/*
 * Handles the save dialog's answer. Result 0 shows a saving dialog, stores the marker, waits
 * briefly for a busy track, prepares the track's state, and then discards the temp edit files and
 * closes the editor. Result 1 runs undoAll(true) instead. Any other result only dismisses the
 * dialog.
 */
package com.renvonix.multitracker.edit;

import android.app.ProgressDialog;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.main.ViewUtils;

final class SaveChoiceListener implements OptionDialog.ResultListener {
    final EditSession session;
    final OptionDialog dialog;

    SaveChoiceListener(EditSession session2, OptionDialog saveDialog) {
        this.session = session2;
        this.dialog = saveDialog;
    }

    @Override
    public final void onResult(int result, int extra) {
        this.dialog.dismiss();
        if (result == 0) {
            EditSession editSession = this.session;
            // Both answers mark the activity as closed by the user before closing starts.
            editSession.activity.closedByUser = true;
            String message = editSession.activity.getString(R.string.progress_savingeditchanges_text);
            EditSession editSession2 = this.session;
            editSession2.progressDialog = new ProgressDialog(editSession2.activity);
            editSession2.progressDialog.setTitle(message);
            editSession2.progressDialog.show();

            editSession2.saveMarkerPosition();
            // if the track is busy ask it to stop and wait a short time
            if (editSession2.trackBusy) {
                editSession2.stopRequested = true;
                ViewUtils.sleepQuietly(500);
            }
            // An unloaded track is marked dirty. A loaded one has its engine closed only when
            // stopEngineOnExit is set.
            if (!editSession2.wasLoaded) {
                editSession2.track.dirty = true;
            } else if (MultiTrackerActivity.stopEngineOnExit) {
                editSession2.track.engine3.onClose();
            }
            // Passing true makes discardEdits call the activity's finishEditing.
            editSession2.discardEdits(true);
        } else if (result == 1) {
            EditSession editSession3 = this.session;
            editSession3.activity.closedByUser = true;
            editSession3.undoAll(true);
        }
    }
}
