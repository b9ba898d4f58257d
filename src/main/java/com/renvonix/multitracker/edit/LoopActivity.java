/*
 * Loop-selection variant of the editing screen. It reuses EditActivity's lifecycle but replaces
 * session setup, back handling, teardown and the help dialog. onCreate switches the help page and
 * editMode after the base setup. initSession, called once from the inherited onResume, saves track
 * states and installs a SelectionEditScreen controller. Back goes straight to finishEditing, so
 * the inherited onPause saves state and onDestroy skips undoAll.
 */
package com.renvonix.multitracker.edit;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ButtonDialog;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.Track2;

public class LoopActivity extends EditActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after the base onCreate, so the loop help page and mode 1 replace the edit defaults.
        helpUrl = "file:///android_asset/info_loop.html";
        editMode = 1;
    }
    
    @Override
    public void onBackPressed() {
        // Skips the base commit and discard handling; finishEditing marks a user close and
        // finishes.
        super.finishEditing();
    }
    
    @Override
    public final void initSession() {
        EditSession editSession = session;
	    // Saves track states that saveState later restores; loopPlaying mirrors whether playback
	    // is running.
	    editSession.audioEngine.saveTrackStates();
	    editSession.state = 3;
	    editSession.audioEngine.loopPlaying = editSession.audioEngine.playing;
	    // An unset or non-positive loop end defaults to half the longest track length; for
	    // example, 88200 gives 44100.
	    if (editSession.audioEngine.loopEnd <= 0) {
	        editSession.audioEngine.loopEnd = (int) (Track2.getLongestLength() / 2);
	    }
	    // Uses SelectionEditScreen instead of the base EditController; none of the base
	    // initSession steps run here.
	    controller = new SelectionEditScreen(this, session);
	    controller.updateView();
    }
    
    // cleanup
    @Override
    public final void saveState() {
        // Runs once, like the base version, but does not call it. It stores the state and the
        // playback position, clamped so that 100000 against a longest length of 90000 saves 90000,
        // then restores track states.
        if (this.session == null) {
            return;
        }
        if (!this.stateSaved) {
            EditSession editSession = this.session;
            if (editSession.audioEngine != null) {
                editSession.audioEngine.waitForThread((long) MultiTrackerActivity.WAIT_TIMEOUT_MS);
                editSession.audioEngine.progressListener = null; 
                
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(editSession.activity).edit();
                editor.putInt("lastActive", editSession.state);
                long position = editSession.audioEngine.playbackPosition;
                if (position > Track2.getLongestLength()) {
                    position = (long) Track2.getLongestLength();
                }
                editor.putLong("markerPositionFromEdit", position);
                editor.commit();
                editSession.audioEngine.restoreTrackStates();
                editSession.audioEngine.progressListener = null;
                // An empty or reversed loop during playback turns looping off first; looping is
                // then set to follow playing.
                if (editSession.audioEngine.loopEnd - editSession.audioEngine.loopStart <= 0 && editSession.audioEngine.playing) {
                    editSession.audioEngine.setLooping(false, false);
                }
                editSession.audioEngine.setLooping(editSession.audioEngine.playing, false);
            }
        }
        this.stateSaved = true;
    }

    /**
     * Same layout rules as the base help dialog, using the loop help strings.
     */
    @Override
    public final void showHelpDialog() {
        float size = getResources().getDimension(R.dimen.base_dialog_text11);
        ButtonDialog dialog_Help = new ButtonDialog(LoopActivity.this);
        dialog_Help.setTitleResource(R.string.loop_dialog_help_title);
        dialog_Help.addText(R.string.loop_dialog_help_text, size);
        dialog_Help.styleText(R.string.loop_dialog_help_text1, Typeface.DEFAULT, size);
        dialog_Help.addText(R.string.loop_dialog_help_text2, size);
        dialog_Help.styleText(R.string.loop_dialog_help_text7, Typeface.DEFAULT, size);
        dialog_Help.addText(R.string.loop_dialog_help_text8, size);
        dialog_Help.styleText(R.string.loop_dialog_help_text5, Typeface.DEFAULT, size);
        dialog_Help.addText(R.string.loop_dialog_help_text6, size);
        dialog_Help.addFooterButton(R.string.okbutton);
        try {
            if (!controller.uiLayout.getMetrics().landscape) {
                Dialogs.sizeDialogToScreen(dialog_Help, this);
            } else {
                dialog_Help.show();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            dialog_Help.show();
        }
    }
}
