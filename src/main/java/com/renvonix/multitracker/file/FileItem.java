/*
 * One entry of a file list with a name, path, optional icon and alternate name. It offers three
 * orderings: natural order by exact name, by alternate name, and by name ignoring case in the
 * default locale.
 */
package com.renvonix.multitracker.file;

import android.graphics.drawable.Drawable;

import java.util.Comparator;
import java.util.Locale;

/**
 * One row in a file listing: display name, path, icon and sort name.
 * The natural order is ascending by name.
 */
public final class FileItem implements Comparable {
	public String name;
	public String path;
	public Drawable icon;
	public boolean enabled;
	public String altName;
	public boolean hasIcon;
	public boolean checked;

	/**
	 * Throws IllegalArgumentException when this item has no name.
	 */
	public int compareTo(Object otherItem) {
		FileItem other = (FileItem)otherItem;
		if (this.name != null) {
			return this.name.compareTo(other.name);
		}
		throw new IllegalArgumentException();
	}

	public FileItem(String name, String path, Drawable icon, String altName) {
		super();
		this.name = name;
		this.path = path;
		this.icon = icon;
		this.altName = altName;
		// hasIcon is fixed at construction and is not updated if icon is later reassigned.
		this.hasIcon = icon != null;
	}

	/**
	 * Items with no alternate name sort after all items that have one, and two missing names
	 * compare equal.
	 */
	public static final class AltNameComparator implements Comparator {
		public final int compare(Object first, Object second) {
			FileItem lhs = (FileItem)first;
			FileItem rhs = (FileItem)second;
			if(lhs.altName == null) {
				return rhs.altName == null ? 0 : 1;
			}

			if(rhs.altName == null) {
				return -1;
			}

			return lhs.altName.compareTo(rhs.altName);
		}
	}

	public static final class NameComparator implements Comparator {
		public final int compare(Object first, Object second) {
			FileItem lhs = (FileItem)first;
			FileItem rhs = (FileItem)second;
			return lhs.name.toLowerCase(Locale.getDefault()).compareTo(rhs.name.toLowerCase(Locale.getDefault()));
		}
	}

}
