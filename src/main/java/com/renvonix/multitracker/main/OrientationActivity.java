package com.renvonix.multitracker.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the main screen in the activity class of the "fixedOrientation" setting: 1 opens
 * MainActivityLandscape, any other value MainActivityPortrait (as LiveMixController chooses its
 * loop screens). It shows nothing itself and finishes at once.
 */
public class OrientationActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Normalises the stored setting first, so an unset value is written as the default.
		int orientation = AppSettings.applyOrientation(this);
		Intent intent;
		if(orientation == 1)
		{
			intent = new Intent(this, MainActivityLandscape.class);
		}
		else
		{
			intent = new Intent(this, MainActivityPortrait.class);
		}
		startActivity(intent);
		finish();
	}
}
