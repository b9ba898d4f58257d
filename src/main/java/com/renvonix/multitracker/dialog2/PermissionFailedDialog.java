/*
 * Tells the user that a permission request failed and offers to retry or quit the StartActivity.
 * permissionType picks the text and the retry call: 2 uses the storage strings and
 * checkStoragePermission, and 1 uses the audio strings and checkRecordPermission.
 */
package com.renvonix.multitracker.dialog2;

import android.content.DialogInterface;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.StartActivity;

public final class PermissionFailedDialog
  extends OptionDialog
  implements DialogInterface.OnCancelListener, OptionDialog.ResultListener
{
  StartActivity owner;
  int permissionType;
  
  public PermissionFailedDialog(StartActivity owner, int permissionType)
  {
    super(owner, false);
    this.owner = owner;
    this.permissionType = permissionType;
    // Any other permissionType adds no row.
    if (permissionType == 2)
    {
      showResourceRow(0, R.string.permissionfailedtitle, R.string.permissionfailed, R.string.cancelbutton, -1, R.string.tryagain, this);
    }
    else if ( permissionType == 1)
    {
      showResourceRow(0, R.string.permissionaudiofailedtitle, R.string.permissionaudiofailed, R.string.cancelbutton,  -1, R.string.tryagain, this);
    }
    setOnCancelListener(this);
  }
  
  /**
   * Cancelling, for example by back press, finishes the owner activity.
   */
  public final void onCancel(DialogInterface dialog)
  {
    dismiss();
    owner.finish();
  }
  
  public final void onResult(int whichButton, int rowId)
  {
    dismiss();
    // Button 2 runs the matching permission check again; button 0 quits.
    if (whichButton == 2) {
      if (permissionType == 2)
      {
        owner.checkStoragePermission();
      }
      else if (permissionType == 1)
      {
        owner.checkRecordPermission();
      }
    }
    if (whichButton == 0) {
      owner.finish();
    }
  }
}
