package com.renvonix.multitracker.file;

import java.util.Comparator;

/** File entry with a time value, so entries can be sorted by it in descending order. */
public final class FileEntry {
	public String name;
	public String path;
	public long modifiedTime;

	/** Orders FileEntry objects by descending time value. */
	public static final class ByTimeComparator implements java.util.Comparator {
		public final int compare(Object lhs, Object rhs) {
			// A larger modifiedTime sorts first, so the newest entries come first.
			return ((FileEntry)rhs).modifiedTime < ((FileEntry)lhs).modifiedTime ? -1 : (((FileEntry)rhs).modifiedTime == ((FileEntry)lhs).modifiedTime ? 0 : 1);
		}
	}
}
