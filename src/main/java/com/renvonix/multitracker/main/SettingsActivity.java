/*
 * Preference screen that loads its options from XML and registers itself as the listener for
 * shared-preference changes. onCreate records the starting orientation and sample rate, removes
 * options according to resource flags and screen class, and sets list summaries to their chosen
 * entries. onSharedPreferenceChanged keeps summaries current, enables mix mode according to the
 * stereo setting, shows the orientation option again after rapid status bar toggles, and rejects
 * sample rates the device can't record. When the orientation changed, onBackPressed starts
 * OrientationActivity in a freshly cleared task.
 */
package com.renvonix.multitracker.main;

import com.renvonix.multitracker.MultiTrackerActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioSupport;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Orientation value when the screen opened, "999" when unset, compared in onBackPressed;
	 * parseInt throws if the stored string is not numeric.
	 */
	private int initialOrientation;
	private long lastStatusBarTap;
	private int statusBarTapCount;
	ListPreference orientationPref;
	/**
	 * Re-entry guard: setValue inside the listener fires another change callback, which skips the
	 * handling block while this is true.
	 */
	boolean updatingPrefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSettings.applyStatusBarSetting(this);

	    // register listeners
	    addPreferencesFromResource(R.xml.multitracks_preferences);
	    PreferenceScreen list = getPreferenceScreen();
	    SharedPreferences sharedPreferences = list.getSharedPreferences();
	    sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    initialOrientation = Integer.parseInt(prefs.getString("fixedOrientation", "999"));
	    
	    int default_size = this.getResources().getInteger(R.integer.screen_default);
		int large_size = this.getResources().getInteger(R.integer.screen_landscape);
		int size = this.getResources().getInteger(R.integer.screen);
			
		// The orientation option is only handled on the default and large landscape screen
		// classes; a value of 0 removes it from the "screen" category, and rapid status bar
		// toggles can add it back.
		if(size == default_size || size == large_size)
		{	 
		    orientationPref = (ListPreference)findPreference("fixedOrientation");
		    
		    {
		    	if(Integer.parseInt(orientationPref.getValue())==0)
		    	{
		    		PreferenceCategory mCategory = (PreferenceCategory) findPreference("screen");
		    		mCategory.removePreference(orientationPref);
		    	}
		    	else 
		    	{
		    		orientationPref.setSummary(orientationPref.getEntry());
		    	}
		    }
		    
		}
		ListPreference refreshRatePref = (ListPreference)findPreference("screenFrameRate");
		refreshRatePref.setSummary(refreshRatePref.getEntry());
		
		ListPreference importOptionPref = (ListPreference)findPreference("importOptionOne");
		importOptionPref.setSummary(importOptionPref.getEntry());
		
	    if(!this.getResources().getBoolean(R.bool.hasPunchRecording))
	    {
	    	PreferenceCategory mCategory = (PreferenceCategory) findPreference("recording");
    		mCategory.removePreference(findPreference("mPunchRecording"));
	    }
	    
	    // The whole "recording" category is removed only when both the undo option and punch
	    // recording are unavailable.
	    if(!this.getResources().getBoolean(R.bool.mHasUndoOption))
	    {
	    	if(!this.getResources().getBoolean(R.bool.hasPunchRecording))
	    	{
	    		this.getPreferenceScreen().removePreference(findPreference("recording"));
	    	}
	    }
	    
	    String stereomicVal = prefs.getString("isStereoSet", "1");
	    
	    // Mix mode is disabled when "isStereoSet" is "0" and enabled for any other value,
	    // including the default "1"; the listener applies the same rule.
	    if(stereomicVal.equals("0"))
	    {
	    	 this.getPreferenceScreen().findPreference("mixModeSet").setEnabled(false);
	    }
	    else
	    {
	    	this.getPreferenceScreen().findPreference("mixModeSet").setEnabled(true);
	    }
	    
	    updateFolderSummary();
	    
	    ListPreference defaultSampleRatePref = (ListPreference)findPreference("defsamplerate");
	    defaultSampleRatePref.setSummary(defaultSampleRatePref.getEntry());
		// Only assigned here, so a rejected sample rate always reverts to the value the screen
		// opened with.
		previousSampleRate = defaultSampleRatePref.getValue();
	}        
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Cleared on pause; the status bar handler looks the preference up again when it needs it.
	    orientationPref = null;
	}
	       
	@Override
	public void onBackPressed ()
	  {
		  super.onBackPressed();
		  
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		  
		  int currentOrientation = Integer.parseInt(prefs.getString("fixedOrientation", "999"));
		  
		  if(initialOrientation != currentOrientation)
		  {
			  Intent intent = new Intent(this, OrientationActivity.class);
			  // NEW_TASK with CLEAR_TASK removes the task's existing activities and starts
			  // OrientationActivity as the root of a new task.
			  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			  startActivity(intent);
		  }
	  }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		updateFolderSummary();
	}
	
	private void updateFolderSummary()
	{
		Preference folderPref = this.getPreferenceScreen().findPreference("folder");

		if(folderPref != null)
		{
			// The folder option is shown only when folder selection is possible and the API level
			// is 21 or higher; once removed, findPreference returns null and later calls do
			// nothing.
			if(MultiTrackerActivity.canSelectFolder && Build.VERSION.SDK_INT >= 21)
			{
		    	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
		    	 String currentFolderPath= AppSettings.getCurrentFolderPath(prefs);
		    	 String folderText = "Current folder:  " + currentFolderPath;
		    	 folderPref.setSummary(folderText);
			}
			else
			{
				this.getPreferenceScreen().removePreference(folderPref);
			}
		}
	}
	
	String previousSampleRate;
	
	@Override
	 public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(!updatingPrefs)
		{
			updatingPrefs = true;
			Preference pref = findPreference(key);
			// Keys with no matching Preference on this screen are ignored.
			if(pref == null) { updatingPrefs = false; return; }
			if (pref.getKey().equals("statusbar")) {
				// toggling the status bar option quickly several times reveals the orientation option
				try
				{
					// A change within 600 ms of the previous one increases the count, and a slower
					// one resets it to 0. Starting from idle, the fourth change in a quick series
					// makes the count 3 and shows the orientation option.
					if(System.currentTimeMillis() <lastStatusBarTap+600)
					{
						statusBarTapCount++;
						
						if(statusBarTapCount>2)
						{
							if(orientationPref == null)
					    	    orientationPref = (ListPreference)findPreference("fixedOrientation");
							orientationPref.setSummary(orientationPref.getEntry());
							PreferenceCategory mCategory = (PreferenceCategory) findPreference("screen");
							mCategory.addPreference(orientationPref);
						}
					}
					else
					{
						statusBarTapCount = 0;
					}
				    lastStatusBarTap = System.currentTimeMillis();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (pref.getKey().equals("folder"))
			{
				updateFolderSummary();
			
			}
			
			if (pref.getKey().equals("isStereoSet"))
			{
				SharedPreferences prefs2 = PreferenceManager
				.getDefaultSharedPreferences(this);
				
			    String stereomicVal = prefs2.getString("isStereoSet", "1");
			    
				if(stereomicVal.equals("0"))
			    {
			    	this.getPreferenceScreen().findPreference("mixModeSet").setEnabled(false);
			    }
			    else
			    {
			    	this.getPreferenceScreen().findPreference("mixModeSet").setEnabled(true);
			    }
				
			}
			
			if(pref instanceof ListPreference) {
	        	ListPreference prefListPref = (ListPreference)pref;
	            // Every list option shows its selected entry label as its summary after a change.
	            pref.setSummary(prefListPref.getEntry());
	            
	            
	            if(pref.getKey().equals("defsamplerate") )
	            {
	            	// The chosen rate is checked together with the value 2 from the call; if it is
	            	// not supported, the option reverts to previousSampleRate.
	            	if(!AudioSupport.isRecordRateSupported(Integer.parseInt(prefListPref.getValue()), 2))
	            		prefListPref.setValue(previousSampleRate);
	            }
	        }
			
			
			
		}
		updatingPrefs = false;
	}

}
