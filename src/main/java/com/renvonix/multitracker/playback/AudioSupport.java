/*
 * Probes the device's audio support. openRecordingFormat tries candidate sample rates, stores the
 * first one that records in the default shared preferences under keyPrefix, and returns the format
 * that ViewUtils loads from there. isRecordRateSupported tests a rate by building an AudioRecord
 * and checking its state, and isPlaybackFormatSupported tests a format by starting and stopping an
 * AudioTrack.
 */
package com.renvonix.multitracker.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.main.ViewUtils;

public final class AudioSupport
{
	public static AudioConfig openRecordingFormat(Context context, String keyPrefix, int defaultRate)
	{
		int[] rates = new int[] { defaultRate, 44100, 48000, 11025, 22050, 8000 };
		int detectedRate = rates[0];
		
		for (int i = 0; i < rates.length; i++)
		{
			// The default rate is tried first, and its repeat later in the list is skipped. If no
			// rate works, nothing is written before the format is loaded.
			if (((i == 0) || (rates[i] != defaultRate)) && (isRecordRateSupported(rates[i], 2)))
			{
				detectedRate = rates[i];
				
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putInt(keyPrefix + "sampleRate", detectedRate);
				editor.putInt(keyPrefix + "format", 2);
				editor.commit();
				break;
			}
		}
		return ViewUtils.loadAudioFormat(context, keyPrefix);
	}
	public static boolean isRecordRateSupported(int rate, int encoding)
	{
		try
		{
			int bufferLen = MicCapture.bufferSizeFor(rate, encoding, null);
			AudioRecord recorder = new AudioRecord(1, rate, 16, encoding, bufferLen);
			if (recorder.getState() == 1)
			{
				try
				{
					recorder.release();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				return true;
			}
			try
			{
				recorder.release();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		catch (IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	public static boolean isPlaybackFormatSupported(AudioConfig audioFormat)
	{
		AudioTrack at = null;
		try
		{
			int channelConfig = audioFormat.channelCount == 1 ? 4 : 12;
			int minLen = AudioTrack.getMinBufferSize(audioFormat.sampleRate, channelConfig, 2);
			// The buffer is the platform minimum, raised to 8192 bytes if smaller.
			int bufferLen = minLen < 8192 ? 8192 : minLen;
			at = new AudioTrack(3, audioFormat.sampleRate, channelConfig, 2, bufferLen, 1);
			at.play();
			at.stop();
			at.release();
			return true;
		}
		catch (Exception ex)
		{
			if (at != null) {
				at.release();
			}
		}
		return false;
	}
}
