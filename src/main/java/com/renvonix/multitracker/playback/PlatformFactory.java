/*
 * Picks one TrackFactory when the class loads, ModernTrackFactory on API level 23 or later and
 * otherwise LegacyTrackFactory, and getFactory returns it.
 */
package com.renvonix.multitracker.playback;

import android.os.Build;

public final class PlatformFactory
{
	private static TrackFactory instance;
	public static boolean isAtLeastMarshmallow;
	
	static
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			isAtLeastMarshmallow = true;
			instance = new ModernTrackFactory();
		}
		else
		{
			isAtLeastMarshmallow = false;
			instance = new LegacyTrackFactory();
		}
	}
	
	public static TrackFactory getFactory()
	{
		return instance;
	}
	
	public static void reset() {}
}
