/*
 * Runs an alignment screen: it inflates alignview, builds a SyncController, and on the first
 * window focus may show a one-time introduction dialog. Leaving via back first waits for the
 * controller's AudioEngine thread. If the controller reports aligned, or the user declines to
 * save, startAlignment resets the engine's track counters and seeks to zero before finishing.
 * Choosing to save shows a progress dialog and runs SaveTask, which walks the engine's tracks in
 * the background and finishes the activity when it completes. The alignStarted flag limits
 * startAlignment's engine reset to one run per instance.
 */
package com.renvonix.multitracker.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

public class AlignActivity extends Activity {

	OptionDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.applyOrientation(this);
		AppSettings.applyStatusBarSetting(this);
		setContentView(R.layout.alignview);
		this.controller = new SyncController(this);
		// Consumed by the first focus change, so later focus changes skip the introduction check.
		this.awaitingFocus = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Shows the introduction dialog once, the first time the window gains focus
		if (this.awaitingFocus) {
			this.awaitingFocus = false;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Defaults to true for a fresh preference store; the flag is committed false before
			// the dialog appears, so closing it any way still suppresses it next time.
			if (prefs.getBoolean("firstTimeSyncActivity", true)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("firstTimeSyncActivity", false);
				editor.putBoolean("minusreversedNotification", false);
				editor.commit();
				this.dialog = new OptionDialog(this);
				this.dialog.showResourceRow(3, R.string.secondscreen_align, R.string.firsttimesyncactivitytext,
						R.string.okbutton, -1, -1, new OptionDialog.ResultListener() {
							@Override
							public final void onResult(int button, int index) {
								AlignActivity.this.dialog.dismiss();
							}
						});
				this.dialog.show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Does nothing once alignStarted is set or when the controller or its engine is null;
	 * otherwise waits up to threadWaitTime for the engine thread, zeroes the track counters and
	 * seeks to position 0.
	 */
	public final void startAlignment() {
		if (!this.alignStarted) {
			if (this.controller == null)
				return;
			AudioEngine engine = this.controller.engine;
			if (engine == null)
				return;
			engine.waitForThread(MultiTrackerActivity.threadWaitTime);
			engine.setTrackCounters(0);
			this.alignStarted = true;
			engine.seekTo(0, true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.controller == null)
			return;
	}

	@Override
	public void onBackPressed() {
		if (this.controller != null) {
			AudioEngine engine = this.controller.engine;
			if (engine != null)
				engine.waitForThread(MultiTrackerActivity.threadWaitTime);
		}
		// A null controller counts as not aligned and leads to the prompt.
		boolean aligned = (this.controller != null) && (this.controller.isAligned());
		if (aligned) {
			startAlignment();
			finish();
			return;
		}
		// Unsaved changes: ask whether to save before leaving
		this.dialog = new OptionDialog(this);
		this.progressDialog = new ProgressDialog(this);
		String exit = getString(R.string.exit);
		String exitMsg = getString(R.string.exitmsg);
		String save = getString(R.string.savebutton);
		String dontSave = getString(R.string.dontsavebutton);
		final String progressSavingText = getString(R.string.progress_savingchanges_text);
		this.dialog.showTextRow(3, exit, exitMsg, save, null, dontSave, new OptionDialog.ResultListener() {
			@Override
			public final void onResult(int button, int index) {
				// Button 0 takes the save path; any other result resets the engine and finishes
				// immediately.
				if (button == 0) {
					AlignActivity.this.progressDialog.setTitle(R.string.progress_saving_title);
					AlignActivity.this.progressDialog.setMessage(progressSavingText);
					AlignActivity.this.progressDialog.show();
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(AlignActivity.this).edit();
					editor.putBoolean("showHome", true);
					editor.commit();
					// Finishing is left to SaveTask.onPostExecute, so the activity stays open
					// while the progress dialog is up.
					new AlignActivity.SaveTask().execute(new Integer[0]);
				} else {
					AlignActivity.this.startAlignment();
					AlignActivity.this.finish();
				}
				AlignActivity.this.dialog.dismiss();
			}
		});
		this.dialog.show();
	}

	SyncController controller;
	private boolean awaitingFocus;
	/**
	 * Set to true by SaveTask on its background thread after every track is handled.
	 */
	protected boolean saved;
	boolean alignStarted;
	protected ProgressDialog progressDialog;

	private final class SaveTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			if (AlignActivity.this.controller == null)
				return Integer.valueOf(0);
			AudioEngine engine = AlignActivity.this.controller.engine;
			// Publishes index i before handling track i, so three tracks show progress 0, 1, 2.
			for (int i = 0; i < engine.trackArray.length; i++) {
				publishProgress(new Integer[] { Integer.valueOf(i) });
				Track2 track = engine.trackArray[i];
				track.engine3.onAttach(AlignActivity.this);
			}
			AlignActivity.this.saved = true;
			return Integer.valueOf(0);
		}

		@Override
		protected final void onProgressUpdate(Object[] values) {
			int trackIndex = ((Integer[]) values)[0];
			String savingText = AlignActivity.this.getString(R.string.progress_savingchanges_text);
			if (AlignActivity.this.progressDialog != null)
				AlignActivity.this.progressDialog.setMessage(savingText + " " + trackIndex);
		}

		@Override
		protected final void onPostExecute(Object result) {
			try {
				if (AlignActivity.this.progressDialog != null)
					AlignActivity.this.progressDialog.dismiss();
				// Any exception from dismiss is swallowed so finish below still runs.
				AlignActivity.this.progressDialog = null;
			} catch (Exception e) {
			}
			AlignActivity.this.finish();
		}

		private SaveTask() {
		}
	}
}
