/*
 * Lists the folder named by the launching intent's "root" extra, titles the screen with that
 * folder's path and leaves out the parent's folder-picker button. The parent's onCreate calls
 * setupViews, which browses the given root and falls back to "/" when the extra is missing. On the
 * first visit whose listing has more than one entry, it either shows a one-time share tip (when
 * "fromExport" is set) or just clears the "firstTimeShare" flag. refresh only restores the stored
 * highlight and never reloads the folder.
 */
package com.renvonix.multitracker.file;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.main.AppSettings;

import java.io.File;

public class ShowFileActivity extends ShowMediaFolderActivity
{
    /**
     * Read from the intent's "fromExport" extra, false when absent; it decides whether the
     * first-visit share tip is shown or skipped.
     */
    boolean fromExport;

    
    @Override
    public final void setupViews()
    {
        setContentView(R.layout.showfile_browser);

        emptyView = (TextView)findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        getListView().setEmptyView(emptyView);

        setupBackButton();

        TextView titleText = (TextView)findViewById(R.id.title);
        titleText.setText(R.string.mediafolder_name);

        Intent myIntent = getIntent();
        try
	    {
            // A missing "root" extra gives null, and new File(null) throws NullPointerException,
            // which the catch turns into a listing of the filesystem root.
            String root = myIntent.getStringExtra("root");
            fromExport = myIntent.getBooleanExtra("fromExport", false);
            browse(new File(root));
        } catch (NullPointerException e)
	    {
            e.printStackTrace();
            goToRoot();
        }

        // show dialog when this activity is shown the 1st time
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Needs at least two entries in the listing; with zero or one entry neither branch runs
        // and the flag stays true for a later visit.
        final boolean hasTips = (items != null && items.size() > 1);
        boolean firstTimeShare = prefs.getBoolean("firstTimeShare", true);
        if (firstTimeShare && hasTips)
	    {
            if (fromExport)
		    {
                // show dialog
                final OptionDialog dialog = new OptionDialog(ShowFileActivity.this, true);
                // The flag is cleared only from this OK listener, so the tip keeps coming back on
                // later visits until the button is pressed.
                dialog.showResourceRow(0, R.string.secondscreen_share, R.string.firsttime_share, -1,
                        R.string.okbutton, -1, new OptionDialog.ResultListener()
                        {
                            @Override
                            public void onResult(int whichAction, int whichButton)
			                {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShowFileActivity.this);
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                prefsEditor.putBoolean("firstTimeShare", false);
                                prefsEditor.commit();
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
		    else
		    {
                // skip dialog
                SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(ShowFileActivity.this);
                // Outside the export flow the flag is cleared at once, so the tip will not appear
                // later even when arriving from export.
                SharedPreferences.Editor prefsEditor = prefs2.edit();
                prefsEditor.putBoolean("firstTimeShare", false);
                prefsEditor.commit();
            }
        }
    }

    @Override
    public final void refresh()
    {
        // Replaces the parent's reload, which sets text on browseButton; this subclass never
        // assigns that button, so each resume only re-highlights.
        highlightSelected();
    }
    
    @Override
    protected final void browse(File directory)
    {
        if (directory.isDirectory())
	    {
            currentDir = directory;

            String relativePath = currentDir.getAbsolutePath();
            // Shortens the title when showing the media folder: with path "/storage/emulated/0/X"
            // and app name "X", the title becomes "X"; if the name is absent, indexOf gives -1,
            // substring throws and the full path stays.
            if (relativePath.equals(AppSettings.getMediaPath()))
            {
                try
                {
                    relativePath = relativePath.substring(relativePath.indexOf(AppSettings.getAppName()));
                }
                catch (StringIndexOutOfBoundsException e)
                {
                    e.printStackTrace();
                }
            }
            // For any other folder, "/storage/emulated/0/Music" is shown as "/storage/0/Music".
            String folder = relativePath.replace("emulated/", "");
            TextView titleText = (TextView)findViewById(R.id.title);
            titleText.setText(folder);
            super.populateList(directory.listFiles());
        }
		else
		{
            // Non-directories are handed to the shared openFile instead of being listed.
            openFile(directory);
        }
    }
    
    @Override
    protected final void populateList(File[] files)
    {
        super.populateList(files);
    }
}
