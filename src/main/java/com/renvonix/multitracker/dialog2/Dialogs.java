/*
 * Static helpers that build and show the app's dialogs, most of them by constructing a dialog
 * class with the main activity's audio engine or recorder and calling show(). Tips and error
 * prompts come from two parallel resource arrays indexed by a step number, and showEditTipOnce
 * uses default shared preferences so each edit tip is shown only once. The storage helpers chain
 * together: showSdCardAlert can lead to showSdCardAlertWithReport, and both end by finishing the
 * activity or calling its startApp(). Several dialogs are resized after show() so that in
 * landscape their width is taken from the display height.
 */
package com.renvonix.multitracker.dialog2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog.SelectTracksDialog;
import com.renvonix.multitracker.dialog3.CopySessionDialog;
import com.renvonix.multitracker.dialog3.SaveProjectDialog;
import com.renvonix.multitracker.dialog3.SessionDialogs;
import com.renvonix.multitracker.dialog3.SessionFile;
import com.renvonix.multitracker.dialog3.StartSessionDialog;
import com.renvonix.multitracker.edit.EditActivity;
import com.renvonix.multitracker.effects2.EffectsPanel;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.info.AboutDialog;
import com.renvonix.multitracker.info.WelcomeDialog;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.metronome.MetronomeDialog;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.ui.ScreenMetrics;
import com.renvonix.multitracker.ui.TrackDisplay;

import java.io.File;

public final class Dialogs {

	/**
	 * Title resources for tips and prompts, indexed by step; messageIds holds the matching message
	 * at the same index, so both arrays must keep the same order and length. Step 4 is the
	 * free-space warning used by showSaveProjectDialog, and step 7 is the storage alert that
	 * showTip handles specially.
	 */
	static int[] titleIds = new int[] {
			R.string.firsttime_edit_title,
			R.string.firsttime_copy_title,
			R.string.firsttime_paste_title,
			R.string.firsttime_pastemove_title,
			R.string.prompt_sdcard_error_title,
			R.string.prompt_export_error_title,
			R.string.prompt_sampleratenotsupported_title,
			R.string.prompt_sdcardalert_title
	};
	
	static int[] messageIds = new int[] {
		R.string.firsttime_edit, 
		R.string.firsttime_copy,
		R.string.firsttime_paste,
		R.string.firsttime_pastemove,
		R.string.prompt_sdcard_error,
		R.string.prompt_export_error,
		R.string.prompt_sampleratenotsupported,
		R.string.prompt_sdcardalert
	};
	
	/**
	 * Preference keys that mark which edit tips were seen; they cover only steps 0 to 3, so
	 * showEditTipOnce must be called with a step in that range.
	 */
	static String[] tipKeys = new String[] {"first_time_edit", "first_time_copy", "first_time_paste", "first_time_pastemove"};
	
	public static void showLyricsDialog(MultiTrackerActivity activity) {
		new LyricsDialog(activity, activity.audioEngine.recorder).show();
	}
	
	public static void showFxRackDialog(Context context, Track2 selectedTrack, EffectsPanel effectsPanel) {
		new FxRackDialog(context, selectedTrack, effectsPanel).show();
	}
	
	public static void showMetronomeDialog(Context context, AudioEngine engine, TrackDisplay trackDisplay, ScreenMetrics screenMetrics) {
		new MetronomeDialog(context, engine, trackDisplay, screenMetrics).show();
	}

	public static void showCopySessionDialog(MultiTrackerActivity activity) {
		new CopySessionDialog(activity, activity.audioEngine.recorder).show();
	}
	
	public static void showCopySessionDialog(MultiTrackerActivity activity, SessionFile sessionFile) {
		new CopySessionDialog(activity, sessionFile).show();
	}
	
