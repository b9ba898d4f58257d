/*
 * Export folder picker built on FileBrowserActivity. Its setupViews override inflates the export
 * layout with a folder bar that goes up one level and select and cancel buttons, then opens the
 * start folder. Selecting the current folder rejects legacy media paths with a dialog, accepts the
 * media path without a write check, and otherwise requires write permission. An accepted folder is
 * recorded as an empty marker file in the recent-export-folders directory, and its name and
 * absolute path are returned with RESULT_OK.
 */
package com.renvonix.multitracker.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.file.FileBrowserActivity;
import com.renvonix.multitracker.file.ShowMediaFolderActivity;
import com.renvonix.multitracker.file.StorageUtils;
import com.renvonix.multitracker.main.AppSettings;

import java.io.File;
import java.io.IOException;

public class FileExportBrowserActivity extends FileBrowserActivity implements View.OnClickListener {

    protected Button okButton;
    protected Button cancelButton;


    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
    }

    @Override
    public void setupViews() {

        setContentView(R.layout.export_browser);

        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.findfolder);

        this.folderTitleView = (TextView)findViewById(R.id.foldertitle);

        topLayout = (LinearLayout)findViewById(R.id.toplayout);
        // Tapping the folder bar moves up one directory level.
        topLayout.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                FileExportBrowserActivity.this.goUp();
            }
        });

        okButton = (Button)findViewById(R.id.leftbutton);
        okButton.setText(R.string.exportbrowser_selectcurrentfolder);
        okButton.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)okButton.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
        // The select button gets weight 3 so it takes the larger share of the button row.
        layoutParams.weight = 3;

        cancelButton = (Button)findViewById(R.id.rightbutton);
        okButton.setOnClickListener(this);
        cancelButton.setText(R.string.cancelbutton);
        cancelButton.setOnClickListener(this);
        cancelButton.setVisibility(View.VISIBLE);

        openStartFolder();
    }

    @Override
    public final void openEntry(File file) {
        this.browseTo(file);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.menu_info);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 1 is the info item added in onCreateOptionsMenu. Every item is reported as handled.
        if (item.getItemId() == 1) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.info_importtitle2);
            builder.setMessage(R.string.info_import2);
            builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == this.okButton) {
            // Checked first, so a legacy media path is refused even when it is writable.
            if (AppSettings.isLegacyMediaPath(this.currentDir.getPath())) {
                ShowMediaFolderActivity.showCorruptFolderDialog(this);
            }
            else {

                // The media path is accepted without the canWrite check applied to other folders
                // below.
                if(this.currentDir.getAbsolutePath().equals(AppSettings.getMediaPath())) {
                    // The marker name is the absolute path with each "/" turned into "*"; for
                    // example, "/a/b" becomes "*a*b". It is deleted first because createNewFile
                    // does nothing when the file already exists. A failure is only printed, and
                    // the folder is still returned.
                    String cleanDirPath1 = this.currentDir.getAbsolutePath().replace("/", "*");
                    String recentFolderPath1 = StorageUtils.getRecentExportFoldersPath(this) + "/" + cleanDirPath1;
                    File recentFolderFile1 = new File(recentFolderPath1);
                    recentFolderFile1.delete();
                    try {
                        recentFolderFile1.createNewFile();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent();
                    intent.putExtra("filename", this.currentDir.getName());
                    intent.putExtra("filepath", this.currentDir.getAbsolutePath());
                    this.setResult(Activity.RESULT_OK, intent);
                    this.finish();
                    return;
                }
                // Unwritable folders show a toast and keep the browser open on the same folder.
                if(!this.currentDir.canWrite()) {
                    Toast.makeText(this, "The app does not have write-permissions in this folder", Toast.LENGTH_SHORT).show();
                    return;
                }
                String cleanDirPath2 = this.currentDir.getAbsolutePath().replace("/", "*");
                String recentFolderPath2 = StorageUtils.getRecentExportFoldersPath(this) + "/" + cleanDirPath2;
                File recentFolderFile2 = new File(recentFolderPath2);
                recentFolderFile2.delete();
                try {
                    recentFolderFile2.createNewFile();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                // The caller reads "filepath"; BatchExportActivity and ExportActivity both take
                // their new folder from this extra.
                Intent intent = new Intent();
                intent.putExtra("filename", this.currentDir.getName());
                intent.putExtra("filepath", this.currentDir.getAbsolutePath());
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();
            }
        }
        else if (v == this.cancelButton) {
            // Cancel returns no intent, so a caller checking for RESULT_OK leaves its folder
            // unchanged.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

    }

}
