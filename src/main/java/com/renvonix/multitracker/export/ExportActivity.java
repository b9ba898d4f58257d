/*
 * Hosts the single-file export dialog. It reads the last export folder and the export mode from
 * preferences, builds the main ExportScreen, and keeps an ExportOptionsScreen hidden until the
 * user toggles it. returnResult hands the chosen folder, file name, format and four track flags
 * back to the caller. The fields are public so the screens can fill them in before returnResult
 * runs.
 */
package com.renvonix.multitracker.export;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.file.AudioFileFilter;
import com.renvonix.multitracker.file.AudioFileNames;
import com.renvonix.multitracker.main.AppSettings;

import java.io.File;

public class ExportActivity extends Activity {
	
	private ExportScreen[] trackPanels;
	public String defaultName;
	public String sessionName;
	public String baseFolder;
	public String sessionPath;
	public String fileName = "";
    public String exportFolder;
	public int format;
	public boolean[] checkedTracks;
	boolean exportingSession;
    protected int exportMode;

    @Override
    public void onCreate(Bundle saved) {
         super.onCreate(saved);
 
		AppSettings.applyStatusBarSetting(this);        
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    this.exportFolder = sPrefs.getString("lastUsedExportFolder", AppSettings.getMediaPath());
        // A saved folder equal to the export path is replaced by the media path, the same value
        // used when no folder is saved.
        if (this.exportFolder.equals(AppSettings.getExportPath())) this.exportFolder = AppSettings.getMediaPath();

        // Without the hasSeparateTracksExport resource flag, the saved mode is ignored and the
        // mode stays 0.
        if (getResources().getBoolean(R.bool.hasSeparateTracksExport)) {
             this.exportMode = sPrefs.getInt("exportMode", 0);
        }
		else this.exportMode = 0;

        setContentView(R.layout.export_main);

        LinearLayout mParent = (LinearLayout)this.findViewById(R.id.mainexportwindow);
        mParent.setOrientation(LinearLayout.VERTICAL);
        // True only when the "selectedTrack" extra is -2. A missing extra reads as -3 and gives
        // false.
        this.exportingSession = this.getIntent().getIntExtra("selectedTrack", -3) == -2;

        // view 1 main export dialog
        this.trackPanels = new ExportScreen[2];
        trackPanels[0] = new ExportScreen(this);
        mParent.addView(trackPanels[0].screenView);

        // view 2 additional export options
        this.trackPanels[1] = new ExportOptionsScreen(this);
        // The options panel starts hidden, and updateNoteText returns early while it is visible.
        this.trackPanels[1].screenView.setVisibility(View.GONE);
    }
    
    @Override
    protected void onActivityResult(int resultCode, int resultStatus, Intent returnIntent) {
        // Only request code 1 with RESULT_OK is handled. A missing "filepath" extra throws on
        // toString, which shows the toast and leaves exportFolder as it was.
        if (resultCode == 1 && resultStatus == Activity.RESULT_OK) {
            try {
                 this.exportFolder = returnIntent.getCharSequenceExtra("filepath").toString();
            }
            catch (Exception e) {
                 e.printStackTrace();
                 Toast.makeText(this, R.string.toast_export_error1, Toast.LENGTH_SHORT).show();
            }
        }
    }
	
	/**
	 * Picks the folder in this order: exportFolder if it is set; otherwise the media root when
	 * sessionName equals defaultName; otherwise mediaPath/sessionName/. For example, with a null
	 * exportFolder, sessionName "Song" and defaultName "Untitled", the result is mediaPath/Song/
	 * followed by fileName. sessionName must be non-null whenever exportFolder is null.
	 */
	public final void returnResult() {
		String exportDirName = AppSettings.getMediaPath() + "/" + this.sessionName + "/";
        if (this.exportFolder != null) exportDirName = this.exportFolder + "/";
        if (this.exportFolder == null && this.sessionName.equals(this.defaultName)) {
            exportDirName = AppSettings.getMediaPath() + "/";
        }
        String fullPath = exportDirName + this.fileName;

        Intent intent = new Intent();
        intent.putExtra("dirname", exportDirName);
		intent.putExtra("filename", this.fileName);
		intent.putExtra("completepath", fullPath);
		intent.putExtra("format", this.format);
		// checkedTracks must hold at least four entries by this point.
		intent.putExtra("check1", this.checkedTracks[0]);
		intent.putExtra("check2", this.checkedTracks[1]);
		intent.putExtra("check3", this.checkedTracks[2]);
		intent.putExtra("check4", this.checkedTracks[3]);
        intent.putExtra("dirname", exportDirName);
        intent.putExtra("exportingSession", this.exportingSession);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
	}

    // checks whether the folder holds an audio file with the given name
    public static boolean audioFileExists(String folder, String name) {
        // Compares the name with each audio file's name after the extension is stripped, using a
        // case-sensitive equals. A missing or unreadable folder gives a null listing and returns
        // false.
        File[] audioFiles = new File(folder).listFiles(new AudioFileFilter());
        if (audioFiles != null) {
            for (File audioFile : audioFiles) {
                if (name.equals(AudioFileNames.stripAudioExtension(audioFile.getName()))) return true;
            }
        }
        return false;
    }

    /**
     * Shows the note only when the resource flag is set and more than one track is checked. Its
     * text depends on whether exportMode is 0. With zero or one track checked, the note stays
     * INVISIBLE, so it keeps its space.
     */
    public final void updateNoteText() {
        if (this.trackPanels[1].screenView.getVisibility() == View.VISIBLE) return;
        int checkedCount = 0;
        for (int i = 0; i < this.checkedTracks.length; i++) {
            if (this.checkedTracks[i]) checkedCount++;
        }
        if (getResources().getBoolean(R.bool.hasSeparateTracksExport)) {
            TextView noteText = (TextView)this.findViewById(R.id.notetext1);
            if (checkedCount > 1) {
                noteText.setVisibility(View.VISIBLE);
                if (this.exportMode == 0) noteText.setText(R.string.exportnotetext);
                else noteText.setText(R.string.exportseparatetracks);
            }
            else noteText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hiding the options repeats updateNoteText's note logic. Showing them sets the note to GONE
     * and flips the button label.
     */
    public final void toggleMoreOptions(Button button) {
        if (this.trackPanels[1].screenView.getVisibility() == View.VISIBLE) {
            this.trackPanels[1].screenView.setVisibility(View.GONE);
            button.setText(R.string.dialog_export_more);
            if (getResources().getBoolean(R.bool.hasSeparateTracksExport)) {
                int checkedCount = 0;
                for (int i = 0; i < this.checkedTracks.length; i++) {
                    if (this.checkedTracks[i]) checkedCount++;
                }
                TextView noteText = (TextView)this.findViewById(R.id.notetext1);
                if (checkedCount > 1) {
                    noteText.setVisibility(View.VISIBLE);
                    if (this.exportMode == 0) noteText.setText(R.string.exportnotetext);
                    else noteText.setText(R.string.exportseparatetracks);
                }
                else noteText.setVisibility(View.INVISIBLE);
            }
        }
        else {
            if (getResources().getBoolean(R.bool.hasSeparateTracksExport)) {
                ((TextView)this.findViewById(R.id.notetext1)).setVisibility(View.GONE);
            }
            this.trackPanels[1].screenView.setVisibility(View.VISIBLE);
            button.setText(R.string.dialog_export_less);
        }
    }
}
