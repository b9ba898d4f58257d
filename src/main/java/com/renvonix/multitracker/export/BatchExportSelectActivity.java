/*
 * First step of batch export. It lists each subfolder of the sessions path as a SessionFile, marks
 * them all, and sorts them newest first; the user can then toggle marks per row or all at once.
 * NEXT publishes the whole list, marked and unmarked entries alike, through the static
 * selectedSessions and starts BatchExportActivity. onResume clears that static on every visit and
 * finishes this screen once the "batchExportDone" preference is true.
 */
package com.renvonix.multitracker.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.TextInputDialog;
import com.renvonix.multitracker.dialog3.SessionFile;
import com.renvonix.multitracker.main.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class BatchExportSelectActivity extends Activity implements TextInputDialog.ResultCallback {
	
    ArrayList<SessionFile> sessions;
    private CheckBox selectAllBox;
    SessionAdapter adapter;
	/**
	 * Static hand-off to BatchExportActivity. It is non-null only between a NEXT press and this
	 * screen's next onResume.
	 */
	public static ArrayList<SessionFile> selectedSessions;
	
    @Override
    public void onCreate(Bundle saved) {
         super.onCreate(saved);
        AppSettings.applyStatusBarSetting(this);
        setContentView(R.layout.batch_export_selection);    
        
        TextView title = (TextView)findViewById(R.id.title);
        if (title != null) title.setText("Select sessions for batch export");

        selectAllBox = (CheckBox)this.findViewById(R.id.selectall);
        // Sets every session to the box's current state and redraws. Toggling a single row does
        // not change the box.
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            boolean val = selectAllBox.isChecked();
            Iterator<SessionFile> sessionIterator = sessions.iterator();
            while (sessionIterator.hasNext()) {
                SessionFile sessionFile = sessionIterator.next();
                sessionFile.marked = val;
            }
            adapter.notifyDataSetChanged();
            }
        });

        // load sessions
        String sessionsPath = AppSettings.getSessionsPath();
        ArrayList<SessionFile> sessions_tmp = new ArrayList<SessionFile>();
        File file = new File(sessionsPath);
        // Only directories become sessions and plain files are skipped. A missing folder, or a
        // null or empty listing, leaves the list empty.
        if (file.exists()) {
            File[] dirFiles = file.listFiles();
            if (dirFiles != null && dirFiles.length > 0) {
                for (int i = 0; i < dirFiles.length; i++) {
                     if (dirFiles[i].isDirectory()) {
                         // The session timestamp is the folder's modification time, replaced by
                         // that of a file named "d" inside the folder when that file exists.
                         long datemodified = dirFiles[i].lastModified();
                         File durationFile = new File(dirFiles[i].getPath() + "/d");
                         if (durationFile.exists() == true) {
                         datemodified = durationFile.lastModified();
                         }
                         sessions_tmp.add(new SessionFile(dirFiles[i].getName(), datemodified, dirFiles[i].getPath()));
                     }
                }
            }
        }
        // Every session starts marked, so NEXT without any changes exports them all.
        Iterator<SessionFile> sessionIterator = sessions_tmp.iterator();
        while (sessionIterator.hasNext())
        {
             SessionFile sessionFile = sessionIterator.next();
             sessionFile.marked = true;
        }
        Collections.sort(sessions_tmp, new LastModifiedComparator());

        sessions = sessions_tmp;        
        // The field is set from this local, and the select-all, row-click and onResult handlers
        // all rely on the field being non-null.
        SessionAdapter adapter = new SessionAdapter(this, sessions);
        this.adapter = adapter;
        
        ListView sessionsListView = (ListView) this.findViewById(R.id.savedprojectslistview);
        sessionsListView.setAdapter(adapter);
        sessionsListView.setOnItemClickListener(new ItemClickListener());
        
    	Button cancel = (Button)this.findViewById(R.id.leftbutton);
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(R.string.cancelbutton);
        cancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        
        Button next = (Button)this.findViewById(R.id.rightbutton);
        next.setVisibility(View.VISIBLE);
        next.setText("NEXT");
        next.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                // Passes the full list reference. Entries that were unmarked stay in it, and their
                // marks travel with the objects.
                selectedSessions = sessions;
                Intent intent = new Intent(BatchExportSelectActivity.this, BatchExportActivity.class);
                startActivity(intent);
            }
        });        
    }
    
    @Override
    protected void onResume() {

        // Cleared before super.onResume on every resume, including the first launch and the return
        // from BatchExportActivity.
        BatchExportSelectActivity.selectedSessions = null;
        super.onResume();
        // check if selection and export is done
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean exportFinished = sPrefs.getBoolean("batchExportDone", false);
        // The flag is set by BatchExportActivity.markExportDone, so this screen closes right after
        // a completed export.
        if (exportFinished==true) this.finish();
    }
    
    @Override
    public void onResult(String result, boolean outcome) {
        // Only redraws the list; the result text and outcome are ignored.
        adapter.notifyDataSetChanged();
    }
    
    final class ItemClickListener implements AdapterView.OnItemClickListener 
    {
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
             // The adapter's items are the same objects as sessions, so this flip is what the
             // export screen later sees.
             adapter.getItem(position).marked = !adapter.getItem(position).marked;
             adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps its own reference to the same list and reads the marked flag and name by position. It
     * reuses convertView when the list offers one.
     */
    private final class SessionAdapter extends ArrayAdapter<SessionFile> {
		private ArrayList<SessionFile> sessions;
		
		public SessionAdapter(Context context, ArrayList<SessionFile> timeArray) {
			super(context, R.layout.session_batch_export_row, timeArray);
			this.sessions = timeArray;
		}
		
		@Override
        public final View getView(int position, View convertView, ViewGroup parent) {
             View view = convertView;
             if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.session_batch_export_row, parent, false);
            }
             ImageView selectionButton = (ImageView)view.findViewById(R.id.selectbutton);
             // The check icon reflects the marked flag, with the on drawable for marked rows and
             // the off drawable otherwise.
             if (sessions.get(position).marked) {
                 selectionButton.setBackgroundResource(R.drawable.btn_check_on_holo_light);
             }
             else {
                 selectionButton.setBackgroundResource(R.drawable.btn_check_off_holo);
             }
             String sessionName = sessions.get(position).name;
             if (sessionName != null) {
                 TextView sessionNameView = (TextView) view.findViewById(R.id.nametext);
                 if (sessionNameView != null) {
                 int color = ContextCompat.getColor(getContext(), R.color.dialog_text);
                 sessionNameView.setTextColor(color);
                 sessionNameView.setText(sessionName);
                 }
             }
             return view;
        }			
    }
    
    /**
     * Sorts by timestamp in descending order. For example, compare(100, 200) returns 1, so the
     * session with timestamp 200 comes first. Using explicit comparisons instead of subtracting
     * the two longs avoids int overflow.
     */
    public static final class LastModifiedComparator implements Comparator {
        public final int compare(Object sessionFile1, Object sessionFile2) {
            int diff = (((SessionFile)sessionFile1).timestamp  < ((SessionFile)sessionFile2).timestamp ) ? 1 : (((SessionFile)sessionFile1).timestamp  > ((SessionFile)sessionFile2).timestamp) ? -1 : 0;
            return diff;
        }
    }    
}
