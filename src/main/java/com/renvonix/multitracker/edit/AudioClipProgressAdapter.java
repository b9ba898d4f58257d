/*
 * Bridges FileUtils progress callbacks to a clip editor progress listener by turning a fractional
 * value into a whole percent, so 0.25 becomes 25.
 */
package com.renvonix.multitracker.edit;

import com.renvonix.multitracker.file.FileUtils;

public final class AudioClipProgressAdapter implements FileUtils.ProgressListener 
{
	final AudioClip clip;
	final ClipEditor.ProgressListener listener;
	
	public AudioClipProgressAdapter(AudioClip exportAudioClip, ClipEditor.ProgressListener progressListener) 
	{
		clip = exportAudioClip;
		listener = progressListener;
	}
	
	@Override
	public final void onProgress(float percent)
	{
		listener.publishProgress2((int)(percent * 100f));
	}


}
