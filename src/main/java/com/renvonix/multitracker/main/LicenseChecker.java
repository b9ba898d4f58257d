/*
 * Holds the state of a license check for MultiTrackerActivity and reacts to the result through the
 * inner LicenseCallback. A denial saves a flag in the default SharedPreferences and shows a
 * non-cancelable dialog whose buttons open the app's market listing or finish the activity. While
 * that flag is set, later allow results with certain reasons show the same dialog. allowAccess is
 * public for other code to read, and stopChecking releases the library checker.
 */
package com.renvonix.multitracker.main;

import com.renvonix.multitracker.MultiTrackerActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.renvonix.multitracker.R;

import java.util.HashMap;

public final class LicenseChecker
{
	public MultiTrackerActivity activity;
	public boolean checkInProgress = false;
	public com.android.vending.licensing.LicenseChecker checker;

	/**
	 * Preference keys for the licensed and unlicensed flags; saved values are found only under
	 * these exact strings.
	 */
	final String licensedKey = "googoogjoob";
	final String unlicensedKey = "thewalrusispaul";
	final String dialogKey = "granada";
	public HashMap<String, String> licenseParams;
	public LicenseCallback callback;
	Dialog unlicensedDialog;
	public boolean allowAccess = true;
	boolean buyRequested;
	
	/**
	 * Static, so each new instance replaces these bytes for all instances.
	 */
	public static byte[] obfuscationSalt;
	public long checkTimestamp;

	public final class LicenseCallback implements LicenseCheckerCallback
	{
		public LicenseCallback()
		{
		}
		/**
		 * Reasons 0 and 2 save the licensed flag. Any other reason blocks access only if an
		 * earlier dontAllow saved the unlicensed flag; otherwise access stays allowed.
		 */
		@Override public final void allow(int policyReason)
		{
			allowAccess = true;

			SharedPreferences preffixes = PreferenceManager.getDefaultSharedPreferences(activity);
			if(policyReason != 0 && policyReason != 2)
			{
				boolean lastState = preffixes.getBoolean(unlicensedKey, false);
				if(lastState == true)
				{
					allowAccess = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.unlicensed_dialog_title);
					builder.setMessage(R.string.unlicensed_dialog_body);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.buy_button, new Dialog.OnClickListener()
					{
						@Override public final void onClick(DialogInterface dialog, int which)
						{
							// Opens the app's own listing through the market: URI scheme, and
							// buyRequested records that the user chose to buy.
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
							buyRequested = true;
							activity.startActivity(marketIntent);
						}
					}); builder.setNegativeButton(R.string.quit_button, new Dialog.OnClickListener()
					{
						@Override public final void onClick(DialogInterface dialog, int which)
						{
							activity.finish();
						}
					}); unlicensedDialog = builder.create();

					// An exception from show() is swallowed, leaving the dialog unshown.
					try
					{
						unlicensedDialog.show();
					}
					catch(Exception e)
					{
					}
				}
			}
			else
			{
				SharedPreferences.Editor editor = preffixes.edit();
				editor.putBoolean(licensedKey, true);
				editor.commit();
			}
		}
		/**
		 * The unlicensed flag is saved before the dialog is built, so it persists and makes later
		 * allow calls with other reasons block as well.
		 */
		@Override public final void dontAllow()
		{
			allowAccess = false;
			SharedPreferences preffixes = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = preffixes.edit();
			editor.putBoolean(unlicensedKey, true);
			editor.commit();
			allowAccess = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.unlicensed_dialog_title);
			builder.setMessage(R.string.unlicensed_dialog_body);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.buy_button, new Dialog.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int which)
				{
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
					buyRequested = true;
					activity.startActivity(marketIntent);
				}
			}); builder.setNegativeButton(R.string.quit_button, new Dialog.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int which)
				{
					activity.finish();
				}
			}); unlicensedDialog = builder.create();

			try
			{
				unlicensedDialog.show();
			}
			catch(Exception e)
			{
			}
			if(activity.isFinishing()) return;
		}
	}
	/**
	 * Reads the Settings.Secure "android_id" value through the outer activity, so activity must
	 * already be set.
	 */
	public final class DeviceIdHolder
	{
		public String androidId;
		public DeviceIdHolder()
		{
			androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
		}
	}
	/**
	 * Does nothing when no checker has been assigned.
	 */
	public final void stopChecking()
	{
		if(checker != null) checker.onDestroy();
	}
	/**
	 * Stores only the activity and the byte array; checker, licenseParams and callback are not set
	 * here.
	 */
	public LicenseChecker(MultiTrackerActivity multiTrackerActivity, byte[] obfuscSalt)
	{
		super();
		
		activity = multiTrackerActivity;
		obfuscationSalt = obfuscSalt;
	}
	
}
