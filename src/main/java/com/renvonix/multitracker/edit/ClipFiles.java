/*
 * Groups the files of one stored clip by exact name. The bare clip marker is the main file, and
 * the marker plus the properties, volume, stereo or mono suffix gives the four side files.
 * fromFiles builds the set from a directory listing, and AudioClip.deleteFiles removes whichever
 * files were found; the main, properties and volume names match what exportEdited writes.
 */
package com.renvonix.multitracker.edit;

import java.io.File;

public final class ClipFiles 
{
	public File firstFile;
	public File fileOne;
	File fileTwo;
	public File fileThree;
	public File fileFour;
	String name;
	public File mainFile;

	private ClipFiles(File mainFile, File fileOne, File fileTwo, File fileThree, File fileFour)
	{
		this.mainFile = mainFile;
		this.fileOne = fileOne;
		this.fileTwo = fileTwo;
		this.fileThree = fileThree;
		this.fileFour = fileFour;

		firstFile = this.mainFile;

		// name stays null when no main file was found.
		name = null;
		if(firstFile != null) 
		{      
			name = firstFile.getName();
		}
	}

	public static ClipFiles fromFiles(File [] files) {
		File mainFile = null;
		File fileOne = null;
		File fileTwo = null;
		File fileThree = null;
		File fileFour = null;

		try {
			for (int i=0;i < files.length;i++) 
			{    			
				// Names that match no pattern are skipped; if two entries share a name, the later
				// one wins.
				if(files[i].getName().equals(ClipListDialog.clipMarker))            
					mainFile = files[i];                
				else if(files[i].getName().equals(ClipListDialog.clipMarker + ClipListDialog.propertiesSuffix))            
					fileOne = files[i];            
				else if(files[i].getName().equals(ClipListDialog.clipMarker + ClipListDialog.volumeSuffix))            
					fileTwo = files[i];            
				else if(files[i].getName().equals(ClipListDialog.clipMarker + ClipListDialog.stereoSuffix))            
					fileThree = files[i]; 
				else if(files[i].getName().equals(ClipListDialog.clipMarker + ClipListDialog.monoSuffix))            
					fileFour = files[i]; 
			}    		

			return new ClipFiles(mainFile, fileOne, fileTwo, fileThree, fileFour);    
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}	
}
