package com.renvonix.multitracker.dialog2;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.InputLevelActivity;
import com.renvonix.multitracker.playback.Recorder;

import java.util.Locale;

/**
 * Lists microphone sources as tappable rows with radio icons. A tap saves the choice, restarts
 * input and closes the dialog.
 */
public final class MicSourceDialog
  extends ButtonDialog
  implements View.OnClickListener
{
  private InputLevelActivity inputActivity;
  private int[] micSources;
  
  Button[] micButtons;
  
  ImageView[] micIcons;
  
  private RelativeLayout[] micRows;
  
  public MicSourceDialog(final InputLevelActivity inputActivity)
  {
    super(inputActivity);
    this.inputActivity = inputActivity;
    final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.dialog_main);
    final LinearLayout linearLayout2 = new LinearLayout(inputActivity);
    linearLayout2.setOrientation(1);
    linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(-1, -2, 1.0f));
    this.setTitleResource(R.string.choosemic);
    final String string = this.getContext().getString(R.string.mic_default);
    final String string2 = this.getContext().getString(R.string.mic_mic);
    final String string4 = this.getContext().getString(R.string.mic_voicerecognition);
    final String string5 = this.getContext().getString(R.string.mic_camcorder);
    final String[] charSequences = new String[4];
    charSequences[0] = string;
    charSequences[1] = string2;
    charSequences[2] = string4;
    charSequences[3] = string5;
    // Parallel to charSequences: tapping row i stores micSources[i]. Reordering one array without
    // the other mismatches labels and sources.
    this.micSources = new int[] { 0, 1, 6, 5 };
    for (int length = charSequences.length, i = 0; i < length; ++i) {
      // Locale.US keeps the uppercase labels independent of the device locale, where for example
      // Turkish would change how "i" is cased.
      charSequences[i] = charSequences[i].toUpperCase(Locale.US);
    }
    final float density = this.getContext().getResources().getDisplayMetrics().density;
    // Each label is a third of the screen width, for example 360px on a 1080px screen.
    final int n = (int)(this.getContext().getResources().getDisplayMetrics().widthPixels / 3.0f);
    this.micButtons = new Button[charSequences.length];
    this.micIcons = new ImageView[this.micButtons.length];
    this.micRows = new RelativeLayout[this.micButtons.length];
    for (int n2 = 0; n2 < this.micButtons.length; ++n2) {
      this.micRows[n2] = new RelativeLayout(inputActivity);
      // The row takes the click and the button inside it does not. onClick therefore only has to
      // match views against micRows.
      this.micRows[n2].setClickable(true);
      this.micRows[n2].setOnClickListener(this);
      this.micButtons[n2] = new Button(inputActivity);
      this.micButtons[n2].setClickable(false);
      this.micButtons[n2].setBackgroundResource(R.color.transparent);
      this.micButtons[n2].setMinHeight((int)(42.0f * density));
      this.micButtons[n2].setTextColor(ContextCompat.getColor(inputActivity, R.color.black));
      this.micButtons[n2].setTextSize(1, 14.0f);
      final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
      // All three names refer to one object, so both side margins are 10dp and the top margin is
      // 5dp.
      final RelativeLayout.LayoutParams layoutParams2 = layoutParams;
      final RelativeLayout.LayoutParams layoutParams3 = layoutParams;
      final int n3 = (int)(density * 10.0f);
      layoutParams3.leftMargin = n3;
      layoutParams2.rightMargin = n3;
      layoutParams.topMargin = (int)(density * 5.0f);
      this.micButtons[n2].setText(charSequences[n2]);
      this.micButtons[n2].setWidth(n);
      this.micButtons[n2].setGravity(19);
      this.micRows[n2].addView(this.micButtons[n2], layoutParams);
      final RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(-2, -2);
      layoutParams4.rightMargin = (int)(density * 30.0f);
      // ALIGN_PARENT_RIGHT and CENTER_VERTICAL place the radio icon at the row's right edge, 30dp
      // in from it.
      layoutParams4.addRule(11);
      layoutParams4.addRule(15);
      this.micIcons[n2] = new ImageView(inputActivity);
      this.micIcons[n2].setBackgroundResource(R.drawable.btn_radio_off_holo);
      // The icon is switched on when this row's source equals the configured one.
      if (this.inputActivity.recordConfig.minBufferMultiplier == this.micSources[n2]) {
        this.micIcons[n2].setBackgroundResource(R.drawable.btn_radio_on_holo_light);
      }
      this.micRows[n2].addView(this.micIcons[n2], layoutParams4);
      linearLayout2.addView(this.micRows[n2]);
    }
    this.addFooterButton(R.string.okbutton);
  }
  
  public final void onClick(final View view) {
    int i = 0;
    boolean b = false;
    // Rows are matched by identity. Any other view, such as the OK footer, falls through to the
    // base class.
    while (i < this.micRows.length) {
      if (view == this.micRows[i]) {
        this.inputActivity.recordConfig.minBufferMultiplier = this.micSources[i];
        b = true;
        // Persisted under "micSource". commit() writes synchronously before the dialog closes.
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        edit.putInt("micSource", this.inputActivity.recordConfig.minBufferMultiplier);
        edit.commit();
        break;
      }
      ++i;
    }
    if (b) {
      // Every icon is reset before the selected one is lit, so the previous choice does not stay
      // on.
      for (int j = 0; j < this.micIcons.length; ++j) {
        this.micIcons[j].setBackgroundResource(R.drawable.btn_radio_off_holo);
        if (this.inputActivity.recordConfig.minBufferMultiplier == this.micSources[j]) {
          this.micIcons[j].setBackgroundResource(R.drawable.btn_radio_on_holo_light);
        }
      }
      final int micSource = this.inputActivity.recordConfig.minBufferMultiplier;
      final Recorder recorder = this.inputActivity.recorder;
      // The recorder's own config is updated before stop and start, so the restarted input uses
      // the new source.
      recorder.config.minBufferMultiplier = micSource;
      recorder.stop();
      recorder.start();
      this.dismiss();
    }
    else {
      super.onClick(view);
    }
  }
}
