/*
 * A settings entry whose click constructs a LatencyDialog with the preference's context instead of
 * doing anything else.
 */
package com.renvonix.multitracker.sync;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class SyncOffsetPreference extends Preference
{
  public SyncOffsetPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  protected void onClick()
  {
    new LatencyDialog(getContext());
  }
}
