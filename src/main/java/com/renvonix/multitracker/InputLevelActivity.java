/*
 * Microphone level screen: it builds an AudioRecorder from the saved audio settings, shows a
 * LevelMeterView inside the levelindicator layout, and lets a 0 to 200 slider set micLevel and the
 * derived gain. onCreate reads the mic source, channel count and saved level from the default
 * shared preferences but does not start recording. onResume starts the recorder, sets running and
 * schedules a LevelRefreshTask, while onPause and onDestroy stop the recorder and clear running.
 * onPause also writes micLevel and the channel count back, so the next onCreate starts from them.
 * onSliderSetup sets the slider position again once the VolumeSeekBar reports that it is set up.
 */
package com.renvonix.multitracker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvonix.multitracker.audio.AudioRecorder;
import com.renvonix.multitracker.audio.AudioSettings;
import com.renvonix.multitracker.dialogs.InfoDialog;
import com.renvonix.multitracker.dialogs.ChooseMicDialog;
import com.renvonix.multitracker.ui.VolumeSeekBar;
import com.renvonix.multitracker.ui.VolumeSeekBarListener;

public class InputLevelActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, VolumeSeekBarListener {
		
	LevelMeterView levelView;
	
	/**
	 * Delay in milliseconds passed to postDelayed for each level refresh.
	 */
	final int UPDATE_INTERVAL = 50;
	
	private boolean isLandscape;
	private boolean hasActionBar;
	public AudioRecorder recorder;
	public AudioSettings audioSettings;
	private Button okButton;
	private Button stereoMonoButton;
	private Button chooseMicButton;
	private Button autoGainButton;
	VolumeSeekBar levelSlider;
        
	// level meter
	LinearLayout levelIndicator;
	float lastLevel, targetLevel, rmsLevel, smoothedLevel;
	Rect levelBounds;
	float peakLevel, dbOffset;
	/**
	 * Linear multiplier derived from micLevel: 0 to 1 for slider values up to 100, above 1 beyond
	 * that; it stays 1.0 until onCreate reads the saved level.
	 */
	float gain = 1.0f;
	
	double volumeFactor;
	
	/**
	 * Set true in onResume and false in onPause and onDestroy.
	 */
	boolean running;

	final void postLevelRefresh() {
		// Schedules one LevelRefreshTask run, constructed with this activity, 50 ms later on the
		// indicator view's message queue.
		levelIndicator.postDelayed(new LevelRefreshTask(this), UPDATE_INTERVAL);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MultiTrackerActivity.prepareWindow(this);
		MultiTrackerActivity.applyScreenSettings(this);
		
		
		int screen_default=getResources().getInteger(R.integer.screen_default);
		int screen_landscape=getResources().getInteger(R.integer.screen_landscape);
		int screen=getResources().getInteger(R.integer.screen);		
		
		LinearLayout mainContainer=new LinearLayout(this);
		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		if(screen==screen_default || screen==screen_landscape)
		{
			// do nothing
		}
		else
		{
			float dpiScaleFactor=getResources().getDisplayMetrics().density;
			// 50 dp converted to pixels; for example, density 2.0 gives a 100 px margin on each
			// side.
			int scaledMargin=(int)(50*dpiScaleFactor);		
			mainContainer.setPadding(scaledMargin, scaledMargin, scaledMargin, scaledMargin);
		}
					
		//check if we are in landscape mode
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			isLandscape=true;
		}		
		// check if we have an action bar
		if(getResources().getBoolean(R.bool.hasActionBar))
		{
			hasActionBar=true;
		}
		
        mainContainer.setBackgroundResource(R.color.background);
        this.setContentView(R.layout.inputlevel);
        
        ((TextView)findViewById(R.id.title)).setText(R.string.miclevel_dialog_title);
        
