/*
 * Carries out sample-level edits on a session's raw 16-bit track file. writeProcessed streams a
 * file through a fade, gain or clear, with gainAt supplying fade gains from a cache held in
 * lastPercent and lastGain. openUndoFile and openClipFile extract sample ranges of the track file
 * into clip files, and applyEdit writes a stored clip back with copyScaled, then reloads the
 * session. writeProcessed and copyScaled share the progress field and publish a percent only when
 * it exceeds progress. Segment fields are kept in default SharedPreferences by saveClipState and
 * removed by clearClipState.
 */
package com.renvonix.multitracker.edit;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.edit.task.ApplyEditTask;
import com.renvonix.multitracker.edit.task.WaveformTask;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/*
 * Runs the edit operations on the track file of the current session and keeps
 * the clip and undo data for them.
 */
public final class ClipEditor {
	
	public boolean active = true;
	public boolean busy;
	public Track2 session;
	public EditActivity activity;
	public EditController screen;
	public EditController displayScreen;
	/**
	 * Set by startEdit; until then cancel has nothing to stop.
	 */
	WaveformTask task;
	public EditSegment clip;
	public ProgressDialog progressDialog;
	/**
	 * Highest whole percent published in the current copy; it is set to 0 before a run so progress
	 * only moves forward.
	 */
	public int progress;
	private int progressPercent;
	/**
	 * Last fade percent gainAt computed and, in lastGain, its gain; writeProcessed resets both so
	 * a new fade never reuses an old gain.
	 */
	private int lastPercent;
	private double lastGain;
	public AudioClip undoStore;
	
	public ClipEditor(Track2 track, EditActivity activity )
	{
		EditSegment.loadFunctionNames(activity);
		this.undoStore = new AudioClip(track);
		this.activity = activity;
	}
	
	public final void attachSession(Track2 track)
	{
		this.session = track;
		// Seeds the edit list with an empty paste-replace segment, so undoLast finds a last
		// element even before any edit.
		EditSegment es = new EditSegment(null, 0, 0, EditSegment.FUNCTION_PASTE_REPLACE);
		this.session.edits.add(es);
	}

	public final void startEdit(Track2 track, EditController activity1, int state, int param) 
	{
		if(!undoStore.isFileMissing()) { undoStore.file = null; }
		
		undoStore.clipped = false;
		screen = activity1;
		screen.setProgressMessage(activity.getString(R.string.edit_processing));
		session = track;
		// A new ApplyEditTask is built for every edit and kept in task so cancel can reach it;
		// state and param pass through unchanged.
		task = new ApplyEditTask( this, screen, state, param );
		task.execute(new Integer[0]);
	}
	
	final void removeClip(EditSegment es) 
	{		
		// The engine is closed and the ready state cleared before the segment is dropped, then
		// message 14 is posted to the screen's handler.
		session.engine3.onClose();
		session.clearReady();
		
		// An empty engine gets previousChannels and id back from the undo store.
		if(this.session.engine3.getLength() == 0L) 
		{
			this.session.previousChannels = session.getChannels(); 
			this.session.setId(undoStore.gain);
		}
		
		screen.resetSelection();
		session.edits.remove(es);
		screen.messageHandler.sendEmptyMessage(14);		
	}

	public final void undoLast(EditController screen) 
	{
		this.screen = screen;
		// Removes the newest segment; an empty edit list makes get throw
		// IndexOutOfBoundsException.
		EditSegment es = session.edits.get(session.edits.size() - 1);
		this.removeClip(es);
	}

	public final int getLength() 
	{
		// Samples in the undo file at two bytes each, e.g. 88200 bytes give 44100; undoStore.file
		// must be set.
		return (int)(undoStore.file.length()/2L); // 16bit target
	}

