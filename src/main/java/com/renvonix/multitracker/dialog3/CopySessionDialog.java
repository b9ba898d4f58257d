/*
 * Shows a name prompt for duplicating a session folder, pre-filled with a name derived from the
 * source, and on confirmation prepares an empty target folder and hands the file copy to
 * CopySessionTask. The OK handler checks the trimmed text in a fixed order: empty, unchanged, then
 * already taken. A taken name needs a second confirmation before copySession() runs. copySession()
 * takes its root path from the session open in the activity's audio engine, so the target folder
 * is always created under that root. The soft keyboard is forced open when the view is built and
 * hidden when the user cancels or the copy starts.
 */
package com.renvonix.multitracker.dialog3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.undo.FileNameUtils;

import java.io.File;
import java.util.ArrayList;

public final class CopySessionDialog extends Dialog {
	private MultiTrackerActivity activity;
    /**
     * Proposed copy name, replaced by the trimmed input on each OK press and later read by
     * copySession().
     */
    private String newName = "";
	/**
	 * Name of the source session, used both to reject an unchanged name and as the source name
	 * handed to the copy task.
	 */
	private String originalName = "";
	private EditText nameInput;
	/**
	 * Session names listed once while the view is built and not refreshed, so the overwrite check
	 * only knows folders that existed at that moment.
	 */
	private ArrayList<String> existingNames;

	/**
	 * The two constructors differ only in where the source name comes from: a Session's folderName
	 * or a SessionFile's name.
	 */
	public CopySessionDialog(MultiTrackerActivity activity, Session session) {
		super(activity, R.style.dialog);
		this.activity = activity;
		buildView(session.folderName);
	}

	public CopySessionDialog(MultiTrackerActivity activity, SessionFile sessionFile) {
		super(activity, R.style.dialog);
		this.activity = activity;
		buildView(sessionFile.name);
	}

	/**
	 * Sets originalName and newName before any listener is attached, because the OK handler and
	 * copySession() read both fields.
	 */
	private void buildView(String sourceName) {
		originalName = sourceName;
        newName = new String(originalName);

		setContentView(R.layout.saveprojectdialog);

		existingNames = OpenProjectDialog.listSessionNames();
		// Asks FileNameUtils for a name based on the source name and the listed names; the result
		// is the first text the user sees.
		newName = FileNameUtils.uniqueProjectName(existingNames, newName, getContext());

		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(R.string.dialog_copyas_title);
		textView.setVisibility(View.VISIBLE);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dialog_main);
		nameInput = (EditText) View.inflate(getContext(), R.layout.dialog_edittext, null);
		linearLayout.addView(nameInput);
		nameInput.setText(newName);
		// Selecting the whole suggestion lets typing replace it in one go.
		nameInput.selectAll();
		nameInput.requestFocus();

		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.getInputMethodList();
		// Forces the keyboard open for the focused field; hideKeyboard() closes it again.
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		Button okButton = (Button) findViewById(R.id.leftbutton);
		Button cancelButton = (Button) findViewById(R.id.rightbutton);
		okButton.setVisibility(View.VISIBLE);
		okButton.setText(R.string.okbutton);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setText(R.string.cancelbutton);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
                // Trimming happens before every check, so "  " counts as empty and " Demo "
                // matches "Demo".
                newName = nameInput.getText().toString();
                newName = newName.trim();

				if (newName.length() <= 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.dialog_tooshortname_title);
					builder.setMessage(R.string.dialog_tooshortname_text);
					builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
                } else if (newName.equals(originalName)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.dialog_samename_title);
                    builder.setMessage(R.string.dialog_samename_text);
                    builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create();
                    builder.show();
                } else if (existingNames.contains(newName)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.dialog_overwrite_title);
					builder.setMessage(R.string.dialog_overwrite_text);
					builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							copySession();
						}
					});
					builder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							hideKeyboard();
							dialog.dismiss();
						}
					});

					builder.create();
					builder.show();
				} else {
					copySession();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				hideKeyboard();
				dismiss();
			}
		});

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {

			}
		});
	}

	/**
	 * Uses nameInput's window token, so it only works once buildView() has created the field.
	 */
	final void hideKeyboard() {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
	}

	/**
	 * The name and the target's writability are checked while the dialog is still open, so a
	 * failure leaves it open for another try. Only after both pass is it dismissed and the
	 * settings saved, and only then is the folder emptied and the task started.
	 */
	protected final void copySession() {
		AudioEngine audioEngine = activity.audioEngine;
		Session session = audioEngine.recorder;

		if (!FileNameUtils.isFolderName(newName)) {
			Toast.makeText(activity, "Invalid session name.", Toast.LENGTH_SHORT).show();
			return;
		}

		String newPath = session.rootPath + "/" + newName;
		// A null result ends the copy with the dialog still shown.
		if (FileUtils.ensureWritableDir(activity, newPath) == null) {
			return;
		}

		hideKeyboard();
		dismiss();

		LiveMixController liveMixController = activity.mainPanel;

		if (!AppSettings.isStorageReady()) {
			SessionDialogs.reportSessionError("Can't copy session", "Storage is not accessible. That usually only happens if the phone is connected to a computer or if an sd-card is not available.", "Storage inaccessible when copying session.", session, liveMixController.getContext());
			return;
		}

		// Writes the open session's settings to storage before the copy task starts.
		session.saveSettings(activity.audioEngine, activity, false);

		File targetDir = FileUtils.ensureDir(session.rootPath + "/" + newName);

		if (targetDir == null) {
			Toast.makeText(activity, "Can't create folder for copy.", Toast.LENGTH_SHORT).show();
			return;
		}

		// Emptying the target means an overwritten folder ends up holding only copied files.
		FileUtils.deleteContents(targetDir);

		// Passes both session.folderName and originalName; they differ when the dialog was opened
		// from a SessionFile other than the open session.
		new CopySessionTask(activity, liveMixController, session.rootPath, session.folderName, originalName, newName, targetDir).execute(0);
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Window window = getWindow();
		if (window != null) {
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.dimAmount = 0.0F;
			window.setAttributes(layoutParams);
		}
	}
}
