/*
 * Robolectric tests of the app's information screens. The first launches the main activity, steps
 * through the first-run welcome walkthrough, then opens the About dialog and the FAQ screen from
 * the menu. The second stores a first-run time two days old so the licence check runs when the
 * window gets focus, and then drives the unlicensed dialog's buy and quit buttons. Both get the
 * main activity from AppLauncher and use the TestTools helpers idle and clickMenu between steps.
 */
package com.renvonix.multitracker.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.renvonix.multitracker.TestTools.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoTest
{
	@Test
	public void welcomeAboutAndFaqAreShown() throws Exception
	{
		MultiTrackerActivity a = AppLauncher.launch().get();
		// first run: the welcome walkthrough
		WelcomeDialog welcome = (WelcomeDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof WelcomeDialog).findFirst().get();
		// Next walks steps 0 to 5, then closes the walkthrough
		for (int step = 0; step < 6; step++)
		{
			// The step counter must go up by exactly one for each Next tap, so it is checked
			// before every click.
			assertEquals(step, welcome.step);
			welcome.lastClickTime = 0; // taps within a second of the last are ignored
			welcome.findViewById(R.id.closebutton).performClick();
			// Work posted by the click is run here so the next step check sees its effect.
			idle();
		}
		// The sixth tap, made at step 5, closes the dialog instead of moving on.
		org.junit.Assert.assertFalse(welcome.isShowing());

		clickMenu(a, R.string.secondscreen_about);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);

		clickMenu(a, R.string.secondscreen_faq);
		// The FAQ item starts an activity instead of showing a dialog. Its int extra "type" must
		// be 0, and the default of -1 makes a missing extra fail the test.
		Intent faq = shadowOf(a).getNextStartedActivity();
		assertEquals(0, faq.getIntExtra("type", -1));
		// Building InfoActivity from that same intent shows that the extra leads to a FAQ list
		// with at least one row.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, faq).setup().get();
		assertTrue(((android.widget.ListView) info.findViewById(R.id.faqlist)).getAdapter().getCount() > 0);
	}

	@Test
	public void refusedLicenceShowsBuyAndQuit() throws Exception
	{
		// a day has passed since the first run, so the check runs when the window gets focus
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putLong("granada", System.currentTimeMillis() - 2 * 86400000L).commit();
		MultiTrackerActivity a = AppLauncher.launch().get();
		// Focus is given by hand here, and this is the point where the check starts.
		a.onWindowFocusChanged(true);
		// The dialog comes from another thread, so the test polls for up to 3000 ms. Each pass
		// sleeps 20 ms, idles and scans the shown dialogs for an AlertDialog with the unlicensed
		// title. The loop stops only once that dialog's negative button exists.
		long end = System.currentTimeMillis() + 3000;
		AlertDialog d = null;
		while (System.currentTimeMillis() < end && (d == null || d.getButton(AlertDialog.BUTTON_NEGATIVE) == null))
		{
			Thread.sleep(20);
			idle();
			for (android.app.Dialog s : ShadowDialog.getShownDialogs())
				if (s instanceof AlertDialog && a.getString(R.string.unlicensed_dialog_title).equals(shadowOf((AlertDialog) s).getTitle().toString()))
					d = (AlertDialog) s;
		}
		// the dialog lives on the licensing thread, where its button clicks are handled
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The clicks are handled on the licensing thread, so fixed 300 ms sleeps give them time to
		// take effect before each check.
		Thread.sleep(300);
		// The positive button opens the market details page for the app's own package.
		assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Thread.sleep(300);
		// The negative button finishes the main activity.
		assertTrue(a.isFinishing());
	}
}
