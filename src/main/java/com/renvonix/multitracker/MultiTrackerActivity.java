/*
 * Main screen of the multitrack recorder. onCreate picks the storage root, probes and stores the
 * recording sample rate and channel count, and makes sure the sessions folder is writable; it then
 * binds the shared AudioEngine to the panels that updateScreenLayout builds. onActivityResult only
 * parks the results of the import and export screens in fields, and onResume carries them out.
 * onResume also picks one startup action: reopen the editor, show the info panels, show the
 * start-session dialog, or run the parked export or import. The startup dialog flags are written
 * by saveState and read back on later resumes, so they survive a restart, and static helpers give
 * other screens the folder paths and the orientation and status-bar rules.
 */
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.ServerManagedPolicy;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.dialog2.LiveExportDialog2;
import com.renvonix.multitracker.dialog3.OpenProjectDialog;
import com.renvonix.multitracker.dialog3.OptionsDialog;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.dialog3.SessionMenuDialog;
import com.renvonix.multitracker.edit.AudioClip;
import com.renvonix.multitracker.edit.EditActivity;
import com.renvonix.multitracker.edit.EditActivityLandscape;
import com.renvonix.multitracker.edit.EditActivityPortrait;
import com.renvonix.multitracker.export.ExportActivity;
import com.renvonix.multitracker.export.ExportStarter;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.file.ShowMediaFolderActivity;
import com.renvonix.multitracker.importing.ImportActivity;
import com.renvonix.multitracker.importing.ImportState;
import com.renvonix.multitracker.importing.ImportTask;
import com.renvonix.multitracker.importing.TrackImportTask;
import com.renvonix.multitracker.info.InfoActivity;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.main.InputLevelActivity;
import com.renvonix.multitracker.main.LicenseCheckThread;
import com.renvonix.multitracker.main.SettingsActivity;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.AudioSupport;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.sync.AlignActivity;
import com.renvonix.multitracker.sync.FixSyncActivity;
import com.renvonix.multitracker.sync.FixSyncLandscape;
import com.renvonix.multitracker.sync.FixSyncPortrait;
import com.renvonix.multitracker.sync.AlignLandscape;
import com.renvonix.multitracker.sync.AlignPortrait;
import com.renvonix.multitracker.ui.MainScreenLayout;
import com.renvonix.multitracker.ui.views.MyHorizontalScrollView;
import com.renvonix.multitracker.ui.views.TextEntryLayout;

import java.io.File;
import java.util.HashMap;

/**
 * Holds app-wide static settings that other screens read (storage root, sample rate, frame rate,
 * media layout) and per-instance engine, session and panel references; the instance references
 * stay null when onCreate stops early for a missing sessions folder.
 */
public class MultiTrackerActivity extends Activity {
    /**
     * Copied from the "screenFrameRate" string preference on each resume (default "2"), and
     * performanceLevel and screenMode get the same value.
     */
    public static int screenFrameRate;
    /**
     * Selects MEDIA_NEW over MEDIA in getMediaFolder; every onCreate resets it to false, so
     * enableNewMediaLayout only holds if it is called after that.
     */
    private static boolean newMediaFolder = false;
    /**
     * When true, onCreate skips the license block entirely, as it also does when the amazon_app
     * resource flag is set.
     */
    public static boolean skipLicenseCheck = false;
    /**
     * Set in onCreate from the "currentFolderStorage" preference or the external storage
     * directory; the path getters concatenate it, so before onCreate they return strings beginning
     * with "null".
     */
    public static String storageRoot;
    /**
     * Starts at 44100; onCreate and onResume replace it with the "defsamplerate" string
     * preference, and onCreate also replaces it with the probed rate once one is found.
     */
    public static int defaultSampleRate = 44100;
    /**
     * Recording format of this activity: loaded or probed in onCreate, given its channel count by
     * configureChannels, and dropped to 11025 Hz when probing failed.
     */
    public AudioConfig audioSettings;

    public static String customParentFolderKey = "customParentFolder";
    /**
     * Preference key under which onCreate keeps the chosen storage root between launches.
     */
    public static String currentFolderStorageKey = "currentFolderStorage";
    public static String folderStorageKey = "folderStorage";
    public static String lastSuccessfulParentPathKey = "lastSuccesfulParentPath";
    public AudioEngine audioEngine;
    public Session sessionManager;
    public LiveMixController mainPanel;
    public MainScreenLayout mixerPanel;
    /**
     * True when the screen resource integer matches neither the default nor the landscape layout
     * value; applyFixedOrientation makes the same test.
     */
    public boolean nonStandardScreen;
    public int screenSw720dpPort;
    public int screenSw600dpPort;
    /**
     * Consumed by showWelcomeDialogs, which then shows info panel 4 instead of a changelog panel;
     * onResume also turns it into showInfoDialog on later resumes.
     */
    public boolean pendingWelcome;
    public boolean landscape;
    public int screenSize;
    public boolean restartPending;
    /**
     * True until the first onResume finishes; that resume asks for a session instead of restoring
     * dialog flags saved by saveState.
     */
    private boolean firstResume;
    /**
     * "versionCode" followed by the installed version code, set in handleVersionUpgrade and marked
     * true in preferences once the welcome or changelog panel has been shown.
     */
    String versionKey;
    private int versionCode;
    /**
     * When set, updateScreenLayout dismisses the current dialog and opens a fresh start-session
     * dialog after rebuilding the panels.
     */
    public boolean sessionReady;

    /**
     * For a root "<root>" this gives "<root>/J4TMultiTracker"; the media, export and sessions
     * folders below are all built on it.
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
        String mediaFolderName = newMediaFolder ? "MEDIA_NEW" : "MEDIA";
        return getAppFolder() + "/" + mediaFolderName;
    }

    public static String getMediaFolderLegacy() {
        return getAppFolder() + "/MEDIA";
    }

    /**
     * Holds only until the next onCreate, which sets the flag back to false.
     */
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

