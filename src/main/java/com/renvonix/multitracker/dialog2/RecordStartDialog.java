/*
 * Asks for confirmation before recording into one track of the live-mix controller's engine. A
 * result of 2 sets lastActivityTime and calls engine.record(trackIndex); a result of 0 or a cancel
 * only calls controller.markActivity. The dialog registers itself as both result and cancel
 * listener.
 */
package com.renvonix.multitracker.dialog2;

import android.content.Context;
import android.content.DialogInterface;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.secondscreen.LiveMixController;

public final class RecordStartDialog
  extends OptionDialog
  implements DialogInterface.OnCancelListener, OptionDialog.ResultListener
{
  private LiveMixController controller;
  private int trackIndex;
  
  public RecordStartDialog(Context context, String title, LiveMixController controller, int trackIndex)
  {
    super(context, (byte) 0);
    setContentView(R.layout.dialog_base_recstart);
    dimBackground = false;
    this.controller = controller;
    resultListener = this;
    this.trackIndex = trackIndex;
    setTitleText(title);
    setLeftButtonText(getContext().getResources().getString(R.string.cancelbutton));
    setRightButtonText(getContext().getResources().getString(R.string.startrecordingbutton));
    // The button height: 4dp in pixels.
    int buttonHeight = (int)(getContext().getResources().getDisplayMetrics().density * 4.0F);
    // The dimension is in pixels and setTextSize(float) takes sp, so it is divided by density:
    // 48px at density 3.0 gives 16.
    float textSize = getContext().getResources().getDimension(R.dimen.font_recstart) / getContext().getResources().getDisplayMetrics().density;
    leftButton.setTextSize(textSize);
    leftButton.setHeight(buttonHeight);
    rightButton.setTextSize(textSize);
    rightButton.setHeight(buttonHeight);
    setOnCancelListener(this);
  }
  
  public final void onCancel(DialogInterface dialog)
  {
    controller.markActivity();
  }
  
  public final void onResult(int whichButton, int rowId)
  {
    dismiss();
    if (whichButton == 2) {
      // Only the start path writes lastActivityTime itself; the other paths go through
      // markActivity.
      controller.lastActivityTime = System.currentTimeMillis();
      controller.engine.record(trackIndex);
    }
    if (whichButton == 0) {
      controller.markActivity();
    }
  }
}
