/*
 * Lets the user pick an amplification amount on a slider and hands it to the edit session's
 * worker. The amount is capped so the track's peak stays within 16-bit full scale unless the
 * clipping box is checked. The constructor restores the last amount and clipping choice from
 * default shared preferences, computes the cap from the given peak, and wires up the slider,
 * checkbox and buttons. clampToLimit runs whenever the box is toggled or a drag ends. OK saves
 * both settings and starts an amplify edit, while Cancel only dismisses the dialog.
 */
package com.renvonix.multitracker.edit;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvonix.multitracker.R;

public final class AmplifyDialog extends Dialog implements View.OnClickListener
{
	private TextView volumeText;
	private SeekBar amplifySeekBar;	
	private CheckBox clippingBox;	
	
	private Button okButton;
	private Button cancelButton;
	
	Context context;
	
	     
	 int fadeSteps = 0;

	 int maxAmplify = 200;
	 /**
	  * The slider spans 0..200 and holds currentAmount shifted by progressOffset, so currentAmount
	  * runs from -100 to +100; a slider position of 150 means a currentAmount of 50.
	  */
	 private int maxProgress = maxAmplify;
	 private int progressOffset = 100; 
	 /**
	  * The highest currentAmount allowed while clipping is off; it is set once in the constructor
	  * from the peak.
	  */
	 private int limitAmount;
	 private int currentAmount;
	 EditSession listener;
	
	public AmplifyDialog(Context context2, EditSession workerTrack, int peak)
	{
		super(context2, R.style.dialog);		
		
		context = context2;
		listener = workerTrack;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to progressOffset (100) when nothing has been saved yet.
		this.currentAmount = prefs.getInt("amplification", this.progressOffset);
		
		setContentView(R.layout.amplify_dialog);
		
		//Set up the title
		TextView titleText = (TextView)findViewById(R.id.title);
    	titleText.setText(R.string.amplify_title);	    	    
	    
		//a peak of 16383 as a maximum can always be amplified by 2x with no clipping
		if(peak <= 16383)
			limitAmount = progressOffset;    //2x is max
		else
		{
			//largest amplification that stays below full scale
			float f = peak;
			// Worked example: a peak of 20000 gives (12767/20000)*100 = 63.8, truncated to 63, so
			// the slider stops at 163. A peak of 32767 gives 0.
			limitAmount = (int)(((32767f - f)/f) * 100f);
		}
				
		this.clippingBox = (CheckBox)findViewById(R.id.clipping);
		this.clippingBox.setChecked(prefs.getBoolean("clipping", false));
		this.clippingBox.setOnCheckedChangeListener
		(
			new CompoundButton.OnCheckedChangeListener() 
			{								
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) 
				{
					clampToLimit();
				}				
			}
		);	    
		
		this.volumeText = (TextView)findViewById(R.id.volume);
	    this.amplifySeekBar = (SeekBar)findViewById(R.id.amplifybar);        
	    this.amplifySeekBar.setMax(maxProgress);
		// A saved amount above the cap is pulled down to it when clipping is off, so the dialog
		// never opens past the limit.
		if(clippingBox.isChecked() || currentAmount <= limitAmount)
			this.amplifySeekBar.setProgress(currentAmount + progressOffset);
		else 
		{
			this.amplifySeekBar.setProgress(limitAmount + progressOffset);
			currentAmount = limitAmount;
		}
		
		this.amplifySeekBar.setThumb(ContextCompat.getDrawable(context, R.drawable.slider_button));
		this.amplifySeekBar.setBackgroundResource(R.drawable.metropannerback);
		this.amplifySeekBar.setProgressDrawable(ContextCompat.getDrawable(context, R.color.transparent));
		this.amplifySeekBar.setThumbOffset((int)(context.getResources().getDisplayMetrics().density * 00f));
		
		amplifySeekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() 
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
				{						
					// Tracks every move without clamping; the cap is applied only when the drag
					// ends.
					currentAmount = progress - progressOffset;
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) 
				{
					
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
					clampToLimit();					
				}
			});
				
	    okButton = (Button)findViewById(R.id.leftbutton);
		okButton.setVisibility(View.VISIBLE);
		okButton.setText(R.string.okbutton);		
		okButton.setOnClickListener(this);
		
		cancelButton = (Button)findViewById(R.id.rightbutton);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setText(R.string.cancelbutton);		
		cancelButton.setOnClickListener(this);
						
		setOnCancelListener(
			new OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				}
			}
		);
	}
	
	/**
	 * Snaps the slider back to limitAmount + progressOffset if clipping is off and the position is
	 * past it. It then recomputes currentAmount from the final position so the two stay in step.
	 */
	protected final void clampToLimit() 
	{	
		if (!clippingBox.isChecked() && amplifySeekBar.getProgress()-progressOffset > limitAmount )
							amplifySeekBar.setProgress(limitAmount + progressOffset);			
		currentAmount = amplifySeekBar.getProgress() - progressOffset;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Turns off the background dimming behind the dialog.
		Window window = this.getWindow();
		if(window != null)
		{			
			try 
			{				
				WindowManager.LayoutParams lpv = window.getAttributes();
				lpv.dimAmount = 0.0f;				
				window.setAttributes(lpv);
			} 
			catch (NullPointerException e) 
			{				
				e.printStackTrace();
			}
		}
	}
	
	@Override
    public final void onClick(View v) 
	{			
	    if(v == okButton)
	    {	    		        	   
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    		SharedPreferences.Editor editor = prefs.edit();
    		// Saved before the edit starts so the next dialog reopens with the same amount and
    		// clipping choice.
    		editor.putInt("amplification", currentAmount);
    		editor.putBoolean("clipping", this.clippingBox.isChecked());
    		editor.commit();    		
	    	clippingBox.isChecked();
	    	// The worker receives the raw slider position (0..200) rather than currentAmount,
	    	// together with FUNCTION_AMPLIFY.
	    	listener.worker.startEdit(listener.track,listener.view,EditSegment.FUNCTION_AMPLIFY, currentAmount+progressOffset);
	    	
	        dismiss();
	    }	    
	    else if(v == cancelButton)
	    {           
	    	dismiss();        
	    }  	
   
    }
}
