package com.renvonix.multitracker.main;

import android.os.Looper;

public final class LicenseCheckThread extends Thread
{
	final LicenseChecker owner;
	public LicenseCheckThread(LicenseChecker owner)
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
			// The licensing library's class obfuscated as "c", built here from licenseParams and not
			// kept, has no counterpart in the library's public names:
			// new com.android.vending.licensing.c(this.owner.licenseParams);
			owner.checker.checkAccess(owner.callback);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
