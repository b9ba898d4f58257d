/*
 * Shows the session folders found under the sessions root as a list in a dialog-styled window, and
 * offers static helpers that read the same folder without the window. onCreate scans each
 * subdirectory and builds a SessionEntry from its name and a timestamp. It sorts the entries with
 * SessionEntryComparator and hands the list to SessionListAdapter, while item clicks and long
 * clicks go to separate listener objects that receive this activity. refreshList only tells the
 * adapter to redraw, so whoever changes the list must do so first.
 */
package com.renvonix.multitracker.session;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class OpenSessionActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, com.renvonix.multitracker.common.RefreshListener
{
    SessionListAdapter adapter;
    ListView projectList;
    ArrayList projects;
    SessionTypeAdapter sessionTypeAdapter;
    int sortMode = 1;

    boolean confirmOnDelete = true;
    /**
     * Labels for the item menu, filled at the end of onCreate: index 0 is rename and index 1 is
     * delete.
     */
    String[] dialogOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.dialog);
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // A dim amount of zero leaves the screen behind the window undimmed; below API level 11
        // the dim-behind flag is also set, still with amount zero.
        params.dimAmount = 0f;
        window.setAttributes(params);
        if (Build.VERSION.SDK_INT < 11) window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        sessionTypeAdapter = SessionTypes.current;
        MultiTrackerActivity.applyStatusBar(this);
        setContentView(R.layout.openproject);

        TextView title = findViewById(R.id.title);
        if (title != null) {
            title.setText(R.string.projectsdialogtitle);
        }

        String sessionsRoot = MultiTrackerActivity.getSessionsFolder();
        ArrayList dirs = new ArrayList();
        File f = new File(sessionsRoot);
        // A missing root or a null listFiles result leaves the list empty, so the dialog opens
        // with no entries instead of failing.
        if (f.exists()) {
            File[] files = f.listFiles();

            if ((files != null) && (files.length > 0)) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        // a session's last change is taken from its "d" file when present
                        long lastMod = files[i].lastModified();
                        File modFile = new File(files[i].getPath() + "/d");
                        // For example, a folder whose d file changed after the folder itself is
                        // dated by the d file, while a folder without one keeps its own time.
                        if (modFile.exists()) lastMod = modFile.lastModified();
                        dirs.add(new SessionEntry(files[i].getName(), lastMod));
                    }
                }
            }
        }
        // SessionEntryComparator decides the display order; findMostRecentSession returns the
        // entry at position 0 of this same sort.
        Collections.sort(dirs, new SessionEntryComparator());
        projects = dirs;

        adapter = new SessionListAdapter(this, (com.renvonix.multitracker.common.RefreshListener) this, projects);
        projectList = (ListView) findViewById(R.id.savedprojectslistview);
        projectList.setAdapter(adapter);
        projectList.setOnItemClickListener(new SessionItemClickListener(this));
        projectList.setOnItemLongClickListener(new SessionItemLongClickListener(this));

        Button cancelButton = (Button) findViewById(R.id.leftbutton);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.cancelbutton);
        cancelButton.setOnClickListener(new CancelButtonListener(this));

        dialogOptions = new String[2];
        dialogOptions[0] = this.getString(R.string.dialog_options_rename);
        dialogOptions[1] = this.getResources().getString(R.string.dialog_options_delete);
    }

    @Override
    public final void refreshList(String filename, boolean isRefresh) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes only the entries directly inside the session folder, then the folder itself, without
     * checking results. File.delete does not remove a non-empty directory, so a nested folder
     * leaves the session folder on disk.
     */
    static void deleteSession(SessionEntry session) {
        String sessionPath = MultiTrackerActivity.getSessionsFolder() + "/" + session.name;
        File folder = new File(sessionPath);
        File[] files = folder.listFiles();
        if (files != null) {
            Runtime.getRuntime().gc();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
        folder.delete();
    }

    /**
     * Repeats onCreate's scan with the same d-file timestamps and comparator, and returns the
     * first entry's name, or null when the root is missing or holds no folders.
     */
    public static String findMostRecentSession(){
        String result = null;
        String sessionsRoot = MultiTrackerActivity.getSessionsFolder();
        ArrayList dirs = new ArrayList();
        File f = new File(sessionsRoot);
        if (f.exists()) {
            File[] files = f.listFiles();
            if ((files != null) && (files.length > 0)) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        long lastMod = files[i].lastModified();
                        File modFile = new File(files[i].getPath() + "/d");
                        if (modFile.exists()) lastMod = modFile.lastModified();
                        dirs.add(new SessionEntry(files[i].getName(), lastMod));
                    }
                }
            }
        }
        Collections.sort(dirs, new SessionEntryComparator());
        if (dirs.size() > 0) result = ((SessionEntry)dirs.get(0)).name;
        return result;
    }

    /**
     * Unlike the other scans, this uses each folder's own modification time, ignores d files and
     * does not sort, so the order follows listFiles, which Java leaves unspecified. It returns an
     * empty list, never null.
     */
    public static ArrayList listSessions(){
        ArrayList dirs = new ArrayList();
        String sessionsRoot = MultiTrackerActivity.getSessionsFolder();
        File f = new File(sessionsRoot);
        if (f.exists()) {
            File[] files = f.listFiles();
            if ((files != null) && (files.length > 0)) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        dirs.add(new SessionEntry(files[i].getName(), files[i].lastModified()));
                    }
                }
            }
        }

        return dirs;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }
}
