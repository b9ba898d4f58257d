package com.renvonix.multitracker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.renvonix.multitracker.dialogs.PermissionRationaleDialog;

/**
 * Asks for RECORD_AUDIO, then WRITE_EXTERNAL_STORAGE, one request at a time, and starts
 * MultiTrackerActivity only after both are granted.
 */
public class StartActivity extends Activity {

    boolean permissionRequested=false;
	// time at which the activity was created
	public static long launchTime;
	
	private void startMainActivity()
	{
		Intent mainActivityIntent=new Intent(this,MultiTrackerActivity.class);
		startActivity(mainActivityIntent);		
	}
	
	public final void requestRecordAudioPermission() {
        long start1 = System.currentTimeMillis();
        int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if( granted != PackageManager.PERMISSION_GRANTED) {
        
            // Set before asking because the system permission dialog pauses this activity, and
            // onPause would otherwise finish it.
            permissionRequested = true;

            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.RECORD_AUDIO}, 1 /* request code */);
        }
        else 
        {
        	// Audio is already granted, so go straight to the storage check.
        	requestStoragePermission();
        }
    }
    public final void requestStoragePermission() {
        long start1 = System.currentTimeMillis();
        int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( granted != PackageManager.PERMISSION_GRANTED) {
        
            permissionRequested = true;

            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2 /* request code */);
        }
        else 
        {
        	startMainActivity();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Static, so it is overwritten each time this activity is created.
		launchTime = System.currentTimeMillis();
		
		View background=new View(this);		
		LinearLayout mainContainer=new LinearLayout(this);
		mainContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mainContainer.setBackgroundColor(0xFF000000);		
		this.setContentView(mainContainer);
			
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// if permissionRequested is false it means we're heading to the DAW activity or leaving the app
		if(!permissionRequested)
			finish();
	}
	
	/**
	 * Receive the permissions request result
	 *
	 * @param requestCode int: The request code passed with the permission request
	 * @param permissions String: The requested permission.
	 * @param grantResults int: The grant results for the corresponding permissions
	 *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
	 *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}.
	 */
	@Override
	public void onRequestPermissionsResult(
	        int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {        
	        case 1: {
  	    		// If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

		        	// Clearing the flag lets the next onResume restart the chain. Audio is then
		        	// found granted, so storage is requested next.
		        	permissionRequested=false;
	            } else {
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
                    {
                        PermissionRationaleDialog dialog = new PermissionRationaleDialog(this, 1);
                        dialog.show();
                    }
	            }
	            return;
	        }
	        case 2: {
  	    		// If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	            	// start main activity now both permission requests have completed and permissions are granted
	            	startMainActivity();
	            } else {
                    // When no rationale should be shown for a storage denial, the activity
                    // finishes. An audio denial never finishes it here.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        PermissionRationaleDialog dialog = new PermissionRationaleDialog(this, 2);
                        dialog.show();
                    }
                    else finish();
	            }
	            return;
	        }
	    }
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A resume that follows a request with the flag still set only clears it. The next resume
		// asks again.
		if(!permissionRequested)
		{				
			// Runtime permission requests apply only above API 22 (LOLLIPOP_MR1).
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
	            // Marshmallow+
	            requestRecordAudioPermission();
				// don't start main activity yet, wait until we've been given permission to record audio AND write to storage
	        } else {
	            // Pre-Marshmallow
	            startMainActivity();
	        }			
		}
		else permissionRequested=false;
	}

}
