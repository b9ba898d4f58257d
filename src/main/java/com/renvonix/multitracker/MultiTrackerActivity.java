package com.renvonix.multitracker;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.ServerManagedPolicy;
import com.renvonix.multitracker.a.AudioSettings;
import com.renvonix.multitracker.a.SampleRateChecker;
import com.renvonix.multitracker.a.Track;
import com.renvonix.multitracker.a.TrackMixer;
import com.renvonix.multitracker.b.MainPanel;
import com.renvonix.multitracker.b.PanelFactory;
import com.renvonix.multitracker.b.a.MixerPanel;
import com.renvonix.multitracker.c.DialogHelper;
import com.renvonix.multitracker.d.MetronomeSource;
import com.renvonix.multitracker.d.RecordingEngine;
import com.renvonix.multitracker.edit.EditActivity;
import com.renvonix.multitracker.edit.EditPaths;
import com.renvonix.multitracker.export.ExportActivity;
import com.renvonix.multitracker.file.FolderUtils;
import com.renvonix.multitracker.file.ShowMediaFolderActivity;
import com.renvonix.multitracker.file.StorageUtils;
import com.renvonix.multitracker.importing.ImportFileTask;
import com.renvonix.multitracker.importing.ImportTask;
import com.renvonix.multitracker.info.InfoActivity;
import com.renvonix.multitracker.session.ImportCancelListener;
import com.renvonix.multitracker.session.ImportThread;
import com.renvonix.multitracker.session.OpenSessionActivity;
import com.renvonix.multitracker.session.OptionsDialog;
import com.renvonix.multitracker.session.ProjectsDialog;
import com.renvonix.multitracker.session.SessionManager;
import com.renvonix.multitracker.session.SessionState;
import com.renvonix.multitracker.session.SyncTestRunnable;
import com.renvonix.multitracker.sync.AlignActivity;
import com.renvonix.multitracker.sync.FixSyncActivity;
import com.renvonix.multitracker.sync.SyncDefaults;
import com.renvonix.multitracker.ui.PanelSwitcher;
import com.renvonix.multitracker.ui.RenameView;
import com.renvonix.multitracker.ui.UiUtils;

import java.io.File;
import java.util.HashMap;

public class MultiTrackerActivity extends Activity {
    public static int screenFrameRate;
    private static boolean newMediaFolder = false;
    public static boolean skipLicenseCheck = false;
    public static String storageRoot;
    public static int defaultSampleRate = 44100;
    public AudioSettings audioSettings;

    public static String customParentFolderKey = "customParentFolder";
    public static String currentFolderStorageKey = "currentFolderStorage";
    public static String folderStorageKey = "folderStorage";
    /**
     * The stored key spelling differs from the field name. Changing the string would orphan values
     * already saved under it.
     */
    public static String lastSuccessfulParentPathKey = "lastSuccesfulParentPath";
    public TrackMixer audioEngine;
    public SessionManager sessionManager;
    public MainPanel mainPanel;
    public MixerPanel mixerPanel;
    public boolean nonStandardScreen;
    public int screenSw720dpPort;
    public int screenSw600dpPort;
    public boolean pendingWelcome;
    public boolean landscape;
    public int screenSize;
    public boolean restartPending;
    private boolean firstResume;
    String versionKey;
    private int versionCode;
    public boolean sessionReady;

    /**
     * storageRoot is set in onCreate. Called before that, the string concatenation gives a path
     * starting with "null".
     */
    public static String getAppFolder() {
        return storageRoot + getAppFolderPath();
    }
    public static String getStorageRoot() {
        return storageRoot;
    }
    public static String getAppFolderName() {
        return "J4TMultiTracker";
    }
    public static String getAppFolderPath() {
        return "/" + "J4TMultiTracker";
    }
    public static String getMediaFolder() {
        // The folder name depends on newMediaFolder. onCreate resets it to false, and only
        // enableNewMediaLayout sets it; getMediaFolderLegacy always uses MEDIA.
        String mediaFolderName = newMediaFolder ? "MEDIA_NEW" : "MEDIA";
        return getAppFolder() + "/" + mediaFolderName;
    }

    public static String getMediaFolderLegacy() {
        return getAppFolder() + "/MEDIA";
    }

    public static void enableNewMediaLayout() {
        newMediaFolder = true;
    }

    public static boolean isNewMediaLayout() {
        return newMediaFolder;
    }

    public static String getExportFolder() {
        return getAppFolder() + "/Export";
    }

    public static String getAppRootFolder() {
        return getAppFolder();
    }

    public static String getSessionsFolder() {
        return getAppFolder() + "/SESSIONS";
    }

    private boolean returningFromSettings;
    private boolean paused;
    private boolean showStartSession;
    private int pendingTrackIndex;
    private Intent pendingImportIntent;
    private boolean hasPendingImport;
    private long lastSyncTestTime;
    private boolean hasExistingEdits;
    private boolean exitPending;
    private boolean hasPendingExport;
    private Intent pendingExportIntent;
    private boolean sampleRateInitOk;
    private boolean syncTestRunning;
    private String savedSessionTitle;
    private int savedSampleRate;
    private boolean noSessionFolder;
    private boolean showWelcome;
    private boolean showInfoDialog;
    private boolean showAllChanges;
    private boolean showOnlyLatestChanges = false;
    private boolean alignRequested;
    RenameView renameField;

    private void updateScreenLayout() {



        // A screen is non-standard when its screen resource matches neither the default nor the
        // landscape value. applyFixedOrientation uses the same test, inverted.
        this.nonStandardScreen = getResources().getInteger(R.integer.screen) != getResources().getInteger(R.integer.screen_default)
                && getResources().getInteger(R.integer.screen) != getResources().getInteger(R.integer.screen_landscape);
        this.screenSw720dpPort = getResources().getInteger(R.integer.screen_sw720dp_port);
        this.screenSw600dpPort = getResources().getInteger(R.integer.screen_sw600dp_port);
        this.landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        this.screenSize = getResources().getInteger(R.integer.screen);
        // Everything is rebuilt from scratch. The main panel must exist before the mixer panel is
        // handed to it.
        this.mainPanel = (MainPanel) PanelFactory.create(this, 1);
        FrameLayout outerLayout = (FrameLayout) findViewById(R.id.outermost_container);
        // Drops the views of a previous layout before the new main panel is added.
        outerLayout.removeAllViews();
        outerLayout.addView(mainPanel.rootView);
        this.mixerPanel = (MixerPanel) PanelFactory.create(this, 2);
        mainPanel.setMixerPanel(mixerPanel);
        // Once a session is ready, the start-session dialog is recreated for the new layout.
        if (this.sessionReady) {
            currentDialog.dismiss();
            DialogHelper.createSession(this);
        }
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       if(requestCode == 12){
    	   if (resultCode == RESULT_OK) {
    		    try {
   				  // Results arrive before onResume runs, so the import is only recorded here and
   				  // carried out from onResume once the engine and session are running again.
   				  pendingImportIntent = data;
   				  hasPendingImport = true;
   				  pendingTrackIndex = sessionManager.selectedIndex;
    		    } catch (Exception e) {
    		    	e.printStackTrace();
    		    }
    		}
       } else if (requestCode == 14){
    		if (resultCode == RESULT_OK) {
    			try {
    				  // As with the import result, onResume picks up the stored intent; it stays
    				  // pending while an earlier branch there takes precedence.
    				  hasPendingExport = true;
    				  pendingExportIntent = data;
   			    } catch (Exception e) {
 			    	e.printStackTrace();
 			    }
    		} 
    	} else if (requestCode == 15){
    		if (resultCode == RESULT_OK) {
    		    attachTrack(sessionManager.currentTrack());
    		    mainPanel.goBack();
    		} 
    	} 
    }
 
