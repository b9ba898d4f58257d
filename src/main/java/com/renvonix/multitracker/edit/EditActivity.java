/*
 * Runs the track-editing screen around an EditSession built from the shared AudioEngine. onCreate
 * creates the session only when the engine exists. onResume finishes the activity when there is no
 * session, and otherwise calls initSession once: it picks the track, restores or clears saved clip
 * edits, clamps the selection, builds the EditController and starts loading peak data. Back either
 * offers to commit existing edits or discards them, and marks closedByUser. On teardown, onPause
 * cancels background work and saves state for a user close; onDestroy undoes all edits unless the
 * user closed the screen, then calls saveState, whose body runs at most once.
 */
package com.renvonix.multitracker.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ButtonDialog;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.AudioEngine;

import java.io.File;
import java.util.ArrayList;

public class EditActivity extends Activity {
	
	/**
	 * Shared editing state. It stays null when no AudioEngine was available in onCreate, which
	 * makes onResume finish the activity.
	 */
	protected EditSession session;
	protected String helpUrl;
	/**
	 * Built in initSession, so it is null until the first onResume has run; onBackPressed and
	 * showHelpDialog dereference it.
	 */
	protected EditController controller;
	/**
	 * Set once saveState has run with a session, so later calls from onPause and onDestroy skip
	 * the cleanup body.
	 */
	protected boolean stateSaved;
	/**
	 * Lets onResume call initSession only on the first resume, not after every return from the
	 * background.
	 */
	private boolean firstResume;
	
	/**
	 * LoopActivity sets this to 1 after the base onCreate has set it to 0.
	 */
	public int editMode; //0 = edit, 1 = loop
	/**
	 * Set when the user leaves through back or finishEditing; onPause then saves state and
	 * onDestroy skips undoAll.
	 */
	public boolean closedByUser;
	boolean hasSession;
	
	/**
	 * True while onResume runs initSession and once the discard path in onBackPressed starts;
	 * onResume clears it when it completes.
	 */
	boolean inTransition = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstResume = true;
		
		AppSettings.applyStatusBarSetting(this);
		setContentView(R.layout.edit_layout);
		hasSession = false;
		// A null engine leaves hasSession false and session null, so nothing below runs and
		// onResume finishes the activity.
		AudioEngine engine = AudioEngine.getInstance(getApplicationContext());
		
