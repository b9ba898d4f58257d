/*
 * Lets the user pick the recording audio source from four MediaRecorder options, shown as tappable
 * rows with radio icons. Each row is a clickable RelativeLayout holding a label and an icon, and
 * micRows, micButtons, micIcons and micSources share one index per option. A tap on a row stores
 * the source in the activity's recordConfig, saves it to the default shared preferences, redraws
 * the icons, restarts the activity's Recorder with the new source and closes the dialog. The
 * footer OK button falls through to ButtonDialog.
 */
package com.renvonix.multitracker.dialog2;

import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.InputLevelActivity;
import com.renvonix.multitracker.playback.Recorder;

import java.util.Locale;

public final class MicSourceDialog
  extends ButtonDialog
  implements View.OnClickListener
{
  private InputLevelActivity inputActivity;
  /**
   * Filled in the constructor; read both when the icons are drawn and when a row is tapped.
   */
  private int[] micSources;
  
  Button[] micButtons;
  
  ImageView[] micIcons;
  
  /**
   * Rows are the click targets; onClick finds the tapped option by comparing the view against
   * these by reference.
   */
  private RelativeLayout[] micRows;
  
  public MicSourceDialog(final InputLevelActivity inputActivity)
  {
    super(inputActivity);
    this.inputActivity = inputActivity;
    final LinearLayout mainLayout = (LinearLayout)findViewById(R.id.dialog_main);
    final LinearLayout rowList = new LinearLayout(inputActivity);
    rowList.setOrientation(LinearLayout.VERTICAL);
    mainLayout.addView(rowList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
    this.setTitleResource(R.string.choosemic);
    final String defaultLabel = this.getContext().getString(R.string.mic_default);
    final String micLabel = this.getContext().getString(R.string.mic_mic);
    final String voiceRecognitionLabel = this.getContext().getString(R.string.mic_voicerecognition);
    final String camcorderLabel = this.getContext().getString(R.string.mic_camcorder);
    final String[] labels = new String[4];
    labels[0] = defaultLabel;
    labels[1] = micLabel;
    labels[2] = voiceRecognitionLabel;
    labels[3] = camcorderLabel;
    // Parallel to labels: tapping row i stores micSources[i]. Reordering one array without
    // the other mismatches labels and sources.
    this.micSources = new int[] { MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.CAMCORDER };
    // Labels are uppercased with Locale.US so the result does not depend on the device language,
    // for example Turkish dotless-i rules.
    for (int i = 0; i < labels.length; ++i) {
      labels[i] = labels[i].toUpperCase(Locale.US);
    }
    final float density = this.getContext().getResources().getDisplayMetrics().density;
    // Each label button is a third of the screen width, for example 360px on a 1080px-wide
    // display.
    final int labelWidth = (int)(this.getContext().getResources().getDisplayMetrics().widthPixels / 3.0f);
    this.micButtons = new Button[labels.length];
    this.micIcons = new ImageView[this.micButtons.length];
    this.micRows = new RelativeLayout[this.micButtons.length];
    for (int row = 0; row < this.micButtons.length; ++row) {
      this.micRows[row] = new RelativeLayout(inputActivity);
      this.micRows[row].setClickable(true);
      this.micRows[row].setOnClickListener(this);
      this.micButtons[row] = new Button(inputActivity);
      // The button does not take clicks, so taps on it reach the row's listener instead.
      this.micButtons[row].setClickable(false);
      this.micButtons[row].setBackgroundResource(R.color.transparent);
      this.micButtons[row].setMinHeight((int)(42.0f * density));
      this.micButtons[row].setTextColor(ContextCompat.getColor(inputActivity, R.color.black));
      this.micButtons[row].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
      final RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // Both side margins are 10dp and the top margin is 5dp.
      final int sideMargin = (int)(density * 10.0f);
      buttonParams.leftMargin = sideMargin;
      buttonParams.rightMargin = sideMargin;
      buttonParams.topMargin = (int)(density * 5.0f);
      this.micButtons[row].setText(labels[row]);
      this.micButtons[row].setWidth(labelWidth);
      this.micButtons[row].setGravity(19);
      this.micRows[row].addView(this.micButtons[row], buttonParams);
      final RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      iconParams.rightMargin = (int)(density * 30.0f);
      iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
      this.micIcons[row] = new ImageView(inputActivity);
      this.micIcons[row].setBackgroundResource(R.drawable.btn_radio_off_holo);
      // The icon starts off and is switched on only for the source already in recordConfig; if
      // that value matches none of the four, every icon stays off.
      if (this.inputActivity.recordConfig.micSource == this.micSources[row]) {
        this.micIcons[row].setBackgroundResource(R.drawable.btn_radio_on_holo_light);
      }
      this.micRows[row].addView(this.micIcons[row], iconParams);
      rowList.addView(this.micRows[row]);
    }
    this.addFooterButton(R.string.okbutton);
  }
  
  public final void onClick(final View view) {
    int i = 0;
    boolean found = false;
    // Linear search over the four rows; views that are not rows, such as the footer button, leave
    // found false.
    while (i < this.micRows.length) {
      if (view == this.micRows[i]) {
        this.inputActivity.recordConfig.micSource = this.micSources[i];
        found = true;
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        edit.putInt("micSource", this.inputActivity.recordConfig.micSource);
        // commit writes the preference synchronously, before the recorder restart below.
        edit.commit();
        break;
      }
      ++i;
    }
    if (found) {
      // Every icon is reset first and then the one matching the new source is switched on, so
      // exactly one shows as selected.
      for (int j = 0; j < this.micIcons.length; ++j) {
        this.micIcons[j].setBackgroundResource(R.drawable.btn_radio_off_holo);
        if (this.inputActivity.recordConfig.micSource == this.micSources[j]) {
          this.micIcons[j].setBackgroundResource(R.drawable.btn_radio_on_holo_light);
        }
      }
      final int micSource = this.inputActivity.recordConfig.micSource;
      final Recorder recorder = this.inputActivity.recorder;
      recorder.config.micSource = micSource;
      // The recorder is stopped and started again so that it reopens with the source just written
      // to its config.
      recorder.stop();
      recorder.start();
      this.dismiss();
    }
    else {
      super.onClick(view);
    }
  }
}
