package com.renvonix.multitracker.dialog3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.metronome.Metronome;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.secondscreen.LiveMixController;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class SessionCreator 
{
	/**
	 * reset the metronome to its saved timing values; always returns true
	 */
	public static boolean resetTiming(AudioEngine engine) 
	{
		// Seeks to zero first, then gives track 0 createEngine(5) while the metronome is
		// re-attached and restored; createEngine(0) at the end puts it back.
		engine.seekTo(0, true);
		Track2 track = engine.tracks.get(0);
		track.createEngine(5);
		
		track.engine3.onSource(engine.metronome);
		engine.metronome.stop();
		track.prepareFile();
		
		Metronome metronome = engine.metronome;
		metronome.start();

		// Copies each saved metronome flag back into its live field; the clicker itself is left
		// not playing.
		metronome.running = metronome.wasRunning;
		// -0 is the int 0.
		metronome.setLevel(-0);
		metronome.beatsPerBar = metronome.savedBeatsPerBar;
		metronome.clickEnabled = metronome.savedTicking;
		metronome.playing = metronome.savedPlaying;
		metronome.active3 = metronome.savedAudible;
		metronome.muted = metronome.savedMuted;
		metronome.clicker.playing = false;
		metronome.faders[0].setValue(metronome.savedBeat);
		
		float beat = metronome.savedBeat;
		// Samples per beat for the saved tempo: 60 divided by the saved beat, times the sample
		// rate. Example: a saved beat of 120 at 44100 Hz gives 0.5 × 44100 = 22050. The int cast
		// truncates. A saved beat of 0 gives Infinity, which the cast turns into
		// Integer.MAX_VALUE.
		float beatsPerSecond = 60.0F / beat;
		int newTempo = (int) (beatsPerSecond * metronome.config.sampleRate);
		// The clicker period is in samples, so this tempo change follows the engine's sample rate.
		metronome.clicker.setPeriod(newTempo);
		metronome.getBeatPosition();

		// Seeks to zero a second time, after the timing has changed and before track 0 gets
		// createEngine(0).
		engine.seekTo(0, true);
		
		track.createEngine(0);
		
		return true;
	}
	
	/**
	 * Points every track at the session folder without reading per-track settings, then applies
	 * defaults: looping off and metronome 120 with Metronome.count and 4. Always returns true.
	 */
	public static boolean applySession(AudioEngine engine, Session session) 
	{
		engine.reset();
		// Re-applies the current rate with false; initSession passes true when the rate differs
		// from the settings.
		engine.setSampleRate(engine.sampleRate, false); 
		String path = session.getFolderPath();
		Iterator<Track2> t = engine.tracks.iterator();
		while (t.hasNext()) 
		{
			Track2 track = t.next();
			track.setBasePath(path);
			track.prepareFile();
		}
		engine.updateTimer();
		engine.setLooping(false, false);
		engine.setMetronomeSettings(120, Metronome.count, true, 4);
		engine.updateSelectedIndex();
		engine.refreshState();
		return true;
	}
	
	/**
	 * Needs a line for the header and a line for every track level. The controller may be null
	 * here.
	 */
	private void initSession(final String sessionName, ArrayList<String> lines, AudioEngine engine, LiveMixController controller, final Session session, final boolean isFirstSession) 
	{
		engine.reset();
		session.folderName = sessionName;
		// lines.get(0) is the project header; an empty list throws IndexOutOfBoundsException.
		FileUtils.loadProjectSettings(engine, engine.settings.sampleRate, lines.get(0));
		if (controller != null) 
		{
			controller.showMessage(session.folderName);  
		}
		session.notes = session.readNotes();
		String path = session.getFolderPath();
		Iterator<Track2> it = engine.tracks.iterator();
		while (it.hasNext()) 
		{
			Track2 track = it.next();
			int level = track.getLevel();
			// The settings line is chosen by level: level 0 reads lines[1] and level 3 reads
			// lines[4]. A list with fewer than level + 2 entries throws.
			track.load(lines.get(level + 1), path, engine);
			track.prepareFile();
		}
		// Any rate below 8000, including 0 from a missing setting, is replaced with the activity
		// default.
		if (engine.sampleRate < 8000) 
		{
			engine.sampleRate = MultiTrackerActivity.defaultSampleRate;
		}
		if (engine.sampleRate != engine.settings.sampleRate) 
		{
			engine.setSampleRate(engine.sampleRate, true);
		}
		engine.updateSelectedIndex();
		
		boolean hasArmedTrack = false;
		
		// Keeps at least one track armed: if none is armed, track 0 is armed. An empty trackArray
		// would throw at index 0.
		for (int i=0; i<engine.trackArray.length; i++)
		{
			if (engine.trackArray[i].armed2)
				hasArmedTrack = true;
		}
		if (hasArmedTrack==false)
		{
			engine.trackArray[0].armed2 = true;
		}
		
		engine.refreshState();
		engine.updateTimer();
		engine.updateViews();
		// While playing, playback resumes from the loop start rather than from zero.
		if (engine.playing) 
		{
			int playPos = engine.loopStart;
			engine.rewindTo(playPos);
		} 
		else 
		{
			engine.seekTo(0, true);
		}
		if (controller != null) 
		{
			controller.refreshMetronome();
		}
		
		// Only runs for sessions that are not the first; the timestamp is the epoch milliseconds
		// as a decimal string.
		if (!isFirstSession) 
		{
			// write the timestamp on a background thread after a short delay
			new Thread() 
			{
				@Override
				public final void run()
				{
					ViewUtils.sleepQuietly(1000L);
					session.writeTimestamp(System.currentTimeMillis() + "");
				}
			}.start();
		}
	}
	
	/**
	 * Load diagnostics, appended by tryLoadSession and set to null after a successful load;
	 * finishSessionCreate reports only while it is non-null.
	 */
	public ArrayList<SessionInfo> sessions;

	/**
	 * Runs initSession with isFirstSession false, so the delayed timestamp write happens. It then
	 * turns on the channel switch, both in preferences and on the engine.
	 */
	public final void onSessionCreated(String sessionname, ArrayList<String> lines, AudioEngine engine,
			LiveMixController controller, final Session session) 
	{
		initSession(sessionname, lines, engine, controller, session, false);
		// Unlike initSession, this needs a non-null controller, whose context hosts the dialog.
		Context controllerContext = controller.getContext();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(engine.context).edit();
		editor.putBoolean("mHasChannelSwitch", true);
		// commit() writes the preference synchronously before the dialog is built.
		editor.commit();
		engine.channelSwitch = true;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(controllerContext);
		dialogBuilder.setTitle(R.string.creating_settings_succeeded);
		String dialogBody = controllerContext.getResources().getString(R.string.creating_settings_succeeded_msg);
		String dialogText;
		// A name already starting with "Session" is shown as it is; otherwise a prefix is added,
		// so "Demo" becomes "Session Demo" followed by the message. A null name gives "Session
		// null".
		if (sessionname != null && sessionname.startsWith("Session")) 
		{
			dialogText = sessionname + " " + dialogBody;
		} 
		else 
		{
			dialogText = "Session " + sessionname + " " + dialogBody;
		}
		dialogBuilder.setMessage(dialogText);
		dialogBuilder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		dialogBuilder.show();
	}

	/**
	 * After initSession, shows the load-error dialog only when the sessions list still exists and
	 * the session has autoSave. tryLoadSession sets the list to null first, so no dialog appears
	 * on that path.
	 */
	public final void finishSessionCreate(String sessionName, ArrayList<String> lines, AudioEngine engine, 
			LiveMixController controller, Session session, boolean isFirstSession) 
	{
		initSession(sessionName, lines, engine, controller, session, isFirstSession);
		if (sessions != null) 
		{
			boolean autoSave = session.autoSave;
			if (autoSave) 
			{
				SessionDialogs.showSessionLoadError(session, this, engine, controller, sessions);
			}
		}
	}

	/**
	 * fill in the SessionInfo about the passed session and set loaded=true if successful
	 * the settings lines are gotten as well
	 */
	public static boolean loadSessionInfo(SessionInfo info, SessionFile sessionFile, ArrayList<String> lines) 
	{
		// Returns false without changing info.loaded.
		if (sessionFile.file == null)
		{
			return false;
		}
		String path = sessionFile.file.getPath();
		boolean loaded = false;
		// The file is non-null here, so this records folder details and returns true.
		boolean status = checkSessionFolder(sessionFile.file, path, info); 
		if (status)
		{
			File settingsFile = SessionCreator.findSettingsFile(sessionFile.file, info);
			if (settingsFile != null) 
			{
				ArrayList<String> fileLines = FileUtils.readLines(settingsFile);
				// Every line read is appended to the caller's list, whether or not it later proves
				// valid.
				lines.addAll(fileLines);
				// With fewer than 5 lines the settings are recorded, but loaded stays false.
				if (fileLines.size() < 5)
				{
					info.settingsLoaded = true;
					info.settingsCount = fileLines.size();
					info.settingsLines = fileLines;
				}
				else
				{
					// check the header line and the track settings lines
					String errorMessage;
					if (fileLines.size() == 0)
					{
						errorMessage = "Could not read session settings.";
					}
					else
					{
						String header = fileLines.get(0);
						// The header counts as valid only if it is non-null, has at least 5
						// characters and parseHeaderFlag accepts it.
						boolean headerValid = header != null && header.length() >= 5 ? FileUtils.parseHeaderFlag(header) : false;
						String trackErrors;
						if (fileLines.size() > 1)
						{
							trackErrors = null;
							// Checks each track line from index 1 on; every problem found is
							// appended after a newline, so trackErrors stays null when all lines
							// pass.
							for (int i = 1; i < fileLines.size(); i++)
							{
								String detail = Track2.describeCorruption(i, FileUtils.splitToMap(fileLines.get(i)));
								if (detail != null)
								{
									if (trackErrors == null)
										trackErrors = "\n" + detail;
									else
										trackErrors = trackErrors + "\n" + detail;
								}
							}
						}
						else
						{
							trackErrors = "\nCould not read tracksettings";
						}
						// A bad header puts a generic message in front of any track errors; a good
						// header leaves only the track errors, which may be null.
						if (!headerValid)
						{
							errorMessage = "Could not read session settings.";
							if (trackErrors != null)
								errorMessage = "Could not read session settings." + trackErrors;
						}
						else
						{
							errorMessage = trackErrors;
						}
					}
					// A null message means success; only failures keep the lines and the error,
					// for describe() to print.
					if (errorMessage == null)
					{
						info.settingsLoaded = true;
						info.settingsCount = fileLines.size();
						loaded = true;
					}
					else
					{
						info.settingsLoaded = true;
						info.settingsCount = fileLines.size();
						info.settingsLines = fileLines;
						info.settingsError = errorMessage;
					}
				}
			}
			else
			{
				// No properties.txt was listed, so the expected path is recorded as missing.
				info.propertiesPath = sessionFile.file.getPath() + "/properties.txt";
				info.propertiesExist = false;
			}
		}
		info.loaded = loaded;
		return loaded;
	}
	
	/**
	 * finds the properties file in a session folder and records the folder contents in the session info
	 */
	static File findSettingsFile(File folder, SessionInfo info)
	{
		// listFiles returns null if the folder cannot be read; then folderHasFiles is left
		// unchanged and zero tracks are recorded.
		File[] files = folder.listFiles();
		int nrTracks = 0;
		String filenames = "";
		File settingsFile = null;
		if (files != null && files.length > 0)
		{
			info.folderHasFiles = true;
			for (File f: files)
			{
				// Each name is followed by "_", e.g. "Track01.wav_properties.txt_".
				filenames += f.getName()+"_";
				if (f.getName().equals("properties.txt"))
				{
					info.propertiesPath = f.getPath();
					info.propertiesExist = f.exists();
					settingsFile = f;
				}
				else
				{
					// Counts entries named like "Track01.wav"; properties.txt never reaches this
					// check.
					if (f.getName().startsWith("Track0"))
					{
						info.tracksExist = true;
						nrTracks++;
					}
				}
			}
		}			
		info.tracksFound = nrTracks;
		info.filesList = filenames;	
		return settingsFile;
	}
	
	/**
	 * check folder, logging the status in the session info
	 */
	static boolean checkSessionFolder(File folder, String folderPath, SessionInfo info)
	{
		boolean status;
		if (folder == null)
		{
			status = false;
			if (folderPath==null || folderPath.equals("null"))
			{
				// no folder passed
				status = false;
			}
			else
			{
				File ifolder = FileUtils.toFile(folderPath);
				info.folderPath = ifolder.getPath();
				info.folderExists = ifolder.exists();
				info.folderWritable = ifolder.canWrite();
			}
		}
		else
		{
			info.folderPath = folder.getPath();
			info.folderExists = true;
			info.folderWritable = folder.canWrite();
			status = true;
		}
		return status;
	}

	/**
	 * Adds a file to the android media catalogue
	 */
	public static void scanMediaFile(File file, Context context)
	{
		try
		{
			// Switches to the application context when it can; if that throws, the given context
			// is kept.
			context = context.getApplicationContext();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			// Scan errors are printed and swallowed, and the completion callback does nothing, so
			// callers get no result.
			MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
				
				@Override
				public void onScanCompleted(String path, Uri uri) 
				{
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * create the first default session and report an error if that fails
	 */
	public final void createFirstSession(Session session, String tag, boolean showDialog,
			AudioEngine engine, LiveMixController controller)
	{
		createSessionFolder(session, tag, "Could not create first session", showDialog, engine, controller);
	}
		
	/**
	 * create a dir for a session. If this fails an alert is shown
	 * @param errorTitle - title shown in error report dialog
	 */
	public final void createSessionFolder(Session session, String tag, String errorTitle, boolean showOKDialogOnError, AudioEngine engine,
			LiveMixController controller)
	{
    	File newToSessionFolder = FileUtils.ensureDir(session.rootPath+"/"+tag);
    	
    	// A null result means the folder could not be made; the session's folder name is left
    	// unchanged.
    	if (newToSessionFolder == null)
    	{
    		String reason = "Failed to create a folder for the session.";
			String errorDetails = "Failed to create a folder for the session";
			errorDetails += "\nNew folder is null";
			
			SessionDialogs.reportSessionErrorDetails(errorTitle,  reason, errorDetails, session, controller.getContext());
    		return;
    	}
    	session.folderName = tag;
        session.loadNotes();
        // The longest length is reset to 0 before the tracks are loaded again.
        Track2.setLongestLength(0L);
        if (session.writeProperties(engine, controller.getContext())) 
        {
    		File settingsFile = FileUtils.toFile(session.getPropertiesPath());
        	ArrayList<String> lines = FileUtils.readLines(settingsFile);
        	// Fewer than 5 lines counts as a failed write, matching the threshold used by
        	// tryLoadSession.
        	if (lines.size() < 5) 
        	{
        		String reason = "Failed to get settings for the session.";
				String errorDetails = null;
				if (settingsFile != null )
				{
					errorDetails = "Failed to get settings for the session";
					errorDetails += "\nSettings path:"+settingsFile.getAbsolutePath()+" exists:"+settingsFile.exists()+" isDirectory:"+settingsFile.isDirectory()+" canWrite:"+newToSessionFolder.canWrite();
				}
				else
				{
					errorDetails = "Failed to get settings for the session";
					errorDetails += "\nSettings file is null";
				
				}
	    		SessionDialogs.reportSessionErrorDetails(errorTitle,  reason, errorDetails, session, controller.getContext());
	    		return;
        	}
        	scanMediaFile(settingsFile, controller.getContext());
        	String path = session.getFolderPath();
        	// Uses the same level + 1 line indexing as initSession.
        	for (Track2 track : engine.tracks)
        	{
        		track.load(lines.get(track.getLevel() + 1), path, engine);
        		track.prepareFile();
        	}
        	controller.showMessage(session.folderName);
    		// Track 0 is armed here whatever the loaded settings say.
    		engine.tracks.get(0).armed2 = true;
    		engine.updateViews();
    		controller.mainView.notifyChanged();
    		controller.reset();
    		// When the flag is set, showInitialSessionError runs after this successful load, with
    		// the current sessions list.
    		if (showOKDialogOnError) 
    		{
    			SessionDialogs.showInitialSessionError(session, controller, sessions);
    		}
    	}
	}
	
	/**
	 * try to load an existing session folder; if its settings file has at least 5 lines the session is loaded
	 */
	public final boolean tryLoadSession(Session session, String tag, AudioEngine engine,
			LiveMixController controller, SessionCreator creator)
	{
	    // Each call adds a new SessionInfo with index 1, so repeated failures make the list grow.
	    SessionInfo info = new SessionInfo();
		info.sessionIndex = 1;
    	if (sessions == null)
    		sessions = new ArrayList<SessionInfo>();
    	sessions.add(info);
    	
    	boolean result = false;
    	
    	ArrayList<String> lines = new ArrayList<String>();
		String folderPath = session.rootPath+"/"+tag;
		File folder = FileUtils.existingDir(folderPath);
		
		
		// A missing folder comes through as null, which makes this false but still records the
		// path's status.
		boolean status = SessionCreator.checkSessionFolder(folder, folderPath, info); 
		if (status)
		{
			File settingsFile = findSettingsFile(folder, info);
			if (settingsFile != null) 
			{
				lines.addAll(FileUtils.readLines(settingsFile));
				result = lines.size() >= 5;
				info.settingsLoaded = true;
				info.settingsCount = lines.size();
			}
			else
			{
				info.propertiesPath = folder.getPath() + "/properties.txt";
				info.propertiesExist = false;
			}
		}
		info.loaded = result;
		if (result)
		{
			// Clearing the list before finishSessionCreate means its autoSave report is skipped.
			// Passing true as isFirstSession also skips the timestamp write.
			sessions = null;
    	
			creator.finishSessionCreate(tag, lines,
					engine, controller, session, true);
		}
		return result;
	}
}