	// Copies inputFile into outputFile and applies the gain of the given edit type on the way.
    public static void writeProcessed(ClipEditor editor, ProgressListener screen, RandomAccessFile outputFile, File inputFile, int progress, int amount) throws IOException
    {
        int fileSize = (int)inputFile.length();
		byte[] audioData;
		short[] shortBuffer;
		
		FileInputStream in = new FileInputStream(inputFile);
		// amount is a percent with 100 as unity: 150 gives fadeAmount 0.5 and gain 1.5, 40 gives
		// -0.6 and gain 0.4, so both branches come to amount/100.
		float fadeAmount = (amount - 100)/100f;
		
		float normalizationGain = (fadeAmount < 0) ? 1.00f - (-1 * fadeAmount) : 1.00f + fadeAmount;
		int read = 0;
		int totalread = 0;
		audioData = new byte[FileUtils.bufferSizeFor((long) fileSize)];
		
		if (progress == EditSegment.FUNCTION_FADE_IN||progress == EditSegment.FUNCTION_FADE_OUT )
		audioData = new byte[ FileUtils.computeBufferSize((long) fileSize, 5, 100) ];
		
		// For normalize the gain is 32767/amount, so a sample equal to amount is scaled to 32767;
		// amount 16384 gives about 2.0.
		if (progress == EditSegment.FUNCTION_NORMALIZE)
		normalizationGain = (32767f / amount);
		
		// -1 never equals a computed percent, which gainAt clamps to at least 1, so the first
		// sample always recalculates.
		editor.lastPercent = -1;
		editor.lastGain = 0f;
		
		long time = 0 ;
		// totalread counts bytes; the loop also stops when the listener reports a cancel, leaving
		// the output partly written.
		while((totalread < fileSize) && !screen.isCancelRequested())
		{
			// For the tail the buffer is reallocated to fit the bytes left.
			if ((fileSize - totalread) < audioData.length)
			audioData = new byte[ FileUtils.computeBufferSize(fileSize - totalread , 3, 1) ];
			
			read = in.read(audioData);
			if (read == -1) { break; }
			
			// The short array is sized from the bytes actually read, two per sample.
			shortBuffer = SampleConverter.bytesToShortAll(audioData, new short[read/2]);
			if (progress == EditSegment.FUNCTION_FADE_OUT )
			{
				if (editor.session.getChannels() == 2) 
				{
					// Stereo frames share one gain for both channels, stepping two samples at a
					// time; an odd trailing sample is left unscaled.
					for ( int interval=0; interval<shortBuffer.length-1; interval += 2) 
					{
							// interval is a sample index in this buffer; gainAt turns it into a
							// byte position together with totalread.
							double d2 = gainAt(totalread, interval, fileSize, false, editor);
							shortBuffer[interval+0] = (short) (shortBuffer[interval+0] * d2);
							shortBuffer[interval+1] = (short) (shortBuffer[interval+1] * d2);
					}
				} else 
				{
					for ( int interval=0; interval<shortBuffer.length; interval++) 
					{
						double d2 = gainAt(totalread, interval, fileSize, false, editor);
						shortBuffer[interval] = (short)(shortBuffer[interval] * d2);
					}
				}
				
			} 
			else 
			if (progress == EditSegment.FUNCTION_FADE_IN)
			{
				if (editor.session.getChannels() ==  2) 
				{
					for (int interval=0; interval<shortBuffer.length-1; interval += 2)
					{
						double d2 = gainAt(totalread, interval, fileSize, true, editor);
						shortBuffer[interval+0] = (short) (shortBuffer[interval+0] * d2);
						shortBuffer[interval+1] = (short) (shortBuffer[interval+1] * d2);
					}
				} else 
				{
					for (int interval=0; interval<shortBuffer.length; interval++) 
					{
						double d2 = gainAt(totalread, interval, fileSize, true, editor);
						shortBuffer[interval] = (short)(shortBuffer[interval] * d2);
					}
				}
			} else 
			if (progress == EditSegment.FUNCTION_AMPLIFY || progress == EditSegment.FUNCTION_NORMALIZE)
			{												
				if (editor.session.getChannels() ==  2) 
				{
					for (int interval=0; interval<shortBuffer.length-1; interval += 2) 
					{
						shortBuffer[interval+0] = (short)(shortBuffer[interval+0] * normalizationGain);
						shortBuffer[interval+1] = (short)(shortBuffer[interval+1] * normalizationGain);
					}
				} else 
				{
					for (int interval=0; interval<shortBuffer.length; interval++)
					{
						shortBuffer[interval] = (short)(shortBuffer[interval] * normalizationGain);
					}
				}
				
			} else 
			if (progress == EditSegment.FUNCTION_CLEAR)
			{
				// Clear writes zeros of the same length, so the file length is kept.
				for (int interval=0; interval<shortBuffer.length; interval++) 
				{
					shortBuffer[interval] = 0;
				}
			}
			audioData = SampleConverter.shortToBytes(shortBuffer, shortBuffer.length);
			outputFile.write(audioData);
			totalread += (read);
			int remaining = (fileSize - totalread);
			
			if ((System.currentTimeMillis() + 70) > time) {
			    time = System.currentTimeMillis();
			    
			    // Percent of bytes written: 30000 of 120000 leaves 90000 remaining and gives 25.
			    int percentComplete = (int)((1 - (float)((float)(remaining)/(float)fileSize)) * 100);
			    // Only a percent above editor.progress is published; this method leaves resetting
			    // progress to its caller.
			    if (percentComplete > editor.progress) 
			    {
			    	editor.progress = percentComplete;
			    	editor.progressPercent = editor.progress;
			        screen.publishProgress2(editor.progressPercent);
			    }
			}
		}
		FileUtils.closeStream(in);
    }
    