	// warn if storage space is low, otherwise show the save dialog
	public static void showSaveProjectDialog(MultiTrackerActivity activity) {
		boolean doDialog = true;
		StatFs stat = new StatFs(AppSettings.getAppFolderPath());
		// Free bytes are block size times available blocks. The long-returning getters exist from
		// API 18, and the older branch casts each int to long before multiplying so the product
		// cannot overflow int.
		long bytesAvailable = (Build.VERSION.SDK_INT >= 18 ? stat.getBlockSizeLong() * stat.getAvailableBlocksLong() : (long) stat.getBlockSize() * (long) stat.getAvailableBlocks()); 
		// Two bytes per sample for 86400 seconds (60 * 24 * 60). For example, 44100 Hz with 2
		// channels gives 44100 * 2 * 2 * 86400 = 15,240,960,000 bytes. The 2L factor moves the
		// product into long arithmetic before the large seconds factor is applied.
		long estBytesRequired = activity.audioEngine.settings.sampleRate * activity.audioEngine.settings.channelCount * 2L * 60 * 24 * 60;
		// A zero reading skips the warning and lets the save dialog open; otherwise the step 4 tip
		// replaces the save dialog.
		if (bytesAvailable > 0 && bytesAvailable < estBytesRequired) {// not enough free space
			showTipForStep(activity, 4);
			doDialog = false;
		}
		if(doDialog) {
			new SaveProjectDialog(activity, activity.audioEngine.recorder).show();
		}
	}
	
	public static void showInfoDialog(MultiTrackerActivity activity) {
		// display about dialog with version info and such
		sizeDialogToScreen(new AboutDialog(activity), activity);
	}	
	
	public static void showFolderError(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_couldnotcreatefolder_title);
		builder.setMessage(R.string.dialog_couldnotcreatefolder_text);
		builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Full width with wrapped height. In landscape the width is set to the display's height in
	 * pixels, the shorter side, so the dialog does not stretch across the long edge. If the dialog
	 * has no window, it is only shown, with its default sizing.
	 */
	public static void sizeDialogToScreen(Dialog dialog, Context context) {
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		if(window != null) {
			// Starting from the window's current attributes keeps its other settings and changes
			// only the size fields below.
			params.copyFrom(dialog.getWindow().getAttributes());
		}
		params.width = LayoutParams.FILL_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; // check screen orientation
		if(isLandscape) {
			params.width = context.getResources().getDisplayMetrics().heightPixels;
		}

		dialog.show();
		
		if(window != null) {
			dialog.getWindow().setAttributes(params);
		}
	}
	
	public static Dialog showStartSessionDialog(MultiTrackerActivity activity) {
		Dialog dialog = new StartSessionDialog(activity, activity);
		sizeDialogToScreen(dialog, activity);
		return dialog;
	}

	/**
	 * Same sizing as sizeDialogToScreen, except height is left as copied from the window and the
	 * background dim is lightened to 0.3. The shown dialog is returned to the caller.
	 */
	public static Dialog showInfoPanel(MultiTrackerActivity activity, int page) {
		Dialog dialog = new WelcomeDialog(activity, activity, page);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		if(window != null) {
			params.copyFrom(window.getAttributes());
		}
		params.width = LayoutParams.FILL_PARENT;
		params.dimAmount=0.3f;
		boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; // check screen orientation
		if(isLandscape) {
			params.width = activity.getResources().getDisplayMetrics().heightPixels;
		}
		dialog.show();

		if(window != null) {
			dialog.getWindow().setAttributes(params);
		}

		return dialog;
	}
	
	public static void showSelectTracksDialog(MultiTrackerActivity activity) {		
		new SelectTracksDialog(activity, activity.audioEngine.recorder).show();
	}
	
	public static void showSampleRateDialog(MultiTrackerActivity activity) {		
		new SampleRateDialog(activity, activity.audioEngine.recorder).show();
	}
	
	
	
