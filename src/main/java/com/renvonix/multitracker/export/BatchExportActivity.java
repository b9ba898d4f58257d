/*
 * Second step of batch export. It takes the sessions that the selection screen left in a static
 * list and lets the user pick a target folder and a folder-layout option, then runs a
 * BatchExportTask behind a progress dialog. The folder comes from the "lastUsedBatchExportFolder"
 * preference, or the app folder when that preference is unset, and is replaced by whatever
 * SwitchFolderActivity returns. markExportDone sets "batchExportDone" so that the selection screen
 * finishes itself in its onResume, and it also closes this screen.
 */
package com.renvonix.multitracker.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog3.SessionFile;
import com.renvonix.multitracker.export.batch.BatchExportTask;
import com.renvonix.multitracker.file.SwitchFolderActivity;
import com.renvonix.multitracker.main.AppSettings;

import java.util.ArrayList;

public class BatchExportActivity extends Activity implements View.OnClickListener {

    /**
     * Holds two options. The "useOneFolderForBatchExport" preference is true exactly when
     * folderoption1 is the checked one.
     */
    RadioGroup radioGroup;
    private TextView exportToText;
    private String lastExportFolder;
    private Button browseButton;
    /**
     * This is the same list object as BatchExportSelectActivity.selectedSessions had at creation,
     * not a copy, so each entry still carries the marked flag set on the selection screen.
     */
    ArrayList<SessionFile> sessions;
    ProgressDialog progressDialog;
    BatchExportTask exportTask;

    @Override
    public void onCreate(Bundle saved) {
         super.onCreate(saved);
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before the layout is inflated because updateFolderText at the end of onCreate shows
        // it.
        lastExportFolder = sPrefs.getString("lastUsedBatchExportFolder", AppSettings.getAppFolder());
        AppSettings.applyStatusBarSetting(this);
        setContentView(R.layout.batch_export);

        TextView title = (TextView)findViewById(R.id.title);
        if (title != null) title.setText("Batch export");

        browseButton = (Button)this.findViewById(R.id.browsebutton);
        browseButton.setOnClickListener(this);
        browseButton.setText("change\nfolder");
        browseButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        exportToText = (TextView)this.findViewById(R.id.export_to_text);
        exportToText.setVisibility(View.VISIBLE);


        radioGroup = (RadioGroup)findViewById(R.id.folderoptionsgroup);
        if (sPrefs.getBoolean("useOneFolderForBatchExport", false)) {
            RadioButton button = (RadioButton)radioGroup.findViewById(R.id.folderoption1);
            button.setChecked(true);
        }
        else {
            RadioButton button = (RadioButton)radioGroup.findViewById(R.id.folderoption2);
            button.setChecked(true);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(BatchExportActivity.this);
                SharedPreferences.Editor spe = sPrefs.edit();
                // Reads option1's state instead of checkedId, so any change that leaves option1
                // unchecked stores false.
                RadioButton button = (RadioButton)radioGroup.findViewById(R.id.folderoption1);
                spe.putBoolean("useOneFolderForBatchExport", button.isChecked());
                spe.commit();
            }
        });

        // Captured at creation because BatchExportSelectActivity.onResume sets the static back to
        // null once the user returns to that screen.
        sessions = BatchExportSelectActivity.selectedSessions;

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
                // Each NEXT press builds a new dialog and a new task. The dialog's button only
                // cancels the dialog itself.
                progressDialog = new ProgressDialog(BatchExportActivity.this);
                progressDialog.setTitle("Batch exporting");
                progressDialog.setButton(DialogInterface.BUTTON1, getString(R.string.progress_exporting_button),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        progressDialog.cancel();
                    }
                });
                progressDialog.show();
                exportTask = new BatchExportTask(BatchExportActivity.this, sessions, progressDialog);
                // The task is started with a single Integer argument of 0.
                exportTask.execute(new Integer[]{ Integer.valueOf(0) });
            }
        });

        updateFolderText();

    }

    /**
     * Records the two preference flags and opens the folder choice; its "filepath" result becomes
     * the batch export folder in onActivityResult.
     */
    public void onClick(View view) {
         if (view == browseButton) {
             SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
             SharedPreferences.Editor spe = sPrefs.edit();
             spe.putBoolean("switchFromBatchExport", true);
             spe.putBoolean("selectFolder", true);
             spe.commit();
             startActivityForResult(new Intent(this, SwitchFolderActivity.class), 1);
         }
    }

    /**
     * Shows lastExportFolder with "/Batch" appended. For example, folder X is shown as "Create in
     * folder:\nX/Batch". Nothing is shown while browseButton is still null.
     */
    private void updateFolderText() {
        if (browseButton != null) {
         String folder = lastExportFolder;
         exportToText.setText("Create in folder:\n" + folder + "/Batch");
        }
    }

    @Override
    protected void onActivityResult(int resultCode, int resultStatus, Intent returnIntent) {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Android treats putString with a null value as a removal, so a missing extra makes the
        // next line fall back to the app folder. On a non-OK result, the stored value is simply
        // reread unchanged.
        if (resultStatus == Activity.RESULT_OK) sPrefs.edit().putString("lastUsedBatchExportFolder", returnIntent.getStringExtra("filepath")).commit();
        lastExportFolder = sPrefs.getString("lastUsedBatchExportFolder", AppSettings.getAppFolder());
        try {
            updateFolderText();
        }
        catch (Exception e) {
             e.printStackTrace();
             Toast.makeText(this, R.string.toast_export_error1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Commits synchronously before finish, so the flag is already stored when the selection
     * screen's onResume reads it.
     */
    public final void markExportDone() {
        // set pref so select activity can be finished
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spe = sPrefs.edit();
        spe.putBoolean("batchExportDone", true);
        spe.commit();
        finish();
    }


}
