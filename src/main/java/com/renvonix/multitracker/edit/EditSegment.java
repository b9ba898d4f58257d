/*
 * Describes one edit operation: its function code, start and end, and optionally a source file and
 * sample array. The FUNCTION_ codes index functionNameIds, which loadFunctionNames turns into
 * display strings once a Context is available.
 */
package com.renvonix.multitracker.edit;

import android.content.Context;

import com.renvonix.multitracker.R;

import java.io.File;

public final class EditSegment 
{
	public int type;
	public int start;
	public int end;
	public File file;    
	public short[] samples;
	public long originalLength;		
	public String fallbackName; //if no file to return name from

	public int originalStart;

	/**
	 * Codes run from 0 to 12 and double as indices into functionNameIds and functionNames.
	 */
	public static int FUNCTION_CUT = 0;
	public static int FUNCTION_PASTE = 1;
	public static int FUNCTION_PASTE_REPLACE = 2;
	public static int FUNCTION_COPY = 3;
	public static int FUNCTION_FADE_IN = 4;
	public static int FUNCTION_FADE_OUT = 5;
	public static int FUNCTION_NORMALIZE = 6;
	public static int FUNCTION_AMPLIFY = 7;
	public static int FUNCTION_CUT_ALL = 8;
	public static int FUNCTION_RENDER_FX = 9;
	public static int FUNCTION_CLEAR = 10;
	public static int FUNCTION_TRIM = 11;	
	
	/**
	 * Has no entry in functionNameIds, so functionNames[12] lies outside the 12-slot array.
	 */
	public static int FUNCTION_RESERVED = 12;	
	
	public static String [] functionNames; //null until loadFunctionNames called
	
	//keep in sync with above FUNCTION_ values
	static int [] functionNameIds = 
		{
		  R.string.edit_function_cut,
	      R.string.edit_function_paste,
	      R.string.edit_function_paste,
	      R.string.edit_function_copy,
	      R.string.edit_function_fadein,      
	      R.string.edit_function_fadeout,
	      R.string.edit_function_normalize,
	      R.string.edit_function_amplify,
	      R.string.edit_function_cut,
	      R.string.edit_function_renderfx,
	      R.string.edit_function_clear,
	      R.string.edit_function_trim		  		  
		};

	/**
	 * Fills 12 slots, one per entry of functionNameIds; paste and paste-replace share a string, as
	 * do cut and cut-all. It must run before functionNames is read.
	 */
	public static void loadFunctionNames(Context context) {
		functionNames = new String[12];
		for (int i = 0; i < functionNameIds.length; i++) 
		{
			functionNames[i] = context.getString(functionNameIds[i]);
		}
	}

	public EditSegment(File file,int start, int end, int type)
	{
		this.file = file;
		this.start = start;
		this.end = end;
		this.type = type;
		// -1 marks the length as not yet known.
		this.originalLength= -1; //unknown
	}

	/**
	 * File-less form; the extra argument is stored as originalStart, which the other constructors
	 * leave at 0.
	 */
	public EditSegment(int start, int end, int type, int selectionOffsetFrames) { // no file
		this((File)null,start,end,type);
		this.originalStart = selectionOffsetFrames;
	}
	public EditSegment(File file,short[] samples,int start, int end, int type)
	{
		this(file,start,end,type);
		this.samples = samples;
	}	
	
	/**
	 * Falls back to fallbackName, which may be null, when no file is attached.
	 */
	public final String getName() 
	{
		if (file==null) return fallbackName;
		return file.getName();
	}
	
	@Override
    public final String toString()
    {    	
		String nameString = null; int length = 0;		
		String textOut = "";
		nameString = getName();
		// Reports the file's byte size on disk, or 0 when there is no file.
		length = file==null?0:(int)file.length();		
		textOut += "name:" + nameString + "type:" + type + "  length:" + (length) + " start:" + start + " end:" + end + " orgstart:" + originalStart + " orglen:" + originalLength;
    	return textOut;
    }
}