	/**
	 * Non-cancelable alert for when external storage is unavailable. Quit finishes the activity.
	 * Try again re-checks the mount and either starts the app or replaces this alert with the
	 * report variant.
	 */
	public static AlertDialog showSdCardAlert(final MultiTrackerActivity activity) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.prompt_sdcardalert_title);
		builder.setMessage(R.string.prompt_sdcardalert);
		builder.setCancelable(false);	
		builder.setPositiveButton(R.string.quitbutton, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});
		builder.setNegativeButton(R.string.tryagain, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(!ViewUtils.isExternalStorageMounted()) {
					// The follow-up alert is stored on the activity together with the pending
					// flag; this class only ever sets that flag to true.
					activity.sdCardPending = true;
					activity.sdCardDialog = showSdCardAlertWithReport(activity);
				} else {
					activity.startApp();
				}
			}
		});
		return builder.show();
		
	}
	
	/**
	 * Second storage alert, also non-cancelable: Quit finishes the activity, Start app starts it
	 * anyway, and the neutral button emails a storage report.
	 */
	public static AlertDialog showSdCardAlertWithReport(final MultiTrackerActivity activity) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.prompt_sdcardalert2_title);
		builder.setCancelable(false);	
		builder.setMessage(R.string.prompt_sdcardalert2b);
		builder.setPositiveButton(R.string.quitbutton, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});
		builder.setNeutralButton(R.string.sendbugreport, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
				
				// The saved folder falls back to the external storage root when no folder was
				// stored, in which case both report lines name the same path.
				String defaultDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
				String currentDirectory = settings.getString(AppSettings.currentFolderStorageKey, defaultDirectory);
				
				// The report lists each path with its exists and isDirectory flags, then the
				// storage state and whether external storage is emulated, each group on its own
				// line.
				String stoInfo = "Storage paths:defaultPath:" + defaultDirectory;
				File defaultDirFile = FileUtils.toFile(defaultDirectory);
				stoInfo += " exists:" + defaultDirFile.exists() + " isDirectory:" + defaultDirFile.isDirectory();
				File currentDirFile = FileUtils.toFile(currentDirectory);
				stoInfo += "\nSaved path:" + currentDirectory;
				stoInfo += " exists:" + currentDirFile.exists() + " isDirectory:" + currentDirFile.isDirectory();
				
				stoInfo += "\nExternal storage state:" + Environment.getExternalStorageState();
				stoInfo += "\nEmulated:" + Environment.isExternalStorageEmulated();
						
				SessionDialogs.sendSupportEmail(activity, "Storage issue", stoInfo);
			}
		});
		builder.setNegativeButton(R.string.startapp, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.startApp();
			}
		});
		
		return builder.show();
		
	}
	
	/**
	 * step indexes titleIds and messageIds, so it must be from 0 to 7.
	 */
	public static void showTipForStep(Activity activity, int step) {
		showTip(activity, titleIds[step], messageIds[step]);
	}
	
	public static void showTip(final Activity activity, final int titleResId, int messageResId) {
		final ButtonDialog dialog = new ButtonDialog(activity);
		dialog.setTitleResource(titleResId);
		dialog.setTextResource(messageResId);
		dialog.addFooterButton(R.string.okbutton);
		// The storage alert is recognised by its title resource. For it, both the OK button and
		// cancelling finish the activity instead of just closing the tip.
		if(titleResId == titleIds[7]) {
			// the storage alert closes the app
			dialog.choiceListener = new ButtonDialog.ChoiceListener() {
				
				@Override
				public void onChoice(int button) {
					dialog.dismiss();
					activity.finish();
				}
			};
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			});			
		}
		dialog.show();
	}
	
	public static void showMessage(Context context, String title, String message) { 
		ButtonDialog dialog = new ButtonDialog(context, (byte) 0);
		dialog.setTitleText(title);
		dialog.addTextRow().setText(message);
		dialog.addFooterButton(R.string.okbutton);
		dialog.show();		
	}

	
	/**
	 * Returns true and shows the tip only the first time a step is asked for. Returns false once
	 * editTipsDone is set or the step's own key is recorded. The flags are committed before the
	 * tip is shown, so a tip counts as seen even if it is dismissed at once.
	 */
	public static boolean showEditTipOnce(EditActivity activity, int step) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean("editTipsDone", false)) {
			return false;
		}
		if(prefs.getBoolean(tipKeys[step], false)) {
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(tipKeys[step], true);
		editor.putBoolean("editUpdateV465", true);
		// Showing step 2 marks every tip done, so any later call returns false, including calls
		// for steps that were never shown.
		if(step == 2) {
			// done all
			editor.putBoolean("editTipsDone", true);
		}
		editor.commit();
		showTipForStep(activity, step);
		return true;
	}


	public static void showRecordFailed(Context context, int failedStringId) {
		ButtonDialog dialog = new ButtonDialog(context, (byte) 0);
		dialog.setTitleResource(R.string.recordfailedTitle);
		dialog.setTextResource(failedStringId);
		dialog.addFooterButton(R.string.okbutton);
		dialog.show();
	}
	
	
}