    // Fade gain for a sample position, recalculated only when the whole percent changes.
    private static double gainAt(int totalRead, int currentSample, int fileSize, boolean inverse, ClipEditor editor) {
		int percentageDone = 0;
		double outputVolume = 1;
		
		if (inverse) { 
		    // Fade in uses the percent of the file reached at byte totalRead + 2*currentSample:
		    // sample 0 at byte 60000 of 120000 gives 50 and gain 0.5.
		    percentageDone = (int)(( ((totalRead+currentSample*2)*100.0) / fileSize));
		} else {
		    // Fade out counts down instead: at byte 30000 of 120000 it gives 75 and gain 0.75.
		    percentageDone = (int)(( (1.0 - ((totalRead+currentSample*2)/(double)fileSize)) * 100.0) );
		}
		
		// Clamping to 1 keeps the gain at 0.01 or more at the edge of the fade.
		if (percentageDone <= 0) {
			percentageDone = 1;
		}
		
		if (percentageDone != editor.lastPercent) { // don't recalculate if previous percent is the same
			if (percentageDone == 0f) {
			    outputVolume = 0.00;
			} else if (percentageDone != 100.0f) {
			    // Gain is percent/100; at 100 the starting value 1 is kept.
			    outputVolume = percentageDone / 100.0;
			}
			editor.lastPercent = percentageDone;
			editor.lastGain = outputVolume;
			return outputVolume;
		}
		
		// Same whole percent as the previous sample, so the cached gain is reused.
		return editor.lastGain;
    }
    
	/**
	 * Extracts length samples from sample offset of the session's track file into the clip folder
	 * under the track name plus _undoClip, returning FileUtils.extractRange's result, or null when
	 * the track file can't be opened.
	 */
	public final File openUndoFile(ProgressListener progressListener, int offset, int length)
	{
		progress = 0; 
		String filename = this.undoStore.clipDir + "/" + this.session.getFileName() + "_" + "undoClip";
		
		// An engine with no length forces an empty range at 0.
		if (this.session.engine3.getLength() < 1 ) 
		{ 
			offset = 0;
			length = 0;
		}

		File result = null;
		RandomAccessFile in = null;
	
		try 
		{
			result = new File( filename );
			in = new RandomAccessFile(this.session.basePath + this.session.getFileName(), "rw");
			// offset is in 16-bit samples; the file position is in bytes, offset*2.
			in.seek(offset * 2);
		} 
		catch (FileNotFoundException exception) 
		{
			exception.printStackTrace();
		} 
		catch (IOException exception) 
		{
			exception.printStackTrace();
		}
		
		if(in == null) { return null; }
		
		File file2 = FileUtils.extractRange( progressListener, result , in, offset, length );		
		return file2;
	}

