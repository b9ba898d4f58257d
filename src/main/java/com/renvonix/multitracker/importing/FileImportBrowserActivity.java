/*
 * Builds the file list for importing audio: it skips hidden entries and, inside the sessions area,
 * skips clip folders and session metadata files, then sorts the list and calls refreshList. It
 * uses inherited state (currentDir, entries, folderTitleView, topLayout, sortAscending), so
 * populateList expects currentDir to be set before it runs. A click on "." reloads the current
 * folder, ".." goes up, a directory is browsed into, and a readable file goes to importFile with
 * the inherited sampleRate and audioEncoding.
 */
package com.renvonix.multitracker.importing;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.edit.AudioClip;
import com.renvonix.multitracker.file.FileBrowserActivity;
import com.renvonix.multitracker.file.FileItem;
import com.renvonix.multitracker.main.AppSettings;

import java.io.File;
import java.util.Collections;

public class FileImportBrowserActivity extends FileBrowserActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rowLayoutId = R.layout.row;
    }

    @Override
    protected final void populateList(File[] files) {
        entries.clear();
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.folder);
        
        	boolean rootIsAppName = false;
        	boolean appIsSessions = false;
        	
        	if(folderTitleView!=null){
		    	
        		// Uses contains, not endsWith, so every subfolder below the media folder also
        		// counts; the flag later picks the sort order.
        		rootIsAppName = currentDir.getAbsolutePath().contains(AppSettings.getAppName()+"/"+AppSettings.getMediaFolderName());
        		// Also true for anything nested under the sessions folder; it turns on the filters
        		// in the loop below.
        		appIsSessions = currentDir.getAbsolutePath().contains(AppSettings.getAppName()+"/"+AppSettings.getSessionsName());
        		
        		String dirPath = currentDir.getAbsolutePath();
        		
        		// Hides the top layout only at the app's own root folder, where the path ends with
        		// the app name.
        		if(dirPath.endsWith(AppSettings.getAppName())){
        			topLayout.setVisibility(View.GONE);
        		}
        		else {
        			topLayout.setVisibility(View.VISIBLE);
        		}
        		
        		// Trims the title to start at the app name, so with app name X,
        		// "/storage/emulated/0/X/Media" shows as "X/Media"; when the name is absent,
        		// indexOf gives -1, substring throws, and the full path is kept.
        		try {
        			dirPath = dirPath.substring(dirPath.indexOf(AppSettings.getAppName()));
        		} catch(StringIndexOutOfBoundsException e) { e.printStackTrace(); }
        		
	        	folderTitleView.setText(getString(R.string.foldername)+":  "+dirPath);
        	}
        
        
        // Blocks the calling thread for 10 ms; an interruption is only printed.
        try{						Thread.sleep(10);	} catch (InterruptedException e) {	e.printStackTrace();	}
        
        
        if (files != null) {
	    	for(int i=0; i< files.length; ++i) {
	    		File file = files[i];
	    		// The length check keeps charAt from running on an empty name.
	    		if (file.getName().length() > 0 && file.getName().charAt(0) == '.'){
	    				continue;  // skip hidden files
	    		} else
				if (file.isDirectory() ) {
					// Outside the sessions area every visible directory is listed; inside it, the
					// clips folder and "FILES" are left out.
					if (!appIsSessions ||
						(!file.getName().equals(AudioClip.clipsFolder) && !file.getName().equals("FILES"))){
							addEntry(entries, file, icon);
					} 
				} else {
					// inside the sessions folder, session metadata files are not listed
					if(appIsSessions && 
					  (
							  file.getName().endsWith(".properties")||
							  file.getName().endsWith(".txt") ||
							  file.getName().equals("d")
					  )
					 )
					 {
						;
					 } else {
					 		// Files are added with no icon, while folders get the folder drawable.
					 		addEntry(entries, file, null);
					 }
				}
	    	}
        }

        // Inside the media folder, entries are sorted with AltNameComparator and then reversed,
        // giving descending order; everywhere else they sort ascending by name.
        sortAscending = !rootIsAppName;
        
        if (sortAscending)
        	Collections.sort(entries, new FileItem.NameComparator());
        else {
        	Collections.sort(entries, new FileItem.AltNameComparator());
        	Collections.reverse(entries);
        }

        refreshList();
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {

        FileItem item = entries.get(position);
        String path = item.path;

        if (path.equals(".")) 
        	browseTo(currentDir);
        else 
        if (path.equals("..")) 
        	goUp();
        else {
	        File file = new File(entries.get(position).path);
	        if (file.isDirectory()) 
	        	browseTo(file);
	        else {
	        	
	        	  // An unreadable file only shows a toast; nothing is imported.
	        	  boolean readable = file.canRead();
	        	  if (!readable) {
	        		  Toast.makeText(this, "The app doesn't have permission to import this file", Toast.LENGTH_SHORT).show();
	        	  } else {		
	        		  
	        		  importFile(this, file, sampleRate, audioEncoding);
	        		  
	        	  }
	        }
        }
    }
    
}
