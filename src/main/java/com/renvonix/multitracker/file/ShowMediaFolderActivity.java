/*
 * Shows one folder as a list, with folders first and then files, and offers play, share, rename
 * and delete for a tapped file, plus tag editing for mp3 files when the hasMp3Tags resource is on.
 * onCreate loads the saved export folder and calls setupViews; each onResume calls refresh, which
 * browses that folder only while needsReload is set. browse lists a directory through populateList
 * and updateList, or opens a file through openFile. The browse button starts SwitchFolderActivity,
 * whose returned path is saved and sets needsReload again. selectedPosition is saved in onPause
 * under "selectedPositionMediaFolder" and read back by highlightSelected.
 */
package com.renvonix.multitracker.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.FileRenameDialog;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.dialog2.TagEditDialog;
import com.renvonix.multitracker.dialog2.TextInputDialog;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.main.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ShowMediaFolderActivity extends ListActivity implements View.OnClickListener,
		OptionDialog.ResultListener, TextInputDialog.ResultCallback
{
    // browser file folder list
	@SuppressWarnings("hiding")
	public List<FileItem> items = new ArrayList<FileItem>();
    /**
     * The folder last listed; playItem, shareItem and the delete step build file paths from it
     * plus the item's name.
     */
    public File currentDir = new File("/");
    /**
     * Filled by RowAdapter.getView when it draws the checked row and read by highlightSelected to
     * centre that row; while either is still 0, no scrolling happens.
     */
    int scrollTop, itemHeight;

    /**
     * Index into items, with -1 meaning no selection; the delete confirmation and rename read it,
     * so it must still match the tapped row.
     */
    protected int selectedPosition = -1;
    protected Button browseButton;
    
    protected TextView emptyView;
    /**
     * Replaced by a new RowAdapter on every updateList call, and it wraps the same items list.
     */
    protected ArrayAdapter<FileItem> adapter;

    protected Button doneButton;
    protected Button cancelButton;

    // options + rename dialog
    protected String lastExportFolder;
    /**
     * Holds only the delete confirmation, so onResult(int,int) can dismiss it; the option menus
     * use their own local dialogs.
     */
    protected OptionDialog dialog;

    // prevent updateList from being called when refresh is called more than once
    private boolean needsReload;
    /**
     * Loaded from a boolean resource in onCreate; when true, mp3 files get the five-entry menu
     * with tag editing.
     */
    public boolean hasMp3Tags = false;



    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        AppSettings.applyStatusBarSetting(this);

        // folder last selected for export
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no saved export folder, the app's media path is used.
        lastExportFolder = prefs.getString("lastUsedExportFolder", AppSettings.getMediaPath());
        hasMp3Tags = getResources().getBoolean(R.bool.hasMp3Tags);

        // Overridable, so a subclass can build a different screen while reusing this onCreate.
        setupViews();
    }
    public void setupViews()
    {
        setContentView(R.layout.showfile_browser);

        emptyView = (TextView)findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        getListView().setEmptyView(emptyView);

        setupBackButton();

        TextView titleText = (TextView)findViewById(R.id.title);
        titleText.setText(R.string.secondscreen_mediafolder);

        browseButton = (Button)findViewById(R.id.browsebutton);
        browseButton.setVisibility(View.VISIBLE);
        browseButton.setOnClickListener(this);

        // Forces the first onResume after creation to load lastExportFolder.
        needsReload = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume; needsReload keeps later resumes from re-reading the folder unless
        // the folder changed.
        refresh();
    }

    @Override
	protected void onPause()
    {
        super.onPause();

        // save selected item
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Also stores -1 after back, done or cancel reset the field, so the next visit starts with
        // no highlight.
        prefsEditor.putInt("selectedPositionMediaFolder", selectedPosition);
        prefsEditor.commit();
    }

    public void refresh()
    {
        // Reloads only after creation or after a new folder was picked; the flag is cleared
        // afterwards either way.
        if (needsReload)
	    {

            // update button text and file browser
            String folder = lastExportFolder;
            if (lastExportFolder.equals(AppSettings.getMediaPath()))
            {
                try
                {
                    // Same shortening as the subclass title: a media path ending in the app name
                    // is shown from the app name on, and a failed indexOf leaves it whole.
                    folder = folder.substring(folder.indexOf(AppSettings.getAppName()));
                }
                catch (StringIndexOutOfBoundsException e)
                {
                    e.printStackTrace();
                }
            }
            String relativePath = folder.replace("emulated/", "");
            browseButton.setText("FOLDER: "+relativePath);
            browse(new File(lastExportFolder));

            // highlight selected item
            highlightSelected();
        }
        needsReload = false;
    }

    protected final void highlightSelected()
    {
        // restore selected position from previous visit of activity
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Overwrites the in-memory selection with the value last saved in onPause, so a tap made
        // since then is not what gets restored.
        selectedPosition = prefs.getInt("selectedPositionMediaFolder", -1);

        // highlight selected item
        if (selectedPosition >= 0 && items != null && items.size() > selectedPosition)
	    {
            // highlight selected row to show the item that will be renamed
            items.get(selectedPosition).checked = true;
            // Invalidating forces getView to redraw, and in doing so it records the checked row's
            // top and height for the scroll below.
            adapter.notifyDataSetInvalidated();

            // scroll item into view (may throw IndexOutOfBounds exception)
            try
	        {
                if (scrollTop > 0 && itemHeight > 0)
                {
                    // Centres the row: with top 600, list height 800 and row height 100, it
                    // scrolls to 600 - 400 + 50 = 250.
                    getListView().scrollTo(0, scrollTop-(getListView().getHeight()/2)+(itemHeight/2));
                }
            }
			catch (Exception e)
		    {
                e.printStackTrace();
            }
        }
    }



	/**
	 * The shared centre button acts as Back; it clears the selection before finishing, so onPause
	 * saves -1.
	 */
	protected final void setupBackButton()
	{
        final Button centerButton = (Button)findViewById(R.id.centerbutton);
        centerButton.setText(R.string.backbutton);
        centerButton.setVisibility(View.VISIBLE);
        centerButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public final void onClick(View v)
			{
                // reset selected item
                selectedPosition = -1;
                finish();
            }
        });
    }

    /**
     * The base version updates no title; ShowFileActivity's override also writes the path into the
     * title bar.
     */
    protected void browse(File directory)
    {
        if (directory.isDirectory())
	    {
            currentDir = directory;

            populateList(directory.listFiles());
        }
		else
		{
            openFile(directory);
        }
    }
    
    // go to the root of the phone's file system
    protected final void goToRoot()
    {
        browse(new File("/"));
    }
    
    @SuppressWarnings("unchecked")
    protected void populateList(File[] fileArray)
    {
        // items is the list the adapter shows, so it is cleared and refilled in place.
        items.clear();

        ArrayList<FileItem> folders = new ArrayList<FileItem>();
        ArrayList<FileItem> files = new ArrayList<FileItem>();

        // Only folders get this icon; files get null, which makes getView hide the icon view.
        Drawable folderIcon = ContextCompat.getDrawable(this, R.drawable.folder);

        // folders are displayed before files
        if (fileArray != null)
	    {
            File file;

            for (int i = 0; i < fileArray.length; i++)
		    {
                file = fileArray[i];
                String name = file.getName();

                // skip hidden files and folders
                if (name.length() > 0 && name.charAt(0) == '.')
                {
                    continue;
                }

                // folder
                if (file.isDirectory())
                {
                    // add folder to list
                    addFileItem(folders, file, folderIcon);
                }
                else
	            {
                    // add file to list
                    addFileItem(files, file, null);
                }
            }
            Collections.sort(folders, new FileItem.NameComparator());
            // Files are ordered with AltNameComparator and then reversed; getView shows altName in
            // the date field.
            Collections.sort(files, new FileItem.AltNameComparator());
            Collections.reverse(files);

            // add files
            if (folders.size() > 0) items.addAll(folders);
            if (files.size() > 0) items.addAll(files);
        }
        
        // update the file list
        updateList();
    }

    /**
     * Rebuilds the adapter from items and shows the empty view only when items has no entries.
     */
    private void updateList()
    {
        // update the file list
	    adapter = new RowAdapter(this, items);
	    setListAdapter(adapter);

        if (items.size() <= 0)
	    {
            emptyView.setVisibility(View.VISIBLE);
        }
		else
		{
            emptyView.setVisibility(View.GONE);
        }
    }
    
    // helper for populatelist
    private static void addFileItem(List<FileItem> list, File file, Drawable icon)
    {
        // Keeps the text before the first '.' of the timestamp string, so that string must contain
        // a '.'.
        String timeStr = ViewUtils.createTimestamp(file.lastModified()).toString();
        timeStr = timeStr.substring(0, timeStr.indexOf("."));
        list.add(new FileItem(file.getName(), file.getPath(), icon, timeStr));
    }
    
    /**
     * Inflates browse_files_row, not the layout given to super, and reads the outer items list,
     * which is the list it was built with.
     */
    final class RowAdapter extends ArrayAdapter<FileItem>
	{
        public RowAdapter(Context context, List<FileItem> objects)
		{
            super(context, R.layout.row, objects);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
			View row = convertView;
            FileItem item = items.get(position);
            ViewHolder holder;
            // New rows are inflated once and their child views cached in a ViewHolder; recycled
            // rows reuse the cached views.
            if (row == null)
	        {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.browse_files_row, parent, false);


                holder = new ViewHolder();
                holder.icon = (ImageView) row.findViewById(R.id.icon);
                holder.nameText = (TextView) row.findViewById(R.id.nametext);
                holder.nameText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                holder.dateText = (TextView) row.findViewById(R.id.datetext);
                holder.dateText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));


                row.setTag(holder);
                
            } 
			else
			{
                holder = (ViewHolder)row.getTag();
            }

            // selected item
            if (item.checked)
            {
                // store scrolltop and item height for scrollto function
                scrollTop = row.getTop();
                itemHeight = row.getHeight();
                row.findViewById(R.id.textcontainer).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.computergreen));
            }
			else
			{
                row.findViewById(R.id.textcontainer).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            }

            // icon
            if (item.icon == null)
	        {
                holder.icon.setVisibility(View.GONE);
            }
			else
			{
                holder.icon.setBackgroundDrawable(item.icon);
                holder.icon.setVisibility(View.VISIBLE);
            }


            // =========== NAME text ===========
            holder.nameText.setText(item.name);

            // =========== TIME DATE text ===========
            holder.dateText.setText(item.altName);

            // only show date text for items that are neither enabled nor have an icon
            if (!item.enabled && !item.hasIcon)
	        {
                holder.dateText.setVisibility(View.VISIBLE);
            }
			else
			{
                holder.dateText.setVisibility(View.GONE);
            }
            return row;
        }
    }
    
    /**
     * Caches a row's icon and two text views so getView skips findViewById on recycled rows.
     */
    static final class ViewHolder
	{
        ImageView icon;
        TextView nameText, dateText;
    }

    // play item ============================================================================================================
    protected final void playItem(FileItem file)
    {
        // The path is rebuilt from currentDir and the item name rather than taken from item.path.
        File fileObj = new File(currentDir.getAbsolutePath() + "/" + file.name);

        // open file
        openFile(fileObj);
    }

    // share item ============================================================================================================
    protected final void shareItem(FileItem file)
    {
        File fileObj = new File(currentDir.getAbsolutePath() + "/" + file.name);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)// Android 7.0 or above
        {
            uri = FileProvider.getUriForFile(this, "com.renvonix.multitracker.provider", fileObj);
        }
        else
        {
            uri = Uri.fromFile(fileObj);
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The type is always audio/mp3, whatever the file's extension.
        intent.setType("audio/mp3");
        // Lets the receiving app read the content URI without storage permission of its own.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, this.getString(R.string.choose_app)));
    }




    /**
     * Dialog id 4 is the delete confirmation from confirmDelete, and resultID 0 is its OK button;
     * the file deleted is the one at selectedPosition.
     */
    @Override
    public final void onResult(int resultID, int whichDialog)
	{
		// delete dialog
		if (whichDialog == 4)
	    {
            // positive result = ok
            if (resultID == 0)
		    {
                FileItem selectedItem = items.get(selectedPosition);
                File currentDirPath = currentDir;
                String currentDirPathStr = currentDirPath.getAbsolutePath();

                // strip the /mnt prefix from the path
                File filePath;
                // "/mnt/sdcard/Music" becomes "/sdcard/Music" before the file name is appended.
                if (currentDirPathStr.substring(0, 4).equals("/mnt"))
			    {
                    currentDirPathStr = currentDirPathStr.substring(4, currentDirPathStr.length());
                    filePath = new File(currentDirPathStr + "/" + selectedItem.name);
                }
				else
				{
                    filePath = new File(currentDirPathStr + "/" + selectedItem.name);
                }

                // remove file
                filePath.delete();
                // The adapter wraps items, so this also removes the entry from items.
                adapter.remove(selectedItem);
                adapter.notifyDataSetChanged();
            }
        }
        // Runs for OK and Cancel alike: the dialog is closed and the list adapter rebuilt.
        dialog.dismiss();
        updateList();
    }

    /**
     * Id 4 ties the answer to the delete branch of onResult(int,int), with this activity as the
     * listener.
     */
    final void confirmDelete(final FileItem item)
    {
        // confirm delete
        String ok = this.getString(R.string.okbutton);
        String cancel = this.getString(R.string.cancelbutton);
        String title = this.getString(R.string.dialog_options_delete);
        String msg = this.getString(R.string.dialog_options_delete_small) + " " + item.name + " ?";
        dialog = new OptionDialog(this);
        dialog.showTextRow(4, title, msg, ok, null, cancel, this);
        dialog.show();

    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Every tap clears all highlights first, so at most one row stays checked.
        for (FileItem itm : items)
	    {
            itm.checked = false;
        }

        String text = items.get(position).path;

        // this : same folder
        if (text.equals("."))
	    {
            browse(currentDir);
            return;
        }

        // '..': go up folder
        if (text.equals(".."))
	    {
            // getParent returns null above the root directory
            if (currentDir.getParent() != null
                    && !currentDir.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
            {
                browse(currentDir.getParentFile());
            }
            return;
        }

        // open folders immediately
        File fileObj = new File(text);
        // Folders are entered at once and do not change selectedPosition.
        if (fileObj.isDirectory())
        {
            browse(fileObj);
            return;
        }


        // ======================== file options =========================

        // highlight selected row - each onclick highlights selected row
        // we first set all items to checked = false each time an item is clicked
        // so the last selected item can remain highlighted
        items.get(position).checked = true;
        adapter.notifyDataSetChanged();

        selectedPosition = position;

        // get file
        final File fileName = fileObj;

        // mp3 options
        String fn = fileName.getName();
        // The mp3 menu indices are 0 play, 1 share, 2 tags, 3 rename and 4 delete; the other menu
        // drops tags, so rename is 2 and delete is 3.
        if (hasMp3Tags && AudioFileNames.isMp3File(fn))
	    {
            // show options to delete or rename file
            final FileItem item = items.get(position);

            String[] mp3Options = new String[]{"PLAY", "SHARE", "MP3 ARTIST/SONG", "RENAME", "DELETE"};
            final OptionDialog dialog = new OptionDialog(ShowMediaFolderActivity.this);
            dialog.showList("OPTIONS","CANCEL", mp3Options, new OptionDialog.ResultListener()
            {
                @Override
                public final void onResult(int resultID, int whichDialog)
                {
                    // Called for the menu's CANCEL button; it only closes the menu.
                    dialog.dismiss();
                }
            }, new OptionDialog.ItemListener()
            {
                @Override
				public final void onItemClick(int whichItem)
                {
                    if (whichItem == 0)
                    {
                        // play
                        playItem(item);
                    }
                    if (whichItem == 4)
                    {
                        // delete
                        confirmDelete(item);
                    }
                    if (whichItem == 3)
                    {
                        // rename
                        FileRenameDialog dialog = new FileRenameDialog(ShowMediaFolderActivity.this, items.get(selectedPosition));
                        dialog.show();
                    }
                    if (whichItem == 1)
                    {
                        // share
                        shareItem(item);
                    }
                    if (whichItem == 2)
                    {
                        File file = new File(item.path);
                        // Files of 128 bytes or fewer get a toast instead of the tag editor.
                        if (file.length() > 128L)
                        {
                            TagEditDialog dialog = new TagEditDialog(ShowMediaFolderActivity.this, file);
                            dialog.show();
                        }
                        else
                        {
                            Toast.makeText(ShowMediaFolderActivity.this, "mp3 tags unreadable", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            dialog.show();
        }
		else
		{
            // show options to delete or rename file
            final FileItem item = items.get(position);
            // Non-mp3 files, or all files when hasMp3Tags is off, get this four-entry menu.
            String[] items2 = new String[]{"PLAY", "SHARE", "RENAME", "DELETE"};
            final OptionDialog dialog = new OptionDialog(ShowMediaFolderActivity.this);
            dialog.showList("OPTIONS","CANCEL", items2, new OptionDialog.ResultListener()
            {
                @Override
                public final void onResult(int resultID, int whichDialog)
                {
                    dialog.dismiss();
                }
            }, new OptionDialog.ItemListener()
            {
                @Override
				public final void onItemClick(int whichItem)
                {
                    if (whichItem == 0)
                    {
                        // play
                        playItem(item);
                    }
                    if (whichItem == 3)
                    {
                        // delete
                        confirmDelete(item);
                    }
                    if (whichItem == 2)
                    {
                        // rename
                        FileRenameDialog dialog = new FileRenameDialog(ShowMediaFolderActivity.this, items.get(selectedPosition));
                        dialog.show();
                    }
                    if (whichItem == 1)
                    {
                        // share
                        shareItem(item);
                    }
                }
            });
            dialog.show();
        }
    }
    
    @Override
    public void onClick(View v)
    {
        // reset selected item
        selectedPosition = -1;

        // doneButton and cancelButton are never assigned in this class, so only browseButton is
        // ever matched here.
        if (v == doneButton)
	    {
                finish();
        }
		else if (v == cancelButton)
		{
            setResult(RESULT_CANCELED);
            finish();
        }
		else if (v == browseButton)
		{
            Intent folderpickerIntent = new Intent(ShowMediaFolderActivity.this, SwitchFolderActivity.class);
            // Request code 1 is handled in onActivityResult, which reads the picked folder back.
            startActivityForResult(folderpickerIntent, 1);
        }
    }
    

    @Override
	public void onBackPressed()
    {
        super.onBackPressed();

        // reset selected item
        selectedPosition = -1;
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
	    {
            case (1):
                if (resultCode == Activity.RESULT_OK)
			    {
                    try
		            {
                        // A result without data, or without a "filepath" extra, throws inside the
                        // try and shows the export error toast.
                        CharSequence newFullPath = (CharSequence)data.getCharSequenceExtra("filepath");
                        String fullPath = newFullPath.toString();

                        // Picking the folder already in use changes nothing, so no reload happens.
                        if (!fullPath.equals(lastExportFolder))
			            {
                            // save setting
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putString("lastUsedExportFolder", fullPath);
                            prefsEditor.commit();

                            // set last path to newFullPath
                            lastExportFolder = prefs.getString("lastUsedExportFolder", AppSettings.getMediaPath());
                            needsReload = true;

                            // reset selected item
                            selectedPosition = -1;
                        }
                    }
					catch (Exception e)
				{
                        e.printStackTrace();
                        Toast.makeText(this, R.string.toast_export_error1, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }


    
    /**
     * Removes a leading "/mnt", wraps the path in a URI the same way shareItem does, and picks a
     * MIME type from the lowercased extension: "Song.MP3" gives ".mp3", which becomes
     * "audio/mpeg".
     */
    protected final void openFile(File fileObj)
    {
        try
        {

            // strip the /mnt prefix from the path
            String filePath;
            filePath = fileObj.getAbsolutePath();
            // "/mnt/sdcard/a.mp3" becomes "/sdcard/a.mp3".
            if (filePath.substring(0, 4).equals("/mnt"))
            {
                filePath = filePath.substring(4, filePath.length());
            }

            Intent playIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)// Android 7.0 or above
            {
                uri = FileProvider.getUriForFile(this, "com.renvonix.multitracker.provider", new File(filePath));
            }
            else
            {
                uri = Uri.fromFile(new File(filePath));
            }
            playIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String nema = fileObj.getName();
            String extension = "audio/*";

            int pos = nema.lastIndexOf(".");// get extension
            if (pos < 0)
            {
                extension = "audio/*";
            }
            else
            {
                extension = nema.substring(pos);
                extension = extension.toLowerCase(Locale.US);

                if (extension.equals(".ogg"))
                {
                    extension = "audio/x-ogg";
                }
                if (extension.equals(".mp3"))
                {
                    extension = "audio/mpeg";
                }
                if (extension.equals(".wav"))
                {
                    extension = "audio/x-wav";
                }
                if (extension.equals(".mid"))
                {
                    extension = "audio/mid";
                }
                if (extension.equals(".midi"))
                {
                    extension = "audio/midi";
                }
                if (extension.equals(".amr"))
                {
                    extension = "audio/AMR";
                }
                if (extension.equals(".mpeg"))
                {
                    extension = "video/mpeg";
                }
                if (extension.equals(".3gp"))
                {
                    extension = "video/3gpp";
                }
            }
            playIntent.setDataAndType(uri, extension);

            // open the file
            startActivity(playIntent);
        } catch (Exception e)
	    {
            Toast.makeText(this, R.string.toast_error_openingfile, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Called back by a text input dialog; it rebuilds the adapter from the current items without
     * re-reading the folder.
     */
    @Override
    public final void onResult(String text, boolean whichAction)
	{
        updateList();
    }

    /**
     * Static, so other screens can show the same OK-only alert with their own context.
     */
    public static void showCorruptFolderDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.folder_corrupt_title);
        builder.setMessage(R.string.folder_corrupt_msg);
        builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
