package com.renvonix.multitracker.dialog2;

import android.content.Context;
import android.content.DialogInterface;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.secondscreen.LiveMixController;

/**
 * Confirmation shown before recording a track in live mode. Confirming starts recording, and any
 * other exit only marks activity.
 */
public final class RecordStartDialog
  extends OptionDialog
  implements DialogInterface.OnCancelListener, OptionDialog.ResultListener
{
  private LiveMixController recorder;
  private int trackIndex;
  
  public RecordStartDialog(Context paramContext, String paramString, LiveMixController paramLiveMixController, int paramInt)
  {
    super(paramContext, (byte) 0);
    setContentView(R.layout.dialog_base_recstart);
    dimBackground = false;
    recorder = paramLiveMixController;
    resultListener = this;
    trackIndex = paramInt;
    setTitleText(paramString);
    setLeftButtonText(getContext().getResources().getString(R.string.cancelbutton));
    setRightButtonText(getContext().getResources().getString(R.string.startrecordingbutton));
    // trackIndex is already stored, so the parameter is reused for the button height: 4dp in
    // pixels.
    paramInt = (int)(getContext().getResources().getDisplayMetrics().density * 4.0F);
    // Pixels divided by density to get the value setTextSize expects. At density 2, 28px gives 14.
    float f = getContext().getResources().getDimension(R.dimen.font_recstart) / getContext().getResources().getDisplayMetrics().density;
    leftButton.setTextSize(f);
    leftButton.setHeight(paramInt);
    rightButton.setTextSize(f);
    rightButton.setHeight(paramInt);
    setOnCancelListener(this);
  }
  
  /**
   * A back-key cancel only records activity and never starts recording.
   */
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    recorder.markActivity();
  }
  
  public final void onResult(int paramInt1, int paramInt2)
  {
    dismiss();
    if (paramInt1 == 2) {
      LiveMixController controller = recorder;
      int track = trackIndex;
      // The start time is stamped before startRecording, so elapsed time includes the recorder's
      // startup.
      controller.lastActivityTime = System.currentTimeMillis();
      controller.engine.record(track);
    }
    if (paramInt1 == 0) {
      recorder.markActivity();
    }
  }
}