        if(hasActionBar)
        {
	        // adjust width if we have an action bar
	        final LinearLayout inputLevelContainer = (LinearLayout) findViewById(R.id.inputlevelcontainer);
	        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inputLevelContainer.getLayoutParams();
	        // Half the screen width in pixels; for example, a 1080 px wide display gives 540 px.
	        params.width=getResources().getDisplayMetrics().widthPixels/2;	        
        }
        
        //application setup of settings
		levelSlider = (VolumeSeekBar) findViewById(R.id.inputlevel);

		levelIndicator = (LinearLayout) findViewById(R.id.levelindicator);

		levelView = new LevelMeterView(this, this);
        
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		if(isLandscape)
		{
			float density=getResources().getDisplayMetrics().density;			
	        // In landscape the meter is 20 dp tall, for example 40 px at density 2.0; otherwise it
	        // fills the indicator in both directions.
	        params.height=(int)(20.0f*density);
			
		}		
		levelIndicator.addView(levelView, params);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        
		// Settings are loaded first, then micSource and nrOfChannels are overridden from the
		// default preferences, falling back to the MIC source and 1 channel.
		audioSettings = AudioSettingsLoader.load(this, "com.renvonix.multitracker.MultiTrackerActivity");

        audioSettings.micSource = settings.getInt("micSource", MediaRecorder.AudioSource.MIC);
        audioSettings.nrOfChannels = settings.getInt("micNrOfChannels", 1);
        
		// Created here but only started in onResume.
		recorder = new AudioRecorder(this, audioSettings);
						
		okButton = (Button) findViewById(R.id.centerbutton);
		okButton.setText(R.string.okbutton);
		okButton.setOnClickListener(this);		
		okButton.setVisibility(View.VISIBLE);
		
		chooseMicButton = (Button) findViewById(R.id.choosemic);
		chooseMicButton.setText(R.string.choosemic);
		chooseMicButton.setOnClickListener(this);		
		chooseMicButton.setVisibility(View.VISIBLE);
		
		stereoMonoButton = (Button) findViewById(R.id.stereomono);
		if(audioSettings.nrOfChannels == 2)
		{
			stereoMonoButton.setText(R.string.stereo);			
		}
		else
		{
			stereoMonoButton.setText(R.string.mono);
		}
		stereoMonoButton.setOnClickListener(this);		
		// Both the channel toggle and the auto-gain button are wired to this listener but start
		// out hidden.
		stereoMonoButton.setVisibility(View.GONE);
		
		autoGainButton = (Button) findViewById(R.id.autogain);
		autoGainButton.setText(R.string.overrideautogain);
		autoGainButton.setOnClickListener(this);		
		autoGainButton.setVisibility(View.GONE);
		
		SharedPreferences settings1=PreferenceManager.getDefaultSharedPreferences(this);
		// The label depends on the "overrideAutoGain" preference, which counts as true when it is
		// missing.
		if(settings1.getBoolean("overrideAutoGain",true))
		{
			autoGainButton.setText(R.string.dontoverrideautogain);
		}
		else
		{
			autoGainButton.setText(R.string.overrideautogain);			
		}
		
		// get shared preference input level
        micLevel = settings1.getFloat("miclevel", 100.0F);
        
        // Worked mapping: a saved level of 80 gives gain 0.8, while 150 gives 1 + 50/10 = 6.0; 100
        // is exactly 1.0.
        gain = micLevel;
	        	        
	    if(gain>100.0)
	    {
	    	gain-=100.0f;
	        gain=1.0f+gain/10;
	    }
	    else gain/=100.0f;
       	       
		// The slider runs from 0 to 200 in whole steps, so the stored float level is truncated
		// when set as progress.
		levelSlider.setMax(200);
		levelSlider.setProgress((int) micLevel);
		levelSlider.setThumb(getResources().getDrawable(R.drawable.slider_button));
		levelSlider.setBackgroundDrawable(getResources().getDrawable(R.drawable.metropannerback));
		levelSlider.setProgressDrawable(getResources().getDrawable(R.color.transparent));

		float density=getResources().getDisplayMetrics().density;
		levelSlider.setThumbOffset((int)(0.0f*density));
        
