/*
 * Picks a folder by opening one FolderPicker per level. Each tap on a folder or on "Up one level"
 * starts a new instance for result, passing the same startDir, showHidden and onlyDirs extras. A
 * chosen folder is handed back down the chain, with each level finishing with RESULT_OK and the
 * "chosenDir" extra. Without extras it starts at external storage, lists only folders and hides
 * hidden entries.
 */
package com.renvonix.multitracker.file;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.renvonix.multitracker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class FolderPicker extends ListActivity
{ 
    /**
     * The folder this instance shows; it stays fixed after onCreate, since moving to another
     * folder starts a new instance.
     */
    private File currentDir;
    private boolean showHidden = false;
    private boolean onlyDirs = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	Bundle extras = getIntent().getExtras();
	currentDir = Environment.getExternalStorageDirectory();
	if(extras != null)
	{
	    String pathIn = extras.getString("startDir");
	    showHidden = extras.getBoolean("showHidden", false);
	    onlyDirs = extras.getBoolean("onlyDirs", true);
			
	    if(pathIn != null)
	    {
		File in = new File(pathIn);
		// A start path that is not an existing folder is ignored, and external storage is kept.
		if(in.isDirectory()) currentDir = in;
	    }
	}
	
	setContentView(R.layout.folderpicker_list);
	setTitle(currentDir.getAbsolutePath());
		
	Button btnChoose = (Button) findViewById(R.id.select_folder);
	String name = currentDir.getName();
	// The root folder has an empty name, so "/" is shown instead.
	btnChoose.setText("Select '" + ((name.length() == 0) ? "/" : name) + "'");
	btnChoose.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		returnChosenDir(currentDir.getAbsolutePath());
	    }
	});
	
	final ListView lv = getListView();
	lv.setTextFilterEnabled(true);

	// An unreadable folder only gets a message, with no list or click handler, though the select
	// button still works.
	if(!currentDir.canRead())
	{
	    Toast.makeText(getApplicationContext(), "Could not read folder contents.",
			    Toast.LENGTH_LONG).show();
	}
	else
	{
	    final ArrayList<File> entries = listEntries(currentDir.listFiles(),
                            onlyDirs, showHidden);

	    final String[] values = toNames(entries);
			
	    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			    R.layout.folder_picker_item, values);
	    setListAdapter(adapter); 
			
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
		@Override
		public void onItemClick(AdapterView<?> parent, View item,
                        int position, long id)
		{
		    // The adapter may be filtered, so the shown row is mapped back to its index in values by
		    // reference. Index 0 is "Up one level", the other rows map to entries at index - 1
		    String label = adapter.getItem(position);
		    position = 0;
		    while(values[position] != label) position++;
		    if(position == 0)
		    {
			File currentFile = currentDir.getParentFile();
			if(currentFile == null)
			{
			    Toast.makeText(FolderPicker.this, "This is the toplevel", 
					    Toast.LENGTH_SHORT).show();
			}
			else
			{
			    String p = currentFile.getAbsolutePath();
			    Intent intent = new Intent(FolderPicker.this, FolderPicker.class);
			    intent.putExtra("startDir", p);
			    intent.putExtra("showHidden", showHidden);
			    intent.putExtra("onlyDirs", onlyDirs);
			    startActivityForResult(intent, 43522432);
			}
		    }
		    else
		    {
			int entryPos = position - 1;
			// With onlyDirs false, files are listed, but tapping one does nothing.
			if(!entries.get(entryPos).isDirectory()) return;
			
			String p = entries.get(entryPos).getAbsolutePath();
			Intent intent = new Intent(FolderPicker.this, FolderPicker.class);
			intent.putExtra("startDir", p);
			intent.putExtra("showHidden", showHidden);
			intent.putExtra("onlyDirs", onlyDirs);
			startActivityForResult(intent, 43522432);
		    }
		}
	    });
	}
    }
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent)
    {
	// Only a RESULT_OK from a child level is passed on; a cancelled child leaves this level open.
	if(requestCode == 43522432 && resultCode == RESULT_OK)
	{
	   String returnDir = (String) intent.getExtras().get("chosenDir");
	   returnChosenDir(returnDir);
	}
    }
	
    private void returnChosenDir(String p)
    {
	// The chosen path is checked again before returning; a missing or non-folder path keeps the
	// picker open with a message.
	File newDir = new File(p);
	if(newDir.exists() && newDir.isDirectory())
	{
	    Intent intent = new Intent();
	    intent.putExtra("chosenDir", p);
	    setResult(RESULT_OK, intent);
	    finish();
	}
	else
	{
	    Toast.makeText(this, "Directory won't open",
                    Toast.LENGTH_SHORT).show();
	}
    }

    private static ArrayList<File> listEntries(File[] files,
                                                 boolean onlyDirs, boolean showHidden)
    {
	ArrayList<File> result = new ArrayList<File>();
		
	for(File f : files)
	{
	    if(onlyDirs && !f.isDirectory()) continue;
	    if(!showHidden && f.isHidden()) continue;
			
	    result.add(f);
	}
		
	// File's natural order compares path names, so entries sharing this parent come out in name
	// order.
	Collections.sort(result);
	return result;
    }

    private static String[] toNames(ArrayList<File> files)
    {
	// One extra slot holds the "Up one level" row at index 0, so entry i sits at i + 1, matching
	// the click handler's position - 1.
	String[] result = new String[files.size() + 1];
    	result[0] = "Up one level";
	int i = 1;
	for(Iterator<File> iter = files.iterator(); iter.hasNext();)
	{
	    result[i] = iter.next().getName();
	    i++;
	}
	return result;
    }
}
