/*
 * Renames a session folder on storage, using a TextInputDialog prompt pre-filled with the current
 * name. Footer button 0 tries the rename and, only on success, updates the SessionFile name and,
 * when it is the open session, also the recorder's folder and every track's path, then calls
 * confirm(). Button 1 sets text to null and calls confirm() without touching storage.
 * renameProject() refuses an existing target, creates the target directory, renames the old
 * directory onto it, and passes the old path and each new file to SessionCreator.scanMediaFile().
 */
package com.renvonix.multitracker.dialog3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.TextInputDialog;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;

public final class RenameSessionDialog extends TextInputDialog {

    private final AudioEngine project;
    Session session;
    SessionFile sessionInfo;

    public RenameSessionDialog(Context context, AudioEngine project, Session session, TextInputDialog.ResultCallback resultCallback, SessionFile sessionInfo) {
        super(context, resultCallback, -1, sessionInfo.name);
        this.sessionInfo = sessionInfo;
        this.text = this.sessionInfo.name;
        this.session = session;
        this.project = project;
    }

    @Override
    public final void onFooterButtonClicked(int index) {
        // Indexes other than 0 and 1 do nothing and leave the dialog open.
        if (index != 0) {
            if (index != 1) {
                return;
            }

            text = null;
            confirm();
        } else {
            // A failed rename skips confirm(), so the dialog stays open with the typed text.
            text = editor.getText().toString();

            if (renameProject(text)) {
                // Has to compare before sessionInfo.name is overwritten below, since it matches on
                // the old name.
                if (session.folderName.equals(sessionInfo.name)) {
                    // the open session was renamed, so point its tracks to the new folder
                    project.recorder.folderName = text;
                    // Each track gets the recorder's new folder path and prepareFile() is called
                    // again, so playback uses files in the renamed folder.
                    for (Track2 track2 : project.tracks) {
                        track2.basePath = project.recorder.getFolderPath();
                        track2.prepareFile();
                    }
                    if (project.sessionController != null) {
                        project.sessionController.showMessage(project.recorder.folderName);
                    }
                }

                // Updated only after a successful rename, so the caller's SessionFile never names
                // a folder that does not exist.
                sessionInfo.name = text;
                confirm();
            }
        }
    }

    /**
     * Returns true only when the new directory was created and the rename succeeded. Example:
     * rootPath "/r", old name "Demo", txt "Live" first creates "/r/Live" and then renames
     * "/r/Demo" to "/r/Live".
     */
    private boolean renameProject(String txt) {
        boolean flag = false;

        String newPath = session.rootPath + "/" + txt;

        // An existing target shows a toast and returns false without creating or moving anything.
        if (FileUtils.dirExists(newPath)) {
            Toast.makeText(context, R.string.toast_name_exists, Toast.LENGTH_SHORT).show();
        } else {
            boolean isDirCreated = FileUtils.makeDirs(session.rootPath + "/" + txt);

            if (isDirCreated) {
                // If makeDirs() fails, flag stays false and the error dialog below is shown.
                flag = FileUtils.renameDirectory(session.rootPath + "/" + sessionInfo.name, newPath);
            }

            if (flag) {
                // The old path no longer holds the session, but it is still passed to the scan
                // together with the new contents.
                File emptyFolder = new File(session.rootPath + "/" + sessionInfo.name);
                SessionCreator.scanMediaFile(emptyFolder, context);

                try {
                    File folder = new File(newPath);
                    File[] files = folder.listFiles();
                    // listFiles() returns null when the path is not a readable directory, so the
                    // loop is skipped.
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            SessionCreator.scanMediaFile(files[i], context);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The error dialog lists both the source path and the target path for the user.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.toast_somethinwentwrong_while_renamingproject);
                String message = "";
                message += "Session path:" + "\n";
                message += session.rootPath + "/" + sessionInfo.name + "\n";
                message += "\n";
                message += "Rename to:";
                message += session.rootPath + "/" + txt;
                builder.setMessage(message);
                builder.setNeutralButton(R.string.okbutton, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }

        return flag;
    }
}
