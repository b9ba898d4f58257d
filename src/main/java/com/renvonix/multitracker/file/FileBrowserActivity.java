/*
 * Browses folders and imports an audio file picked from them. onCreate calls setupViews, which
 * reads the session sample rate and encoding from the intent and opens the start folder. browseTo
 * sets currentDir, populateList refills the shared entries list, and refreshList wraps that list
 * in a new FileListAdapter. A tapped folder is browsed, while a readable file goes to importFile,
 * which reads its audio details and shows one or more confirmation dialogs. On acceptance,
 * finishWithResult returns the path and audio parameters with RESULT_OK. The import methods are
 * static and act on the activity passed in rather than on this instance.
 */
package com.renvonix.multitracker.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.edit.AudioClip;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.AudioSupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowserActivity extends ListActivity
{

    /**
     * Layout that FileListAdapter inflates for each row; it is set in onCreate before setupViews,
     * so the first listing already uses it.
     */
    protected int rowLayoutId;

    /**
     * Set by populateList once a folder path contains both the app name and the sessions name;
     * nothing here clears it, so its filtering lasts for the rest of the activity's life.
     */
    public boolean restrictedMode;
    protected boolean sortAscending;
	
    protected TextView folderTitleView;
    protected LinearLayout topLayout;		
	
    protected ArrayAdapter<FileItem> fileAdapter;
    /**
     * The same list object the adapter holds, so populateList clearing and refilling it changes
     * what the next refreshList shows.
     */
    public List<FileItem> entries = new ArrayList<FileItem>();
	
    /**
     * Starts at the file system root and is replaced on every browseTo of a folder; goUp and
     * subclasses read it.
     */
    public File currentDir = new File("/");

    public TextView upOneLevelView, selectedNameView;

    /**
     * Set when the path contains "<app name>/<media folder name>"; like restrictedMode it is never
     * reset here, and it switches sorting to the reversed alternate order.
     */
    private boolean atStorageRoot;

    /**
     * Session audio settings, passed on to importFile for the sample-rate comparison.
     */
    protected int sampleRate, audioEncoding;

    @Override
    public void onCreate(Bundle inState)
    {
	super.onCreate(inState);

	sortAscending = true;
		
	this.rowLayoutId = R.layout.browse_files_row;

	setupViews();
    }

    public void setupViews()
    {
	Intent i = getIntent();

	// Missing extras fall back to the app's default sample rate and 16-bit PCM.
	sampleRate = i.getIntExtra("sampleRate", MultiTrackerActivity.defaultSampleRate);
	audioEncoding = i.getIntExtra("audioEncoding", AudioFormat.ENCODING_PCM_16BIT);

	AppSettings.applyStatusBarSetting(this);
	setContentView(R.layout.export_browser);
	
	TextView topLabel = (TextView) findViewById(R.id.title);
	topLabel.setText(R.string.findfolder);
	 
	Button backButton = (Button) findViewById(R.id.centerbutton);
	backButton.setText(R.string.backbutton);
	backButton.setVisibility(View.VISIBLE);
	// Finishing without setResult leaves the default RESULT_CANCELED for the caller.
	backButton.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		finish();
	    }
	});

	folderTitleView = (TextView) findViewById(R.id.foldertitle);
	upOneLevelView = (TextView) findViewById(R.id.uponelevel);
	topLayout = (LinearLayout) findViewById(R.id.toplayout);
	upOneLevelView.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v) 
	    {
		goUp();
	    }
	});
	// Runs after folderTitleView is found, so the first listing can show the folder path.
	openStartFolder();
    }

    protected final void openRoot()
    {
	File file = new File("/");
	browseTo(file);
    }
	
	
    protected final void browseTo(final File aDirectory)
    {
	// isDirectory is false both for plain files and for paths that do not exist; either case ends
	// the browser with the path and name as extras under RESULT_CANCELED.
	if(aDirectory.isDirectory())
	{
	    this.currentDir = aDirectory;
	    // listFiles returns null for an unreadable folder; populateList then shows an empty list.
	    populateList(aDirectory.listFiles());
	}
	else
	{
	    Intent iresult = new Intent();
	    String filePath = aDirectory.getAbsolutePath();
	    String fileName = aDirectory.getName();
	    iresult.putExtra("filepath", filePath);
	    iresult.putExtra("filename", fileName);
			
	    setResult(RESULT_CANCELED, iresult);
	    finish();
	}
    }

    protected void populateList(final File[] files) 
    {
	entries.clear();
		
	Drawable currentIcon = ContextCompat.getDrawable(this, R.drawable.folder);
		
	if(folderTitleView != null)
	{
	    if(currentDir.getAbsolutePath().contains(AppSettings.getAppName() + "/"
			    + AppSettings.getMediaFolderName()))
	    {
		atStorageRoot = true;
	    }
			
	    if(currentDir.getAbsolutePath().contains(AppSettings.getAppName())
			    && currentDir.getAbsolutePath().contains(AppSettings.getSessionsName()))
	    {
		restrictedMode = true;
	    }
	    String formatedPath = currentDir.getAbsolutePath();
	    folderTitleView.setText(getString(R.string.foldername) + ":  " + formatedPath);
	}

	try{Thread.sleep(10);}
	catch(InterruptedException e){e.printStackTrace();}
		
	if(files != null)
	{	
	    for (File file : files)
	    {
		// Names starting with '.' are skipped; an empty name passes the length test before charAt
		// is reached, so it cannot throw.
		if(file.getName().length() <= 0 || file.getName().charAt(0) != '.')//Don't add a hidden file to the list.
		{
					
		    if(file.isDirectory())
		    {
			// In restricted mode the clips folder is left out.
			if(restrictedMode && file.getName().equals(AudioClip.clipsFolder))
			{
 			    continue;
			}
			// Folders get the folder icon; files are added with no icon.
			addEntry(entries, file, currentIcon);
		    }
		    else
		    {
			// Restricted mode also hides files ending in .properties or .txt, and any file named
			// exactly "d".
			if(restrictedMode &&(file.getName().endsWith(".properties")
				    ||file.getName().endsWith(".txt")
				    ||file.getName().equals("d")))
			{
			    continue;
			}
			addEntry(entries, file, null);
		    }
		}
	    }
	}
		
	// Sorting follows atStorageRoot: normally the name comparator in ascending order, and under
	// the media folder the alternate comparator's order reversed.
	sortAscending = !atStorageRoot;
		
	if(sortAscending)
	{
	    Collections.sort(entries, new FileItem.NameComparator());		
	}
	else
	{
	    Collections.sort(entries, new FileItem.AltNameComparator());	
	    Collections.reverse(entries);
	}
		
	refreshList();
    }

    public static void addEntry(List<FileItem> aList, File file, Drawable icon)
    {
	// Each entry keeps the file's name, its path as given, the icon, and a timestamp text made
	// from the last-modified time.
	aList.add(new FileItem(file.getName(), file.getPath(), icon,
			ViewUtils.createTimestamp(file.lastModified()).toString()));	
    }
	
	
    protected void openStartFolder()
    {
	Intent i = getIntent();

	try
	{		
	    // getCharSequenceExtra returns null when "root" is missing, so toString throws and the
	    // catch opens the file system root instead.
	    String redirectedPath = AppSettings.redirectMediaPath(i.getCharSequenceExtra("root").toString());

	    File file = new File(redirectedPath);					
	    browseTo(file);
	}
	catch(NullPointerException e)
	{	
	    e.printStackTrace();
	    openRoot();
	}
    }
    
    public final void refreshList()
    {
	// A new adapter is built on every refresh over the same entries list.
	fileAdapter = new FileListAdapter(this, entries);
	setListAdapter(fileAdapter);		
    }

    final class FileListAdapter extends ArrayAdapter<FileItem>
    {
	private List<FileItem> entries;

	public FileListAdapter(Context context, List<FileItem> entries) 
	{
	    super(context, R.layout.row, entries);
	    this.entries = entries;
	}

	@Override
	public final View getView(final int position, View v, final ViewGroup parent)
	{
	    // Rows are recycled; a new row is inflated from rowLayoutId only when no view is passed
	    // in.
	    if(v == null)
	    {
		LayoutInflater vi = (LayoutInflater)
			      getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(rowLayoutId, parent, false);
	    }

	    // Checked entries get a green row and a red name background, and selectedNameView ends up
	    // holding the name view of the last checked row drawn.
	    if(entries.get(position).checked)
	    {
		v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.computergreen));
	    }

	    ImageView fileIcon = (ImageView) v.findViewById(R.id.icon);
	    fileIcon.setImageDrawable(entries.get(position).icon);

	    String itemName = entries.get(position).name;
	    if(itemName != null )
	    {
		TextView timestampView = (TextView) v.findViewById(R.id.datetext);
		// The timestamp stored in each FileItem is not shown; its view is hidden.
		timestampView.setVisibility(View.GONE);

		TextView nameView = (TextView) v.findViewById(R.id.nametext);

		if(nameView != null)
		{
		    nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
		    nameView.setText(itemName);

		    if(entries.get(position).checked)
		    {
			selectedNameView = nameView;
			selectedNameView.setBackgroundColor(Color.RED);
		    }
		}
	    }
	    return v;
	}
    }
	
    protected final void goUp()
    {
	// Going up stops at the file system root, where getParent is null, and at the external storage
	// directory, where a tap does nothing.
	if(currentDir.getParent() != null
		 && !currentDir.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
	{
	    browseTo(currentDir.getParentFile());
	}
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
	String selectedPath = entries.get((int) position).path;

	// An entry whose path is literally "." re-lists the current folder and ".." steps up; any
	// other path is opened as a file or folder.
	if(selectedPath.equals("."))
	{
	    browseTo(this.currentDir);
	}
	else if(selectedPath.equals(".."))
	{
	    goUp();
	}
	else
	{
	    openEntry(new File(entries.get((int) position).path));
	}
    }

    public void openEntry(File file)
    {
	if(file.isDirectory())
	{
	    browseTo(file);
	}
	else
	{
	    // Unreadable files stop here with a message and never reach importFile.
	    if(!file.canRead())
	    {
		Toast.makeText(this, "The app doesn't have permission to import this file",
			Toast.LENGTH_SHORT).show();
		return;
	    }
	    importFile(this, file, sampleRate, audioEncoding);
	}
    }

   public final static void importFile(final Activity activity, File file, int sampleRate, final int audioEncoding)
    {				
	String unknown = activity.getString(R.string.duration);
	String playLength = activity.getString(R.string.duration_unknown);
	String playLengthUnit = activity.getString(R.string.samplerate);

	final AudioFileInfo audioFileInfo = new AudioFileInfo(file.getName(),
						file.getAbsolutePath(),
						file.length(),
						unknown,
						playLengthUnit,
						playLength);

	// Both rates start as the session rate; the import dialogs later compare sampleRate with
	// defaultSampleRate to decide whether to warn.
	audioFileInfo.defaultSampleRate = sampleRate;
	audioFileInfo.sampleRate = sampleRate;
	audioFileInfo.channelHint = audioEncoding;
				
	// When this returns true, the import dialog is shown straight away with no readFileInfo or
	// readWavInfo call; otherwise the file is read according to its extension below.
	if(AudioFileNames.loadInfoFromProperties(audioFileInfo, activity.getResources().getStringArray(R.array.tracknames)))
	{
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	    String trackToimportOnCompletePath = prefs.getString("trackToImportOnCompletePath", "");
	    // A file whose path equals the one stored under "trackToImportOnCompletePath" is refused,
	    // so a track cannot be imported onto itself.
	    if(audioFileInfo.filePath.equals(trackToimportOnCompletePath))
	    {
		Toast.makeText(activity, "Can't import a track onto itself", Toast.LENGTH_SHORT).show();
		return;
	    }

	    String mono = activity.getString(R.string.channelmono);
	    String stereo = activity.getString(R.string.channelstereo);
	    String channelMode = (audioFileInfo.channelCount == 2)?stereo:mono;

	    String text = "\n"+audioFileInfo.label
			                                        +"\n"+audioFileInfo.durationText
                                                                +"\n"+channelMode;
				
	    final OptionDialog dialog = new OptionDialog(activity);

	    String import_file = activity.getString(R.string.import_import);
	    String import_second_screen = activity.getString(R.string.secondscreen_import);
	    String cancel = activity.getString(R.string.cancelbutton);

	    dialog.showTextRow(0, import_file+" "+audioFileInfo.path,
                                            text, import_second_screen, null, cancel,
                                            new OptionDialog.ResultListener()
	    {     
		@Override
		public final void onResult(int choice, int flags)
		{
		    // Choice 0 is the import button; any other choice only closes the dialog. For example,
		    // with a 44100 Hz session and a 48000 Hz file the rates differ: an unsupported
		    // recording rate leads to confirmSampleRateImport, a supported one to
		    // confirmSampleRateDifference. A 44100 Hz file returns at once.
		    switch(choice)	
		    {
			case 0:
			     if(audioFileInfo.sampleRate != audioFileInfo.defaultSampleRate)
			    {
				if(!AudioSupport.isRecordRateSupported(audioFileInfo.sampleRate, audioFileInfo.channelHint))
				{
				    confirmSampleRateImport(activity, audioFileInfo);
				}
				else
				{
				    confirmSampleRateDifference(activity, audioFileInfo);
				}
			    }
			    else    
			    {
				finishWithResult(activity, audioFileInfo);
			    }
			    break;
				
			default: break;						
		    }
		    dialog.dismiss();
		}});	
	    dialog.show();
			
	}
	else
	{
	    // Wave files must pass readFileInfo and MP3 files readWavInfo, while other files try
	    // readFileInfo and then readWavInfo. A failed read shows the sample-rate message when
	    // loaded is true and the general error otherwise.
	    if(AudioFileNames.isWaveFile(audioFileInfo.path))
	    {
		if(!audioFileInfo.readFileInfo())
		{
		    showImportError(activity);
		    return;
		}
		confirmImport(activity, audioFileInfo);
	    }
	    else if(AudioFileNames.isMp3File(audioFileInfo.path))
	    {
		if(!audioFileInfo.readWavInfo())
		{
		    if(audioFileInfo.loaded)
		    {
			int selectedItem = audioFileInfo.sourceIndex;
			showSampleRateNotSupported(activity);
		    }
		    else
		    {
			showImportError(activity);
		    }
		    return;
		}
		confirmImportDuplicate(activity, audioFileInfo);
	    }
	    else
	    {
		if(audioFileInfo.readFileInfo())
		{
		    confirmImport(activity, audioFileInfo);
		}
		else
		if(audioFileInfo.readWavInfo())
		{
		    confirmImportDuplicate(activity, audioFileInfo);
		}
		else
		{
		    if(audioFileInfo.loaded)
		    {
			int selectedItem = audioFileInfo.sourceIndex;
			showSampleRateNotSupported(activity);
		    }
		    else
		    {
			showImportError(activity);
		    }
		}
	    }
	}
    }	

    /**
     * Records the file's folder as recently used, then returns the import parameters to the caller
     * and closes the given activity.
     */
    public static void finishWithResult(Activity activity, AudioFileInfo audioFileInfo)
    {
	File file = new File(audioFileInfo.filePath);
	String filePath = file.getParentFile().getAbsolutePath();
	// The folder path becomes a flat marker file name inside the recent-import folders directory,
	// e.g. "/sdcard/Music" gives "*sdcard*Music".
	String tmpName = filePath.replace("/", "*");
				
	String recentFolder = StorageUtils.getRecentImportFoldersPath(activity)+"/"+tmpName;

	File tmpFile = new File(recentFolder);
	// createNewFile does nothing when the file already exists, so deleting first makes a fresh
	// marker whose modification time is now. An IOException is only printed, and the result is
	// still returned.
	tmpFile.delete();

	try
	{
	    tmpFile.createNewFile();
	}
	catch(IOException e)
	{
	    e.printStackTrace();
	}

	Intent iresult = new Intent();

	iresult.putExtra("path", audioFileInfo.filePath);
	iresult.putExtra("dataPosition", audioFileInfo.durationMs);
	iresult.putExtra("sampleRate", audioFileInfo.sampleRate);
	iresult.putExtra("nrOfChannels", audioFileInfo.channelCount);
	iresult.putExtra("type", audioFileInfo.importSource);
	iresult.putExtra("bits", audioFileInfo.bitsPerSample);

	// Only import source 2 adds the looping flag and the start and end offsets.
	if(audioFileInfo.importSource == 2)
	{
	    iresult.putExtra("isLooping", audioFileInfo.looping);
	    iresult.putExtra("startPos", audioFileInfo.startOffset);
	    iresult.putExtra("endPos", audioFileInfo.endOffset);
	}

	activity.setResult(RESULT_OK, iresult);
	activity.finish();
    }

    /**
     * A plain alert whose single OK button only dismisses it; the import ends here.
     */
    private final static void showImportError(Activity activity)
    {
	String ok = activity.getString(R.string.okbutton);

	String title = activity.getString(R.string.import_file_error);
	String message = activity.getString(R.string.import_file_error_msg);

	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

	alertDialogBuilder.setTitle(title);
	alertDialogBuilder.setMessage(message);
	alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() 
	{
	    @Override
	    public void onClick(DialogInterface dialog,int id) 
	    {		
                dialog.dismiss();
	    }
	});
	alertDialogBuilder.create();
	alertDialogBuilder.show();
    }

    private final static void showSampleRateNotSupported(Activity activity)
    {
	final OptionDialog dialog = new OptionDialog(activity);
	String ok = activity.getString(R.string.okbutton);
		
	String title = activity.getString(R.string.samplerate_notsupported);
	dialog.showTextRow(0, title, title, ok, null, null, new OptionDialog.ResultListener()
	{
	    @Override
	    public final void onResult(int choice, int flags)
	    {
		dialog.dismiss();
	    }				
	});	
	dialog.show();
    }
    
    /**
     * Shown when the file's rate differs from the session's and AudioSupport reports it as
     * unsupported for recording. Continue still returns the file through finishWithResult; Cancel
     * only closes.
     */
    public final static void confirmSampleRateImport(final Activity activity, final AudioFileInfo audioFileInfo)
    {
	final OptionDialog dialog = new OptionDialog(activity);
		
	String cancel = activity.getString(R.string.cancelbutton);
	String continu = activity.getString(R.string.import_continue);

	String title = activity.getString(R.string.samplerate_notsupported);
	String text = activity.getString(R.string.samplerate_notsupported_text);

	dialog.showTextRow(0, title, text, continu, null, cancel, new OptionDialog.ResultListener()	
	{
	    @Override
	    public final void onResult(int choice, int flags)
	    {
		switch(choice)	
		{
		    case 0:
			finishWithResult(activity, audioFileInfo);
			break;
		}
		dialog.dismiss();
	    }				
	});	
	dialog.show();
    }
    
    /**
     * Same dialog text and choice handling as the dialog built inside importFile; used after
     * readFileInfo succeeds.
     */
    private final static void confirmImport(final Activity activity, final AudioFileInfo audioFileInfo)
    {
	String mono = activity.getString(R.string.channelmono);
	String stereo = activity.getString(R.string.channelstereo);
	String channelMode = (audioFileInfo.channelCount == 2)?stereo:mono;

	String text = "\n" + audioFileInfo.label
                               +"\n" + audioFileInfo.durationText
                               +"\n"+channelMode;
		
	final OptionDialog dialog = new OptionDialog(activity);
		
	String import_file = activity.getString(R.string.import_import);
	String import_second_screen = activity.getString(R.string.secondscreen_import);
	String cancel = activity.getString(R.string.cancelbutton);

	dialog.showTextRow(0, import_file+" "+audioFileInfo.path,
                text, import_second_screen, null, cancel, new OptionDialog.ResultListener()
	{
	    @Override
	    public final void onResult(int choice, int flags)
	    {
		switch(choice)		
		{
		    case 0: 	
                        if(audioFileInfo.sampleRate != audioFileInfo.defaultSampleRate)
			{			
                            if(!AudioSupport.isRecordRateSupported(audioFileInfo.sampleRate, audioFileInfo.channelHint))
                            {
                                confirmSampleRateImport(activity, audioFileInfo);
                            }
			    else
			    {
				 confirmSampleRateDifference(activity, audioFileInfo);
			    }
			}
			else    
			{
			    finishWithResult(activity, audioFileInfo);
			}
			break;
				
		    default: break;						
		}
		dialog.dismiss();
	    }});	
	dialog.show();	
    }
    
    /**
     * Identical in content to confirmImport; importFile calls it after a successful readWavInfo.
     */
    private final static void confirmImportDuplicate(final Activity activity, final AudioFileInfo audioFileInfo)
    {
	String mono = activity.getString(R.string.channelmono);
	String stereo = activity.getString(R.string.channelstereo);
	String channelMode = (audioFileInfo.channelCount == 2)?stereo:mono;

	String text = "\n" + audioFileInfo.label
                               + "\n" + audioFileInfo.durationText
                               + "\n"+channelMode;
		
	final OptionDialog dialog = new OptionDialog(activity);
		
	String import_file = activity.getString(R.string.import_import);
	String import_second_screen = activity.getString(R.string.secondscreen_import);
	String cancel = activity.getString(R.string.cancelbutton);

	dialog.showTextRow(0, import_file+" "+audioFileInfo.path,
                text, import_second_screen, null, cancel, new OptionDialog.ResultListener()
	{
	    @Override
	    public final void onResult(int choice, int flags)
	    {
		switch(choice)	
		{
		    case 0:
                        if(audioFileInfo.sampleRate != audioFileInfo.defaultSampleRate)
			{
                            if(!AudioSupport.isRecordRateSupported(audioFileInfo.sampleRate, audioFileInfo.channelHint))
                            {
                                confirmSampleRateImport(activity, audioFileInfo);
                            }
			    else
			    {
				confirmSampleRateDifference(activity, audioFileInfo);	
			    }
			}
			else    
			{
			    finishWithResult(activity, audioFileInfo);
			}
			break;
				
		    default: break;						
		}
		dialog.dismiss();
	    }});	
	dialog.show();	
    }
    
    /**
     * Shown when the file's rate differs from the session's but is supported; OK returns the file,
     * Cancel only closes.
     */
    public final static void confirmSampleRateDifference(final Activity activity, final AudioFileInfo audioFileInfo)
    {
	final OptionDialog dialog = new OptionDialog(activity);
		
	String cancel = activity.getString(R.string.cancelbutton);
	String ok = activity.getString(R.string.okbutton);

	dialog.showTextRow(0, "Samplerate difference", "Samplerate is different than samplerate of current session.\nImport anyway?",
			ok, null, cancel, new OptionDialog.ResultListener()
	{
	    @Override
	    public final void onResult(int choice, int flags)
	    {
		switch(choice)	
		{
		    case 0:
                        finishWithResult(activity, audioFileInfo);
			
			break;
		}
		dialog.dismiss();
	    }				
	});	
	dialog.show();
    }
    
}
