/*
 * Holds what was found while trying to load one session folder. The SessionCreator checks fill it
 * in: folder status, directory listing, properties file, settings line count and tracks.
 * describe() turns it into a multi-line text report. Most fields are package-private, so only
 * classes in this package set them.
 */
package com.renvonix.multitracker.dialog3;

import java.util.ArrayList;

public  final class SessionInfo 
{
	boolean reloadAttempted;
	boolean reloadSuccess;
	public int sessionIndex;
	String folderPath;
	boolean folderExists;
	boolean folderWritable;
	boolean folderHasFiles;
	String filesList;
	String propertiesPath;
	boolean propertiesExist;
	boolean settingsLoaded;
	int settingsCount;
	boolean tracksExist;
	int tracksFound;
	boolean statusFlag;
	boolean loaded;
	String settingsError;
	ArrayList<String> settingsLines;
	String newSettingsPath;
	boolean newSettingsCreated;
	
	/**
	 * Builds the report line by line. Optional parts for the file list, settings errors, new
	 * settings file and reload attempt appear only when their fields are set.
	 */
	final String describe() 
	{
		String s = "folderpath: " + this.folderPath + " exists:" + this.folderExists + " canWrite:" + this.folderWritable + " containsfiles:" + this.folderHasFiles;
		s = s + "\nproperties file: " + this.propertiesPath + " exists:" + this.propertiesExist;
		s = s + "\nproperties exist:" + this.settingsLoaded+ " nr:" + this.settingsCount;
		s = s + "\ntracksExist exist:" + this.tracksExist+ " nr:" + this.tracksFound;
		if (this.filesList != null) 
		{
			s = s + "\nfiles:" + this.filesList;
		}
		// The settings error and raw lines are added only when at least 5 lines were read but
		// loading still failed; settingsError brings its own leading newlines.
		if (this.settingsLoaded && this.settingsCount >= 5 && !this.loaded) 
		{
			s = s + this.settingsError;
			s = s + "\n" + this.settingsLines;
		}
		s = s + "\nloaded:" + this.loaded;
		if (this.newSettingsPath != null) 
		{
			s = s + "\nnewsettingsfilepath: " + this.newSettingsPath;
			s = s + "newsettingscreated:" + this.newSettingsCreated;
			s = s + " newsettingscreated:" + this.newSettingsCreated;
		}
		if (this.reloadAttempted) 
		{
			s = s + "\nreloadAttempted:" + this.reloadAttempted;
			s  = s + " reloadSuccess:" + this.reloadSuccess;
		}
		return s;
	}
}
