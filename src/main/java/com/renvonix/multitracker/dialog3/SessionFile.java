/*
 * Describes one entry in a session or file listing: a name with any trailing ".wav" removed, a
 * timestamp, and either a File or a path, depending on which constructor is used. NameComparator
 * sorts entries by name, ignoring case, in the default locale.
 */
package com.renvonix.multitracker.dialog3;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

public  final class SessionFile 
{
	public SessionFile(File file, String name, long timestamp) 
	{
		this.name = name;
		this.timestamp = timestamp;
		this.file = file;
		if (this.name.endsWith(".wav")) 
		{
			// "take1.wav" becomes "take1"; the check is case-sensitive, so "take1.WAV" stays
			// unchanged.
			this.name = this.name.substring(0, this.name.length() - 4);
		}
	}

	public SessionFile(String name, long timestamp, String path) 
	{
		this.name = name;
		this.timestamp = timestamp;
		if (this.name.endsWith(".wav")) 
		{
			this.name = this.name.substring(0, this.name.length() - 4);
		}
		this.path = path;
	}

	public String path;
	public String name;
	public boolean marked = false;
	public long timestamp;
	public long position = 0;
	public File file;

	public static final class NameComparator implements Comparator 
	{
		@Override
		public final int compare(Object a, Object b) 
		{
			// The casts throw ClassCastException for anything that is not a SessionFile.
			SessionFile sf1 = (SessionFile) a;
			SessionFile sf2 = (SessionFile) b;
			return sf1.name.toLowerCase(Locale.getDefault())
					.compareTo(sf2.name.toLowerCase(Locale.getDefault()));
		}
	}
}
