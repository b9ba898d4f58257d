/*
 * Shows the saved sessions as a list, newest first, and lets the user open, copy, rename or delete
 * one. The constructor builds the list once with listSessions and hands it to SessionAdapter. That
 * same list is the sessions field, so removing a row also shrinks sessions. A tap saves the
 * current session, then loads the chosen one through SessionCreator and closes the dialog. A long
 * press or a row's options button opens showOptionsMenu. Delete asks for confirmation, then loads
 * the next remaining session, or creates a new untitled one when none is left.
 */
package com.renvonix.multitracker.dialog3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.dialog2.TextInputDialog;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.secondscreen.LiveMixController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public final class OpenProjectDialog extends Dialog implements TextInputDialog.ResultCallback {
    AudioEngine controller;
    MultiTrackerActivity activity;
    /**
     * Sorted newest first. The adapter holds this same list object, so adapter.remove in
     * deleteSession also removes the entry here.
     */
    ArrayList<SessionFile> sessions;
    SessionAdapter adapter;
    int mode = 1;
    boolean active = true;
    ListView listView;
    /**
     * The session open in the engine (controller.recorder). getView compares its folderName with
     * each row to highlight the open session.
     */
    Session session;
    /**
     * Holds three labels (copy, rename, delete) when R.bool.hasLiveExport is set, otherwise two
     * (rename, delete). showOptionsMenu maps a tapped index to an action by checking this length.
     */
    String[] optionLabels;

    final class ClickListener implements AdapterView.OnItemClickListener {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            SessionFile sessionFile = adapter.getItem(i);
            boolean sessionLoaded = false;
            if (sessionFile != null && sessionFile.file != null) {
                AudioEngine audioEngine = controller;
                // Saves the outgoing session before it is replaced. Because showError is true, an
                // inaccessible storage gives a toast. saveSettings also rewrites the session's "d"
                // timestamp file, which listSessions uses for sorting.
                audioEngine.recorder.saveSettings(audioEngine, audioEngine.context, true);
                // Clears the outgoing notes so they cannot show up in the session being loaded.
                audioEngine.recorder.notes = "";
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(audioEngine.context).edit();
                // Resets the stored marker position so it does not carry over into the new
                // session. commit writes it before the load starts.
                edit.putLong("markerPositionFromEdit", 0L);
                edit.commit();
                SessionCreator creator = new SessionCreator();
                Session currentSession = audioEngine.recorder;
                LiveMixController liveMixController = audioEngine.sessionController;
                creator.sessions = new ArrayList<>();
                // If storage is not ready, only the error is reported: no load is tried and
                // sessionLoaded stays false.
                if (!AppSettings.isStorageReady()) {
                    SessionDialogs.reportSessionError("Could not load session",
                            "Storage is not accessible. That usually only happens if the phone is connected to a computer or if an sd-card is not available.",
                            "Storage inaccessible.", currentSession, liveMixController.getContext());
                } else {
                    if (creator.sessions == null) {
                        creator.sessions = new ArrayList<>();
                    }
                    // loadSessionInfo gets a single entry with index 0 and fills sessionLines. On
                    // success the sessions list is dropped before finishSessionCreate. On failure
                    // it is passed to showSessionLoadError.
                    SessionInfo track = new SessionInfo();
                    track.sessionIndex = 0;
                    creator.sessions.add(track);
                    ArrayList<String> sessionLines = new ArrayList<>();
                    sessionLoaded = SessionCreator.loadSessionInfo(track, sessionFile, sessionLines);
                    if (sessionLoaded) {
                        creator.sessions = null;
                        creator.finishSessionCreate(sessionFile.name, sessionLines, audioEngine, liveMixController, currentSession, false);
                    } else {
                        SessionDialogs.showSessionLoadError(currentSession, creator, audioEngine, liveMixController, creator.sessions);
                    }
                }
                // Only after a successful load are the new session's properties written and the
                // second-screen controller set to the selected track and refreshed. That
                // controller may be null.
                if (sessionLoaded) {
                    audioEngine.recorder.writeProperties(audioEngine, audioEngine.context);
                    if (audioEngine.sessionController != null) {
                        audioEngine.sessionController.selectTrack(audioEngine.getSelectedTrack());
                        audioEngine.sessionController.refresh();
                    }
                }
                OpenProjectDialog.this.dismiss();
                return;
            }
            // Reached only when the row's SessionFile or its file is null. The dialog then stays
            // open.
            Toast.makeText(OpenProjectDialog.this.getContext(), R.string.error_opensession, 0).show();
        }
    }

    final class LongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public final boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long j) {
            // Returning true consumes the long press, so the item click does not also fire and
            // open the session.
            showOptionsMenu(adapter.getItem(position));
            return true;
        }
    }

    // Newest sessions first
    public static final class SessionComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            SessionFile pair1 = (SessionFile) o1;
            SessionFile pair2 = (SessionFile) o2;
            // Sorts by timestamp, descending. For timestamps 100 and 200, compare returns 1, so
            // 200 goes first. Equal timestamps return 0 and keep their relative order.
            if (pair1.timestamp < pair2.timestamp) {
    	return 1;
    } else if (pair1.timestamp <= pair2.timestamp) {
    	return 0;
    }
    return -1;
        }
    }

    /**
     * Works on the dialog's sessions list directly, so removing here and in the dialog affects one
     * shared list.
     */
    private final class SessionAdapter extends ArrayAdapter<SessionFile> {
        private ArrayList<SessionFile> items_;

        public SessionAdapter(Context context, ArrayList<SessionFile> sessions) {
            super(context, R.layout.row, sessions);
            this.items_ = sessions;
        }

        @Override
        public final View getView(final int i, View view, ViewGroup viewGroup) {
            // Rows are recycled. A new row is inflated from R.layout.session_row only when Android
            // does not pass a view to reuse.
            if (view == null) {
    	view = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(
    		R.layout.session_row, viewGroup, false);
            }
            Button optionsButton = (Button) view.findViewById(R.id.optionsbutton);
            final View background = view.findViewById(R.id.row_background);
            // Resets the background on every bind, because a recycled row may still carry the
            // green highlight of the open session.
            background.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            // A fresh listener is set on every bind, so the button always opens the menu for the
            // position this view now shows, not the one it showed before it was recycled.
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    showOptionsMenu(SessionAdapter.this.items_.get(i));
                }
            });
            String folderName = items_.get(i).name;
            // Highlight the session that is currently open
            if (folderName.equals(session.folderName)) {
    	background.setBackgroundColor(getContext().getResources().getColor(R.color.computergreen));
            }
            String timeStamp = ViewUtils.createTimestamp(items_.get(i).timestamp).toString();
            // Keeps only the text before the first "." of the timestamp string as the date shown
            // in the row.
            String date = timeStamp.substring(0, timeStamp.indexOf("."));
            if (folderName != null) {
                TextView tv = (TextView) view.findViewById(R.id.nametext);
                if (tv != null) {
                    tv.setTextColor(ContextCompat.getColor(getContext(), R.color.dialog_text));
                    tv.setText(folderName);
                }
                if (date != null) {
                    tv = (TextView) view.findViewById(R.id.datetext);
                    if (tv != null) {
                        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.dialog_text));
                        tv.setText(date);
                    }
                }
            }
            return view;
        }
    }

    public OpenProjectDialog(MultiTrackerActivity activity, AudioEngine controller) {
        super(activity, R.style.dialog);
        this.activity = activity;
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // -1 is MATCH_PARENT, so in portrait the dialog fills the screen width.
            params.width = -1;
            params.dimAmount = 0.3f;
            // 2 is landscape. The width is then capped at the screen height, so on a 1920x1080
            // landscape screen the dialog is 1080 pixels wide instead of 1920.
            if (getContext().getResources().getConfiguration().orientation == 2) {
    	params.width = getContext().getResources().getDisplayMetrics().heightPixels;
            }
            window.setAttributes(params);
        }
        this.controller = controller;
        session = controller.recorder;
        setContentView(R.layout.openproject);
        TextView tv = (TextView) findViewById(R.id.title);
        if (tv != null) {
            tv.setText(R.string.projectsdialogtitle);
        }
        // The folders are read only here. Later renames only redraw the rows through onResult; the
        // folders are not read again.
        sessions = listSessions();
        adapter = new SessionAdapter(getContext(), sessions);
        listView = (ListView) findViewById(R.id.savedprojectslistview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ClickListener());
        listView.setOnItemLongClickListener(new LongClickListener());
        Button button = (Button) findViewById(R.id.leftbutton);
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.cancelbutton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                OpenProjectDialog.this.dismiss();
            }
        });
        // The second button is hidden, but it is still set to close this dialog and open the
        // save-project dialog.
        button = (Button) findViewById(R.id.rightbutton);
        // This button stays hidden even though it has a listener.
        button.setVisibility(View.GONE);
        button.setText(R.string.dialog_savenewproject_title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                OpenProjectDialog.this.dismiss();
                Dialogs.showSaveProjectDialog(OpenProjectDialog.this.activity);
            }
        });
        // The array length chosen here (3 or 2) decides how showOptionsMenu reads the tapped
        // index.
        if (getContext().getResources().getBoolean(R.bool.hasLiveExport)) {
            this.optionLabels = new String[]{getContext().getString(R.string.secondscreen_save), getContext().getString(R.string.dialog_options_rename), getContext().getResources().getString(R.string.dialog_options_delete)};
        } else {
            this.optionLabels = new String[]{getContext().getString(R.string.sessionoptions_rename), getContext().getResources().getString(R.string.sessionoptions_delete)};
        }
    }

    /**
     * Builds one SessionFile for each directory directly under the sessions path and skips plain
     * files. The result is sorted newest first. A missing or empty folder gives an empty list.
     */
    private static ArrayList<SessionFile> listSessions() {
        String parentFolder = AppSettings.getSessionsPath();
        ArrayList<SessionFile> sessions = new ArrayList<SessionFile>();
        File file = FileUtils.existingDir(parentFolder);
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                int i = 0;
                while (i < files.length) {
                    File sessionDir = files[i];
                    if (sessionDir.isDirectory()) {
                        // The folder's own modification time is the fallback when the session has
                        // no "d" file.
                        long timeStamp = sessionDir.lastModified();
                        // The "d" file holds the last save time of the session
                        File timeStampFile = FileUtils.toFile(sessionDir.getPath() + "/d");
                        // When the "d" file exists, its modification time replaces the folder's.
                        // Session.saveSettings rewrites this file on each save, so the order
                        // follows the last save rather than any change inside the folder.
                        if (timeStampFile.exists()) {
                            timeStamp = timeStampFile.lastModified();
                        }
                        sessions.add(new SessionFile(sessionDir, sessionDir.getName(), timeStamp));
                    }
                    i++;
                }
            }
        }
        Collections.sort(sessions, new SessionComparator());
        return sessions;
    }

    /**
     * Picks the newest session whose name differs from sessionName. For sessions [B, A] (B
     * newest), "B" gives A and "A" gives B. A null name simply gives the newest. If only the given
     * session exists, or no session exists, the result is null. An exception in the comparison is
     * caught, and the result is then null.
     */
    public static String pickAlternateSession(String sessionName) {
        String rv = null;
        if (sessionName == null) {
            ArrayList<SessionFile> sessions = listSessions();
            if (sessions.size() > 0) {
                rv = sessions.get(0).name;
            }
        } else {
            ArrayList<SessionFile> sessions2 = listSessions();
            if (sessions2.size() > 0) {
                try {
                    if (!sessions2.get(0).name.equals(sessionName)) {
                        return sessions2.get(0).name;
                    } else if (sessions2.size() > 1) {
                        return sessions2.get(1).name;
                    }
                } catch (Exception e) {
                }
            }
        }
        return rv;
    }

    /**
     * Lists the names of the directories in the sessions folder. They are not sorted, and their
     * order is whatever listFiles gives.
     */
    public static ArrayList<String> listSessionNames() {
        ArrayList<String> names = new ArrayList<String>();
        File sessionDir = FileUtils.toFile(AppSettings.getSessionsPath());
        if (sessionDir.exists()) {
            File[] files = sessionDir.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        names.add(files[i].getName());
                    }
                }
            }
        }
        return names;
    }

    /**
     * Shows a confirmation dialog. On OK, the folder is deleted and another session is loaded in
     * place of the deleted one.
     */
    public final void deleteSession(final SessionFile sessionFile) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        String title = getContext().getString(R.string.dialog_options_delete);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(title + " " + sessionFile.name + " ?");
        alertBuilder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                final OpenProjectDialog openProjectDialog = OpenProjectDialog.this;
                // The recursive delete is posted to the list view's message queue, so it runs on
                // the UI thread after this click handler returns, which is after the replacement
                // session below has been loaded or created.
                openProjectDialog.listView.post(new Runnable() {
                    @Override
                    public final void run() {
                        FileUtils.deleteRecursive(FileUtils.toFile(AppSettings.getSessionsPath() + "/" + sessionFile.name));
                    }
                });
                // Find another session to open in place of the deleted one
                Iterator<SessionFile> it = openProjectDialog.sessions.iterator();
                SessionFile alternate;
                do {
                    if (!it.hasNext()) {
                        alternate = null;
                        break;
                    }
                    alternate = it.next();
                } while (alternate == null || alternate == sessionFile || alternate.file == null || sessionFile.name == null);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(openProjectDialog.getContext());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("markerPositionFromEdit", 0L);
                edit.commit();
                // Because the adapter and sessions share one list, this also removes the entry
                // from sessions. It must run after the search above, which relies on list order.
                openProjectDialog.adapter.remove(sessionFile);
                openProjectDialog.adapter.notifyDataSetChanged();
                boolean loaded = false;
                // No other session exists, so a new untitled session is created and made current
                // instead.
                if (alternate == null) {
                    AudioEngine audioEngine2 = openProjectDialog.controller;
                    new SessionCreator();
                    Session session = audioEngine2.recorder;
                    LiveMixController liveMixController = audioEngine2.sessionController;
                    boolean create = true;
                    if (!AppSettings.isStorageReady()) {
                        String error = "Could not create a new session";
                        String message = "Storage is not accessible. That usually only happens if the phone is connected to a computer or if an sd-card is not available.";
                        SessionDialogs.reportSessionError(error, message, "Storage inaccessible.", session, liveMixController.getContext());
                        create = false;
                    } else {
                        // The new folder name comes from findUniqueName, based on the untitled
                        // string. Assigning it to the live session changes where getSessionDir
                        // points from here on.
                        session.folderName = SaveProjectDialog.findUniqueName(session, liveMixController.getContext().getResources().getString(R.string.untitled));
                        String sessionDir = session.getSessionDir();
                        File sessionFolder = FileUtils.toFile(sessionDir);
                        // If a folder of that name already exists it is emptied, so the new
                        // session starts with no files. Otherwise the folder is created.
                        if (FileUtils.isExistingDir(sessionFolder)) {
                            FileUtils.deleteContents(sessionFolder);
                        } else {
                            sessionFolder.mkdirs();
                        }
                        // The session is applied only when the folder now exists and is writable.
                        // Otherwise a detailed error with the folder's path and flags is reported,
                        // and create becomes false.
                        if (FileUtils.isExistingDir(sessionFolder) && sessionFolder.canWrite()) {
                            session.loadNotes();
                            // Resets the stored longest track length to zero for the empty
                            // session.
                            Track2.setLongestLength(0L);
                            SessionCreator.applySession(audioEngine2, session);
                            liveMixController.showMessage(session.folderName);
                            // Arms the first track of the new session. This needs the engine to
                            // have at least one track.
                            audioEngine2.tracks.get(0).armed2 = true;
                            audioEngine2.updateViews();
                            liveMixController.mainView.notifyChanged();
                            liveMixController.reset();
                        } else {
                            SessionDialogs.reportSessionErrorDetails("Could not create a new session", "Failed to create a folder for the new session.", "Failed to create a folder for the new session\nFolder path:" + sessionFolder.getPath() + " exists:" + sessionFolder.exists() + " isDirectory:" + sessionFolder.isDirectory() + " canWrite:" + sessionFolder.canWrite(), session, liveMixController.getContext());
                            create = false;
                        }
                    }
                    if (create) {
                        audioEngine2.recorder.writeProperties(audioEngine2, audioEngine2.context);
                        if (audioEngine2.sessionController != null) {
                            audioEngine2.sessionController.selectTrack(audioEngine2.getSelectedTrack());
                        }
                        Toast.makeText(audioEngine2.sessionController.getContext(), "New empty Session created", 0).show();
                    }
                    // In the no-alternate case the sessions dialog itself is closed as well.
                    openProjectDialog.dismiss();
                } else {
                    AudioEngine audioEngine = openProjectDialog.controller;
                    SessionCreator creator = new SessionCreator();
                    Session currentSession = audioEngine.recorder;
                    LiveMixController liveMixController = audioEngine.sessionController;
                    creator.sessions = new ArrayList<>();
                    if (!AppSettings.isStorageReady()) {
                        SessionDialogs.reportSessionError("Could not load session",
                                "Storage is not accessible. That usually only happens if the phone is connected to a computer or if an sd-card is not available.",
                                "Storage inaccessible.", currentSession, liveMixController.getContext());
                    } else {
                        if (creator.sessions == null) {
                            creator.sessions = new ArrayList<>();
                        }
                        SessionInfo track = new SessionInfo();
                        track.sessionIndex = 0;
                        creator.sessions.add(track);
                        ArrayList<String> sessionLines = new ArrayList<>();
                        // Loads the alternate the same way a tap does, through one SessionInfo at
                        // index 0.
                        loaded = SessionCreator.loadSessionInfo(track, alternate, sessionLines);
                        if (loaded) {
                            creator.sessions = null;
                            creator.finishSessionCreate(alternate.name, sessionLines, audioEngine, liveMixController, currentSession, false);
                        } else {
                            // If the alternate cannot be loaded, a new untitled session folder is
                            // created instead, with the given error title.
                            creator.createSessionFolder(currentSession, SaveProjectDialog.findUniqueName(currentSession,
                                    liveMixController.getContext().getResources().getString(R.string.untitled)),
                                    "Could not open another session", false, audioEngine, liveMixController);
                        }
                    }
                    if (loaded) {
                        audioEngine.recorder.writeProperties(audioEngine, audioEngine.context);
                        if (audioEngine.sessionController != null) {
                            audioEngine.sessionController.selectTrack(audioEngine.getSelectedTrack());
                        }
                    }
                }
                // Closes only the confirmation dialog.
                dialog.cancel();
            }
        });
        alertBuilder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertBuilder.create();
        alertBuilder.show();
    }

    /**
     * Shows the options for one session. The meaning of each index depends on optionLabels.length.
     * With 3 labels: 0 copy, 1 rename, 2 delete. With 2 labels: 0 rename, 1 delete.
     */
    public final void showOptionsMenu(final SessionFile sessionFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(sessionFile.name);
        builder.setItems(optionLabels, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if (item == 0) {
                    if (optionLabels.length == 3) {
                        Dialogs.showCopySessionDialog(activity, sessionFile);
                    } else {
                        showRenameDialog(sessionFile);
                    }
                    // Choosing index 0 also closes the sessions dialog, including when index 0
                    // means rename.
                    dismiss();
                }
                if (item == 1) {
                    if (optionLabels.length == 3) {
                        showRenameDialog(sessionFile);
                    } else {
                        deleteSession(sessionFile);
                    }
                }
                // Index 2 exists only in the three-label menu.
                if (item == 2) {
                    deleteSession(sessionFile);
                }
            }
        });
        builder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public final void showRenameDialog(SessionFile file) {
        // Passes this dialog as the result callback, so onResult runs when the rename dialog
        // reports back.
        new RenameSessionDialog(getContext(), controller, controller.recorder, this, file).show();
    }

    @Override
    public final void onResult(String str, boolean cancelled) {
        // Redraws the rows whether or not the rename was cancelled. It does not read the folders
        // again.
        adapter.notifyDataSetChanged();
    }
}