	/**
	 * Extracts the selected loop range of the track file into a clip file named after the track
	 * and the index of the newest edit segment.
	 */
	public final File openClipFile(ProgressListener progressListener) 
	{
		progress = 0; 
		
		String filename = this.undoStore.clipDir + "/" + this.session.getFileName() + "_" + (this.session.edits.size()-1);
		// Frame counts times channels give interleaved sample counts: loop start 1000 in stereo
		// gives offset 2000; length is (loopStart + bufferOffset)*channels.
		int offset = this.session.getLoopStart() * this.session.getChannels();
		int length = (this.session.getLoopStart() + this.session.getBufferOffset()) * this.session.getChannels();
			
		if (this.session.engine3.getLength() < 1 ) 
		{ 
			offset = 0;
			length = 0;
		}
		
		else if (offset / this.session.getChannels() > this.session.engine3.getLength()) 
		{ 
			offset = (int) (this.session.engine3.getLength() * this.session.getChannels());
			length = offset;
		}

		File result = null;
		RandomAccessFile in = null;
	
		try 
		{
			result = new File( filename );
			in = new RandomAccessFile(this.session.basePath + this.session.getFileName(), "rw");
			in.seek(offset * 2);
		} 
		catch (FileNotFoundException exception) 
		{
			exception.printStackTrace();
		} 
		catch (IOException exception) 
		{
			exception.printStackTrace();
		}
		
		if(in == null) { return null; }
		
		File file2 = FileUtils.extractRange( progressListener, result , in, offset, length );		
		return file2;
	}

    public final void cancel() 
    {
    	if(task != null)
    	{
    		task.requestCancel();
    	}
    }
    
    /**
     * Progress and cancel callbacks for the copy loops; writeProcessed polls isCancelRequested
     * before each block, and both loops send publishProgress2 each new highest percent.
     */
    public static interface ProgressListener 
    {
		boolean isCancelRequested();
		void setProgress(int value);
		void publishProgress2(int value);
    }
    
    /**
     * Writes a segment's stored clip file back into the track file at the segment's start, then
     * removes the segment and its saved preferences, reloads the session and posts handler
     * messages 24, 0, 30 and 1 in that order before clearing busy.
     */
    public final static void applyEdit(ClipEditor editor, WaveformTask task, EditSegment clipState, EditActivity activity, Track2 project)
	{
		editor.progress = 0;
		
	    RandomAccessFile outputStream = null;
	    int newLength = (int) (project.engine3.getLength() * project.getChannels() * 2L);

	    // The task's remaining percent is split 10/90 between the file write and the reload;
	    // remaining 80 gives steps of 8 and 72.
	    int percentage1 = (int)(task.remainingPercent * 0.1);
	    int percentage2 = (int)(task.remainingPercent * 0.9);
	
	    task.beginStep(percentage1);
	    
	    try 
	    {
	    	outputStream = new RandomAccessFile(project.basePath + project.getFileName(), "rw");
	    	int new32Start = clipState.start;
	        // Segment start is in samples; seek takes bytes.
	        outputStream.seek(new32Start * 2);
	        int extendLength = clipState.end - clipState.start;
			// end minus start samples are copied; copyScaled doubles that into a byte count.
			copyScaled( editor, task, clipState.file, outputStream, extendLength);
	        long outputLength = outputStream.length();

	        // If the write grew the file beyond the recorded original length, the excess is cut; a
	        // negative originalLength skips this.
	        if ((outputLength > clipState.originalLength) && (clipState.originalLength >= 0)) 
	        {
	            outputStream.getChannel().truncate(clipState.originalLength);
	        }
       
	        // Recomputed from the engine after the write and compared with originalLength below to
	        // pick the reload path.
	        newLength = (int) (project.engine3.getLength() * project.getChannels() * 2L);
			project.edits.remove(clipState);
            clearClipState(clipState, activity);
	    } 
	    catch (IOException ex) 
	    {
	            ex.printStackTrace();
	    }
	    
	    // Runs after the try block, so it is reached even after an IOException.
	    FileUtils.syncAndClose(outputStream);
	    
	    task.beginStep(percentage2);
	    
	    // With autoSave and an unchanged byte length, the file is re-prepared while the existing
	    // peak buffer is kept, instead of a full applyActionOpt pass.
	    if(task.autoSave && newLength == clipState.originalLength)
	    {
	    	short[] peak = editor.session.peakBuffer;
	    	editor.session.prepareFile();
	    	editor.session.peakBuffer = peak;
			if(clipState.type != EditSegment.FUNCTION_PASTE) 
			{ 
				// Segment offsets are interleaved samples; dividing by channels gives frames,
				// which non-paste segments pass to setEffectEnabled and setEndPosition.
				editor.session.setEffectEnabled(clipState.start / editor.session.getChannels(), false);
				editor.session.setEndPosition(clipState.end / editor.session.getChannels());
			}
	    	
	    	editor.session.engine3.trySelection(task, true);
	    }
	    else
	    {
			editor.session.prepareFile();
			editor.session.applyActionOpt(task, false);
	
			int start = clipState.start / editor.session.getChannels();
	        int end = clipState.end / editor.session.getChannels();
	        
			if (clipState.type != EditSegment.FUNCTION_PASTE) 
			{
				// Only a non-empty range that ends within the session's duration is applied.
				if ((end <= editor.session.getDuration(true)) && (start < end)) 
				{ 
					editor.session.setEffectEnabled(start, false);
					editor.session.setEndPosition(end);
				}
			}
	    }
		
	    editor.screen.messageHandler.sendEmptyMessage(24);
        editor.screen.messageHandler.sendEmptyMessage(0);
		editor.screen.messageHandler.sendEmptyMessage(30);
	    editor.screen.messageHandler.sendEmptyMessage(1);
	    
	    editor.busy = false;
	}
    
