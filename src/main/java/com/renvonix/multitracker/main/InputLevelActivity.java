/*
 * Shows a live microphone level meter with a gain slider and buttons for mic source and
 * mono/stereo, and saves the chosen level and channel count. onCreate reads sample rate, format,
 * mic source, channel count and mic level from default shared preferences, builds an AudioConfig
 * and a Recorder from them, and turns the slider position into levelGain. onResume starts the
 * recorder and a 50 ms polling loop in refreshLevel that scales recorder.level by levelGain and
 * levelScale into levelValue and redraws the LevelMeter. onPause and onDestroy stop the recorder
 * and clear monitoring so the loop ends. The meter stays empty until LevelMeter.onSizeChanged sets
 * levelScale, which is zero before that.
 */
package com.renvonix.multitracker.main;

import com.renvonix.multitracker.MultiTrackerActivity;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaRecorder.AudioSource;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.MicSourceDialog;
import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.Recorder;
import com.renvonix.multitracker.ui.views.VolumeSeekBar;

public class InputLevelActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, VolumeSeekBar.DoubleTapListener{
	
	/**
	 * Slider position from 0 to 200, stored as "miclevel"; 100 maps to a gain of exactly 1.
	 */
	float micLevel;
	private VolumeSeekBar levelSeekBar;
	private Button okButton, autoGainButton, micButton, stereoButton;
	private LinearLayout indicatorContainer;
	 public Recorder recorder;
	 public AudioConfig recordConfig;
	private boolean landscape;
	private boolean hasActionBar;
	
	
	private LevelMeter levelMeter;
	private Rect meterBounds;
	private float meterTop, meterHeight, segmentWidth;
	/**
	 * Meter pixels per unit of recorder level, set in onSizeChanged from the container width.
	 */
	private double levelScale;
	/**
	 * Current bar length in pixels, written by the refreshLevel loop and read by
	 * LevelMeter.onDraw.
	 */
	private float levelValue;
	/**
	 * Keeps the refreshLevel chain alive; set in onResume and cleared in onPause and onDestroy so
	 * the next scheduled run stops rescheduling.
	 */
	boolean monitoring;
	float levelGain = 1.0f;
	
  
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);

      AppSettings.applyStatusBarSetting(this);


      int default_size = this.getResources().getInteger(R.integer.screen_default);
	  int large_size = this.getResources().getInteger(R.integer.screen_landscape);
	  int size = this.getResources().getInteger(R.integer.screen);
	  
	  LinearLayout mainLayout = new LinearLayout(this);

	  if(size != default_size && size != large_size)
	  {
		  int p = (int) (50 * this.getResources().getDisplayMetrics().density);
		  mainLayout.setPadding(p, p, p, p);
	  }
	  
	  {
		  if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		  {
			  landscape = true;
		  }
	  }
	  
	  if(this.getResources().getBoolean(R.bool.hasActionBar))
		  hasActionBar = true;
		  
      mainLayout.setBackgroundResource(R.color.background);
      setContentView(R.layout.inputlevel);
      
      TextView title = ((TextView)findViewById(R.id.title));
      title.setText(R.string.miclevel_dialog_title);
      
      if(hasActionBar)
      {
    	  LinearLayout inputLevelContainer = (LinearLayout)findViewById(R.id.inputlevelcontainer);
		  FrameLayout.LayoutParams l = (FrameLayout.LayoutParams)inputLevelContainer.getLayoutParams();
		  int screenWidth = this.getResources().getDisplayMetrics().widthPixels;

		  // With an action bar the level panel takes half the screen width, e.g. 540 px on a 1080
		  // px wide screen; the cast requires the container's parent to be a FrameLayout.
		  l.width = screenWidth / 2;
      }
      
      levelSeekBar = (VolumeSeekBar)findViewById(R.id.inputlevel);
      indicatorContainer = (LinearLayout)findViewById(R.id.levelindicator);
      levelMeter = new  LevelMeter(this);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
      if(landscape)
      {
    	  // In landscape the meter is fixed at 20 dp high, e.g. 40 px at density 2; otherwise it
    	  // fills the container.
    	  lp.height = (int) (20 * getResources().getDisplayMetrics().density);
      }
      indicatorContainer.addView(levelMeter, lp);
      
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      
      SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
      // Sample rate and format are read under keys prefixed "MultiTrackerActivity" and are -1 when
      // not yet stored.
      recordConfig = new AudioConfig(prefs2.getInt("MultiTrackerActivity"+"sampleRate", -1), 
		  							prefs2.getInt("MultiTrackerActivity"+"format", -1));
      
      // The stored mic source goes into micSource and the channel count (1 for mono, 2
      // for stereo) into bufferMultiplier. Only the channel count is written back in onPause.
      recordConfig.micSource = prefs.getInt("micSource", AudioSource.MIC) ;
      recordConfig.bufferMultiplier = prefs.getInt("micNrOfChannels", 1);

      // The Recorder is built only after micSource and bufferMultiplier are filled in, so it gets
      // the stored source and channel count.
      recorder = new Recorder(this, this.recordConfig);
      
      okButton = (Button)findViewById(R.id.centerbutton);
      okButton.setText(R.string.okbutton);
      okButton.setOnClickListener(this);
      okButton.setVisibility(View.VISIBLE);
      micButton = (Button)findViewById(R.id.choosemic);
      micButton.setText(R.string.choosemic);
      micButton.setOnClickListener(this);
      micButton.setVisibility(View.VISIBLE);
      
      stereoButton = (Button)findViewById(R.id.stereomono);
      
      if(this.getResources().getBoolean(R.bool.hasStereoMic))
      {
    	  // The label follows the stored channel count; when the device has no stereo mic the
    	  // button is hidden and the stored count is left as it is.
    	  if(recordConfig.bufferMultiplier ==2)
    		  stereoButton.setText(R.string.stereo);
    	  else
    		  stereoButton.setText(R.string.mono);
    	  stereoButton.setOnClickListener(this);
    	  stereoButton.setVisibility(View.VISIBLE);
      }
      else
      {
    	  stereoButton.setVisibility(View.GONE);
      }
      
      // the autogain button is kept hidden
      
      autoGainButton = (Button)findViewById(R.id.autogain);
      autoGainButton.setText(R.string.overrideautogain);
      autoGainButton.setOnClickListener(this);
      autoGainButton.setVisibility(View.GONE);
      
      prefs = PreferenceManager.getDefaultSharedPreferences(this);
      
      
      // The hidden auto gain button still takes its label from "overrideAutoGain", which defaults
      // to true.
      if(prefs.getBoolean("overrideAutoGain", true))
      {
    	  autoGainButton.setText(R.string.dontoverrideautogain);
      }
      else
      {
    	  autoGainButton.setText(R.string.overrideautogain);
      }
      
        
      micLevel = prefs.getFloat("miclevel", 100f);
      
      levelGain = micLevel;
      
      // At or below 100 the gain scales linearly, so 50 gives 0.5. Above 100 each 20 steps add 1,
      // so 150 gives 3.5.
      if(levelGain > 100f)
      {
    	  levelGain = (levelGain - 100f) ;
    	  levelGain = (levelGain / 20f) + 1f;
      }
      else
      levelGain /= 100f;
      
      // A range of 0 to 200 puts unity gain (100) at the centre, which is also where a double tap
      // returns the thumb.
      levelSeekBar.setMax(200);
      levelSeekBar.setProgress((int)micLevel);
      levelSeekBar.setThumb(ContextCompat.getDrawable(this, R.drawable.slider_button));
      levelSeekBar.setBackgroundResource(R.drawable.metropannerback);
      levelSeekBar.setProgressDrawable(ContextCompat.getDrawable(this, R.color.transparent));
      levelSeekBar.setThumbOffset((int)(0 * this.getResources().getDisplayMetrics().density));
      levelSeekBar.setOnSeekBarChangeListener(this);
      levelSeekBar.setDoubleTapListener(this);
    }
	 
	 @Override
	 public final void onDoubleTap2(VolumeSeekBar bar)
	 {
			 if (bar ==  levelSeekBar)
			 {
				 // Setting the progress triggers onProgressChanged, so the reset also brings
				 // levelGain back to 1.0; the change is posted to run 100 ms later.
				 levelSeekBar.postDelayed(new Runnable() {
					@Override
					public final void run() {
						levelSeekBar.setProgress(100);
					}
				}, 100);
			 }
	 }
	 
	 @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Uses the same mapping as onCreate: 0 gives 0 (empty meter), 100 gives 1.0, 101 gives
			// 1.05 and 200 gives 6.0.
			micLevel = progress;
			
			levelGain = micLevel;
			
			if(levelGain > 100f)
			{
				levelGain = (levelGain - 100f) ;
				levelGain = (levelGain / 20f) + 1f;
			}
			else
				levelGain /= 100f;
	 }
	 
	 @Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	 }

	 @Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	 }
	 
	 /**
	  * Schedules a single poll 50 ms ahead; each run schedules the next while monitoring is true,
	  * giving about 20 meter updates per second, and each onResume starts a new chain.
	  */
	 final void refreshLevel()
	 {
		  indicatorContainer.postDelayed(new Runnable()
		  {
			   @Override
			   public final void run()
			   {
				    levelValue = recorder.level;
				    levelValue = levelValue * levelGain;
				    // Example: level 16384 at gain 1.0 on a 300 px meter gives 16384 × 300/32767 ≈
				    // 150 px, about half the width.
				    levelValue = (float) (levelValue * levelScale);
				    levelMeter.invalidate(meterBounds);
				    if(monitoring)refreshLevel();

			   }
		  }, 50);

	 }
	 
	 
	  @Override
	  public void onBackPressed ()
	  {
		  super.onBackPressed();
	  }
	  
	  @Override
	  public void onResume()
	  {
		 super.onResume();
		  
		 if(recorder!=null)
		 {
			   recorder.start();
		 }
		 monitoring=true;
		 refreshLevel();
	  }
	  
	  @Override
	  public void onDestroy()
	  {
		 super.onDestroy();
		  
		 if(recorder!=null)recorder.stop();
		 monitoring=false;
	  }
	  
	  @Override
	  public void onPause()
	  {
		 super.onPause();
		 
		 if(recorder!=null)recorder.stop();
		 monitoring=false;
		 
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 SharedPreferences.Editor ed = prefs.edit();
		 // Level and channel count are only persisted here; commit writes synchronously before the
		 // activity goes to the background.
		 ed.putFloat("miclevel", micLevel);
	     ed.putInt("micNrOfChannels", recordConfig.bufferMultiplier);
	     ed.commit();
	  }
	  
		
		/**
		 * Draws the level as a row of up to 15 segment widths, painting segments 0 to 10 green and
		 * later ones orange, over a black background.
		 */
		final class LevelMeter extends View
		{
		     private Paint paint = new Paint();

		     private int greenColor = ContextCompat.getColor(this.getContext(), R.color.computergreen);
		     int orangeColor = ContextCompat.getColor(this.getContext(), R.color.orange);
		     
		     private int originX;
		     private float density;
		    		 
		     public LevelMeter(Context context)
		     {
		          super(context);
		     }
		     
		     @Override
		     protected final void onSizeChanged(int w, int h, int ow, int oh)
		     {
		          super.onSizeChanged(w, h, ow, oh);

		          originX = 0;

		          density = getContext().getResources().getDisplayMetrics().density;

		          meterTop = 0;
		          float meterWidth = indicatorContainer.getWidth();
		          float meterMeasuredHeight = indicatorContainer.getHeight();
				  
		          // Bounds come from the container's size, not from this view's own w and h.
		          meterBounds = new Rect(0, 0, indicatorContainer.getWidth(),  indicatorContainer.getHeight());

		          // maps a 16-bit sample level onto the meter width
		          levelScale = meterWidth/32767f;
		          
		          
		          // 15 segments fill the width; bar height is a quarter of a segment, centred
		          // vertically. Example: width 300 and height 40 give segments of 20, a bar height
		          // of 5 and a top of 17.5.
		          segmentWidth = (meterWidth/15f);

		          
		          
		          meterHeight = segmentWidth/4f;
		          meterTop = (meterMeasuredHeight-meterHeight)/2f;
		     }

		     @Override
		     protected final void onDraw(Canvas canvas)
		     {
		    	  paint.setColor(Color.BLACK);
		          canvas.save();
		          
		          canvas.clipRect(meterBounds);
		          
		          canvas.drawColor(Color.BLACK);
		          canvas.restore();
		          
		          // Rounds the segment count up: with a segment width of 20, a value of 45 gives
		          // 45/20 + 1 = 3 segments, values under 10 give none and values from 10 up to 20
		          // give one.
		          int segmentN = (int) (levelValue / segmentWidth) + 1;
		          
		          if(levelValue < segmentWidth/2f) segmentN = 0;
		          
		          if(levelValue < segmentWidth && levelValue >= segmentWidth/2f) segmentN = 1;
		          
		      	  int c = 0;
		      	  for (c = 0; c < segmentN; ++c)
		          {
		      		if(c < 11)
	      			{
	      				paint.setColor(greenColor);
	      			}
	      			else
	      			{
	      				paint.setColor(orangeColor);
	      			}
		      		// Each segment is inset by 2 dp on both sides, leaving a 4 dp gap between
		      		// neighbours.
		      		canvas.drawRect(originX + (segmentWidth * c + 2 * density), meterTop, originX + (segmentWidth * (c + 1) - 2 * density), meterTop + meterHeight, paint);
		          }
		     }
		     
		}

	@Override
	public void onClick(View v) {
		 if (v == okButton)
		 {
			 finish();
		 }
		 else if (v == micButton)
		 {
			 MicSourceDialog dialog = new MicSourceDialog(this);
			 
		     dialog.show();
			 
		 }

		 else if (v == autoGainButton)
		 {
		 }
		 else if (v == stereoButton)
		 {
			 // Toggles the channel count between 1 and 2 and updates the label; any other value
			 // becomes 2. The new count is saved in onPause.
			 if(recordConfig.bufferMultiplier == 2)
			 {
				 recordConfig.bufferMultiplier  = 1;
				 stereoButton.setText(R.string.mono);
			 }
			 else
			 {
				 recordConfig.bufferMultiplier  = 2;
				 stereoButton.setText(R.string.stereo);
			 }
			 
		 }
	}
}
