package com.renvonix.multitracker.main;

import android.os.Looper;

final class LicenseCheckThread extends Thread
{
	final LicenseChecker owner;
	LicenseCheckThread(LicenseChecker owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
			// Gives this worker thread a Looper, so Handlers created during the check have one.
			Looper.prepare();
		try
		{
			new com.android.vending.licensing.c(this.owner.licenseParams);
			owner.checker.a(owner.callback);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
