/*
 * Shows the import source menu (app folder, device storage, SD card when writable, recents when
 * any are stored) or, in recents mode, one button per remembered folder. Remembered folders are
 * files in storageRoot whose names encode a path with '*' for '/'. Every choice starts a browser
 * activity with root, sampleRate and audioEncoding extras under request code 2, and an OK result
 * is passed back to this activity's caller before it finishes. mode holds the current screen;
 * onResume redraws that screen, and back steps from it to the menu at -1.
 */
package com.renvonix.multitracker.importing;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.file.FileBrowserActivity;
import com.renvonix.multitracker.file.FileEntry;
import com.renvonix.multitracker.file.StorageUtils;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.MultiTrackerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ImportActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {


	/**
	 * Created once in init, reopened in onResume and closed in onPause and onDestroy.
	 */
	protected com.renvonix.multitracker.main.StudioDatabase database;
	/**
	 * Button index equals the choice number in the menu, or the fileEntries index in recents mode.
	 */
	protected Button[] folderButtons;
	protected String storageRoot;
	/**
	 * Starts at -1 so the first onResume draws the source menu; showFolderChoices is the only
	 * place that sets it.
	 */
	protected int mode = -1;
	
	
	/**
	 * Recomputed only when useSdCard is set and the API level is 21 or higher; otherwise it keeps
	 * its last value, false at first.
	 */
	protected boolean sdCardAvailable;

	protected int titleResId = R.string.import_from;

	private int sampleRate;
	private int audioEncoding;
	
	public static int recentsMode = 2;

	/**
	 * In each entry, path holds the decoded folder path and name holds the absolute path of the
	 * record file, which is what gets deleted.
	 */
	protected ArrayList<FileEntry> fileEntries;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);

        
        AppSettings.applyStatusBarSetting(this);
    	init();

	}

	public void init(){
		
		if(database==null)
			database = new com.renvonix.multitracker.main.StudioDatabase(ImportActivity.this);
		
		// Falls back to defaultSampleRate and 16-bit PCM when the caller sent no extras.
		sampleRate = getIntent().getIntExtra("sampleRate", MultiTrackerActivity.defaultSampleRate);
		audioEncoding = getIntent().getIntExtra("audioEncoding", AudioFormat.ENCODING_PCM_16BIT);
		
		setContentView(R.layout.import_screen);
		
		// The screen is not drawn here; onResume calls showFolderChoices after this.
		storageRoot = StorageUtils.getRecentImportFoldersPath(ImportActivity.this);
	}
	


	/**
	 * Rebuilds the whole button list from disk on every call, so deletions and new recents show up
	 * at once.
	 */
	protected final void showFolderChoices(int mode) {
		this.mode = mode;
		
		
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(titleResId);
		
		LinearLayout folderLay = (LinearLayout) findViewById(R.id.folderchoices);
		folderLay.removeAllViews();
		
		String path = storageRoot;

		fileEntries = new ArrayList<FileEntry>();

		// listFiles returns null for a missing folder, which leaves fileEntries empty and hides
		// the recents option.
		File[] files = new File(path).listFiles();
		if (files != null && files.length > 0 ){
			for (int i=0; i<files.length; i++) {
				FileEntry entry = new FileEntry();
 			    entry.path = files[i].getName(); 
 			    // stored names encode '/' as '*'
 			    entry.path = entry.path.replace("*", "/");
 			    entry.name = files[i].getAbsolutePath();
 			    entry.modifiedTime = files[i].lastModified();
 			    fileEntries.add(entry);
			}
			Collections.sort(fileEntries, new FileEntry.ByTimeComparator());
		}

		int size =  fileEntries.size();
		
		// For example, with useSdCard set, API 21 or higher, writable storage and one recent, this
		// gives 4 buttons: app, device, SD, recents; without SD it gives 3, and index 2 becomes
		// recents.
		int numberOfButtons = 2;
		if (MultiTrackerActivity.useSdCard&& Build.VERSION.SDK_INT >= 21) {
			sdCardAvailable = AppSettings.hasWritableStorage(this);
			if(sdCardAvailable){
				numberOfButtons++;
			}
		}
		if(size>0){
			numberOfButtons++;
		}
		
		
		ScrollView scrollview = (ScrollView) findViewById(R.id.folderscrollview);		
		LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scrollview.getLayoutParams();
		// Reset on every call so a height capped in recents mode doesn't carry over to the menu.
		scrollParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		scrollview.setVerticalScrollBarEnabled(false);
		
		if(mode == recentsMode) {
			titleText.setText(R.string.import_from_recents);
			// More than three recents caps the list at a third of the screen height and turns on
			// the scrollbar.
			if(size>3) {
				scrollParams.height = getResources().getDisplayMetrics().heightPixels / 3;
				scrollview.setVerticalScrollBarEnabled(true);
			}
			folderButtons = new Button[size];
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 10, 0, 0);
      for(int i=0; i< folderButtons.length; ++i) {			
				folderButtons[i] = new Button(this);
				folderButtons[i].setOnClickListener(this);
				folderButtons[i].setOnLongClickListener(this);
				String choiceFileName = abbreviatePath( fileEntries.get(i));
				if(choiceFileName!=null){
					folderButtons[i].setText(choiceFileName);
					folderLay.addView(folderButtons[i], params);
				}
			}
		} else {
			String[] choices = new String[numberOfButtons];
			choices[0] = getString(R.string.app_name);
			choices[1] = "DEVICE STORAGE";
			if(choices.length>2){
				if(sdCardAvailable)
					choices[2] = "SD CARD";
				else
					choices[2] = getString(R.string.import_from_recents);
			}
			if(choices.length>3){
				choices[3] = getString(R.string.import_from_recents);
			}
				
			
			folderButtons = new Button[choices.length];
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 10, 0, 0);
			for(int i=0; i<folderButtons.length; ++i) {
				folderButtons[i] = new Button(this);
				folderButtons[i].setOnClickListener(this);
				if(mode==2)
					folderButtons[i].setOnLongClickListener(this);
				folderButtons[i].setText(choices[i]);
				folderLay.addView(folderButtons[i], params);
			}
		
			// The listener reads mode when clicked, so in recents mode this button leads back to
			// the menu, and in the menu it finishes the activity.
			Button centerButton = (Button) this.findViewById(R.id.centerbutton);
			centerButton.setText(R.string.backbutton);
	        centerButton.setVisibility(View.VISIBLE);
	        centerButton.setOnClickListener(new View.OnClickListener() { 
				@Override
				public final void onClick(View view) {
					if(ImportActivity.this.mode==0)
						ImportActivity.this.showFolderChoices(-1);
					else if(ImportActivity.this.mode==1)
						ImportActivity.this.showFolderChoices(-1);
					else if(ImportActivity.this.mode==2)
						ImportActivity.this.showFolderChoices(-1);
					else
						ImportActivity.this.finish();
				}
			});
	    }
	}


	// shortens a folder path to its last three segments
	private static String abbreviatePath(FileEntry fileEntry) {
		
		String path = null;
		
		if(fileEntry!=null){
			
			path = fileEntry.path;
			
			try {
				
				if(path.contains("emulated/"))
					path = path.replace("emulated/","");
			
				// Keeps the last three segments after dropping "emulated/":
				// "/storage/emulated/0/Music/Band/Take" becomes "/Music/Band/Take", a two-segment
				// "/A/B" stays "/A/B", and a path with no slash is returned as it is.
				String end1 = null;
				int lastSlash = path.lastIndexOf("/");
				if ( lastSlash >= 0 ) {
					end1 = path.substring(lastSlash) ;
					String start1 = path.substring(0,lastSlash);
					String end2 = null;
					int lastSlash2 = start1.lastIndexOf("/");
					if ( lastSlash2 >= 0 ) {
						end2 = start1.substring(lastSlash2) ;
						String start2 = path.substring(0,lastSlash2);
						int lastSlash3 = start2.lastIndexOf("/");
						if ( lastSlash3 >= 0 ) {
							path = start2.substring(lastSlash3) + end2 + end1 ;
						}
						else {
							path = end2 + end1 ;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}


	@Override
	public void onBackPressed() {
		// From modes 0, 1 or 2, back returns to the source menu; only at the menu does it leave
		// the activity.
		if(mode==0)
			showFolderChoices(-1);
		else if(mode==1)
			showFolderChoices(-1);
		else if(mode==2)
			showFolderChoices(-1);
		else
			super.onBackPressed();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// onPause closed the database, so a new helper and writable handle are made before the
		// screen is redrawn.
		if (database != null) {
			database.helper = new com.renvonix.multitracker.main.StudioDatabase.StudioOpenHelper(database.context);
			database.database = database.helper.getWritableDatabase();
		}
		showFolderChoices(mode);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (database != null)	database.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (database != null)			database.close();		
	}



	@Override
	public boolean onLongClick (View v) {
		
		// Long-clicking a recent deletes its record file, which removes it from the list, and then
		// redraws recents.
		for(int i=0; i< folderButtons.length; ++i) {
			if( v==folderButtons[i]) {
		    	File f = new File(fileEntries.get(i).name);
		    	f.delete();
		    	showFolderChoices(2);
				break;
			}
		}
        return true;
	}
	
	@Override
	public void onClick(View v) {
		
		// Buttons are matched by identity, so the array index is the choice number.
		for(int i=0; i< folderButtons.length; ++i) {
			if( v==folderButtons[i]) {
				onChoiceSelected(i);
				return;
			}
		}
	}

	
	public void onChoiceSelected(int choice) {
		
		if(this.mode == recentsMode) { // a recent folder was chosen
			
			Intent intent;
			// Recent folders inside the app's tree open the import browser, which filters session
			// files; any other folder opens the plain browser.
			if(fileEntries.get(choice).path.contains(AppSettings.getAppName())) {
				intent = new Intent(ImportActivity.this, FileImportBrowserActivity.class);
			}
			else {
				intent = new Intent(ImportActivity.this, FileBrowserActivity.class);
			}
			
			intent.putExtra("root", fileEntries.get(choice).path);
			intent.putExtra("sampleRate", sampleRate);
			intent.putExtra("audioEncoding", audioEncoding);
			startActivityForResult(intent, 2);				
			
		}else if(choice == 0) { 	// app folder
		   		
				String appPath = AppSettings.getAppFolderPath();
			
				Intent intent = new Intent(ImportActivity.this, FileImportBrowserActivity.class);
				intent.putExtra("root", appPath);
				intent.putExtra("sampleRate", sampleRate);
				intent.putExtra("audioEncoding", audioEncoding);
				startActivityForResult(intent, 2);
			
		} else if(choice == 1) { 	// phone storage
			openBrowser(AppSettings.getStorageRoot());
			
			
		} else if(choice == 2) { 	// sdcard
			// Without an SD card, index 2 is the recents button, so it opens recents instead.
			if (sdCardAvailable) {
				File writableStorage = AppSettings.findWritableStorage(this);
				// When no writable storage is found, a toast is shown and no browser is opened.
				if (writableStorage != null) 
					openBrowser(writableStorage.getAbsolutePath());
				 else
					 Toast.makeText(this, "Can't read from SD card", Toast.LENGTH_SHORT).show();
			} else 
				showFolderChoices(recentsMode);

		} else if(choice == 3) // recents
			showFolderChoices(recentsMode);
		
	}


	/**
	 * Uses the same extras and request code as the other choices, so onActivityResult handles
	 * every browser the same way.
	 */
	private void openBrowser(String folderPath) {
		Intent intent = new Intent(ImportActivity.this, FileBrowserActivity.class);
		intent.putExtra("root", folderPath);
		intent.putExtra("sampleRate", sampleRate);
		intent.putExtra("audioEncoding", audioEncoding);
		startActivityForResult(intent, 2);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled browse leaves this screen open; only an OK result is passed back with its
		// data.
		if (requestCode == 2) {
			if(resultCode== RESULT_OK) {
				setResult(RESULT_OK, data);
				ImportActivity.this.finish();
			}
		}
	}

	
}