    /**
     * Set by openSettings before the settings screen starts; saveState then skips saving the
     * session settings, and the next onResume reapplies orientation and status bar and clears it.
     */
    private boolean returningFromSettings;
    /**
     * True between onPause and the next onResume; onDestroy saves and shuts down only when it is
     * false.
     */
    private boolean paused;
    private boolean showStartSession;
    /**
     * Track the parked import writes into; copied from importTrackIndex when request 12 returns,
     * and -1 makes onResume skip the import.
     */
    private int pendingTrackIndex;
    /**
     * Import result kept for onResume, because Android delivers onActivityResult before the
     * activity resumes.
     */
    private Intent pendingImportIntent;
    private boolean hasPendingImport;
    /**
     * Start time of the last sync test; runSyncTest ignores calls within 2500 ms of it, and
     * onResume renews it while a test is running.
     */
    private long lastSyncTestTime;
    /**
     * Set in onResume when track 0's clips folder holds files; it makes that resume reopen the
     * editor instead of offering a session.
     */
    private boolean hasExistingEdits;
    /**
     * Set when back leaves from the first page; the onPause that follows calls shutdownApp and
     * ends the process.
     */
    private boolean exitPending;
    /**
     * Export result parked by onActivityResult (request 14) and started from onResume.
     */
    private boolean hasPendingExport;
    private Intent pendingExportIntent;
    /**
     * False when no recording format could be opened; persisted as "initSampleRateSuccess" and
     * read back on later resumes.
     */
    private boolean sampleRateInitOk;
    /**
     * While a sync test runs, saveState stores savedSessionTitle and savedSampleRate instead of
     * the values of the temporary test session.
     */
    private boolean syncTestRunning;
    private String savedSessionTitle;
    private int savedSampleRate;
    /**
     * Set when the sessions folder cannot be made writable; onCreate then stops early, onResume
     * skips its work and onPause finishes the activity.
     */
    private boolean noSessionFolder;
    /**
     * Startup dialog flags: handleActionResult clears them when the panel chain ends, and
     * saveState and onResume carry them across restarts.
     */
    private boolean showWelcome;
    private boolean showInfoDialog;
    private boolean showAllChanges;
    private boolean showOnlyLatestChanges = false;
    /**
     * Set by startAlignment; the next onResume consumes it to refresh the panel after alignment
     * returns.
     */
    private boolean alignRequested;
    /**
     * Text field for searching or renaming; onBackPressed closes it and keeps its text in
     * searchText.
     */
    TextEntryLayout renameField;
    public String searchText = "";
    public boolean saveNewSession;
    /**
     * Stays -1 until startImport names a track.
     */
    private int importTrackIndex = -1;

    private void updateScreenLayout() {



        // For example, when R.integer.screen equals screen_default or screen_landscape the screen
        // counts as standard and this is false.
        this.nonStandardScreen = getResources().getInteger(R.integer.screen) != getResources().getInteger(R.integer.screen_default)
                && getResources().getInteger(R.integer.screen) != getResources().getInteger(R.integer.screen_landscape);
        this.screenSw720dpPort = getResources().getInteger(R.integer.screen_sw720dp_port);
        this.screenSw600dpPort = getResources().getInteger(R.integer.screen_sw600dp_port);
        this.landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        this.screenSize = getResources().getInteger(R.integer.screen);
        // Everything is rebuilt from scratch. The main panel must exist before the mixer panel is
        // handed to it.
        // Drops the views of a previous layout: the engine is unbound from the old controller and
        // mainview is inflated again for the current orientation.
        if (this.mainPanel != null) {
            this.mainPanel.detachMixer();
        }
        setContentView(R.layout.mainview);
        // LiveMixController builds MixerScreen in landscape or MainScreenLayout in portrait.
        this.mainPanel = new LiveMixController(this);
        this.mixerPanel = mainPanel.display;
        mainPanel.attachMixer();
        if (this.sessionReady) {
            currentDialog.dismiss();
            Dialogs.showStartSessionDialog(this);
        }
    }
    
	/**
	 * Android calls this before onResume when a child screen returns, so results are parked here
	 * and handled there; other request codes and cancelled results are ignored.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Request 12 comes from the import screen that startImport opens.
       if(requestCode == 12){
    	   if (resultCode == RESULT_OK) {
    		    try {
   				  pendingImportIntent = data;
   				  hasPendingImport = true;
   				  pendingTrackIndex = importTrackIndex;
    		    } catch (Exception e) {
    		    	e.printStackTrace();
    		    }
    		}
       } else if (requestCode == 14){
    		if (resultCode == RESULT_OK) {
    			try {
    				  hasPendingExport = true;
    				  pendingExportIntent = data;
   			    } catch (Exception e) {
 			    	e.printStackTrace();
 			    }
    		} 
    	} else if (requestCode == 15){
    		if (resultCode == RESULT_OK) {
    		    attachTrack(mainPanel.getSelectedTrack());
    		    mainPanel.refresh();
    		} 
    	} 
    }
 
	/**
	 * Setup runs in this order: storage root, license check preparation, sample rate probe, device
	 * workaround and channel count; it then stops if the sessions folder fails, and otherwise
	 * binds the engine, checks for a version upgrade and builds the panels.
	 */
	@Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        this.firstResume = true;
        newMediaFolder = false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
        // First-run flag for this install; it is set to true right away, so later launches restore
        // the saved root.
        boolean hasUsedBefore = preferences.getBoolean( "hasUsedThisVersionBefore", false );
        String defaultRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Read before selectStorageFolder below creates the app folder, so a fresh install gets the welcome.
        this.hasMediaFolder = hasUsedBefore || checkAppFolderExists();
        if ( hasUsedBefore )
        {
            // A root saved earlier is restored, and external storage is the fallback when the key
            // is absent.
            storageRoot = preferences.getString( currentFolderStorageKey, defaultRoot );
            AppSettings.selectStorageFolder( preferences );
        } else
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean( "hasUsedThisVersionBefore", true );
            editor.commit();
            // Both branches use the default root, and select it for the session paths
            // (AppSettings), which creates the app folders when they are not there yet.
            if ( checkAppFolderExists() )
            {
                storageRoot = defaultRoot;
                AppSettings.selectStorageFolder( preferences );
            } else
            {
                storageRoot = defaultRoot;
                AppSettings.selectStorageFolder( preferences );
            }

