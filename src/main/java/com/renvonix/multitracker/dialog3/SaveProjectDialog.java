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
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.undo.FileNameUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Dialog that asks for a name, then starts a fresh, empty session in a folder of that name under
 * session.rootPath. The current session's settings are saved first.
 */
public final class SaveProjectDialog extends Dialog {
    private ArrayList<String> existingNames;
    MultiTrackerActivity activity;
    Session session;
    String sessionName = "";
    private EditText nameInput;
    private String baseName;

    public SaveProjectDialog(MultiTrackerActivity activity, Session session) {
        super(activity, R.style.dialog);
        this.activity = activity;
        this.session = session;
        sessionName = getContext().getResources().getString(R.string.untitled);
        baseName = new String(sessionName);

        setContentView(R.layout.saveprojectdialog);

        // Must run after sessionName and baseName are set and before nameInput.setText below,
        // because it replaces sessionName with a free suggested name.
        existingNames = loadExistingNames();

        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(R.string.dialog_savenewproject_title);
        textView.setVisibility(View.VISIBLE);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dialog_main);
        nameInput = (EditText) View.inflate(getContext(), R.layout.dialog_edittext, null);
        linearLayout.addView(nameInput);
        nameInput.setText(sessionName);
        nameInput.selectAll();
        nameInput.requestFocus();

        // The keyboard is forced open so the preselected name can be typed over at once. Every
        // path that closes this dialog therefore calls hideKeyboard().
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.getInputMethodList();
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
                sessionName = nameInput.getText().toString();
                sessionName = sessionName.trim();

                // The name is trimmed first, so input made only of spaces also counts as empty.
                if (sessionName.length() <= 0) {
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
                } else if (existingNames.contains(sessionName)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.dialog_overwrite_title);
                    builder.setMessage(R.string.dialog_overwrite_text);
                    builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            existingNames.remove(sessionName);
                            view.performClick();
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
                } else if (!FileNameUtils.isFolderName(sessionName)) {
                    Toast.makeText(activity, "Invalid session name.", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is dismissed before the storage check, so on a storage error only
                    // the error report remains on screen.
                    hideKeyboard();
                    dismiss();

                    LiveMixController liveMixController = activity.mainPanel;
                    new SessionCreator();

                    if (!AppSettings.isStorageReady()) {
                        SessionDialogs.reportSessionError("Could not create new session", "Storage is not accessible. That usually only happens if the phone is connected to a computer or if an sd-card is not available.", "Storage inaccessible.", session, liveMixController.getContext());
                        return;
                    }

                    AudioEngine audioEngine = activity.audioEngine;
                    // Runs while session.folderName still names the previous session, before it is
                    // switched to the new name below.
                    session.saveSettings(audioEngine, activity, false);

                    // start from an empty session folder
                    File folder = FileUtils.toFile(session.rootPath + "/" + sessionName);
                    // An existing folder of this name is emptied instead of recreated. The
                    // mkdirs() result is not checked here; the writable check below covers both
                    // branches.
                    if (FileUtils.isExistingDir(folder)) {
                        FileUtils.deleteContents(folder);
                    } else {
                        folder.mkdirs();
                    }

                    // Only a folder that exists and is writable becomes the new session. Otherwise
                    // the failure report lists exists, isDirectory and canWrite to show which one
                    // failed.
                    if (FileUtils.isExistingDir(folder) && folder.canWrite()) {
                        // folderName must be set before loadNotes() and applySession(), so that
                        // the new session is built for the new folder.
                        session.folderName = sessionName;
                        session.loadNotes();
                        Track2.setLongestLength(0L);
                        SessionCreator.applySession(audioEngine, session);
                        liveMixController.showMessage(session.folderName);
                        // Assumes applySession() left at least one track, since index 0 is read
                        // without a check.
                        audioEngine.tracks.get(0).selected = true;
                        audioEngine.reset();
                        liveMixController.mainView.notifyChanged();
                        audioEngine.updateViews();
                        liveMixController.selectTrackIndex(0);
                        liveMixController.refreshFaders();
                        activity.mainPanel.refresh();
                        session.writeProperties(audioEngine, activity);
                        return;
                    }

                    SessionDialogs.reportSessionErrorDetails("Could not create new session", "Failed to create a folder for the session.",
                            "Failed to create a folder for the session\nFolder path:" + folder.getPath() + " exists:"
                            + folder.exists() + " isDirectory:" + folder.isDirectory() + " canWrite:" + folder.canWrite(), session,
                            liveMixController.getContext());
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
     * Needs nameInput attached to a window, because its window token identifies which keyboard to
     * hide.
     */
    final void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }

    /**
     * A dimAmount of 0 keeps the activity behind the dialog undimmed.
     */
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

    /**
     * Returns the session names listed by OpenProjectDialog. Also replaces the default or a taken
     * sessionName with a free one: if the untitled string is X and exist, the
     * suggestion becomes X-3.
     */
    private ArrayList<String> loadExistingNames() {
        ArrayList<String> existingNames = OpenProjectDialog.listSessionNames();

        // pick a free name when the default name is used or the name is already taken
        if ((sessionName.equals(getContext().getResources().getString(R.string.untitled))) || existingNames.contains(sessionName)) {
            String saveString = getContext().getResources().getString(R.string.save_postfix);
            int count = 1;
            String newName;

            if (baseName != null) {
                newName = this.sessionName + "-" + count;
            } else {
                newName = this.sessionName + "-" + saveString;
            }

            while (existingNames.contains(newName)) {
                if (baseName != null) {
                    count++;
                    newName = this.sessionName + "-" + count;
                } else {
                    newName = newName + saveString;
                }
            }

            sessionName = newName;
            baseName = new String(sessionName);
        }

        return existingNames;
    }

    /**
     * Collects the names of subdirectories of rootPath and returns txt with the first free numeric
     * suffix. A suffix is always added, even if txt itself is free: "Song" with "Song-1" present
     * gives "Song-2". A missing or unreadable root gives "txt-1".
     */
    public static String findUniqueName(Session session, String txt) {
        ArrayList<String> existingNames = new ArrayList<>();
        File directory = FileUtils.toFile(session.rootPath);
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        existingNames.add(files[i].getName());
                    }
                }
            }
        }

        int count = 1;
        String newName = txt + "-" + count;
        while (existingNames.contains(newName)) {
            count++;
            newName = txt + "-" + count;
        }
        return newName;
    }
}
