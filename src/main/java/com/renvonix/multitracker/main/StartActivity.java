package com.renvonix.multitracker.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.PermissionFailedDialog;

/**
 * Launch entry point. It asks for the microphone permission, then the storage permission, and
 * hands over to OrientationActivity.
 */
public class StartActivity extends Activity
{
	public static long startTime;
	boolean awaitingPermission = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(!isTaskRoot()) {
			// a launcher start while the task is already running: drop this duplicate instance
			if(getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null  && getIntent().getAction().equals(Intent.ACTION_MAIN))
			{
				this.finish();
				return;
			}
		}
		// Public launch timestamp, set only when this instance is not dropped as a duplicate.
		startTime = System.currentTimeMillis();

		View view = new View(this);
		view.setBackgroundResource(R.drawable.trackgradient);
		setContentView(view);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A permission dialog pauses and resumes this activity. The first resume after a request
		// only clears the flag instead of asking again.
		if(!awaitingPermission)
		{
			// Below API 23 permissions are granted at install, so no runtime request is made.
			if(Build.VERSION.SDK_INT > 22)
			{
				checkRecordPermission();
			}
			else
			{
				launchOrientation();
			}
		}
		else
		{
			// this is a resume after awaiting the permission. Do nothing and continue operation.
			awaitingPermission = false;
		}
	}


	public final void checkRecordPermission()
	{
		// Request codes 1 (microphone) and 2 (storage) must match the cases in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			awaitingPermission   =true;
			// No microphone permission -- need to get it
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.RECORD_AUDIO},
					1);
		}
		else
		{
			// we've got the RECORD permission so check for storage next
			checkStoragePermission();
		}
	}


	public final void checkStoragePermission()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			awaitingPermission = true;
			// No storage permission -- need to get it
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					2);
		}
		else
		{
			launchOrientation();

		}
	}


	@Override
	public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request was cancelled result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// the next onResume goes on to check the storage permission
					awaitingPermission = false;
				}
				else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
					(new PermissionFailedDialog(this, 1)).show();
				}
				else
				{
					// If the microphone is refused without a rationale to show, the start screen
					// closes without launching.
					finish();
				}
				break;
			}

			case 2 :
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// launch the actual app from here
					launchOrientation();
				}

				else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					(new PermissionFailedDialog(this, 2)).show();
				}
				else
				{
					// If storage is refused without a rationale to show, the start screen closes
					// without launching.
					finish();
				}
				break;
			}
        }
    }



	@Override
	protected void onPause()
	{
		super.onPause();

		// Finishes when paused unless a permission request is pending, so this screen does not
		// stay behind OrientationActivity.
		if (!awaitingPermission)
		{
			finish();
		}

	}


	private void launchOrientation()
	{
		Intent intent = new Intent(this, OrientationActivity.class);
		startActivity(intent);
	}

}