	/**
	 * Copies scale 16-bit samples, scale*2 bytes, from the start of inputFile to outputFile's
	 * current position: scale 44100 copies 88200 bytes. It stops early at end of input, ignores
	 * cancel, and publishes progress only when a listener is given.
	 */
	public static void copyScaled(ClipEditor editor, ProgressListener progressListener, File inputFile, RandomAccessFile outputFile, float scale) throws IOException 
	{
        editor.progress = 0;
        
        int fileSize = (int)((float)scale * 2f);
		byte[] audioData;
		
		FileInputStream input = new FileInputStream(inputFile);
		
		int read = 0;
		int totalread = 0;
		audioData = new byte[FileUtils.bufferSizeFor(fileSize)];

		while((totalread < fileSize)) 
		{
			 if ((fileSize - totalread) < audioData.length) 
			 {
			    	 audioData = new byte[ FileUtils.computeBufferSize(fileSize - totalread , 3, 1) ];
			 }
			 
        	read = input.read(audioData);
	        if (read <= 0) { break; }
	        outputFile.write(audioData, 0, read);
	        
	        totalread += (read);
	        int remaining = (fileSize - totalread);
	        
	        int percentComplete = (int)((1 - (float)((float)(remaining)/(float)fileSize)) * 100);
       
	        if (percentComplete > editor.progress) {
	           editor.progress = percentComplete;
	           editor.progressPercent = editor.progress;
	            if(progressListener != null) 
	            {
	            	progressListener.publishProgress2(editor.progressPercent);
	            }
	            
	        }
		}
		FileUtils.closeStream(input);
	}
	
	/**
	 * Stores five segment fields under keys made of the segment name plus a suffix, such as
	 * name_start; originalLength is narrowed to int, and commit writes synchronously.
	 */
	public final static void saveClipState(EditSegment clipState, EditActivity activity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		SharedPreferences.Editor edit = prefs.edit();

		edit.putInt(clipState.getName() + "_" + "start", clipState.start);
		edit.putInt(clipState.getName() + "_" + "end", clipState.end);
		edit.putInt(clipState.getName() + "_" + "type", clipState.type);
		edit.putInt(clipState.getName() + "_" + "orgfilelen", (int) clipState.originalLength);
		edit.putInt(clipState.getName() + "_" + "orgfilestart", clipState.originalStart);
		edit.commit();
	}
	
	/**
	 * Removes the same five keys saveClipState wrote.
	 */
	public final static void clearClipState(EditSegment clipState, EditActivity activity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		SharedPreferences.Editor edit = prefs.edit();

		edit.remove(clipState.getName() + "_" + "start");
		edit.remove(clipState.getName() + "_" + "end");
		edit.remove(clipState.getName() + "_" + "type");
		edit.remove(clipState.getName() + "_" + "orgfilestart");
		edit.remove(clipState.getName() + "_" + "orgfilelen");
		
		edit.commit();
	}
}