            // Saving the root means the next launch takes the hasUsedBefore branch with this
            // value.
            editor.putString( currentFolderStorageKey, storageRoot );
            editor.commit();
        }
        // The screen stays on while this activity's window is visible.
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        // Orientation and fullscreen mode are applied before the layout is inflated.
        applyFixedOrientation( this );
        applyStatusBar( this );
        setContentView( R.layout.mainview );

        if ( !getResources().getBoolean(R.bool.amazon_app) && !skipLicenseCheck ) {
            // placeholder salt; the app's own random bytes belong here
            byte[] salt = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            this.licenseChecker = new com.renvonix.multitracker.main.LicenseChecker(this, salt);
            com.renvonix.multitracker.main.LicenseChecker validator = this.licenseChecker;
            validator.allowAccess = true;
            SharedPreferences licensePreferences = PreferenceManager.getDefaultSharedPreferences( validator.activity );
            SharedPreferences.Editor licenseEditor = licensePreferences.edit();
            // "granada" holds the time of the first run in milliseconds; 0 means it has not been
            // stored yet, so the else branch stores it and no check runs on that launch.
            validator.checkTimestamp = licensePreferences.getLong( "granada", 0L );
            if ( validator.checkTimestamp > 0L )
            {
                // the license is only checked once a day has passed since the first run
                if ( !licensePreferences.getBoolean( "googoogjoob", false )
                        && System.currentTimeMillis() > validator.checkTimestamp + 86400000L )
                {
                    validator.callback = validator.new LicenseCallback();
                    String name = validator.getClass().getName();
                    validator.licenseParams = new HashMap<>();
                    validator.licenseParams.put( name, name + "01" );
                    validator.checker = new LicenseChecker( validator.activity,
                            new ServerManagedPolicy( validator.activity,
                            new AESObfuscator( com.renvonix.multitracker.main.LicenseChecker.obfuscationSalt, validator.activity.getPackageName(), validator.new DeviceIdHolder().androidId ) ),
                            "YOUR_BASE64_PUBLIC_KEY" );
                    // The check does not start here; this flag makes onWindowFocusChanged start it
                    // in a LicenseCheckThread.
                    validator.checkInProgress = true;
                }
            } else
            {
                licenseEditor.putLong( "granada", System.currentTimeMillis() );
                licenseEditor.commit();
            }
        }

        SharedPreferences.Editor preferenceEditor = preferences.edit();
        this.sampleRateInitOk = true;
        // One-time reset guarded by "resetTheAudioSettingsv2": the per-activity "sampleRate" value
        // is set to -1 once.
        if ( !preferences.getBoolean( "resetTheAudioSettingsv2", false ) )
        {
            preferenceEditor.putInt( "MultiTrackerActivity" + "sampleRate", -1 );
            preferenceEditor.putBoolean( "resetTheAudioSettingsv2", true );
            preferenceEditor.commit();
        }

        // A non-numeric stored string makes parseInt throw here, because this parse has no catch,
        // unlike the one in onResume.
        defaultSampleRate = Integer.parseInt( preferences.getString( "defsamplerate", "" + defaultSampleRate ) );
        // A "defaultSamplerate" of -1 means no rate has been probed yet, so the recording format
        // is opened to find one; otherwise the stored format is loaded.
        if ( preferences.getInt( "defaultSamplerate", -1 ) == -1 )
        {
            int requestedRate = defaultSampleRate;
            this.audioSettings = AudioSupport.openRecordingFormat(this, "MultiTrackerActivity", requestedRate);
            int resolvedRate = this.audioSettings.sampleRate;
            // The probed rate is stored even when it is -1, so a failed probe is simply repeated
            // on the next launch.
            preferenceEditor.putInt( "defaultSamplerate", resolvedRate );
            if ( resolvedRate != -1 )
            {
                defaultSampleRate = resolvedRate;
                preferenceEditor.putString( "defsamplerate", "" + defaultSampleRate );
            }

            preferenceEditor.commit();
        } else
        {
            this.audioSettings = ViewUtils.loadAudioFormat( this, "MultiTrackerActivity" );
        }

        AudioConfig audioSettings = this.audioSettings;
        boolean isMotorolaDevice = false;
        String deviceModel = Build.MODEL;
        String deviceMake = Build.MANUFACTURER;
        // Manufacturer "motorola" with a model starting with XT102, XT103, XT104 or XT830c sets
        // needsWorkaround on the format; for example, model "XT1032" matches the XT103 prefix, and
        // a null make or model leaves it false.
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

        audioSettings.needsWorkaround = isMotorolaDevice;
        
        // Either value at -1 marks a failed probe: the failure is recorded and the rate falls back
        // to 11025 Hz so the engine still has a rate.
        if ( this.audioSettings.sampleRate == -1 || this.audioSettings.bufferSize == -1 )
        {
            this.sampleRateInitOk = false;
            this.audioSettings.sampleRate = 11025;
        }
        // The hardware volume keys then control music playback volume.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        configureChannels( preferences );
        // The media folder flag is kept only if the app folder under the chosen root really
        // exists.
        this.hasMediaFolder = this.hasMediaFolder && FileUtils.dirExists( getAppFolder() );

        // Without a sessions folder, setup stops here. audioEngine, sessionManager and the panels
        // stay null, onResume skips its work and onPause finishes the activity.
        // ensureWritableDir shows the folder error dialog itself when it fails.
        if ( FileUtils.ensureWritableDir( this, getSessionsFolder() ) == null )
        {
            this.noSessionFolder = true;
            return;
        }

        // The engine is a single instance tied to the application context, and sessionManager is
        // its recorder.
        this.audioEngine = AudioEngine.getInstance( getApplicationContext() );
        this.sessionManager = this.audioEngine.recorder;
        handleVersionUpgrade( preferences, preferenceEditor );
        if ( this.showWelcome )
        {
            preferenceEditor.putBoolean( "mNewSync", true );
            preferenceEditor.putBoolean( "minRec", true );
            preferenceEditor.commit();
        }

        // The panels are built last, because attachMixer needs the engine that was just obtained.
        updateScreenLayout();
    }

    public boolean hasMediaFolder;
    private Dialog currentDialog;
	int currentSampleRate;
	int pendingSampleRate;
	
	/**
	 * The switch only handles the home item; the id chain then handles the three action bar items,
	 * and any other id returns false so the framework can handle it.
	 */
	@Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean success = false;
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                mainPanel.refresh();
                success = true;
                break;
            default:
                success = false;
                break;
        }
        if ( item.getItemId() == R.id.menu_projects )
        {
            new SessionMenuDialog( this ).show();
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
    
    /**
     * An open text field is closed first and its text kept as the search text; only without one
     * does back refresh the panel or leave the screen.
     */
    @Override
	public void onBackPressed() {
		if (renameField != null) {
			String str = renameField.editText.getText().toString();
			this.searchText = str;
			if (renameField != null) {
				TextEntryLayout field = renameField;
				((InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(field.editText.getWindowToken(), 0);
			}
			if (renameField != null)
				renameField.setVisibility(View.GONE);
			renameField = null;
		} else {
			// Page 0 is the pager's first page; on any other page back only refreshes the panel.
			if (getPanelSwitcher().currentPage == 0) {
				// releaseTracks returning true consumes the back press, so the activity stays.
				if (mainPanel != null
						&& this.mainPanel.releaseTracks()) {
					return;
				}
				// Marks the exit so the onPause that follows finishing calls shutdownApp.
				this.exitPending = true;
				super.onBackPressed();
			} else {
				this.mainPanel.refresh();
			}
		}
	}

    /**
     * Called when the start-session dialog closes, so it is neither reopened on rotation nor saved
     * as pending.
     */
    public final void clearStartSessionDialog()
    {
        this.showStartSession = false;
        this.currentDialog = null;
    }

    /**
     * Moves the info panel chain along: ids 0 and 1 lead to panel 2, 2 to panel 3 and 3 to panel
     * 4, while 4 to 7 end the chain by clearing every startup flag; 5 and 6 then reopen the editor
     * on the selected track when onResume found edits.
     */
    public final void handleActionResult(int dialogId)
    {
        if ( dialogId == 0 )
        {

            // After the save-new-session dialog the chain does not go on; the flag is only
            // cleared.
            if ( this.saveNewSession )
            {
                this.saveNewSession = false;
            } else
            {
                Dialogs.showInfoPanel( this, 2 );
            }
        } else if ( dialogId == 1 )
        {
            Dialogs.showInfoPanel( this, 2 );
        } else if ( dialogId == 2 )
        {
            Dialogs.showInfoPanel( this, 3 );
        } else if ( dialogId == 3 )
        {
            Dialogs.showInfoPanel( this, 4 );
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
                openEditor( this.mainPanel.getSelectedTrack().index, true );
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
                openEditor( this.mainPanel.getSelectedTrack().index, true );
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

	  
	 /**
	  * The landscape editor opens when "fixedOrientation" is "1", the portrait one otherwise,
	  * which includes the default "999".
	  */
	 public final void openEditor(int trackIndex, boolean showResume){	 
	      this.mainPanel.selectTrackIndex(trackIndex);
	      Intent intent = new Intent(this, Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("fixedOrientation", "999")) == 1 ? EditActivityLandscape.class : EditActivityPortrait.class);
	      // 65536 is Intent.FLAG_ACTIVITY_NO_ANIMATION.
	      intent.setFlags(65536);
	      intent.putExtra("selectedTrack", trackIndex);
	      intent.putExtra("mustShowResumeMessage", showResume);

	      startActivity(intent);
	}

	  /**
	   * With a mixer panel present the track is selected in it; without one, the panel is taken
	   * from the controller's display and the track is not selected on this call.
	   */
	  public final void attachTrack(Track2 track)
	  {
	    if (this.mixerPanel != null) {
	      this.mainPanel.selectTrack(track); 
	      return;
	    }	 
	    this.mixerPanel = this.mainPanel.display;
	  }	

	  public final void setSearchText( String text )
	  {
	    this.searchText = text;
	  }
	  
	  public final void resetMainPanel(){
		  this.mainPanel.invalidateTracks();
	  }

	  /**
	   * A negative index exports with no track name; the result comes back as request 14, is
	   * parked, and is run through ExportStarter in onResume.
	   */
	  public final void openExport(int trackIndex){		  
		  Intent intent = new Intent(this, ExportActivity.class);
		  intent.putExtra("sessionName", this.sessionManager.folderName);
		  intent.putExtra("defaultName", getString(R.string.dialog_savenewproject_firsttime_text));
		  intent.putExtra( "selectedTrack", trackIndex );
		  
		  if ( trackIndex >= 0 )
		  {
				intent.putExtra("selectedTrackName", this.audioEngine.trackArray[trackIndex].getDisplayName());		    
		  }
		  
		  startActivityForResult( intent, 14 );
	  }
	  
	  public final void setPanelReady(){
		  this.mainPanel.active = true;
	  }

	  /**
	   * The engine changes rate, with a long toast, only when changed is 0 and the imported file's
	   * rate differs from the rate before the import; either way the selected track is reattached
	   * and the engine state refreshed.
	   */
	  public final void onSampleRateChanged(int changed)
	  {
	    if ((changed == 0) && (this.pendingSampleRate != this.currentSampleRate))
	    {
	      this.audioEngine.setSampleRate(this.pendingSampleRate, true);
	      Toast.makeText(this, getString(R.string.changedsamplerate) + this.pendingSampleRate, 1).show();
	    }
	    attachTrack(this.mainPanel.getSelectedTrack());
	    this.audioEngine.refreshState();
	  }
	  
	/**
	 * Looks only under the default external storage directory, never a custom root; any exception
	 * counts as not found.
	 */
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
	  * Stops the engine and polls its mode every 50 ms; if it has not reached 0 within 3000 ms, or
	  * stopping throws, the test is dropped without a message.
	  */
	 public final void runSyncTest()
	  {
	    try
	    {
	      this.audioEngine.requestStop();
	      long resetTime = System.currentTimeMillis();

	      while (this.audioEngine.mode != 0)
	      {
	        ViewUtils.sleepQuietly(50L);
	        if (System.currentTimeMillis() > resetTime + 3000L)
	          return;
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	      return;
	    }

	      // Calls within 2500 ms of the previous test start are ignored, so a quick second request
	      // starts no second test.
	      if (System.currentTimeMillis() < this.lastSyncTestTime + 2500L)
	        return;

	      this.lastSyncTestTime = System.currentTimeMillis();
	      // The current title and rate are kept so that saveState stores them rather than those of
	      // the test session.
	      this.savedSessionTitle = this.sessionManager.folderName;
	      this.savedSampleRate = this.audioSettings.sampleRate;
	      this.syncTestRunning = true;
	      // enterCountIn keeps the metronome settings and sets 4 beats per bar at 120 BPM.
	      // FixSyncActivity then saves this session, switches to an empty "SyncTest" session,
	      // records one metronome pass on track 0 and puts the kept settings back
	      // (SessionCreator.resetTiming).
	      this.audioEngine.metronome.enterCountIn();
	      this.lastSyncTestTime = System.currentTimeMillis();

	      startActivity(new Intent(this, Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("fixedOrientation", "999")) == 1 ? FixSyncLandscape.class : FixSyncPortrait.class));
	  }
	  
	 public final void recordTrack(int trackIndex) {
		    this.mainPanel.selectAndRecord(trackIndex);
		  }
	 
	 /**
	  * Shows one panel: 4 for a pending welcome, 6 for all changes, 7 for the latest changes only,
	  * else 0; except for a pending welcome, the version key is then marked so
	  * handleVersionUpgrade shows nothing for this version again.
	  */
	 private void showWelcomeDialogs() {
		    if (this.pendingWelcome) {
		      this.pendingWelcome = false;
		      this.currentDialog = Dialogs.showInfoPanel(this, 4);
		      this.showInfoDialog = true;
		    } else {
		      if (this.showAllChanges)
		        this.currentDialog = Dialogs.showInfoPanel(this, 6);
		      else if (this.showOnlyLatestChanges) {
		        this.currentDialog = Dialogs.showInfoPanel(this, 7);
		      } else {
		        try {
		          this.currentDialog = Dialogs.showInfoPanel(this, 0);
		        } catch (Exception e) {
		          e.printStackTrace();
		        }
		      }
		      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		      SharedPreferences.Editor editor = sharedPreferences.edit();
		      editor.putBoolean(this.versionKey, true);
		      editor.commit();
		    }
		  }

		  public final void openMediaFolder()
		  {
		    startActivityForResult(new Intent(this, ShowMediaFolderActivity.class), 2);
		  }

		  /**
		   * While the engine is running this call only stops it, and alignment must be asked for
		   * again; the alignment screen opens only from mode 0, in the same orientation choice as
		   * openEditor.
		   */
		  public final void startAlignment()
		  {
		    if (this.audioEngine.mode != 0) {
		      this.audioEngine.requestStop();
		    } else {
		      this.alignRequested = true;
		      startActivity(new Intent(this, Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("fixedOrientation", "999")) == 1 ? AlignLandscape.class : AlignPortrait.class));
		    }
		  }

		  public final void openInputLevel() {
		    startActivity(new Intent(this, InputLevelActivity.class));
		  }

		  public final void openSessions() {
		    // The session list is a dialog on the engine; a tap there loads the chosen session.
		    new OpenProjectDialog(this, this.audioEngine).show();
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

		  /**
		   * The flag is set before the start, so the onPause that follows skips saving the session
		   * settings and the next onResume reapplies orientation and status bar.
		   */
		  public final void openSettings() {
			  try {
			      Intent intent = new Intent( this, SettingsActivity.class );
			      intent.putExtra( "activity", this.getClass().getSimpleName() );
			      this.returningFromSettings = true;
			      startActivity( intent );
			    } catch ( Exception e ) {
			      e.printStackTrace();
			    }
			  }

		  /**
		   * Stops license checking, drops the engine and session references, and ends the process
		   * by its own pid; errors from deleting the cache directory are ignored.
		   */
		  private void shutdownApp()
		  {
		      if (this.licenseChecker != null)
		        this.licenseChecker.stopChecking();
		      this.audioEngine = null;
		      this.sessionManager = null;
		      Process.killProcess(Process.myPid());
		      try
		      {
		        File file = getCacheDir();
		        if ((file != null) && (file.isDirectory()))
		          FileUtils.deleteRecursive(file);
		      } catch (Exception exception1) {
		      }
		  }

		  /**
		   * Under the automatic setting ("fixedOrientation" "2", also the default here), the
		   * current orientation is written back as "1" for landscape or "0" for portrait, the
		   * values openEditor and the other screen choosers read.
		   */
		  @Override
		  public void onConfigurationChanged(Configuration newConfig) {
		    super.onConfigurationChanged(newConfig);
		    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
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
		    // The panels are rebuilt for the new configuration.
		    updateScreenLayout();
		    
		    // The new panels know nothing of the old selection, so the selected track is selected
		    // and attached again.
		    this.mainPanel.selectTrack( this.mainPanel.getSelectedTrack() );
		    this.attachTrack( this.mainPanel.getSelectedTrack() );

		      // An open info panel is replaced through showWelcomeDialogs and an open
		      // start-session dialog by a new one; any other dialog is left as it is.
		      if (this.currentDialog != null) {
		        if (this.showInfoDialog) {
		          this.currentDialog.dismiss();
		          showWelcomeDialogs();
		        } else if (this.showStartSession) {
		          this.currentDialog.dismiss();
		          this.currentDialog = Dialogs.showStartSessionDialog(this);
		        }
		      }

	  }

	  /**
	   * Normalises the stored "fixedOrientation" and requests the matching orientation: "2" and
	   * "3" become "2", and "999" becomes "2" on non-standard screens and "0" on standard ones.
	   * Then 0 maps to SCREEN_ORIENTATION_PORTRAIT (1), 2 to SCREEN_ORIENTATION_NOSENSOR (5), and
	   * other values such as 1 to SCREEN_ORIENTATION_LANDSCAPE (0).
	   */
	  public static void applyFixedOrientation(Activity activity) {
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		    boolean standardScreen = (activity.getResources().getInteger(R.integer.screen) == activity.getResources().getInteger(R.integer.screen_default))
		        || (activity.getResources().getInteger(R.integer.screen) == activity.getResources().getInteger(R.integer.screen_landscape));
		    // For example, on a standard screen with no setting, "999" is stored as "0" and
		    // portrait is requested.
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
		   * Used where there is no action bar: if the pager shows page 3, it is moved back to page
		   * 0.
		   */
		  public final void setHomeItem() {
		    if ((this.mainPanel != null) && 
		      (getPanelSwitcher() != null) && 
		      (getPanelSwitcher().currentPage == 3)) {
		      getPanelSwitcher().setItem(0);
		    }
		  }
		  
		  /**
		   * False when the panel or the pager is missing.
		   */
		  public final boolean isPanelShowing() {
		    boolean result = false;
		    if (this.mainPanel != null) {
		      if (getPanelSwitcher() != null) {
		        result = getPanelSwitcher().isScrolledToEnd();
		      }
		    }

		    return result;
		  }
		  
		  private com.renvonix.multitracker.main.LicenseChecker licenseChecker;

		  /**
		   * The pager of the main screen (track strips, menu page, FX rack) that LiveMixController's
		   * layout configures inside mainview.
		   */
		  private MyHorizontalScrollView getPanelSwitcher() {
		    return (MyHorizontalScrollView) findViewById(R.id.scrollview);
		  }
		  
		  /**
		   * Available bytes are divided by 1024 and then by 1000: for example, 250,000 free blocks
		   * of 4096 bytes give 1,024,000,000 / 1024 / 1000 = 1000. Any error returns -1, which
		   * onResume treats as unknown and does not warn about.
		   */
		  private static long getFreeSpaceMb() {
			    long result;
			    try {
			      StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
			      double freeBlocks = (double) statFs.getAvailableBlocks();
			      result = (int) (((double) (statFs.getBlockSize()) * freeBlocks) / 1024) / 1000;
			    } catch (Exception exception) {
			      exception.printStackTrace();
			      result = -1;
			    }
			    return result;
			  }
		  
			/**
			 * Stereo when "isStereo" (default true) is set and the stereo playback format is
			 * supported; in every other case the format falls back to mono.
			 */
			private void configureChannels(SharedPreferences preferences) {
				boolean prefersStereo = preferences.getBoolean("isStereo", true);
				if (prefersStereo) {
					this.audioSettings.setChannelCount(2);
					if (AudioSupport.isPlaybackFormatSupported(this.audioSettings)) {
						return;
					}
				}
				this.audioSettings.setChannelCount(1);
			}

			/**
			 * Example: version code 52 gives the key "versionCode52". If that key is absent, an
			 * info panel is due: a new user gets the welcome, while anyone with an existing media
			 * folder or an earlier "versionCodeN" key (N from 52 down to 1) gets the full
			 * changelog.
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
					// If the package lookup fails, the key stays "versionCode" and versionCode
					// stays 0, so the loop below does not run.
					e.printStackTrace();
				}
				if (!preferences.contains(this.versionKey)) {
					this.showInfoDialog = true;
					// Only for the key "versionCode40" is the media folder also stored as the last
					// used export folder.
					if (this.versionKey.equals("versionCode40")) {
						editor.putString("lastUsedExportFolder", getMediaFolder());
						editor.commit();
					}
					this.showWelcome = true;
					if (!this.hasMediaFolder) {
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
			/**
			 * The status bar shows by default; the two window flags are set and cleared as a pair
			 * so that only one of them is active.
			 */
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
			/**
			 * Works only when the sessions folder exists: it reapplies settings, checks free space
			 * and existing edits, restores the dialog flags, then carries out one action in this
			 * order of priority: editor or info panel for existing edits, info panels,
			 * start-session dialog, parked export, parked import.
			 */
			@Override
			  public void onResume() {
			    super.onResume();
			    this.paused = false;
			    if (!this.noSessionFolder) {
			      this.hasExistingEdits = false;
			      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			      // Settings may have changed orientation or the status bar while away.
			      if (this.returningFromSettings) {
			        applyFixedOrientation(this);
			        applyStatusBar(this);
			      }
			      this.returningFromSettings = false;
			      screenFrameRate = Integer.parseInt(sharedPreferences.getString("screenFrameRate", "2"));
			      performanceLevel = screenMode = screenFrameRate;
			      try {
			        // A non-numeric "defsamplerate" string keeps the current value.
			        defaultSampleRate = Integer.parseInt(sharedPreferences.getString("defsamplerate", "" + defaultSampleRate));
			      } catch (Exception exception) {}
			      configureChannels(sharedPreferences);
			      // No session is open yet on the first resume: writeProperties then does nothing,
			      // where saveSettings would toast and write "nulld" into the working folder.
			      this.sessionManager.writeProperties(this.audioEngine, this);
			      if (this.audioEngine != null) {
			        if (this.audioEngine.mode == 0) {
			          AudioEngine audioEngine2 = this.audioEngine;
			          long availableSpace = getFreeSpaceMb();
			          // Minutes of recording that fit in the free space: megabytes times one
			          // million, divided by bytes per minute (16-bit samples, 2 bytes per channel). For
			          // example 1000 MB at 44100 Hz mono gives 1,000,000,000 / 5,292,000 = 188 minutes.
			          int recordingMinutes = (int) ((1000000L * availableSpace) / (audioEngine2.settings.sampleRate * 60 * 2 * audioEngine2.settings.channelCount));
			          // The recording limit is set two minutes below the computed capacity.
			          audioEngine2.recordingOffset = recordingMinutes - 2;
			          audioEngine2.updateRecordLimit();
			          String message = getString(R.string.mbavailable_part1) 
			        		  + " " + availableSpace 
			        		  + getString(R.string.mbavailable_part2);
			          // The low-space toast needs a known free space (not -1) and fewer than 15
			          // minutes of capacity.
			          if ((availableSpace >= 0) && (recordingMinutes < 15)) {
			            Toast.makeText(this, message, 1).show();
			          }
			          AudioEngine audioEngine3 = this.audioEngine;
			          // Sync offset ("offset", or "offset_stereo" for a stereo mic), mic source and channels,
			          // "mNewSync", "minRec", mix mode and mic level go to the engine, its output is
			          // restarted and the current session is opened.
			          audioEngine3.loadPreferences(sharedPreferences, false);
			          if (this.syncTestRunning) {
			            this.lastSyncTestTime = System.currentTimeMillis();
			          }
			          if (this.alignRequested) {
			            this.alignRequested = false;
			            this.mainPanel.refresh2();
			            if (sharedPreferences.getBoolean("showHome", false)) {
			              SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			              prefsEditor.putBoolean("showHome", false);
			              prefsEditor.commit();
			              if (getPanelSwitcher().currentPage != 0) {
			                this.mainPanel.refresh();
			              }
			            }
			          }
			          // Edits are looked for only in track 0's clips folder; a missing folder
			          // makes listFiles return null, which counts as no edits.
			          File editsDir = new File(this.audioEngine.trackArray[0].basePath + AudioClip.clipsFolder);
			          File[] editFiles = editsDir.listFiles();
			          if ((editFiles != null) && (editFiles.length > 0)) {
			            this.hasExistingEdits = true;
			          }
			          this.syncTestRunning = false;
			        }
			      }
			      // The first resume after onCreate asks for a session; later resumes restore the
			      // flags that saveState wrote in onPause.
			      if (this.firstResume) {
			        this.showStartSession = true;
			      } else {
			        this.sampleRateInitOk = sharedPreferences.getBoolean("initSampleRateSuccess", true);
			        this.saveNewSession = sharedPreferences.getBoolean("mShowSaveNewSession", false);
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
			      // "editingClosedByUser" is set back to true when no edits are left.
			      if ((!this.hasExistingEdits) && (!sharedPreferences.getBoolean("editingClosedByUser", true))) {
			        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			        prefsEditor.putBoolean("editingClosedByUser", true);
			        prefsEditor.commit();
			      }
			      // The "startup" setting "1" forces the info panel with all changes, "2" the info
			      // panel alone, and "0" adds nothing.
			      int startupSetting = Integer.parseInt(sharedPreferences.getString("startup", "0"));
			      if (startupSetting == 1) {
			        this.showInfoDialog = true;
			        this.showAllChanges = true;
			      } else if (startupSetting == 2) {
			        this.showInfoDialog = true;
			      }

			      // Existing edits win over every other startup action: they suppress the session
			      // dialogs and either show the info panels or reopen the editor with its resume
			      // message.
			      if (this.hasExistingEdits) {
			        this.showStartSession = false;
			        this.saveNewSession = false;
			        this.showWelcome = false;
			        if (this.showInfoDialog) {
			          showWelcomeDialogs();
			        } else {
			          openEditor(this.mainPanel.getSelectedTrack().index, true);
			        }
			      } else if (this.showInfoDialog) {
			        showWelcomeDialogs();
			      } else if (this.showStartSession) {
			        this.currentDialog = Dialogs.showStartSessionDialog(this);
			      } else if (this.hasPendingExport) {
			        this.hasPendingExport = false;
			        int format = this.pendingExportIntent.getIntExtra("format", 0);
			        String completePath = this.pendingExportIntent.getStringExtra("completepath");
			        String fileName = this.pendingExportIntent.getStringExtra("filename");
			        String dirName = this.pendingExportIntent.getStringExtra("dirname");
			        int bitrate = this.pendingExportIntent.getIntExtra("volume", 0);
			        int[] checkboxes = { this.pendingExportIntent.getBooleanExtra("check1", false) ? 1 : 0, 
			        		this.pendingExportIntent.getBooleanExtra("check2", false) ? 1 : 0, 
			                this.pendingExportIntent.getBooleanExtra("check3", false) ? 1 : 0, 
			                this.pendingExportIntent.getBooleanExtra("check4", false) ? 1 : 0 };
			        new ExportStarter(this, this.audioEngine).startExport(this.pendingExportIntent);
			        this.mainPanel.refresh();
			        this.pendingExportIntent = null;
			      } else if (this.hasPendingImport) {
			        try {
			          this.hasPendingImport = false;
			          // Type 0 goes to ImportTask with channel count, data offset and bit depth,
			          // type 1 to TrackImportTask, and type 2 to an ImportThread with the loop
			          // flag and start and end positions; any other type only refreshes.
			          int type = this.pendingImportIntent.getIntExtra("type", 0);
			          long dataPosition = this.pendingImportIntent.getLongExtra("dataPosition", 0);
			          String filePath = this.pendingImportIntent.getStringExtra("path");
			          int channels = this.pendingImportIntent.getIntExtra("nrOfChannels", 1);
			          boolean isLooping = this.pendingImportIntent.getBooleanExtra("isLooping", false);
			          int startPosition = this.pendingImportIntent.getIntExtra("startPos", 0);
			          int endPosition = this.pendingImportIntent.getIntExtra("endPos", 0);
			          int bits = this.pendingImportIntent.getIntExtra("bits", 10);
			          // Both rates are kept in fields for onSampleRateChanged; a missing
			          // "sampleRate" extra falls back to defaultSampleRate.
			          this.currentSampleRate = this.audioEngine.settings.sampleRate;
			          this.pendingSampleRate = this.pendingImportIntent.getIntExtra("sampleRate", defaultSampleRate);
			          // After a successful import the engine switches to the imported file's sample
			          // rate, and a toast reports the new rate (ImportTask2).
			          ImportState importState = new ImportState(this, this.audioEngine);
			          importState.oldSampleRate = this.currentSampleRate;
			          importState.newSampleRate = this.pendingSampleRate;
			          // ImportTrackDialog stores where the import starts: 0 replaces the track, a later
			          // position writes into the track from there.
			          long importPosition = sharedPreferences.getLong("importPosition", 0);
			          // A pendingTrackIndex of -1, left when no track was named, or a missing path
			          // skips the import.
			          if (this.pendingTrackIndex >= 0 && filePath != null) {
			        	    AudioEngine mgr = this.audioEngine;
			        	    this.mainPanel.selectTrackIndex(this.pendingTrackIndex);
			        	    if ((this.pendingTrackIndex >= 0) && 
			        	        (filePath != null)) {
			        	      Track2 targetTrack = mgr.tracks.get(this.pendingTrackIndex);
			        	      targetTrack.prepareFile();
			        	      // One progress dialog on the engine serves all three import paths,
			        	      // and its neutral button cancels through ImportState.
			        	      mgr.progressDialog = new ProgressDialog(this);
			        	      mgr.progressDialog.setTitle(R.string.progress_importing_title);
			        	      mgr.progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, 
			        	          getString(R.string.progress_importing_button),
			        	          new ImportState.CancelButtonListener(importState, mgr.progressDialog));
			        	      mgr.progressDialog.show();

			        	      if (type == 1) {
			        	    	  ProgressDialog dialog = mgr.progressDialog;
			        	            new TrackImportTask(importState, this, mgr, dialog, targetTrack, importPosition > 0,
			        	            		importPosition, this.pendingTrackIndex, filePath).execute(new Integer[0]);
			        	      } else if (type == 0) {
			        	            new ImportTask(importState, this, mgr, mgr.progressDialog, targetTrack, importPosition > 0,
			        	            		importPosition, this.pendingTrackIndex, filePath, channels, dataPosition, bits).execute(new Integer[0]);
			        	      } else if (type == 2) {
			        	    	  ProgressDialog dialog = mgr.progressDialog;
			        	    	  new ImportState.ImportThread(importState, this.pendingTrackIndex, filePath, channels, isLooping, startPosition, endPosition, dialog).start();
			        	      }
			        	    }
			        	  }
			          this.audioEngine.refreshState();
			          this.mainPanel.refresh();
			        } catch (Exception e) {
			          e.printStackTrace();
			        }
			        // Cleared even when the import threw, so a parked result is imported at most
			        // once.
			        this.pendingImportIntent = null;
			      }
			    } else {
			      if (!this.noSessionFolder) {
			        this.noSessionFolder = true;
			        Dialogs.showTipForStep(this, 7);
			      }
			    }
			  }
			
			/**
			 * Before API 11, or without an action bar, no menu is inflated and false is returned,
			 * so no options menu appears; setHomeItem then moves the pager from page 3 back to
			 * page 0.
			 */
			@Override
			  public boolean onCreateOptionsMenu(Menu menu) {
			    super.onCreateOptionsMenu(menu);
			    boolean result = false;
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
			        result = true;
			      }
			    }

			    return result;
			  }
			
			/**
			 * Without a sessions folder the activity just finishes. Otherwise the open dialog is
			 * dismissed and forgotten, and the next resume rebuilds it from the flags saveState
			 * writes here.
			 */
			@Override
			  public void onPause() {
			    if (this.noSessionFolder) {
			      super.onPause();
			      finish();
			    } else {
			      if (this.currentDialog != null) {
			        this.currentDialog.dismiss();
			      }

			      this.currentDialog = null;
			      saveState();
			      this.paused = true;
			      if (this.exitPending) {
			        shutdownApp();
			        this.exitPending = false;
			      }
			      super.onPause();
			    }
			  }
			
			/**
			 * Saves and shuts down only when no onPause has run since the last resume; on the
			 * usual path onPause has already saved.
			 */
			@Override
			  public void onDestroy() {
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

			  /**
			   * License checking stops whenever the activity leaves the screen.
			   */
			  @Override
			  public void onStop() {
			    if (this.licenseChecker != null) {
			      this.licenseChecker.stopChecking();
			    }
			    super.onStop();
			  }
			  
			  /**
			   * The license check prepared in onCreate starts on the next focus change in its own
			   * thread; checkInProgress is cleared first so the check starts only once.
			   */
			  @Override
			  public void onWindowFocusChanged(boolean hasFocus) {
				    super.onWindowFocusChanged(hasFocus);
				    if ((this.licenseChecker != null) && (this.licenseChecker.checkInProgress)) {
				      com.renvonix.multitracker.main.LicenseChecker checker = this.licenseChecker;
				      checker.checkInProgress = false;
				      new LicenseCheckThread(checker).start();
				    }
				  }
			  
			  /**
			   * Saves the metronome's selected flag and stops the engine, then stores the session
			   * title and rate and the startup dialog flags that onResume reads back.
			   */
			  private void saveState() {
				    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				    if (this.audioEngine != null) {
				      try {
				        AudioEngine audioEngine1 = this.audioEngine;
				        try {
				          SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
				          preferenceEditor.putBoolean("selected", audioEngine1.metronome.selected);
				          preferenceEditor.commit();
				        } catch (Exception exception) {
				          exception.printStackTrace();
				        }
				        audioEngine1.requestStop();
				      } catch (Exception e) {
				        e.printStackTrace();
				      }

				      // During a sync test, the title and rate saved before the test are stored,
				      // so the next start reopens the user's session.
				      if (this.syncTestRunning) {
				        SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
				        preferenceEditor.putString("currentSessionTitle", this.savedSessionTitle);
				        preferenceEditor.putInt("sampleRate", this.savedSampleRate);
				        preferenceEditor.commit();
				      } else if (this.sessionManager != null) {
				        Session sessionManager1 = this.sessionManager;
				        boolean returningFromSettings = this.returningFromSettings;
				        SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(sessionManager1.context);
				        SharedPreferences.Editor preferenceEditor = sharedPreferences1.edit();
				        preferenceEditor.putString("currentSessionTitle", sessionManager1.folderName);
				        preferenceEditor.putInt("sampleRate", this.audioEngine.settings.sampleRate);
				        preferenceEditor.commit();
				        // When leaving for settings, only the title and rate are stored and the
				        // session settings are not saved.
				        if (!returningFromSettings) {
				          sessionManager1.saveSettings(this.audioEngine, this, false);
				        }
				      }

				    }
				    SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
				    // "folder" holds the same "/J4TMultiTracker" that getAppFolderPath returns.
				    preferenceEditor.putString("folder", "/J4TMultiTracker");
				    preferenceEditor.putString("oldOrientation", sharedPreferences.getString("fixedOrientation", "2"));
				    preferenceEditor.putBoolean("oldBar", sharedPreferences.getBoolean("statusbar", true));
				    preferenceEditor.putBoolean("initSampleRateSuccess", this.sampleRateInitOk);
				    // The save-new-session flag is written only while a session manager exists.
				    if (this.sessionManager != null) {
				      preferenceEditor.putBoolean("mShowSaveNewSession", this.saveNewSession);
				    }
				    preferenceEditor.putBoolean("mShowWelcome", this.showWelcome);
				    preferenceEditor.putBoolean("mShowInfo", this.showInfoDialog);
				    preferenceEditor.putBoolean("mShowAllChanges", this.showAllChanges);
				    preferenceEditor.putBoolean("mShowOnlyLatestChanges", this.showOnlyLatestChanges);
				    preferenceEditor.putBoolean("mShowStartSession", this.showStartSession);
				    preferenceEditor.commit();
				  }


    /**
     * Timeout in ms for AudioEngine.waitForThread when an activity stops the engine; the same 3
     * seconds runSyncTest waits for the engine to stop.
     */
    public static final int WAIT_TIMEOUT_MS = 3000;
    /**
     * Three names for the same 3000 ms value.
     */
    public static final long threadWaitTime = WAIT_TIMEOUT_MS;
    public static final long threadTimeout = WAIT_TIMEOUT_MS;
    public static final long markerPosition = WAIT_TIMEOUT_MS;
    /**
     * The "screenFrameRate" setting as the redraw code reads it: 0 and 1 slow the redraws.
     * onResume sets it together with screenFrameRate.
     */
    public static int performanceLevel = 2;
    /**
     * Set together with performanceLevel in onResume.
     */
    public static int screenMode = 2;
    /** Track waveforms are kept in and read from cache files beside the track files. */
    public static boolean cacheWaveforms = true;
    /** The app folder may be moved (settings) and imported from an SD card, from API 21 on. */
    public static boolean canSelectFolder = true;
    /**
     * Defaults to true, like canSelectFolder.
     */
    public static boolean useSdCard = true;
    /** Where the metronome's count-in seeks the mixer before it starts. */
    public static int startOffset = 0;
    /** Whether leaving the editor without saving also stops the track's engine. */
    public static boolean stopEngineOnExit = false;
    /** Set by WelcomeDialog once the user chose the sync setup from the walkthrough. */
    public boolean syncSetupShown;

    /** A session load that runs in the background; the loop screen waits until it has finished. */
    public interface SongLoader {
        boolean isFinished();
    }

    /** The running session load, or null; this version loads sessions on the UI thread, so it stays null. */
    public SongLoader songLoader;

    /** Offers a new live mix or the replay/edit of the recorded one (LiveMixController.setLiveMix). */
    public final void openLiveExport() {
        new LiveExportDialog2(this, this.mainPanel).show();
    }

    /** Unbinds the engine from the main screen's controls while a walkthrough step changes them. */
    public final void pauseLiveMix() {
        if (this.mainPanel != null) {
            // The null check covers the case where onCreate stopped before building the panels.
            this.mainPanel.detachMixer();
        }
    }

    /** Binds the engine to the main screen's controls again. */
    public final void resumeLiveMix() {
        if (this.mainPanel != null && this.audioEngine != null) {
            this.mainPanel.setMixer(this.audioEngine);
        }
    }

    /**
     * Opens the import screen for a track; its result (request 12) is imported in onResume into
     * this track. ImportTrackDialog stores the start position ("importPosition") before.
     */
    public final void startImport(int trackIndex) {
        // Kept until request 12 returns, when onActivityResult copies it into pendingTrackIndex.
        this.importTrackIndex = trackIndex;
        Intent intent = new Intent(this, ImportActivity.class);
        // The import screen receives the engine's current rate.
        intent.putExtra("sampleRate", this.audioEngine.settings.sampleRate);
        startActivityForResult(intent, 12);
    }

    public final void importTrack(int trackIndex) {
        // Same as startImport.
        startImport(trackIndex);
    }

    /** Redraws the strip and takes of a track whose recording was just removed. */
    public final void onTrackCleared(Track2 track) {
        this.mainPanel.notifyTrackChanged(track);
        this.mainPanel.updateDisplay();
    }

    /**
     * Writes what the next activity reads (the open session's title and rate) into the caller's
     * editor, which the caller commits, and saves the session's settings.
     */
    public final void savePreferences(SharedPreferences.Editor editor) {
        editor.putString("currentSessionTitle", this.sessionManager.folderName);
        editor.putInt("sampleRate", this.audioEngine.settings.sampleRate);
        this.sessionManager.saveSettings(this.audioEngine, this, false);
    }

    /** Set while Dialogs' storage alert waits for the card to be mounted again. */
    public boolean sdCardPending;
    public android.app.AlertDialog sdCardDialog;

    /**
     * Called by Dialogs' storage alerts once storage is mounted (or the user starts anyway): starts
     * the app again from main.StartActivity, and this instance finishes.
     */
    public void startApp() {
        // Cleared before the restart, since this instance finishes right after it.
        this.sdCardPending = false;
        startActivity(new Intent(this, com.renvonix.multitracker.main.StartActivity.class));
        finish();
    }
}
