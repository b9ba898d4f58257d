/*
 * Lets the user pick a folder and returns it to the caller as the "filepath" extra with RESULT_OK.
 * It builds on ImportActivity: init sets the title, the storage root and the layout, and
 * onChoiceSelected maps the chosen item id to an action. In recents mode the tapped entry's path
 * is returned; otherwise 0 returns the media path, 1 and 2 open FileExportBrowserActivity at
 * external storage or a writable SD card, and 3 switches to the recents list. Results from that
 * browser come back through onActivityResult and are passed on unchanged.
 */
package com.renvonix.multitracker.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.export.FileExportBrowserActivity;
import com.renvonix.multitracker.importing.ImportActivity;
import com.renvonix.multitracker.main.AppSettings;

import java.io.File;

public class SwitchFolderActivity extends ImportActivity
{

    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppSettings.applyStatusBarSetting(this);
	}

    @Override
    public final void init()
    {
        titleResId = R.string.change_mediafolder;

		// The list starts from the recent export folders path rather than a storage root.
		storageRoot = StorageUtils.getRecentExportFoldersPath(this);

		setContentView(R.layout.import_screen);
	}

    @Override
    public final void onChoiceSelected(int itemID)
	{
		// In recents mode itemID indexes fileEntries, so the numbered choices below do not apply.
		if (mode == recentsMode)
		{
            Intent resultIntent = new Intent();
            resultIntent.putExtra("filepath", fileEntries.get(itemID).path);
            setResult(Activity.RESULT_OK, resultIntent);

            finish();
			return;
		}
		
		if (itemID == 0)
		{
            // default folder
            Intent resultIntent = new Intent();
            resultIntent.putExtra("filepath", AppSettings.getMediaPath());
            setResult(Activity.RESULT_OK, resultIntent);

            finish();
			return;
		}
		
		if (itemID == 1)
		{
			String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			Intent exportBrowserIntent = new Intent(SwitchFolderActivity.this, FileExportBrowserActivity.class);
			exportBrowserIntent.putExtra("root", rootPath);
			startActivityForResult(exportBrowserIntent, 1);

			return;
		}
		
		if (itemID == 2)
		{
			// Without an SD card, this choice shows the recent folders instead.
			if (sdCardAvailable)
			{
				File sdCard = AppSettings.findWritableStorage(this);
				if (sdCard != null)
				{
					Intent exportBrowserIntent = new Intent(SwitchFolderActivity.this, FileExportBrowserActivity.class);
					exportBrowserIntent.putExtra("root", sdCard.getAbsolutePath());
					startActivityForResult(exportBrowserIntent, 1);

					return;
				}

				Toast.makeText(this, "Can't access from SD card", Toast.LENGTH_SHORT).show();
				return;
			}
			
			showFolderChoices(recentsMode);
			return;
		}
		
		if (itemID == 3)
		{
            // custom folder
			showFolderChoices(recentsMode);
		}
    }


    @Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		// Anything other than an OK result for request 1 keeps this picker open; an OK result's
		// intent is passed straight back to the caller, which reads "filepath" from it.
		if (requestCode != 1 || resultCode != Activity.RESULT_OK) return;
		setResult(Activity.RESULT_OK, data);
		finish();
    }
}