	@Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        this.firstResume = true;
        newMediaFolder = false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
        boolean hasUsedBefore = preferences.getBoolean( "hasUsedThisVersionBefore", false );
        String defaultRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Only the first launch of this version chooses the storage root; later launches reuse the
        // stored one.
        if ( hasUsedBefore )
        {
            storageRoot = preferences.getString( currentFolderStorageKey, defaultRoot );
            StorageUtils.createFolders();
        } else
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean( "hasUsedThisVersionBefore", true );
            // The flag is committed first, so a failure below still counts this launch as used.
            editor.commit();
            // Both branches use the default root. Folders are created up front only if an app
            // folder is already there.
            if ( checkAppFolderExists() )
            {
                storageRoot = defaultRoot;
                StorageUtils.createFolders();
            } else
            {
                storageRoot = defaultRoot;
            }

            editor.putString( currentFolderStorageKey, storageRoot );
            editor.commit();
        }
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        applyFixedOrientation( this );
        applyStatusBar( this );
        setContentView( R.layout.mainview );

        // License checking is skipped for the amazon_app build resource and when skipLicenseCheck
        // is set.
        if ( !getResources().getBoolean(R.bool.amazon_app) && !skipLicenseCheck ) {
            // placeholder salt; the app's own random bytes belong here
            byte[] salt = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            this.licenseChecker = new LicenseValidator(this, salt);
            LicenseValidator validator = this.licenseChecker;
            validator.active = true;
            SharedPreferences licensePreferences = PreferenceManager.getDefaultSharedPreferences( validator.context );
            SharedPreferences.Editor licenseEditor = licensePreferences.edit();
            // A stored time of 0 means this is the first run. The current time is stored, and no
            // check is prepared on this launch.
            validator.firstRunTime = licensePreferences.getLong( "granada", 0L );
            if ( validator.firstRunTime > 0L )
            {
                // the license is only checked once a day has passed since the first run
                if ( !licensePreferences.getBoolean( "googoogjoob", false )
                        && System.currentTimeMillis() > validator.firstRunTime + 86400000L )
                {
                    validator.callback = new LicenseCallback( validator );
                    String name = validator.getClass().getName();
                    validator.prefKeys = new HashMap<>();
                    validator.prefKeys.put( name, name + "01" );
                    validator.checker = new LicenseChecker( validator.context,
                            new ServerManagedPolicy( validator.context,
                            new AESObfuscator( LicenseValidator.salt, validator.context.getPackageName(), new DeviceIdHolder( validator ).deviceId ) ),
                            "YOUR_BASE64_PUBLIC_KEY" );
                    // The check itself is started from onWindowFocusChanged.
                    validator.needsCheck = true;
                }
            } else
            {
                licenseEditor.putLong( "granada", System.currentTimeMillis() );
                licenseEditor.commit();
            }
        }

        SharedPreferences.Editor preferenceEditor = preferences.edit();
        this.sampleRateInitOk = true;
        // One-time reset guarded by "resetTheAudioSettingsv2". The stored per-class sample rate is
        // set to -1 once, and the flag stops it from happening again.
        if ( !preferences.getBoolean( "resetTheAudioSettingsv2", false ) )
        {
            preferenceEditor.putInt( this.getClass().getName() + "sampleRate", -1 );
            preferenceEditor.putBoolean( "resetTheAudioSettingsv2", true );
            preferenceEditor.commit();
        }

        defaultSampleRate = Integer.parseInt( preferences.getString( "defsamplerate", "" + defaultSampleRate ) );
        // -1 means no rate has been probed yet. The probe result is stored even when it is -1, so
        // a failed probe is retried on the next launch.
        if ( preferences.getInt( "defaultSamplerate", -1 ) == -1 )
        {
            int requestedRate = defaultSampleRate;
            this.audioSettings = SampleRateChecker.resolve(this, this.getClass().getName(), requestedRate);
            int resolvedRate = this.audioSettings.sampleRate;
            preferenceEditor.putInt( "defaultSamplerate", resolvedRate );
            if ( resolvedRate != -1 )
            {
                defaultSampleRate = resolvedRate;
                preferenceEditor.putString( "defsamplerate", "" + defaultSampleRate );
            }

            preferenceEditor.commit();
        } else
        {
            this.audioSettings = AudioSettingsLoader.load( this, this.getClass().getName() );
        }

        AudioSettings audioSettings = this.audioSettings;
        // usesMotorolaMic is true only for motorola-made models whose names start with one of the
        // four prefixes below.
        boolean isMotorolaDevice = false;
        String deviceModel = Build.MODEL;
        String deviceMake = Build.MANUFACTURER;
        if ( deviceMake != null && deviceModel != null )
        {
            if ( deviceMake.equals( "motorola" ) )
            {
                if ( deviceModel.startsWith( "XT102" ) )
                {
                    isMotorolaDevice = true;
                } else if ( deviceModel.startsWith( "XT103" ) )
                {
                    isMotorolaDevice = true;
                } else if ( deviceModel.startsWith( "XT104" ) )
                {
                    isMotorolaDevice = true;
                } else if ( deviceModel.startsWith( "XT830c" ) )
                {
                    isMotorolaDevice = true;
                }
            }
        }

        audioSettings.usesMotorolaMic = isMotorolaDevice;
        
        // If no usable rate or bit depth was found, recording falls back to 11025 Hz.
        // sampleRateInitOk records the failure, and saveState persists it.
        if ( this.audioSettings.sampleRate == -1 || this.audioSettings.bitsPerSample == -1 )
        {
            this.sampleRateInitOk = false;
            this.audioSettings.sampleRate = 11025;
        }
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        // Stereo is kept only if SampleRateChecker accepts two channels with the current settings.
        // Otherwise, or when mono is preferred, one channel is used. This also runs on each
        // resume, so a changed preference takes effect.
        configureChannels( preferences );
        this.hasMediaFolder = FolderUtils.exists( getAppFolder() );

        // Without a sessions folder, setup stops here. audioEngine, sessionManager and the panels
        // stay null, onResume skips its work and onPause finishes the activity.
        if ( FolderUtils.findFolder( this, getSessionsFolder(), false ) == null )
        {
            this.noSessionFolder = true;
            DialogHelper.showNoStorageDialog( (Context) this );
            return;
        }

        this.audioEngine = new TrackMixer( this );
        // sessionManager is the engine's own instance.
        this.sessionManager = this.audioEngine.sessionManager;
        handleVersionUpgrade( preferences, preferenceEditor );
        if ( this.showWelcome )
        {
            preferenceEditor.putBoolean( "mNewSync", true );
            preferenceEditor.putBoolean( "minRec", true );
            preferenceEditor.commit();
        }

        updateScreenLayout();
    }

    public boolean hasMediaFolder;
    private Dialog currentDialog;
	int currentSampleRate;
	int pendingSampleRate;
	
	@Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean success = false;
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                mainPanel.goBack();
                success = true;
                break;
            default:
                success = false;
                break;
        }
        // Menu ids are checked after the switch, and a match here overrides its result.
        if ( item.getItemId() == R.id.menu_projects )
        {
            new ProjectsDialog( this ).show();
            success = true;
        } else if ( item.getItemId() == R.id.menu_settings )
        {
            openSettings();
            success = true;
        } else if ( item.getItemId() == R.id.menu_options )
        {
            new OptionsDialog( this ).show();
            success = true;
        }
        return success;
    }
    
    @Override
	public void onBackPressed() {
		// While the rename field is open, Back keeps the typed text as the search text, hides the
		// keyboard and closes the field instead of navigating.
		if (renameField != null) {
			String str = renameField.input.getText().toString();
			sessionManager.searchText = str;
			if (renameField != null) {
				RenameView field = renameField;
				((InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(field.input.getWindowToken(), 0);
			}
			if (renameField != null)
				renameField.setVisibility(8);
			renameField = null;
		} else {
			// At the top level the panel may still consume Back. Otherwise exitPending makes
			// onPause shut the app down.
			if (this.mainPanel.isAtTop()) {
				if (mainPanel != null
						&& this.mainPanel.consumeBack()) {
					return;
				}
				this.exitPending = true;
				super.onBackPressed();
			} else {
				this.mainPanel.goBack();
			}
		}
	}

    public final void clearStartSessionDialog()
    {
        this.showStartSession = false;
        this.currentDialog = null;
    }

    /**
     * Advances the dialog chain: 0 and 1 lead to dialog 2, 2 to 3, 3 to 4. Ids 4 to 7 end the
     * chain by clearing every show flag, and 5 and 6 then open the editor if edits were left open.
     * For 0, a pending saveNewSession is only cleared.
     */
    public final void handleActionResult(int dialogId)
    {
        if ( dialogId == 0 )
        {

            if ( this.sessionManager.saveNewSession )
            {
                this.sessionManager.saveNewSession = false;
            } else
            {
                DialogHelper.create( this, 2 );
            }
        } else if ( dialogId == 1 )
        {
            DialogHelper.create( this, 2 );
        } else if ( dialogId == 2 )
        {
            DialogHelper.create( this, 3 );
        } else if ( dialogId == 3 )
        {
            DialogHelper.create( this, 4 );
        } else if ( dialogId == 4 )
        {
            this.showWelcome = false;
            this.showInfoDialog = false;
            this.showAllChanges = false;
            this.showOnlyLatestChanges = false;
            this.showStartSession = false;
            if ( !this.sampleRateInitOk )
            {

            }
        } else if ( dialogId == 5 )
        {
            this.showWelcome = false;
            this.showInfoDialog = false;
            this.showAllChanges = false;
            this.showOnlyLatestChanges = false;
            this.showStartSession = false;
            this.sampleRateInitOk = true;
            if ( this.hasExistingEdits )
            {
                this.hasExistingEdits = false;
                openEditor( this.sessionManager.currentTrack().index, true );
            } else if ( !this.showStartSession && !this.sampleRateInitOk )
            {

            }
        } else if ( dialogId == 6 )
        {
            this.showWelcome = false;
            this.showInfoDialog = false;
            this.showAllChanges = false;
            this.showOnlyLatestChanges = false;
            this.showStartSession = false;
            if ( this.hasExistingEdits )
            {
                this.hasExistingEdits = false;
                openEditor( this.sessionManager.currentTrack().index, true );
            }
        }
        if ( dialogId == 7 )
        {
            this.showWelcome = false;
            this.showInfoDialog = false;
            this.showAllChanges = false;
            this.showOnlyLatestChanges = false;
            this.showStartSession = false;
        }
    }

	  
	 public final void openEditor(int trackIndex, boolean showResume){	 
	      // EditActivity reads the engine from this static field, so it is set before the activity
	      // starts.
	      TrackMixer.current = this.audioEngine;
	      TrackMixer.current.selectTrack(trackIndex, true);
	      Intent intent = new Intent(this, EditActivity.class);
	      // 65536 is Intent.FLAG_ACTIVITY_NO_ANIMATION.
	      intent.setFlags(65536);
	      intent.putExtra("selectedTrack", trackIndex);
	      intent.putExtra("mustShowResumeMessage", showResume);

	      startActivity(intent);
	}

	  /**
	   * Without a mixer panel, one is built and handed to the main panel. The track itself is only
	   * added when a panel already exists.
	   */
	  public final void attachTrack(Track track)
	  {
	    if (this.mixerPanel != null) {
	      this.mixerPanel.addTrack(track); 
	      return;
	    }	 
	    this.mixerPanel = (MixerPanel) PanelFactory.create( this, 2 );
	      this.mainPanel.setMixerPanel( this.mixerPanel ); 
	  }	

	  public final void setSearchText( String text )
	  {
	    this.mainPanel.setSearch( text );
	  }
	  
	  public final void resetMainPanel(){
		  MainPanel panel = this.mainPanel;
		  panel.listInvalidated = true;
		  panel.listPosition = -1;
	  }

	  public final void openExport(int trackIndex){		  
		  Intent intent = new Intent(this, ExportActivity.class);
		  intent.putExtra("sessionName", this.sessionManager.sessionTitle);
		  intent.putExtra("defaultName", this.sessionManager.defaultName);
		  intent.putExtra( "selectedTrack", trackIndex );
		  
		  // A negative index leaves out the track name.
		  if ( trackIndex >= 0 )
		  {
				intent.putExtra("selectedTrackName", this.audioEngine.tracks[trackIndex].displayName);		    
		  }
		  
		  // Request code 14 is recorded in onActivityResult and completed in onResume.
		  startActivityForResult( intent, 14 );
	  }
	  
	  public final void setPanelReady(){
		  this.mainPanel.switcher.ready = true;
	  }

	  public final void onSampleRateChanged(int changed)
	  {
	    // The engine rate is switched only for an argument of 0 and a pending rate that differs
	    // from the current one. The track is re-attached and the session refreshed either way.
	    if ((changed == 0) && (this.pendingSampleRate != this.currentSampleRate))
	    {
	      this.audioEngine.setSampleRate(this.pendingSampleRate, true);
	      Toast.makeText(this, getString(R.string.changedsamplerate) + this.pendingSampleRate, 1).show();
	    }
	    attachTrack(this.sessionManager.currentTrack());
	    this.sessionManager.refresh();
	  }
	  
	private static boolean checkAppFolderExists() {

		try {
			String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

			String defaultappfolderpath = externalPath + getAppFolderPath();

			// check if the app folder already exists
			File f = new File(defaultappfolderpath);

			// folder found
			if (f.exists() && f.isDirectory())
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	  
	 /**
	  * Stops playback and switches to a temporary "SyncTest" session. It records one looped
	  * metronome pass on track 0 at 120 BPM, restores the recorder settings and opens
	  * FixSyncActivity. Every recorder field changed below has a saved copy that is restored
	  * afterwards.
	  */
	 public final void runSyncTest()
	  {
	    try
	    {
	      this.audioEngine.stop();
	      long resetTime = System.currentTimeMillis();

	      // Polls every 50 ms for the engine to reach state 0, and gives up silently after 3
	      // seconds.
	      while (this.audioEngine.state != 0)
	      {
	        AudioSettingsLoader.pause(50L);
	        if (System.currentTimeMillis() > resetTime + 3000L)
	          return;
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	      return;
	    }

	      // A call within 2.5 seconds of the previous test or resume is ignored.
	      if (System.currentTimeMillis() < this.lastSyncTestTime + 2500L)
	        return;

	      this.lastSyncTestTime = System.currentTimeMillis();
	      // Kept so saveState stores the user's session title and rate, not those of the temporary
	      // session, while syncTestRunning is set.
	      this.savedSessionTitle = this.sessionManager.sessionTitle;
	      this.savedSampleRate = this.audioSettings.sampleRate;
	      this.syncTestRunning = true;
	      SessionManager manager = this.sessionManager;
	      StorageUtils.save(manager.context, manager.audioSettings, manager);
	      if (manager.useSyncTestSession) {
	        manager.syncFinished = false;
	        manager.progressDialog = new ProgressDialog(manager.context);
	        manager.clearTracks();
	        manager.searchText = "";
	        Track.setPlayPosition(0L);
	        manager.sessionTitle = "SyncTest";
	        manager.createSession("SyncTest");
	        manager.context.runOnUiThread(new SyncTestRunnable(manager));
	        if (manager.progressDialog != null) {
	          manager.progressDialog.dismiss();
	        }
	        manager.syncFinished = true;
	      }


	      this.lastSyncTestTime = System.currentTimeMillis();

	// Waits up to 3 seconds for the session switch to report finished, then continues regardless.
	while ( !this.sessionManager.syncFinished )
	{
	  AudioSettingsLoader.pause( 50L );
	  if ( System.currentTimeMillis() > this.lastSyncTestTime + 3000L )
		  break;
	}

	      this.lastSyncTestTime = System.currentTimeMillis();

	      // record one metronome pass on the first track, then restore the recorder state
	      this.sessionManager.selectIndex(0);
	      Track track = (Track) this.sessionManager.tracks.get(0);
	      RecordingEngine engine = this.sessionManager.engine.recorder;
	      engine.savedRecordEnabled = engine.recordEnabled;
	      engine.prepare();
	      engine.recordEnabled = true;
	      engine.selectTrack(0);
	      engine.savedPlayEnabled = engine.playEnabled;
	      engine.playEnabled = false;
	      engine.savedOverdub = engine.overdub;
	      engine.overdub = false;
	      engine.savedLoop = engine.loop;
	      engine.loop = true;
	      engine.savedMute = engine.mute;
	      engine.mute = false;
	      engine.savedMode = engine.mode;
	     engine.mode = RecordingEngine.DEFAULT_MODE;
	      engine.savedBpm = engine.channels[0].tempo;
	      engine.countIn = false;
	      MetronomeSource metronome = engine.metronome;
	      metronome.active = true;
	      if (metronome.recorder.audioSettings.sampleRate < 44100)
	        metronome.clicks = MetronomeSource.load(1);
	      else
	        metronome.clicks = MetronomeSource.load(3);
	      if (metronome.clicks != null)
	        metronome.clickLength = metronome.clicks.length;
	      engine.channels[0].setTempo(120);
	      // Half a second of samples is one beat at 120 BPM: 0.5 × 44100 = 22050 samples.
	      engine.metronome.setDelay((int)(0.5F * engine.audioSettings.sampleRate));
	      engine.selectTrack(0);
	      engine.metronome.beatType = 3;
	      track.record(engine);
	      track.finish();
	      engine.stop();
	      engine.recordEnabled = engine.savedRecordEnabled;
	      engine.selectTrack(0);
	      engine.mode = engine.savedMode;
	      engine.playEnabled = engine.savedPlayEnabled;
	      engine.loop = engine.savedLoop;
	      engine.overdub = engine.savedOverdub;
	      engine.mute = engine.savedMute;
	      engine.metronome.active = false;
	      engine.channels[0].setTempo(engine.savedBpm);
	      // Restores the beat spacing for the saved tempo: samples per beat = 60 / BPM × sample
	      // rate, e.g. 60 / 100 × 44100 = 26460.
	      engine.metronome.setDelay((int)(60.0F / engine.savedBpm * engine.audioSettings.sampleRate));
	      engine.refresh();
	      this.sessionManager.selectIndex(0);
	      this.lastSyncTestTime = System.currentTimeMillis();

	      runOnUiThread(new SyncDoneRunnable(this));
	      TrackMixer.current = this.audioEngine;
	      startActivity(new Intent(this, FixSyncActivity.class));
	  }
	  
	 public final void recordTrack(int trackIndex) {
		    this.sessionManager.record(trackIndex, true);
		  }
	 
	 private void showWelcomeDialogs() {
		    if (this.pendingWelcome) {
		      this.pendingWelcome = false;
		      this.currentDialog = DialogHelper.create(this, 4);
		      this.showInfoDialog = true;
		    } else {
		      if (this.showAllChanges)
		        this.currentDialog = DialogHelper.create(this, 5);
		      else if (this.showOnlyLatestChanges) {
		        this.currentDialog = DialogHelper.create(this, 6);
		      } else {
		        try {
		          this.currentDialog = DialogHelper.create(this, 0);
		        } catch (Exception e) {
		          e.printStackTrace();
		        }
		      }
		      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		      SharedPreferences.Editor editor = sharedPreferences.edit();
		      // Marks this version's dialogs as shown. The pendingWelcome branch does not write
		      // it.
		      editor.putBoolean(this.versionKey, true);
		      editor.commit();
		    }
		  }

		  public final void openMediaFolder()
		  {
		    startActivityForResult(new Intent(this, ShowMediaFolderActivity.class), 2);
		  }

		  public final void startAlignment()
		  {
		    if (this.audioEngine.state != 0) {
		      this.audioEngine.stop();
		    } else {
		      this.alignRequested = true;
		      TrackMixer.current = this.audioEngine;
		      startActivity(new Intent(this, AlignActivity.class));
		    }
		  }

		  public final void openInputLevel() {
		    TrackMixer.current = this.audioEngine;
		    startActivity(new Intent(this, InputLevelActivity.class));
		  }

		  public final void openSessions() {
		    Intent intent = new Intent(this, OpenSessionActivity.class);
		    // OpenSessionActivity reads the session manager from this static field.
		    SessionState.manager = this.audioEngine.sessionManager;
		    // When this returns OK with request code 15, the current track is re-attached and the
		    // main panel goes back.
		    startActivityForResult(intent, 15);
		  }

		  public final void openInfoActivity() {
		    Intent intent = new Intent(this, InfoActivity.class);
		    intent.putExtra("type", 0);
		    startActivity(intent);
		  }

		  public final void openChangelog() {
		    Intent intent = new Intent(this, InfoActivity.class);
		    intent.putExtra("type", 1);
		    startActivity(intent);
		  }

		  public final void openSettings() {
			  try {
			      Intent intent = new Intent( this, EditPreferencesActivity.class );
			      intent.putExtra( "activity", this.getClass().getSimpleName() );
			      this.returningFromSettings = true;
			      startActivity( intent );
			    } catch ( Exception e ) {
			      e.printStackTrace();
			    }
			  }

		  private void shutdownApp()
		  {
		      if (this.licenseChecker != null)
		        this.licenseChecker.stop();
		      this.audioEngine = null;
		      TrackMixer.current = null;
		      UiUtils.reset();
		      this.sessionManager = null;
		      Process.killProcess(Process.myPid());
		      try
		      {
		        File file = getCacheDir();
		        if ((file != null) && (file.isDirectory()))
		          StorageUtils.deleteRecursive(file);
		      } catch (Exception exception1) {
		      }
		  }

		  @Override
		  public void onConfigurationChanged(Configuration newConfig) {
		    super.onConfigurationChanged(newConfig);
		    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		    // While the preference is "2", the orientation just reached is stored as "1" for
		    // landscape or "0" otherwise, so it is no longer "2" afterwards.
		    if (Integer.parseInt(sharedPreferences.getString("fixedOrientation", "2")) == 2) {
		      boolean fixedOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		      SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		      String rotation;
		      if (fixedOrientation) {
		        rotation = "1";
		      } else {
		        rotation = "0";
		      }
		      preferenceEditor.putString("fixedOrientation", rotation);
		      preferenceEditor.commit();
		    }
		    // Cached UI values are dropped before the panels are rebuilt for the new
		    // configuration.
		    UiUtils.reset();
		    updateScreenLayout();
		    
		    this.mainPanel.showTrack( this.sessionManager.currentTrack() );
		    this.attachTrack( this.sessionManager.currentTrack() );
		    
		    MixerPanel mixerPanel2 = this.mixerPanel;
		      if (mixerPanel2.trackList == null) {
		        mixerPanel2.loadTracks();
		      }

		      // The old dialog belongs to the previous layout, so an open info or start-session
		      // dialog is dismissed and shown again.
		      if (this.currentDialog != null) {
		        if (this.showInfoDialog) {
		          this.currentDialog.dismiss();
		          showWelcomeDialogs();
		        } else if (this.showStartSession) {
		          this.currentDialog.dismiss();
		          this.currentDialog = DialogHelper.createSession(this);
		        }
		      }

	  }

	  /**
	   * Normalizes the stored "fixedOrientation" preference and applies it; 999 stands for an
	   * unset preference. 3 is always rewritten to 2. On standard screens, 0 and unset become 0;
	   * on other screens, unset becomes 2.
	   */
	  public static void applyFixedOrientation(Activity activity) {
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		    boolean standardScreen = (activity.getResources().getInteger(R.integer.screen) == activity.getResources().getInteger(R.integer.screen_default))
		        || (activity.getResources().getInteger(R.integer.screen) == activity.getResources().getInteger(R.integer.screen_landscape));
		    int orientationValue = Integer.parseInt(prefs.getString("fixedOrientation", "999"));
		    if (!standardScreen) {
		      switch (orientationValue) {
		      case 2:
		      case 3:
		        SharedPreferences.Editor landscapeEditor = prefs.edit();
		        landscapeEditor.putString("fixedOrientation", "2");
		        landscapeEditor.commit();
		        orientationValue = 2;
		        break;
		      case 999:
		        SharedPreferences.Editor defaultEditor = prefs.edit();
		        defaultEditor.putString("fixedOrientation", "2");
		        defaultEditor.commit();
		        orientationValue = 2;
		        break;
		      }
		    } else {
		      switch (orientationValue) {
		        case 2:
		        case 3:
		          SharedPreferences.Editor landscapeEditor = prefs.edit();
		          landscapeEditor.putString("fixedOrientation", "2");
		          landscapeEditor.commit();
		          orientationValue = 2;
		          break;
		        case 0:
		        case 999:
		          SharedPreferences.Editor portraitEditor = prefs.edit();
		          portraitEditor.putString("fixedOrientation", "0");
		          portraitEditor.commit();
		          orientationValue = 0;
		          break;
		      }
		    }
		    
		    // Values passed to setRequestedOrientation follow ActivityInfo's SCREEN_ORIENTATION
		    // constants: 1 portrait, 5 nosensor, 2 user. A stored value with no case here, such as
		    // "1" written by onConfigurationChanged, ends up as 0, which is landscape.
		    int targetOrientation = 0;
		    switch (orientationValue) {
		      case 0:
		        targetOrientation = 1;
		        break;
		      case 2:
		        targetOrientation = 5;
		        break;
		      case 3:
		        targetOrientation = 2;
		        break;
		    }
		    activity.setRequestedOrientation(targetOrientation);
		  }
		  
		  /**
		   * Acts only when the switcher is on page 3.
		   */
		  public final void setHomeItem() {
		    if ((this.mainPanel != null) && 
		      (this.mainPanel.switcher != null) && 
		      (this.mainPanel.switcher.page == 3)) {
		      this.mainPanel.switcher.setItem(0);
		    }
		  }
		  
		  /**
		   * false while mainPanel or its switcher is not built yet.
		   */
		  public final boolean isPanelShowing() {
		    boolean result = false;
		    if (this.mainPanel != null) {
		      if (this.mainPanel.switcher != null) {
		        result = this.mainPanel.switcher.isOpen();
		      }
		    }

		    return result;
		  }
		  
		  private LicenseValidator licenseChecker;
		  
		  private static long getFreeSpaceMb() {
			    long result;
			    try {
			      StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
			      double freeBlocks = (double) statFs.getAvailableBlocks();
			      // Bytes divided by 1024 and then by 1000. For example 250,000 free blocks of
			      // 4096 bytes is 1,024,000,000 bytes, giving 1,000,000 and then 1000.
			      result = (int) (((double) (statFs.getBlockSize()) * freeBlocks) / 1024) / 1000;
			    } catch (Exception exception) {
			      exception.printStackTrace();
			      // -1 signals that storage could not be queried; onResume checks for a negative
			      // value.
			      result = -1;
			    }
			    return result;
			  }
		  
			private void configureChannels(SharedPreferences preferences) {
				boolean prefersStereo = preferences.getBoolean("isStereo", true);
				if (prefersStereo) {
					this.audioSettings.setChannels(2);
					if (SampleRateChecker.verify(this.audioSettings)) {
						return;
					}
				}
				this.audioSettings.setChannels(1);
			}

			/**
			 * versionKey becomes "versionCode" followed by the package version code, e.g.
			 * "versionCode41". If the package lookup fails, it stays "versionCode". A missing key
			 * means this version has not shown its start dialogs yet.
			 */
			private void handleVersionUpgrade(SharedPreferences preferences, SharedPreferences.Editor editor) {
				this.showInfoDialog = false;
				this.versionKey = "versionCode";
				try {
					PackageManager packageManager = getPackageManager();
					PackageInfo packageInfo = packageManager.getPackageInfo(
							getPackageName(), 0);
					this.versionCode = packageInfo.versionCode;
					this.versionKey += versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (!preferences.contains(this.versionKey)) {
					this.showInfoDialog = true;
					if (this.versionKey.equals("versionCode40")) {
						editor.putString("lastUsedExportFolder", getMediaFolder());
						editor.commit();
					}
					this.showWelcome = true;
					if (!this.hasMediaFolder) {
						// Any stored key from an earlier version code, or an existing app folder,
						// marks an upgrade. An upgrade shows the change list instead of the
						// welcome.
						for (int i = this.versionCode; i > 0; i--) {
							if (preferences.contains("versionCode" + i)) {
								this.showAllChanges = true;
								this.showWelcome = false;
								break;
							}
						}
					} else {
						this.showAllChanges = true;
						this.showWelcome = false;
					}
					if (this.showWelcome) {
						editor.putBoolean("mNewSync", true);
						editor.putBoolean("minRec", true);
						editor.commit();
					}
				}
			}  
			public static void applyStatusBar(Activity activity) {
			    boolean showStatusBar = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("statusbar", true);
			    if (showStatusBar) {
			      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			    } else {
			      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			    }
			  }
			@Override
			  public void onResume() {
			    super.onResume();
			    this.paused = false;
			    if (!this.noSessionFolder) {
			      this.hasExistingEdits = false;
			      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			      if (this.returningFromSettings) {
			        applyFixedOrientation(this);
			        applyStatusBar(this);
			      }
			      this.returningFromSettings = false;
			      screenFrameRate = Integer.parseInt(sharedPreferences.getString("screenFrameRate", "2"));
			      this.mainPanel.useRecSelect = sharedPreferences.getBoolean("mUsingRecSelect", true);
			      if (this.mixerPanel != null) {
			        this.mixerPanel.pendingItem = null;
			      }
			      if ((this.mainPanel.switcher != null)
			    	      && (this.mainPanel.pageHolder != null)
			    	      && (this.mainPanel.pageHolder.view != null)) {
			    	      PanelSwitcher panelSwitcher = this.mainPanel.switcher;
			    	      View view = this.mainPanel.pageHolder.view;
			    	      // Only for pages up to 2. The page view is moved into the switcher
			    	      // container with the width for the current index, which then advances by
			    	      // one.
			    	      if (panelSwitcher.page <= 2) {
			    	        if (panelSwitcher.current != null) {
			    	          panelSwitcher.container.removeView(panelSwitcher.current);
			    	        }
			    	        panelSwitcher.current = view;
			    	        // A view can have only one parent, so it is detached before addView,
			    	        // which would otherwise throw.
			    	        ViewParent currentParent = panelSwitcher.current.getParent();
			    	        if (currentParent != null) {
			    	          ((ViewGroup) currentParent).removeView(panelSwitcher.current);
			    	        }
			    	        panelSwitcher.container.addView(panelSwitcher.current, new FrameLayout.LayoutParams(panelSwitcher.widths[panelSwitcher.index], 
			    	        		FrameLayout.LayoutParams.MATCH_PARENT));
			    	        panelSwitcher.page = 2;
			    	        panelSwitcher.index++;
			    	        panelSwitcher.page = panelSwitcher.index;
			    	      }
			    	    }
			      try {
			        // A non-numeric stored rate keeps the previous default.
			        defaultSampleRate = Integer.parseInt(sharedPreferences.getString("defsamplerate", "" + defaultSampleRate));
			      } catch (Exception exception) {}
			      configureChannels(sharedPreferences);
			      StorageUtils.save(this, this.audioSettings, this.sessionManager);
			      if (this.audioEngine != null) {
			        // Cleared on every resume. openEditor, runSyncTest, startAlignment and
			        // openInputLevel set it right before starting the activity that reads it.
			        TrackMixer.current = null;
			        // The engine is reconfigured and restarted only while idle. State 0 is the
			        // value runSyncTest and startAlignment also treat as stopped.
			        if (this.audioEngine.state == 0) {
			          TrackMixer audioEngine2 = this.audioEngine;
			          long availableSpace = getFreeSpaceMb();
			          // Minutes of recording that fit in the free space: megabytes times one
			          // million, divided by bytes per minute. For example 1000 MB at 44100 Hz and
			          // 2 bytes per sample gives 1,000,000,000 / 5,292,000 = 188 minutes.
			          int recordingMinutes = (int) ((1000000L * availableSpace) / (audioEngine2.recordConfig.sampleRate * 60 * audioEngine2.recordConfig.bytesPerSample));
			          // Two minutes are held back, so 188 minutes of space gives a limit of 186.
			          audioEngine2.recordLimit = recordingMinutes - 2;
			          audioEngine2.refresh();
			          String message = getString(R.string.mbavailable_part1) 
			        		  + " " + availableSpace 
			        		  + getString(R.string.mbavailable_part2);
			          // A value of -1 from getFreeSpaceMb means the size could not be read, and no
			          // warning is shown then.
			          if ((availableSpace >= 0) && (recordingMinutes < 15)) {
			            Toast.makeText(this, message, 1).show();
			          }
			          TrackMixer audioEngine3 = this.audioEngine;
			          audioEngine3.setOffset(sharedPreferences.getInt("offset", SyncDefaults.defaultOffset));
			          audioEngine3.recordConfig.micSource = sharedPreferences.getInt("micSource", 1);
			          audioEngine3.recordConfig.micChannels = sharedPreferences.getInt("micNrOfChannels", 1);
			          audioEngine3.recPriority = sharedPreferences.getBoolean("recPriority", true);
			          audioEngine3.newSync = sharedPreferences.getBoolean("mNewSync", false);
			          audioEngine3.minRec = sharedPreferences.getBoolean("minRec", false);
			          boolean useHybridMixing = sharedPreferences.getBoolean("mixMode", true);
			          audioEngine3.setMixMode(useHybridMixing);
			          audioEngine3.sessionManager.setMicLevel((int) sharedPreferences.getFloat("miclevel", 100.0f));
			          audioEngine3.start();
			          this.sessionManager.initAudio();
			          this.sessionManager.applyMonitoring();
			          // Refreshing the time keeps runSyncTest's 2.5-second guard from allowing an
			          // immediate new test. syncTestRunning is cleared at the end of this block.
			          if (this.syncTestRunning) {
			            this.lastSyncTestTime = System.currentTimeMillis();
			          }
			          if (this.alignRequested) {
			            this.alignRequested = false;
			            this.mainPanel.refresh();
			            if (sharedPreferences.getBoolean("showHome", false)) {
			              SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			              prefsEditor.putBoolean("showHome", false);
			              prefsEditor.commit();
			              if (!this.mainPanel.isAtTop()) {
			                this.mainPanel.goBack();
			              }
			            }
			          }
			          // Any file in the first track's edit subfolder means an editing session was
			          // left open. listFiles returns null when the folder is missing, which counts
			          // as no edits.
			          File editsDir = new File(this.audioEngine.tracks[0].path + EditPaths.SUBFOLDER);
			          File[] editFiles = editsDir.listFiles();
			          if ((editFiles != null) && (editFiles.length > 0)) {
			            this.hasExistingEdits = true;
			          }
			          this.syncTestRunning = false;
			        }
			      }
			      // The first resume after onCreate always offers the start-session dialog. Later
			      // resumes restore the dialog flags saved in onPause.
			      if (this.firstResume) {
			        this.showStartSession = true;
			      } else {
			        this.sampleRateInitOk = sharedPreferences.getBoolean("initSampleRateSuccess", true);
			        this.sessionManager.saveNewSession = sharedPreferences.getBoolean("mShowSaveNewSession", false);
			        this.showStartSession = sharedPreferences.getBoolean("mShowStartSession", false);
			        this.showWelcome = sharedPreferences.getBoolean("mShowWelcome", false);
			        this.showInfoDialog = sharedPreferences.getBoolean("mShowInfo", false);
			        this.showAllChanges = sharedPreferences.getBoolean("mShowAllChanges", false);
			        this.showOnlyLatestChanges = sharedPreferences.getBoolean("mShowOnlyLatestChanges", false);
			        if (this.pendingWelcome) {
			          this.showInfoDialog = true;
			        }
			      }
			      this.firstResume = false;
			      if ((!this.hasExistingEdits) && (!sharedPreferences.getBoolean("editingClosed", true))) {
			        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			        prefsEditor.putBoolean("editingClosed", true);
			        prefsEditor.commit();
			      }
			      // Startup preference 1 shows the info dialog with all changes; 2 shows the info
			      // dialog alone.
			      int startupSetting = Integer.parseInt(sharedPreferences.getString("startup", "0"));
			      if (startupSetting == 1) {
			        this.showInfoDialog = true;
			        this.showAllChanges = true;
			      } else if (startupSetting == 2) {
			        this.showInfoDialog = true;
			      }

			      // Only one of these branches runs per resume, in this priority: left-open edits,
			      // info dialogs, start-session dialog, pending export, pending import. A pending
			      // export or import waits for a later resume while an earlier branch applies.
			      if (this.hasExistingEdits) {
			        this.showStartSession = false;
			        this.sessionManager.saveNewSession = false;
			        this.showWelcome = false;
			        if (this.showInfoDialog) {
			          showWelcomeDialogs();
			        } else {
			          openEditor(this.sessionManager.currentTrack().index, true);
			        }
			      } else if (this.showInfoDialog) {
			        showWelcomeDialogs();
			      } else if (this.showStartSession) {
			        this.currentDialog = DialogHelper.createSession(this);
			      } else if (this.hasPendingExport) {
			        this.hasPendingExport = false;
			        // The export result extras are passed to importRecording, with the four check
			        // flags turned into a boolean array in order.
			        int format = this.pendingExportIntent.getIntExtra("format", 0);
			        String completePath = this.pendingExportIntent.getStringExtra("completepath");
			        String fileName = this.pendingExportIntent.getStringExtra("filename");
			        String dirName = this.pendingExportIntent.getStringExtra("dirname");
			        int bitrate = this.pendingExportIntent.getIntExtra("volume", 0);
			        int[] checkboxes = { this.pendingExportIntent.getBooleanExtra("check1", false) ? 1 : 0, 
			        		this.pendingExportIntent.getBooleanExtra("check2", false) ? 1 : 0, 
			                this.pendingExportIntent.getBooleanExtra("check3", false) ? 1 : 0, 
			                this.pendingExportIntent.getBooleanExtra("check4", false) ? 1 : 0 };
			        this.sessionManager.importRecording(fileName, completePath, dirName, format, bitrate, 
		                    new boolean[]{
		                    checkboxes[0] == 1,
		                    checkboxes[1] == 1,
		                    checkboxes[2] == 1,
		                    checkboxes[3] == 1}
		                    );
			        this.mainPanel.goBack();
			        this.pendingExportIntent = null;
			      } else if (this.hasPendingImport) {
			        try {
			          this.hasPendingImport = false;
			          int type = this.pendingImportIntent.getIntExtra("type", 0);
			          long dataPosition = this.pendingImportIntent.getLongExtra("dataPosition", 0);
			          String filePath = this.pendingImportIntent.getStringExtra("path");
			          int channels = this.pendingImportIntent.getIntExtra("nrOfChannels", 1);
			          boolean isLooping = this.pendingImportIntent.getBooleanExtra("isLooping", false);
			          int startPosition = this.pendingImportIntent.getIntExtra("startPos", 0);
			          int endPosition = this.pendingImportIntent.getIntExtra("endPos", 0);
			          int bits = this.pendingImportIntent.getIntExtra("bits", 10);
			          this.currentSampleRate = this.audioEngine.recordConfig.sampleRate;
			          this.pendingSampleRate = this.pendingImportIntent.getIntExtra("sampleRate", defaultSampleRate);
			          // The engine switches to the imported file's sample rate, and a long toast
			          // reports the new rate.
			          if (this.pendingSampleRate != this.currentSampleRate) {
			            this.audioEngine.setSampleRate(this.pendingSampleRate, true);
			            Toast.makeText(this, getString(R.string.changedsamplerate) + this.pendingSampleRate, 1).show();
			          }
			          // A negative track index or a missing path imports nothing, but the session
			          // is still refreshed and the panel goes back.
			          if (this.pendingTrackIndex >= 0 && filePath != null) {
			        	    SessionManager mgr = this.sessionManager;
			        	    mgr.selectedIndex = this.pendingTrackIndex;
			        	    if ((mgr.selectedIndex >= 0) && 
			        	        (filePath != null)) {
			        	      Track targetTrack = (Track) mgr.tracks.get(mgr.selectedIndex);
			        	      targetTrack.prepare();
			        	      mgr.progressDialog = new ProgressDialog(mgr.context);
			        	      mgr.progressDialog.setTitle(R.string.progress_importing_title);
			        	      mgr.progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, 
			        	          mgr.context.getString(R.string.progress_importing_button),
			        	          new ImportCancelListener(mgr));
			        	      mgr.progressDialog.show();

			        	      // Types 1, 0 and 2 choose between the two import tasks and
			        	      // ImportThread. Any other type starts no import.
			        	      if (type == 1) {
			        	    	  ProgressDialog dialog = mgr.progressDialog;
			        	            new ImportFileTask(mgr.context, dialog, mgr.tracks, 
			        	            		mgr.selectedIndex, filePath).execute(new Integer[0]);
			        	      } else if (type == 0) {
			        	            new ImportTask(mgr.context, mgr.progressDialog, mgr.tracks, 
			        	            		mgr.selectedIndex, filePath, channels, dataPosition, bits).execute(new Integer[0]);
			        	      } else if (type == 2) {
			        	    	  ProgressDialog dialog = mgr.progressDialog;
			        	    	  new ImportThread(mgr, filePath, channels, isLooping, startPosition, endPosition, dialog).start();
			        	      }
			        	    }
			        	  }
			          this.sessionManager.refresh();
			          this.mainPanel.goBack();
			        } catch (Exception e) {
			          e.printStackTrace();
			        }
			        this.pendingImportIntent = null;
			      }
			    } else {
			      if (!this.noSessionFolder) {
			        this.noSessionFolder = true;
			        DialogHelper.show(this, 7);
			      }
			    }
			  }
			
			@Override
			  public boolean onCreateOptionsMenu(Menu menu) {
			    super.onCreateOptionsMenu(menu);
			    boolean result = false;
			    // Before API 11, or when the resource says there is no action bar, no menu is
			    // inflated and false is returned. setHomeItem then returns the switcher from page
			    // 3 to item 0.
			    if (Build.VERSION.SDK_INT < 11)
			    {
			      setHomeItem();
			    } else if (!getResources().getBoolean(R.bool.hasActionBar)) {
			      setHomeItem();
			    } else {
			      try {
			        getMenuInflater().inflate(R.menu.main, menu);
			        result = true;
			      } catch (Exception e) {
			        e.printStackTrace();
			        // true is returned even if inflation fails.
			        result = true;
			      }
			    }

			    return result;
			  }
			
			@Override
			  public void onPause() {
			    if (this.noSessionFolder) {
			      super.onPause();
			      finish();
			    } else {
			      // Dismissed so no dialog window outlives the activity. onResume or
			      // onConfigurationChanged create it again from the saved flags.
			      if (this.currentDialog != null) {
			        this.currentDialog.dismiss();
			      }

			      this.currentDialog = null;
			      // Saved before a possible shutdown, since shutdownApp clears the engine and
			      // session manager that saveState reads.
			      saveState();
			      this.paused = true;
			      if (this.exitPending) {
			        shutdownApp();
			        this.exitPending = false;
			      }
			      super.onPause();
			    }
			  }
			
			@Override
			  public void onDestroy() {
			    // If onPause already ran, state was saved and any shutdown was done there.
			    if (!this.paused) {
			      saveState();
			      shutdownApp();
			    }
			    super.onDestroy();
			  }
			
			@Override
			  public void onStart() {
			    super.onStart();
			  }

			  @Override
			  public void onStop() {
			    if (this.licenseChecker != null) {
			      this.licenseChecker.stop();
			    }
			    super.onStop();
			  }
			  
			  @Override
			  public void onWindowFocusChanged(boolean hasFocus) {
				    super.onWindowFocusChanged(hasFocus);
				    if ((this.licenseChecker != null) && (this.licenseChecker.needsCheck)) {
				      LicenseValidator checker = this.licenseChecker;
				      // Cleared first so the check thread starts only once, the first time the
				      // window gains focus after onCreate set needsCheck.
				      checker.needsCheck = false;
				      new licenseThread(checker).start();
				    }
				  }
			  
			  private void saveState() {
				    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				    if (this.audioEngine != null) {
				      try {
				        TrackMixer audioEngine1 = this.audioEngine;
				        try {
				          SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
				          preferenceEditor.putBoolean("selected", audioEngine1.recorder.recordEnabled);
				          preferenceEditor.commit();
				        } catch (Exception exception) {
				          exception.printStackTrace();
				        }
				        audioEngine1.stop();
				      } catch (Exception e) {
				        e.printStackTrace();
				      }

				      // During a sync test the live session is the temporary one, so the title and
				      // rate saved by runSyncTest are stored instead.
				      if (this.syncTestRunning) {
				        SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
				        preferenceEditor.putString("currentSessionTitle", this.savedSessionTitle);
				        preferenceEditor.putInt("sampleRate", this.savedSampleRate);
				        preferenceEditor.commit();
				      } else if (this.sessionManager != null) {
				        SessionManager sessionManager1 = this.sessionManager;
				        boolean returningFromSettings = this.returningFromSettings;
				        SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(sessionManager1.context);
				        SharedPreferences.Editor preferenceEditor = sharedPreferences1.edit();
				        preferenceEditor.putString("currentSessionTitle", sessionManager1.sessionTitle);
				        preferenceEditor.putInt("sampleRate", sessionManager1.audioSettings.sampleRate);
				        preferenceEditor.commit();
				        // When coming back from settings, the session itself is not saved again.
				        if (!returningFromSettings) {
				          sessionManager1.save();
				          sessionManager1.applySearchText(sessionManager1.searchText);
				        }
				      }

				    }
				    SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
				    preferenceEditor.putString("folder", "/J4TMultiTracker");
				    preferenceEditor.putString("oldOrientation", sharedPreferences.getString("fixedOrientation", "2"));
				    preferenceEditor.putBoolean("oldBar", sharedPreferences.getBoolean("statusbar", true));
				    // These flags are read back by onResume on every resume except the first, so
				    // pending dialogs survive a pause.
				    preferenceEditor.putBoolean("initSampleRateSuccess", this.sampleRateInitOk);
				    if (this.sessionManager != null) {
				      preferenceEditor.putBoolean("mShowSaveNewSession", this.sessionManager.saveNewSession);
				    }
				    preferenceEditor.putBoolean("mShowWelcome", this.showWelcome);
				    preferenceEditor.putBoolean("mShowInfo", this.showInfoDialog);
				    preferenceEditor.putBoolean("mShowAllChanges", this.showAllChanges);
				    preferenceEditor.putBoolean("mShowOnlyLatestChanges", this.showOnlyLatestChanges);
				    preferenceEditor.putBoolean("mShowStartSession", this.showStartSession);
				    preferenceEditor.commit();
				  }

}
