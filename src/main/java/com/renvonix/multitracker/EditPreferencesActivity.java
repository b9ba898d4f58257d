/*
 * Settings screen built from the multitracks_preferences XML that keeps preference summaries in
 * step with stored values and listens to changes in its own shared preferences. onCreate decides
 * which entries in the screen category stay visible, based on the screen resource integers and the
 * saved orientation value, and records the current sample rate in savedSampleRate.
 * onSharedPreferenceChanged then refreshes summaries after each change, adds the hidden
 * orientation entry back after rapid statusbar taps, and writes back savedSampleRate when
 * SampleRateChecker rejects a newly chosen rate. onResume repeats the folder summary update, and
 * onPause drops the orientationPref reference.
 */
package com.renvonix.multitracker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.audio.SampleRateChecker;

public class EditPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {	

	/**
	 * Time in ms of the previous statusbar change, and the count of consecutive changes that each
	 * came within 600 ms of the one before; together they detect rapid taps.
	 */
	private long lastStatusTapTime;
	private int statusTapCount;
	/**
	 * Kept as a field after being removed from the screen category so the tap sequence can add it
	 * back; it is assigned only for default or landscape screens.
	 */
	ListPreference orientationPref;
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        MultiTrackerActivity.applyScreenSettings(this);
        
        addPreferencesFromResource(R.xml.multitracks_preferences);
        
        // Once registered, every write to these preferences calls onSharedPreferenceChanged,
        // including the setValue made inside that handler.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        int screen=getResources().getInteger(R.integer.screen);
        int screen_default=getResources().getInteger(R.integer.screen_default);
        int screen_landscape=getResources().getInteger(R.integer.screen_landscape);
                
        // hide statusbar setting if not default or landscape screen
        if(screen==screen_default || screen==screen_landscape)
        {
        	// get settings
        	orientationPref = (ListPreference) findPreference("fixedOrientation");
	        
	        int nr=Integer.parseInt(orientationPref.getValue());

	        // A stored orientation of 0 hides the choice entirely; any other value keeps it
	        // visible with the chosen entry as its summary.
	        if(nr==0)
	        {
	        	Preference pref=findPreference("screen");
	        	PreferenceCategory category=(PreferenceCategory)pref; 
	        	category.removePreference(orientationPref);        	        	
	        }
	        else
	        {
	        	orientationPref.setSummary(orientationPref.getEntry());
	        }	        
        }
        else //if layout is not standard remove the statusbar settings
        {
        	Preference pref=findPreference("statusbar");
        	Preference pref1=findPreference("screen");
        	PreferenceCategory category=(PreferenceCategory)pref1; 
        	category.removePreference(pref);
        }        
        
        // update folder summary
    	Preference folderpref=(Preference)findPreference("folder");
	    
        if(folderpref!=null)
		{		
    	    SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
    	    // Folder storage is stored as a string: "0" shows Public folder, "1" shows Private
    	    // folder, and any other number leaves the summary unchanged.
    	    int storage=Integer.valueOf(settings.getString(MultiTrackerActivity.folderStorageKey,"0"));
    	    
    	    if(storage==0)
	            folderpref.setSummary("Public folder");
    	    if(storage==1)
    	    	folderpref.setSummary("Private folder");    	        
		}
        
        ListPreference pref1=(ListPreference)findPreference("defsamplerate");
        pref1.setSummary(pref1.getEntry());
        // Captured once here; this is the value written back when a later pick fails the
        // sample-rate check.
        savedSampleRate = pref1.getValue();
    }
    
    @Override
	protected void onPause() { 
    	super.onPause();
    	orientationPref=null;
	}
    
    @Override
	protected void onResume() { 
    	super.onResume();
    	
    	Preference folderpref=(Preference)findPreference("folder");		    
        // Repeated on each resume so the folder summary matches the stored value whenever the
        // screen returns to the foreground.
        if(folderpref!=null)
		{		
    	    SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
    	    int storage=Integer.valueOf(settings.getString(MultiTrackerActivity.folderStorageKey,"0"));
    	    
    	    if(storage==0)
	            folderpref.setSummary("Public folder");
    	    if(storage==1)
    	    	folderpref.setSummary("Private folder");    	        
		}        
	}    
    
    boolean	changeInProgress;
    String savedSampleRate;
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
    	// Guards against re-entry: listPref.setValue below writes the preference and so calls this
    	// method again while the first call is still running, and the flag makes that nested call
    	// skip the body.
    	if(!changeInProgress)
    	{
	    	changeInProgress = true;
	       
	        // A key with no matching preference on this screen has nothing to update, so the flag
	        // is cleared and the method returns.
	        Preference pref = findPreference(key);
	        if (pref == null) {
	        	changeInProgress = false;
	        	return;
	        }
	        
	        if (pref.getKey().equals("statusbar")) {
	        	
	    		try
	    		{
	    			// several quick taps on the statusbar setting unhide the orientation setting
	    			if(System.currentTimeMillis()<(lastStatusTapTime+600))
	        		{
	        			// Worked trace: the first change after a pause resets the count to 0, and
	        			// the next three changes, each within 600 ms of the one before, raise it
	        			// to 1, 2 and 3; at 3 the orientation entry is added back to the screen
	        			// category.
	        			statusTapCount++;
	        			if(statusTapCount>2)
	        			{        				
	        				orientationPref.setSummary(orientationPref.getEntry());
	        				Preference preci=findPreference("screen");
	        				PreferenceCategory cate=(PreferenceCategory)preci; 
	        				cate.addPreference(orientationPref);
	        			}
	        		}
	        		else 
	        			statusTapCount = 0;    		
	        		lastStatusTapTime=System.currentTimeMillis();
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	        }
	        else if (pref.getKey().equals("folder")) {
	    	    SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
	    	    int storage=Integer.valueOf(settings.getString(MultiTrackerActivity.folderStorageKey,"0"));
	    	    
	    	    if(storage==0)
		            pref.setSummary("Public folder");
	    	    if(storage==1)
	    	    	pref.setSummary("Private folder");    	        
	        }
	
	        // Any list preference shows its selected entry as its summary, so the summary names
	        // the current choice.
	        if (pref instanceof ListPreference) {
	            ListPreference listPref = (ListPreference) pref;
	            pref.setSummary(listPref.getEntry());
	            
	        	if (pref.getKey().equals("defsamplerate"))
	        	{
				this.getClass().getName();
				// restore the previous sample rate if the new one is not supported
				if(!SampleRateChecker.isSampleRateSupported(EditPreferencesActivity.this, Integer.parseInt(listPref.getValue())))
				{
					listPref.setValue( savedSampleRate );
				}		
			}
	        }     
    	}
        changeInProgress = false;
    }
}
