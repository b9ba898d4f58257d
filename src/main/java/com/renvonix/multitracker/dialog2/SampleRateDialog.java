/*
 * Lets the user choose the audio engine's sample rate from five values shown as radio buttons.
 * names and rates are parallel arrays, and the button whose rate equals the engine's current
 * settings.sampleRate starts checked. Checking a rate the device cannot record at only shows a
 * toast. The choice listener applies the checked rate through engine.setSampleRate and redraws the
 * main panel, and onClick also maps five inherited button fields straight to fixed rates.
 */
package com.renvonix.multitracker.dialog2;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.AudioSupport;

public final class SampleRateDialog
  extends ButtonDialog
  implements View.OnClickListener
{
  AudioEngine engine;
  
  public SampleRateDialog(final MultiTrackerActivity activity, final Session session)
  {
    super(activity);
    this.prefs = session;
    engine = activity.audioEngine;
    
    final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.dialog_main);
    setTitleResource(R.string.secondscreen_samplerate);
    
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    final LinearLayout linearLayout3 = new LinearLayout(getContext());
    linearLayout.addView(linearLayout3, params);
    final RadioGroup rgroup = new RadioGroup(getContext());
    linearLayout3.addView(rgroup, params);
    
    final RadioButton[] rbArray = new RadioButton[5];
    
    rgroup.setOrientation(LinearLayout.VERTICAL);
    
    final String[] names = new String[5];
    names[0] = "48kHz";
    names[1] = "44kHz (recommended)";
    names[2] = "22kHz";
    names[3] = "11kHz";
    names[4] = "8kHz";
    
    // Same order as names: index 1 is "44kHz (recommended)" and holds 44100.
    int[] rates = new int[5];
    rates[0] = 48000;
    rates[1] = 44100;
    rates[2] = 22050;
    rates[3] = 11025;
    rates[4] = 8000;
    
    final LayoutInflater inflater = getLayoutInflater();
    for (int i = 0; i < 5; ++i) {
      rbArray[i] = (RadioButton)inflater.inflate(R.layout.radiobutton, null, false);
      rbArray[i].setText((CharSequence)names[i]);
      rbArray[i].setTextColor(-16777216);
      rgroup.addView((View)rbArray[i], params);
    }
    // If the current rate is none of the five, no button starts checked.
    for (int i = 0; i < 5; ++i) {
  	  if (activity.audioEngine.settings.sampleRate == rates[i]) {
  		 rbArray[i].setChecked(true);
  	  }
  	}
    
    // Registered after the initial check so that opening the dialog shows no toast; the warning
    // does not undo the selection.
    rgroup.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener)new RadioGroup.OnCheckedChangeListener() {
      public final void onCheckedChanged(final RadioGroup rgroup, final int checkedId) {
        for (int i = 0; i < rbArray.length; ++i) {
          // isRecordRateSupported is asked about each checked rate; the RadioGroup keeps at most
          // one of its buttons checked.
          if (rbArray[i].isChecked() && !AudioSupport.isRecordRateSupported(rates[i], 2)) {
          	Toast.makeText(SampleRateDialog.this.activity, (CharSequence)"This samplerate is not supported by the device", Toast.LENGTH_SHORT).show();
          }
        }
        
      }
    });
    addFooterButton(R.string.closebutton);
    // Applies whichever rate is checked; with none checked, the engine is left as it is and the
    // dialog just closes.
    this.choiceListener = new ChoiceListener() {
      public final void onChoice(final int n) {
    	for (int i = 0; i < rbArray.length; i++) {
    	  if (rbArray[i].isChecked()) {
		      engine.setSampleRate(rates[i], true);
		      ((MultiTrackerActivity)SampleRateDialog.this.activity).mainPanel.updateDisplay();
    	  }
		}
        dismiss();
      }
    };
  }
  
  public final void onClick(final View view) {
    // These five branches set fixed rates without the radio group, in the reverse order of the
    // rates array: firstButton gives 8000 and extraButton 48000. Any other view goes to
    // ButtonDialog.
    if (view == this.firstButton) {
      this.engine.setSampleRate(8000, true);
      ((MultiTrackerActivity)this.activity).mainPanel.updateDisplay();
      this.dismiss();
    }
    else if (view == this.secondButton) {
      this.engine.setSampleRate(11025, true);
      ((MultiTrackerActivity)this.activity).mainPanel.updateDisplay();
      this.dismiss();
    }
    else if (view == this.thirdButton) {
      this.engine.setSampleRate(22050, true);
      ((MultiTrackerActivity)this.activity).mainPanel.updateDisplay();
      this.dismiss();
    }
    else if (view == this.fourthButton) {
      this.engine.setSampleRate(44100, true);
      ((MultiTrackerActivity)this.activity).mainPanel.updateDisplay();
      this.dismiss();
    }
    else if (view == this.extraButton) {
      this.engine.setSampleRate(48000, true);
      ((MultiTrackerActivity)this.activity).mainPanel.updateDisplay();
      this.dismiss();
    }
    else {
      super.onClick(view);
    }
  }
}
