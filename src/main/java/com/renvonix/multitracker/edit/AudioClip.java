/*
 * Copies ranges of 16-bit audio out of a project's sample file into clip files, and offers helpers
 * to copy, read, resample and delete those files. The constructor prepares a fixed clip file under
 * the project's clips folder. exportRange copies a frame range into that file or into a given
 * path. exportEdited writes a session clip set under the project's session clip folder: a
 * properties text, the encoded sample array and the raw range. Both export loops poll the listener
 * for cancellation and report rising percentages at most every 20 or 40 ms.
 */
package com.renvonix.multitracker.edit;

import com.renvonix.multitracker.file.BufferedRandomAccessFile;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class AudioClip
{	
	public int gain;
	public int currentGain;
	
	String clipName = "clip";		//clip name
	public String clipDir;		//clip directory
	public String clipPath;		//clip path
	public File file;		//clip file
	public short [] samples;
	
	public boolean clipped;
	
	private int bytesWritten;
	private int bytesRemaining;
	private int reportedProgress;
		
	public int progress;
	
	public static String clipsFolder = "clips";
	public Track2 project;

	public AudioClip(Track2 project)
	{
		// No separator is inserted between basePath and the folder name.
		this.clipDir = project.basePath + clipsFolder;
		
		try 
		{
			FileUtils.makeDirs(clipDir); //create the clip folder
			
			//set the clip path
			clipPath = clipDir + "/" + clipName;	
			
			file = FileUtils.createFile(clipPath); 
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public final void exportRange(ClipEditor.ProgressListener progressListener, String fileout, Track2 project2, short[] samples, final RandomAccessFile sourceFile, final long startFrame, final long endFrame, final int gain)
	{
		this.project = project2;
		this.progress = 0;		
		
		// A null array is treated as empty so the copy below always has a source.
		if (samples == null)
			samples = new short[0];
		
		this.samples = new short[samples.length];
		System.arraycopy(samples, 0, this.samples, 0, samples.length);
		this.gain = gain;
    	this.currentGain = gain;	

    	// A null fileout targets the clip file prepared by the constructor. Either way, this.file
    	// now names the output that copyFileTo and openReader later use.
    	if (fileout == null)
    		this.file = new File(clipPath); //open the clip file
    	else
    		this.file = new File(fileout);
		
		try 
		{
			long now = 0;
			long then = 0;
			
			FileOutputStream outputStream = new FileOutputStream(file);  //start clip output stream		
			
			// Each frame is one 16-bit sample, so frame offsets are doubled to get byte offsets;
			// frames 1000..3000 start at byte 2000 and span 4000 bytes.
			sourceFile.seek(startFrame * 2);    				//seek project for start of clip
			
			int originalLength = (int)(endFrame - startFrame) * 2; //length in bytes
			
			this.bytesRemaining = originalLength;
			byte[] buffer = new byte[FileUtils.bufferSizeFor(bytesRemaining)];
			
			this.bytesWritten = 0;
			
	    	while(bytesRemaining > 0)
			{
				if(progressListener.isCancelRequested())		
					break;
				
	    		// Once fewer bytes remain than the buffer holds, a new buffer is sized from the
	    		// remaining count through FileUtils.
	    		if (bytesRemaining < buffer.length) 
				{
					buffer = new byte[FileUtils.computeBufferSize(bytesRemaining, 3, 1)];					
				}
	    		
	    		int read = (int) sourceFile.read(buffer, 0, buffer.length);
	    		// Reaching the end of the source stops the copy early, which leaves a shorter
	    		// clip.
	    		if (read == -1)
					break;
				outputStream.write(buffer, 0, read);												
				bytesWritten += read;
				// Recomputed from originalLength rather than decremented, so it always equals the
				// bytes still owed.
				bytesRemaining = originalLength - bytesWritten;
				
				now = System.currentTimeMillis();  
                // Progress is sampled at most every 20 ms and published only when it rises; 50,000
                // of 200,000 bytes reports 25.
                if(then + 20 < now)
                {                  
                	then = now; 
                	int progress = (int)(((float) bytesWritten * 100f) / ((float) originalLength));
                    
                    if(progress > this.progress)
                    {
                    	this.progress = progress;
                    	this.reportedProgress = progress;                    
                    	progressListener.publishProgress2(reportedProgress);
                    }
                }	 
			}
				
			// Also reached after a cancel, so a cancelled export leaves a partial file on disk.
			FileUtils.flushSyncAndClose(outputStream);  //flush and close the file
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike exportRange, samples must be non-null here. this.file and project are left unchanged,
	 * so later copyFileTo and openReader calls still use the previous output.
	 */
	public final void exportEdited(ClipEditor.ProgressListener progressListener, Track2 project2, final short[] samples, final RandomAccessFile sourceFile, final long startFrame, final long endFrame, final int gain)
	{
		this.progress = 0;
		
		this.samples = new short[samples.length];
		System.arraycopy(samples, 0, this.samples, 0, samples.length);
		
		this.gain = gain;
		this.currentGain = gain;
				
    	String dirName = project2.basePath +  ClipListDialog.sessionClipPrefix;
    	String tempName = dirName + "/" + ClipListDialog.clipMarker;    	
    			    	
    	//first create the tmp folder if it does not already exist
    	if(!FileUtils.dirExists(dirName))
    		FileUtils.makeDirs(dirName);    	
		
		File tempFile = new File(tempName);   								    			    					    	
		
		// The properties text is 'S', then the start frame divided by the project's root id (or
		// the raw value when zero or negative), then 'C' and the root id. For example, start 96000
		// with root id 2 gives S48000C2.
		String test3 = 'S' + String.valueOf(startFrame<=0? startFrame:  (startFrame/project2.getRootId())) + 'C' + String.valueOf(project2.getRootId());
		
		FileUtils.writeText(test3,tempName+ ClipListDialog.propertiesSuffix);
		// The sample array gets its own file before the range copy, so it exists even if the copy
		// below fails.
		writeEncoded( samples, tempName+ ClipListDialog.volumeSuffix,progressListener);    	
				
		try 
		{
			long now = 0;
			long then = 0;
			
			FileOutputStream outputStream = new FileOutputStream(tempFile);  //start clip output stream	
			
			sourceFile.seek(startFrame * 2);    				//seek project for start of clip
			
			int originalLength = (int)(endFrame - startFrame) * 2; //length in bytes
			
			this.bytesRemaining = originalLength;
			byte[] buffer = new byte[FileUtils.bufferSizeFor(bytesRemaining)];
			
			this.bytesWritten = 0;
			          		        
			while(bytesRemaining > 0)
			{		
				if(progressListener.isCancelRequested())		
				{
					break;
				}
				
	    		if (bytesRemaining < buffer.length) 				
					buffer = new byte[FileUtils.computeBufferSize(bytesRemaining, 3, 1)];								
	    			    				    		
	    		int read = (int) sourceFile.read(buffer, 0, buffer.length);
	    		if (read == -1)					
					break;				    		
	    		
				outputStream.write(buffer, 0, read);												
				bytesWritten += read;
				bytesRemaining = originalLength - bytesWritten;
				
				now = System.currentTimeMillis();  
		        // Same throttling as exportRange, but at most every 40 ms.
		        if(then + 40 < now)
		        {                  
		        	then = now; 
		        	int progress = (int)(((float) bytesWritten * 100f) / ((float) originalLength));
		        
		            if(progress > this.progress)
		            {
		            	this.progress = progress;
		            	this.reportedProgress = progress;                    
		            	progressListener.publishProgress2(reportedProgress);
		            }
		    	}	    		    		    	
			}
			
			FileUtils.flushSyncAndClose(outputStream);  //flush and close the file					
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the array in 2048-sample chunks through SampleConverter, shrinking the last chunk to
	 * the remainder; 5000 samples go out as 2048, 2048 and 904. An empty array yields an empty
	 * file.
	 */
	private void writeEncoded(short [] samples, String clipPath, ClipEditor.ProgressListener progressListener)
	{
		File filer = new File(clipPath);
		try 
		{
			FileOutputStream outstream;
			outstream = new FileOutputStream(filer);
			
			bytesWritten = 0;
			
			int bufferlength = 2048;
			
			int startSample = 0;
						
			short [] buffer = new short[bufferlength];					
			
			while(startSample < samples.length)
			{
				if(progressListener.isCancelRequested())		
				{
					break;
				}
			
				if((startSample + bufferlength) > samples.length)			
					buffer = new short[samples.length-startSample];		
				
				System.arraycopy(samples, startSample, buffer, 0, buffer.length);
															
				byte [] stuff = SampleConverter.shortToBytes(buffer,buffer.length);
				outstream.write(stuff,0,stuff.length);
				
				// Advancing by the full chunk size still ends the loop after the shortened last
				// chunk, because startSample then passes the array length.
				startSample += bufferlength;								
			}
			
			FileUtils.flushSyncAndClose(outstream);  //flush and close the file					
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The copy sits beside the clip file, with suffix appended to its full path. The new File is
	 * returned even if copying failed.
	 */
	public final File copyFileTo(String suffix)
	{
			  String newFileName = file.getPath() + suffix;
			  File newFile = new File(newFileName);		 
			  try {
				FileUtils.copyFile(file, newFile,null);
			} catch (Exception e) 
			{				
				e.printStackTrace();
			}
			  return newFile;
	}
	
	/**
	 * Null until an export has stored samples.
	 */
	public final short[] getSamples()
	{
		if (samples == null) return null;
		
		// return a copy
		short[] result = new short[samples.length];
		System.arraycopy(samples, 0, result, 0, samples.length);
		return result;
	}
	
	/**
	 * Opens the current clip file positioned at its start; it returns null when opening fails, so
	 * callers must check.
	 */
	public final BufferedRandomAccessFile openReader(Track2 project3)
	{
		try
		{
			File clipFile = new File(file.getPath());
			BufferedRandomAccessFile stream = new BufferedRandomAccessFile(project3.config, clipFile);
			stream.seekTo(0);
			
			return stream;
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
			
		return null;
	}
	
	/**
	 * Halves or doubles a raw byte stream through SampleConverter, reading 8192 bytes at a time.
	 * Halving writes half of each read into a 4096-byte buffer; doubling writes twice as many into
	 * a 16384-byte buffer. Returns true once both streams close, and false if opening or I/O
	 * throws.
	 */
	public static boolean convertFile(File inputFile, File outputFile, boolean halve) 
	{
	    boolean retVal=false;
	    try
		{
			FileInputStream fileIn = new FileInputStream(inputFile);
			FileOutputStream fileOut = new FileOutputStream(outputFile);

			byte [] origFileBuf = new byte[8192];			
			
			int inputLength = (int) inputFile.length();
		    int maxBufferSize;
		    byte[] tempBuf;
		    
			if(halve)
			{ 
				maxBufferSize = inputLength/2;
				tempBuf = new byte[4096];
			}
			else
			{
				maxBufferSize = inputLength*2;
				tempBuf = new byte[16384];
			}
			
			// runs until the end of the input is reached
			while (maxBufferSize > 0)
			{
				int numReadThisTime = fileIn.read(origFileBuf, 0, 8192);
				if (numReadThisTime < 0)
					break;

				if(halve)
				{
					SampleConverter.decimateBytes(origFileBuf, tempBuf, numReadThisTime);
					fileOut.write(tempBuf,0, numReadThisTime/2);
					continue;
				}
				SampleConverter.duplicateBytes(origFileBuf, tempBuf, numReadThisTime );
				fileOut.write(tempBuf, 0, numReadThisTime*2);
			}
            
            fileIn.close();
            
            FileUtils.flushSyncAndClose(fileOut);  //flush and close the file
            return true;
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	    return retVal;
	} 

	/**
	 * firstFile is the same File as mainFile, so deleting it covers the main file. Null entries
	 * and a null argument are ignored.
	 */
	public static void deleteFiles(ClipFiles clipInfo) 
	{
	   if (clipInfo==null) return;
	   if(clipInfo.firstFile != null)
		clipInfo.firstFile.delete();
	   if(clipInfo.fileOne != null)
	    	clipInfo.fileOne.delete();
	    
	    if(clipInfo.fileTwo != null)
	    	clipInfo.fileTwo.delete();
	    
	    if(clipInfo.fileThree != null)
	    	clipInfo.fileThree.delete();
	    
	    if(clipInfo.fileFour != null)
	    	clipInfo.fileFour.delete();	    	    
	}
	
	/**
	 * Checks only that a File object exists, not that it is on disk; it is null when the
	 * constructor failed before createFile.
	 */
	public final boolean isFileMissing()
	{
		return (file==null);		
	}
	
}