		levelSlider.setOnSeekBarChangeListener(this);
		// get notified when the slider is set up, to reset its position
		levelSlider.setVolumeSeekBarListener(this);
	}


	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);        
        // Item id 0 is the one onOptionsItemSelected answers with the info dialog.
        menu.add(0, 0, 0, R.string.menu_info);	        
        
        if (Build.VERSION.SDK_INT >= 11)
        {
	        MenuItem menuItem = menu.getItem(0);
        }
        return true;
    }

	/* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case 0:
			float textSize_12=getResources().getDimension(R.dimen.base_dialog_text12);
			float textSize_11=getResources().getDimension(R.dimen.base_dialog_text11);
			float textSize_8=getResources().getDimension(R.dimen.base_dialog_text8);
			float textSize_10=getResources().getDimension(R.dimen.base_dialog_text10);
	    	InfoDialog dialog=new InfoDialog(this, (byte) 0);
			
			dialog.setHeaderText(R.string.dialog_inputlevel_text_1);
	    	dialog.addText(R.string.dialog_inputlevel_text_2,textSize_12);
	    	dialog.setButtonText(R.string.okbutton);
	    	dialog.show();
	    	return true; 
	    }
		return false;
    }
    
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Stops the recorder and clears running in case the activity is destroyed without the
		// usual pause.
		if(recorder!=null)
			recorder.stop();
		running = false;
	}
			
	@Override
	public void onPause() {
		super.onPause();
		
		if(recorder!=null)
			recorder.stop();
		running = false;

		SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedSettings.edit();        	
		// Saved with commit, which writes synchronously, so the values are stored before the
		// activity goes further.
		editor.putFloat("miclevel",micLevel);
		editor.putInt("micNrOfChannels", audioSettings.nrOfChannels);
		
		editor.commit();
    }
	
	@Override
	public void onResume() {
		super.onResume();
								
		if(recorder!=null)
			recorder.start();
		running = true;
		
		postLevelRefresh();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	// View.OnClickListener
	public void onClick(View v)
	{
		if(v==okButton)
		{
			finish();
		}
		else if(v==chooseMicButton)
		{			
			ChooseMicDialog chooseMicDialog=new ChooseMicDialog(this);
			chooseMicDialog.show();
		}
		else if(v==autoGainButton)
		{			
			
		}
		else if(v==stereoMonoButton)
		{			
			// Toggles between 1 and 2 channels in audioSettings; the choice is persisted in
			// onPause.
			if(audioSettings.nrOfChannels==2)
			{
				audioSettings.nrOfChannels=1;
				stereoMonoButton.setText(R.string.mono);
			}
			else
			{
				audioSettings.nrOfChannels=2;
				stereoMonoButton.setText(R.string.stereo);
				
			}
		}
	}
		
	 // OnSeekBarChangeListener
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
	{
		// fromTouch is ignored, so programmatic setProgress calls also update micLevel and gain
		// here.
		micLevel = progress;
		        
	    gain = micLevel;
	    if(gain>100.0f)
	    {
	    	gain-=100.0f;
	    	// Worked mapping: progress 150 gives 1 + 50/20 = 2.5, progress 200 gives 6.0, and
	    	// progress 50 gives 0.5.
	    	gain=1.0f+gain/20;
	    }
	    else gain/=100.0f;
	    
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{ // not used, but right now we need to implement it 
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{ // not used, but right now we need to implement it
	}
	
	@Override
	public final void onSliderSetup(VolumeSeekBar seekbar)
	{
		// Only the level slider is handled; the delayed task reads micLevel when it runs, not when
		// it is posted.
		if(seekbar==levelSlider)
			levelSlider.postDelayed(new Runnable() { public void run() {
            int position=(int)(micLevel);
            levelSlider.setProgress(position);
            }}, 100);
	}
	
	/**
	 * Current slider position from 0 to 200, read from "miclevel" with a default of 100 and saved
	 * back in onPause.
	 */
	float micLevel;
}