		if (engine != null) {
			hasSession = true;
			session = new EditSession(this, engine);
			helpUrl = "file:///android_asset/info_edit.html";
			editMode = 0; //edit
			// Clears the close-by-user flag for this editing run; onPause sets it to true again
			// only when closedByUser is set. commit writes synchronously before returning.
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
			prefs.putBoolean("editingClosedByUser", false);
			prefs.commit();
		}
	}
    
    @Override
    public void onResume() {
        super.onResume();
        inTransition = true;
        // Reset on every resume; only the back and finishEditing paths set it again.
        closedByUser = false;
        
        // Without a session every call in initSession would throw, so the activity finishes and
        // returns.
        if (session == null) {
            finish();
            return;
        }
        
        // the session is only initialised on the first resume
        if (firstResume) {
            firstResume = false;
            initSession();
        }
        inTransition = false;
    }
	
    public void initSession() {
        
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        EditSession editSession = session;
        
        SharedPreferences sharedPreferences2 = PreferenceManager.getDefaultSharedPreferences(editSession.activity);
        // The track index comes from the intent extra when that is 0 or more, otherwise from the
        // stored "lastActiveEdit" value; for example, extra -1 and stored 2 give state 2.
        int lastActive = sharedPreferences2.getInt("lastActiveEdit", 0);
        int selectedTrack = editSession.activity.getIntent().getIntExtra("selectedTrack", -1);
        
        editSession.state = selectedTrack >= 0 ? selectedTrack : lastActive;
        // The stored time display format is kept in offset and written back by saveState; mode
        // becomes 2 only when the format is 2, so format 1 gives mode 0.
        editSession.offset = sharedPreferences2.getInt("timeDisplayFormat", 0);
        editSession.mode = editSession.offset != 2 ? 0 : 2;
        AudioEngine audioEngine = editSession.audioEngine;
        int i = editSession.state;

        // state must be a valid index into trackArray, or this line throws.
        editSession.track = audioEngine.trackArray[i];
        editSession.track.dirty = false;

        editSession.worker = new ClipEditor(editSession.track, editSession.activity);
        SharedPreferences.Editor sharedPrefs = sharedPreferences2.edit();
        // listFiles returns null when the clips folder is missing or is not a directory, so that
        // case takes the no-edits branch just like an empty folder.
        File sessionDir = new File(editSession.track.basePath + AudioClip.clipsFolder);
        File[] files = sessionDir.listFiles();
        if (files != null && files.length > 0) {
            //reconstruct previous edit session if .clip files exist
            editSession.track.edits = new ArrayList<EditSegment>();
            // The fresh list is filled by restoreSavedEdits; if restoring throws, the trace is
            // printed, the temp file is deleted and initialisation continues.
            try {
                editSession.restoreSavedEdits();
            } catch (Exception e) {
                e.printStackTrace();
                if (editSession.track != null) {
                    editSession.track.deleteTempFile();
                }
            }
        } else {
            //no changes, start EditSession with empty list
            editSession.track.deleteTempFile();
            // Before the list is replaced, the five per-edit preference keys of any edits still on
            // the track are removed (start, end, type, original file start and length); commit
            // runs only when there was a list.
            if (editSession.track.edits != null) {
                for (EditSegment edit : editSession.track.edits) {
                    sharedPrefs.remove(edit.getName()+"_start");
                    sharedPrefs.remove(edit.getName()+"_end");
                    sharedPrefs.remove(edit.getName()+"_type");
                    sharedPrefs.remove(edit.getName()+"_orgfilestart");
                    sharedPrefs.remove(edit.getName()+"_orgfilelen");
                }
                sharedPrefs.commit();
            }
            editSession.track.edits = new ArrayList<EditSegment>();
        }

        // Snapshots track states before the solo and channel changes below alter them.
        editSession.audioEngine.saveTrackStates();
        
        // Creates engine3, which every length check below reads, so this call must come first.
        editSession.track.createEngine(1);

        // The selection length is end minus start, and a negative value resets the end to 0; for
        // example, start 500 and end 300 give -200. The end is then clamped to engine3's length,
        // so end 12000 on a track of length 10000 becomes 10000. A start at or past the end, or
        // below zero, is then reset through setEffectEnabled.
        int selectionLength = editSession.track.getEndIndex() - editSession.track.getStartOffset();
        if (selectionLength < 0) {
            editSession.track.setEffectEnabled(0, false);
            editSession.track.setEndIndex(0);
        } 
        if (editSession.track.getEndIndex() > editSession.track.engine3.getLength()) {
            editSession.track.setEndIndex((int) editSession.track.engine3.getLength());
        }
        
        if (editSession.track.getStartOffset() >= editSession.track.getEndIndex()) {
            editSession.track.setEffectEnabled(editSession.track.getEndIndex() - selectionLength, false);
        }

        if (editSession.track.getStartOffset() < 0 || editSession.track.getStartOffset() >= editSession.track.getEndIndex()) {
            editSession.track.setEffectEnabled(0, false);
        }
        
        // selected2 is true only when engine3's length is below 1.
        editSession.track.selected2 = editSession.track.engine3.getLength() < 1;
        // hasUnsavedChanges captures frozen here; saveState passes it to setSolo when it resets a
        // frozen track.
        editSession.hasUnsavedChanges = editSession.track.frozen;
        editSession.audioEngine.setSolo(editSession.track.getLevel(), true);
        
        // The controller is built only after the track is prepared; the worker then gets the
        // session's view as its display screen.
        controller = new EditController(this, session);
        editSession.worker.displayScreen = editSession.view;
 
        editSession.audioEngine.setChannelsEnabled(false);
        
        // Without cached peaks, the amplitudes are computed in LoadTrackTask behind a progress
        // dialog; with cached peaks, the view is refreshed and the track reloaded at once.
        if (editSession.track.peakBuffer == null) {
            // Calculate amplitudes
            editSession.showProgress(editSession.activity.getString(R.string.progress_loadingtrack));
            editSession.new LoadTrackTask().execute(new Integer[]{0});
        } else {
            editSession.view.updateView();
            editSession.reloadTrack();
            editSession.view.sendMessageWhat(0);
        }
        editSession.track.clearReady();
        // Tips appear only for tracks longer than 1. The second tip is shown once, and only when
        // the first was not shown this time; its flag is committed before the dialog opens.
        if (editSession.track.engine3.getLength() > 1) {
            boolean shown = Dialogs.showEditTipOnce(editSession.activity, 0);

            if (!shown) {
                // show just once
	            SharedPreferences editSettings = PreferenceManager.getDefaultSharedPreferences(editSession.activity);
	            if (editSettings.getBoolean("editUpdateV465", false) == false) {
	                SharedPreferences.Editor editPrefs = editSettings.edit();
	                editPrefs.putBoolean("editUpdateV465", true);
	                editPrefs.commit();
	                Dialogs.showTip(editSession.activity, R.string.edit_update_title, R.string.edit_update_text);
	            }
            }
        }

        // Raised at the end of every initialisation and never cleared in these classes.
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putBoolean("editingNotClosedCorrectly", true);
        prefs.commit();
    }
    
	@Override
	public void onBackPressed() {
        // With no track in the controller, back only refreshes the layout.
        if (!controller.hasTrack()) {
            controller.refreshLayout();
        } else if (session.worker.busy) {
            session.worker.cancel();
        } else {
            
            EditSession editSession = session;
            // Edits count as pending only when the track and its edit list exist and the list is
            // not empty.
            boolean isCutEnabled = (editSession.track == null || editSession.track.edits == null || 
                    editSession.track.edits.size() <= 0) ?  false : true;

            if (isCutEnabled) {
                // ask whether to commit the edits
                session.seekToMarker();
                // The dialog offers commit, undo and cancel; SaveChoiceListener acts on the
                // choice.
                OptionDialog optionDialog = new OptionDialog(editSession.activity);
                optionDialog.showResourceRow(4, R.string.edit_commit_title, R.string.edit_commit_text, R.string.edit_commit_save, R.string.undobutton, R.string.cancelbutton, 
                		new SaveChoiceListener(editSession, optionDialog));
                optionDialog.show();
            } else {
                session.seekToMarker();
                // With no pending edits, a cleanup progress dialog is shown, the marker is saved
                // and the edits are discarded without asking; closedByUser keeps onDestroy from
                // running undoAll.
                inTransition = true;

                String title = getString(R.string.progress_cleaningup_edit);

                closedByUser = true;
                editSession.progressDialog = new ProgressDialog(editSession.activity);
                editSession.progressDialog.setTitle(title);
                editSession.progressDialog.show();
                editSession.saveMarkerPosition();
                // If the track is still working, stopRequested is set and the thread sleeps 500 ms
                // before discarding.
                if (editSession.trackBusy) {
                    editSession.stopRequested = true;
                    ViewUtils.sleepQuietly(500L);
                }

                // A track that was never loaded is marked dirty before discardEdits.
                if (!editSession.wasLoaded) {
                    editSession.track.dirty = true;
                }
                editSession.discardEdits(true);
            }
        }
	}
	
	// cleanup
	public void saveState() {
        // Does nothing without a session. Otherwise the body runs once, guarded by stateSaved: it
        // stops track work, persists the snap settings and time format, waits up to
        // WAIT_TIMEOUT_MS for the engine thread, then resets the view, solo and looping state.
        if (this.session == null) {
            return;
        }
		if (!stateSaved) {
		    
			EditSession editSession = this.session;
			editSession.stopRequested = true;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(editSession.activity).edit();
			// These keys persist the metronome snap settings and the time display format that
			// initSession reads back into offset.
			editor.putInt("snapInterval", editSession.audioEngine.metronome.snapInterval);
			editor.putBoolean("snapToInterval", editSession.audioEngine.metronome.snapToInterval);
			editor.putInt("timeDisplayFormat", editSession.offset);
			editor.commit();
			
		    editSession.audioEngine.waitForThread((long) MultiTrackerActivity.WAIT_TIMEOUT_MS);

		    if (editSession.progressDialog != null) {
			    editSession.progressDialog.dismiss();
			}
			
			try {
			    if (editSession.view != null) {
			        // Sends message 0 to the view's handler; any exception is printed and cleanup
			        // continues.
			        editSession.view.messageHandler.sendEmptyMessage(0);
			    }
			} catch (Exception e) {
			    e.printStackTrace();
			}
			
			try {
				editSession.track.clearReady();
				editSession.track.dirty = true;
				// Solo is reset only for a frozen track, using the flag captured from frozen in
				// initSession.
				if (editSession.track.frozen) {
					editSession.audioEngine.setSolo(editSession.track.getLevel(), editSession.hasUnsavedChanges);
				}

				editSession.track.engine3.onPause();

				// mode is set to 1 only around the setLooping call and returned to 0 after it.
				editSession.audioEngine.mode = 1;
				editSession.audioEngine.setLooping(editSession.audioEngine.playing, false);
				editSession.audioEngine.mode = 0;
				editor.commit();
				// Dropping the edit list means a later back press finds no pending edits on this
				// track.
				if (editSession.track != null) {
				    editSession.track.edits = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		stateSaved = true;
	}
	
	@Override
    public void onStop() {
        super.onStop();
    }
	
	@Override
    public void onStart() {
        super.onStart();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// When the user did not close the screen, all edits are undone before saveState runs.
		if ((!closedByUser) && (session != null)) {
		    session.undoAll(false);	
		}
		// This does nothing if onPause already saved state.
		saveState();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	    if (session != null) {
	        EditSession editSession = session;
	        // Waits for the engine thread, detaches its progress listener and asks the worker's
	        // running task to cancel before the screen goes to the background.
	        if (editSession.audioEngine != null) {
	            editSession.audioEngine.waitForThread((long) MultiTrackerActivity.WAIT_TIMEOUT_MS);
	            editSession.audioEngine.progressListener = null; 
	        }
	        if (editSession.worker != null) {
	            if (editSession.worker.task != null) {
	                editSession.worker.task.requestCancel();
	            }
	        }
	    }
		// Cancels the session tasks through the controller, which exists only after initSession.
		if (controller != null) {
			controller.session.cancelTasks();
		}
		// Only a user close saves state here; otherwise saveState waits for onDestroy.
		if (closedByUser) {
			SharedPreferences.Editor sPrefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
			sPrefs.putBoolean("editingClosedByUser", true);
			sPrefs.commit();
			saveState();
		}
	}
	
	/**
	 * Sets closedByUser first, then calls Activity's default back handling, which finishes the
	 * activity without this class's commit dialog.
	 */
	public final void finishEditing() {
	    closedByUser = true;
        super.onBackPressed();
	}
    
	/**
	 * Builds the help dialog from alternating plain strings and DEFAULT-typeface styled strings,
	 * all at one text size. In portrait it goes through sizeDialogToScreen and in landscape it is
	 * shown directly; a null anywhere in controller.uiLayout.getMetrics() falls back to a plain
	 * show.
	 */
	public void showHelpDialog() {
		float size = getResources().getDimension(R.dimen.base_dialog_text11);
		ButtonDialog dialog_Help = new ButtonDialog(EditActivity.this);
		dialog_Help.setTitleResource(R.string.edit_dialog_help_title);
		dialog_Help.addText(R.string.edit_dialog_help_text2, size);
		dialog_Help.styleText(R.string.edit_dialog_help_text13, Typeface.DEFAULT, size);
		dialog_Help.addText(R.string.edit_dialog_help_text14, size);
		dialog_Help.styleText(R.string.edit_dialog_help_text2b, Typeface.DEFAULT, size);
		dialog_Help.styleText(R.string.edit_dialog_help_text23, Typeface.DEFAULT, size);
		dialog_Help.addText(R.string.edit_dialog_help_text24, size);
		dialog_Help.styleText(R.string.edit_dialog_help_text25, Typeface.DEFAULT, size);
		dialog_Help.addText(R.string.edit_dialog_help_text26, size);
		dialog_Help.styleText(R.string.edit_dialog_help_text3, Typeface.DEFAULT, size);
		dialog_Help.addText(R.string.edit_dialog_help_text4, size);
		dialog_Help.styleText(R.string.edit_dialog_help_text5, Typeface.DEFAULT, size);
		dialog_Help.addText(R.string.edit_dialog_help_text6, size);
		dialog_Help.styleText(R.string.edit_dialog_help_text7, Typeface.DEFAULT, size);
		dialog_Help.addText(R.string.edit_dialog_help_text8, size);
		dialog_Help.styleText(R.string.edit_dialog_help_text7a, Typeface.DEFAULT, size);
		dialog_Help.addText(R.string.edit_dialog_help_text8a, size);
		dialog_Help.styleText(R.string.edit_dialog_help_text21, Typeface.DEFAULT, size);
		dialog_Help.addText(R.string.edit_dialog_help_text22, size);
		dialog_Help.styleText(R.string.edit_dialog_help_text25a, Typeface.DEFAULT, size);
		dialog_Help.addText(R.string.edit_dialog_help_text26a, size);
		dialog_Help.styleText(R.string.edit_dialog_help_text11, Typeface.DEFAULT, size);
		dialog_Help.addText(R.string.edit_dialog_help_text12, size);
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
