/*
 * Lets the user choose where the app folder lives. Browsing starts one level above the current app
 * folder, and tapping the top bar steps up a level. OK saves the open folder as the storage root
 * in the default shared preferences and returns RESULT_OK. Create folder makes an app-named folder
 * inside the open folder and returns RESULT_OK without saving anything, and Cancel returns
 * RESULT_CANCELED. Listing, navigation and currentDir come from the inherited browser code.
 */
package com.renvonix.multitracker.file;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.export.FileExportBrowserActivity;
import com.renvonix.multitracker.main.AppSettings;

import java.io.File;

/**
 * Lets the user pick a folder starting one level above the app folder. Confirming stores the open
 * folder as the storage root that the app folder is made in at the next start.
 */
public class FileAppFolderBrowserActivity extends FileExportBrowserActivity
{
    private Button createFolderButton;

    @Override
    public final void setupViews()
    {

	AppSettings.applyStatusBarSetting(this);
	setContentView(R.layout.export_browser);

	TextView appTitle = (TextView) findViewById(R.id.title);
	appTitle.setText(R.string.findfolder);

	folderTitleView = (TextView) findViewById(R.id.foldertitle);
	topLayout = (LinearLayout) findViewById(R.id.toplayout);
	topLayout.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v) 
	    {
		goUp();
	    }
	});
		
	createFolderButton = (Button) findViewById(R.id.centerbutton);
	createFolderButton.setText("Create folder");
	createFolderButton.setVisibility(View.VISIBLE);
	// Width MATCH_PARENT with weight 1 lets this button stretch to share the row's spare space
	// with the OK button, which gets the same settings below.
	LinearLayout.LayoutParams lpccb = (LinearLayout.LayoutParams) createFolderButton.getLayoutParams();
	lpccb.width = LinearLayout.LayoutParams.MATCH_PARENT;
	lpccb.weight = 1.0f;
	createFolderButton.setOnClickListener(this); 
		
	okButton = (Button) findViewById(R.id.leftbutton);
	okButton.setText(R.string.exportbrowser_selectcurrentfolder);
	okButton.setVisibility(View.VISIBLE);
	LinearLayout.LayoutParams lpo = (LinearLayout.LayoutParams) okButton.getLayoutParams();
	lpo.width = LinearLayout.LayoutParams.MATCH_PARENT;
	lpo.weight = 1.0f;
	cancelButton = (Button) findViewById(R.id.rightbutton);
	okButton.setOnClickListener(this); 
	cancelButton.setText(R.string.cancelbutton);
	cancelButton.setOnClickListener(this);
	cancelButton.setVisibility(View.VISIBLE);

	// Called last because populateList only writes the folder title once folderTitleView has been
	// found.
	openStartFolder();
    }
	
    @Override
    public void onClick(View v)
    {
	if(v == okButton)
	{
	    Intent iresult = new Intent();

	    File rootDir = currentDir.getName().equals(AppSettings.getAppName()) ? currentDir.getParentFile() : currentDir;

	    // The open folder, or the app folder's parent when the app folder itself is open, is saved
	    // as the root that selectStorageFolder reads; the result intent has no extras.
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = preferences.edit();
	    // commit writes synchronously, so the new root is stored before finish hands control back.
	    editor.putString(AppSettings.currentFolderStorageKey, rootDir.getAbsolutePath());
	    editor.commit();

	    setResult(RESULT_OK, iresult);

	    finish();
	    return;
	}
	else if(v == createFolderButton)
	{
	    // For example, open "/sdcard" gives "/sdcard/<app name>"; no preference is written on this
	    // path.
	    FileUtils.makeDirs(currentDir.getAbsolutePath() + "/" + AppSettings.getAppName());
	    Intent iresult = new Intent();
	    setResult(RESULT_OK, iresult);

	    finish();
	    return;
	}
	else if(v == cancelButton) 
	{
	    setResult(RESULT_CANCELED);
	    finish();
	}
    }

    @Override
    protected final void openStartFolder()
    {
	try
	{
	    String appFolderPath = AppSettings.getAppFolderPath();

	    // Cuts the last path segment, e.g. "/storage/emulated/0/App" becomes
	    // "/storage/emulated/0"; a path with no slash, or one only at index 0, is kept as it is.
	    int lastSlash = appFolderPath.lastIndexOf("/");
	    if(lastSlash > 0)
	    {
		appFolderPath = appFolderPath.substring(0, lastSlash);
	    }

	    File file = new File(appFolderPath);
	    browseTo(file);
	}
	catch(NullPointerException e)
	{
	    // Reached when a null folder path makes lastIndexOf throw; browsing then starts at the
	    // file system root.
	    e.printStackTrace();
	    openRoot();
	}
    }
}
