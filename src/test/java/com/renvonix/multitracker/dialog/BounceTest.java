package com.renvonix.multitracker.dialog;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.RadioButton;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.TrackDialogsTest;
import com.renvonix.multitracker.dialog3.SessionsTest;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BounceTest
{
	@Test
	public void twoTracksBounceOntoAThird() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MultiTrackerActivity a = AppLauncher.launch().get();
		TrackDialogsTest.fill(a.audioEngine.trackArray[0], 1000);
		TrackDialogsTest.fill(a.audioEngine.trackArray[1], 2000);
		SessionsTest.clickMenu(a, R.string.secondscreen_bouncetracks);
		SelectTracksDialog select = (SelectTracksDialog) ShadowDialog.getLatestDialog();
		select.checkBoxes[0].setChecked(true);
		select.checkBoxes[1].setChecked(true);
		select.onFooterButtonClicked(0);
		BounceToTrackDialog bounce = (BounceToTrackDialog) ShadowDialog.getLatestDialog();
		((RadioButton) bounce.findViewById(R.id.trackchoice4)).setChecked(true);
		bounce.onFooterButtonClicked(0);
		final File dest = new File(a.audioEngine.recorder.getFolderPath(), "Track04");
		TrackDialogsTest.waitFor(() -> dest.length() >= 2000);
		short first = ByteBuffer.wrap(Files.readAllBytes(dest.toPath())).order(ByteOrder.LITTLE_ENDIAN).getShort(200);
		// both sources reach the mix: louder than the louder one alone
		assertTrue(first > 2000);
	}
}
