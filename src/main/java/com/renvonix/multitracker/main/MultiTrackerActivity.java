/*
 * Runs the main screen of a multitrack audio recorder and drives it through the activity
 * lifecycle. onCreate moves stored preference values to new keys, sets the static storage settings
 * through loadPreferences, and compares the stored version code with the current one to decide
 * which info dialog to show. It then builds one AudioSession and the ProjectRepository that
 * controls it. onResume restores the AppState that onDestroy saved, then shows the info dialog,
 * starts loadSession, or hands the state to DialogHelper.handleAppState. onPause, onStop and
 * onDestroy save through saveState, either directly or through waitForSave, and the saveInProgress
 * and saveFinished flags coordinate those saves.
 */
package com.renvonix.multitracker.main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b.b.k.j;

import recorder.core.app.config.AppConfig;
import recorder.core.app.config.AppPreferences;
import recorder.core.app.config.RenderConfig;
import recorder.core.app.config.StorageConfig;
import recorder.core.app.data.ProjectData;
import recorder.core.app.data.loader.SessionLoader;
import recorder.core.app.dialog.ExitDialog;
import recorder.core.app.dialog.PermissionDialog;
import recorder.core.app.engine.NativeLibLoader;
import recorder.core.app.engine.ScreenModeChecker;
import recorder.core.app.engine.session.AudioSession;
import recorder.core.app.engine.track.TrackChannel;
import recorder.core.app.files.FileUtils;
import recorder.core.app.layout.MainLayout;
import recorder.core.app.layout.ScreenConfig;
import recorder.core.app.project.ProjectRepository;
import recorder.core.app.project.overlay.DelayedViewRunnable;
import recorder.core.app.startup.AppExitHelper;
import recorder.core.app.startup.LicenseCheckThread;
import recorder.core.app.startup.LicenseManager;
import recorder.core.app.startup.MediaMountReceiver;
import recorder.core.app.sync.DoneClick;
import recorder.core.app.sync.DownClick;
import recorder.core.app.sync.DownLongClick;
import recorder.core.app.sync.HelpClick;
import recorder.core.app.sync.PlayClick;
import recorder.core.app.sync.RecordClick;
import recorder.core.app.sync.ResetClick;
import recorder.core.app.sync.SyncController;
import recorder.core.app.sync.SyncWindow;
import recorder.core.app.sync.UpClick;
import recorder.core.app.sync.UpLongClick;

import shared.ui.dialogs.helpers.DialogHelper;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ui.views.SyncSetupAlignView;
import com.pellaza.audioengine.AudioEngine;
import com.pellaza.audioengine.AudioEngineControl;

import java.io.File;
import java.util.HashMap;

/**
 * Implements PermissionDialog.Listener, so the dialogs built in onRequestPermissionsResult report
 * the user's choice back through onDialogResult.
 */
public class MultiTrackerActivity extends j implements PermissionDialog.Listener {

    /**
     * Set to false in the static initializer; showExitDialog stops playback before the exit dialog
     * only when this is true.
     */
    public static boolean debugMode;

    static {
        // Each static setup call has its own try block, so a Throwable of any kind from one call
        // neither skips the other nor stops the class from loading.
        try {
            NativeLibLoader.load();
        } catch (Throwable th) {
        }
        try {
            ScreenModeChecker.init();
        } catch (Throwable th) {
        }



        debugMode = false;
    }

    /**
     * Set by onBackPressed just before AppExitHelper.exit; onStop then resets appState to DEFAULT,
     * drops the session references and clears the flag again.
     */
    public boolean exitRequested;
    /**
     * Created in onCreate around audioSession; most UI paths go through it, and many methods check
     * it for null first.
     */
    public ProjectRepository sessionController;
    /**
     * The ProjectData of the same AudioSession; saveState writes it only when its session name is
     * non-empty.
     */
    public ProjectData sessionStorage;
    public AudioSession audioSession;
    /**
     * Set to 48008 in onCreate and compared with the stored lastInstalledVersion; onResume writes
     * it back after the info dialog has been requested.
     */
    public int currentVersionCode;
    /**
     * These show flags and mustLoadSession are written by saveState and saveSettings under the
     * keys mShowWelcome, mShowInfo, mShowAccumulatedChanges and mustLoadSession; onResume reads
     * the three show flags back before it picks a dialog.
     */
    public boolean showWelcome;
    public boolean showInfo;
    public boolean showAccumulatedChanges;
    public boolean showStartSession;
    /**
     * True from onCreate on. While it stays true and no info dialog takes precedence, onResume
     * calls loadSession. onResume also sets it to true when an edit session is missing or its
     * folder has changed.
     */
    public boolean mustLoadSession;
    /**
     * saveInProgress is true only while saveState runs. saveFinished turns true when a save
     * completes and is cleared by onStart and onResume, so waitForSave skips a save that has
     * already completed since the last start or resume.
     */
    public boolean saveInProgress;
    public boolean saveFinished;
    /**
     * Stamped at the end of onResume; saveState forces a full session save only when more than
     * 1000 ms have passed since this time.
     */
    public long lastResumeTime;
    /**
     * Throttles showSyncSetup so that a new sync window opens at most once every 2500 ms.
     */
    public long lastSyncTime;
    /**
     * Holds the loader started by loadSession. onResume shows dialogs or starts a load only while
     * this is null, and onStop marks it cancelled and clears it.
     */
    public SessionLoader sessionLoader;
    /**
     * Receives the returned Intent for accepted results with the handled request codes;
     * onActivityResult resets it to null first on every result.
     */
    public Intent activityResultIntent;
    /**
     * Starts at DEFAULT and is changed by the permission paths, by onActivityResult, by the
     * restore in onCreate and by onResume.
     */
    public AppState appState = AppState.DEFAULT;
    /**
     * When set, onResume shows the exit dialog, but only if the info dialog, a session load and
     * the start-session screen all do not apply.
     */
    public boolean pendingExitDialog;
    /**
     * Non-null while a permission dialog is up; onResume shows none of its own dialogs then, and
     * onDialogResult clears it.
     */
    public PermissionDialog permissionDialog;
    /**
     * errorDialog, storageDialog and dialog are each dismissed and nulled in onStop, so no dialog
     * outlives the visible period.
     */
    public AlertDialog errorDialog;
    public AlertDialog storageDialog;
    public Dialog dialog;
    public boolean pendingFlag;
    /**
     * Registered in onResume only when this is null and unregistered and nulled in onPause, so at
     * most one registration is held at a time.
     */
    public BroadcastReceiver mediaReceiver;
    /**
     * Created in onCreate; onWindowFocusChanged starts its pending check, and onStop and onDestroy
     * call into its checker before dropping it.
     */
    public LicenseManager licenseManager;

    /**
     * Acts only on dialog id 0. Result 2 sets FILEPERMISSION and passes the write-storage
     * permission with code 2, which case 2 of onRequestPermissionsResult handles. Result 1 goes
     * through requestRecordPermission. For every id, the dialog reference is dropped so that
     * onResume may show its own dialogs again.
     */
    @Override
    public void onDialogResult(int dialogId, int result) {
        if (dialogId == 0) {
            if (result == 2) {
                this.appState = AppState.FILEPERMISSION;
                b.e.d.a_2.a(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            } else if (result == 1) {
                requestRecordPermission();
            }
        }
        this.permissionDialog = null;
    }

    /**
     * Button 0 opens view 2 with -1 through the controller. Buttons 7 and 9, the same numbers
     * onResume passes as info dialog types, clear all four show flags and persist them, then start
     * a load if one is due. Any other value does nothing.
     */
    public void onDialogButton(int button) {
        if (button == 0) {
            this.sessionController.openView(2, -1);
            return;
        }
        if (button == 7 || button == 9) {
            this.showWelcome = false;
            this.showInfo = false;
            this.showAccumulatedChanges = false;
            MultiTrackerActivity multiTracker = this;
            multiTracker.showStartSession = false;
            // Null arguments make saveSettings obtain its own preferences and editor.
            multiTracker.saveSettings((SharedPreferences) null, (Editor) null);
            if (this.mustLoadSession) {
                loadSession();
            }
        }
    }

    /**
     * Checks the conditions in order and stops at the first failure, with an error dialog or a
     * permission detour. The conditions are: storage usable, a non-empty public base path, the
     * write-storage permission unless SAF is used, and then writable app and SESSIONS folders.
     * Only when every check passes does it start a SessionLoader.
     */
    public final void loadSession() {
        // The first error applies only when neither SAF nor private storage is in use and
        // DialogHelper reports storage unavailable.
        if (!(StorageConfig.usingSafForSessions || StorageConfig.usingPrivateStorage || DialogHelper.isStorageAvailable())) {
            this.storageDialog = DialogHelper.showStorageError(this);
        } else if (!StorageConfig.usingSafForSessions && StorageConfig.usingPublicStorage
                && (StorageConfig.basePath == null || StorageConfig.basePath.length() == 0)) {
            this.storageDialog = DialogHelper.showStorageError(this);
        } else if (!StorageConfig.usingSafForSessions && b.e.e.a_2.a(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            this.appState = AppState.FILEPERMISSION;
            b.e.d.a_2.a(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
        } else {
            // Example: basePath <base> and folder name F give the app folder <base>/F, with
            // <base>/F/SESSIONS and the work folder beneath it.
            String dataPath = StorageConfig.basePath + "/" + StorageConfig.folderName;
            File file = new File(dataPath);
            // exists() || mkdirs() accepts an existing folder as it is and tries to create it only
            // when it is absent; a failed creation or a folder that cannot be written ends in the
            // storage error dialog.
            if (file.exists() || file.mkdirs()) {
                if (!file.canWrite()) {
                    this.errorDialog = DialogHelper.showStorageError(this);
                    return;
                }
                File sessionsFolder = new File(dataPath + "/" + "SESSIONS");
                if (sessionsFolder.exists() || sessionsFolder.mkdirs()) {
                    if (!sessionsFolder.canWrite()) {
                        this.errorDialog = DialogHelper.showStorageError(this);
                        return;
                    }
                    // The mkdirs result for the work folder is not checked, so loading goes on
                    // whether or not that folder could be made.
                    File sessionFile = new File(dataPath + "/" + StorageConfig.getWorkFolderName());
                    if (!sessionFile.exists()) {
                        sessionFile.mkdirs();
                    }
                    // The project data is reset and the controller is put into its loading state
                    // with a progress message before the task is started.
                    this.audioSession.projectData.reset();
                    System.currentTimeMillis();
                    this.sessionController.beginLoading();
                    this.sessionController.showProgress(true, getString(R.string.progress_loading_session));
                    // The loader gets an AppExitHelper for this activity; onStop and onDestroy
                    // later set its cancelled flag.
                    this.sessionLoader = new SessionLoader(this.sessionController, new AppExitHelper(this));
                    this.sessionLoader.startTask();
                } else {
                    this.errorDialog = DialogHelper.showStorageError(this);
                }
            } else {
                this.errorDialog = DialogHelper.showStorageError(this);
            }
        }
    }

    /**
     * Called from onStop and onDestroy. It does nothing if a save has already finished since the
     * last start or resume. If a save is running, it sleeps in 50 ms steps until one second has
     * passed, about 20 sleeps, then returns without saving. Otherwise it runs saveState on the
     * calling thread.
     */
    public final void waitForSave() {
        if (!this.saveFinished) {
            if (this.saveInProgress) {
                // another save is running: give it up to a second to finish
                long start = System.currentTimeMillis();
                long end = start + 1000;
                while (System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            saveState();
        }
    }

    /**
     * Passes the record-audio permission with code 1, which case 1 of onRequestPermissionsResult
     * handles.
     */
    public void requestRecordPermission() {
        b.e.d.a_2.a(this, new String[]{"android.permission.RECORD_AUDIO"}, 1);
    }

    /**
     * Stores the play position clamped to TrackChannel.maxPosition, so a position 10 past the
     * maximum is saved as maxPosition. Nothing is stored when there is no audio session.
     */
    public final void saveLastPosition() {
        if (this.audioSession != null) {
            long lastPosition = this.audioSession.playPosition;
            if (lastPosition >= TrackChannel.maxPosition) {
                lastPosition = TrackChannel.maxPosition;
            }
            AppPreferences.getInstance(this).putLastPosition(lastPosition);
        }
    }

    public final void saveState() {
        // Both flags change before any work, so a waitForSave called during this save waits
        // instead of starting a second one.
        this.saveInProgress = true;
        this.saveFinished = false;
        AppPreferences settings = AppPreferences.getInstance(this);
        if (this.audioSession != null) {
            try {
                // All engine steps share one try block: store the settings, unregister and clear
                // the session's receiver, stop the transport if playing or recording, then stop
                // playback with 500. A failure skips the rest of the block but not the controller
                // cleanup below.
                this.audioSession.storeSettings(settings);
                if (this.audioSession.receiver != null) {
                    try {
                        unregisterReceiver(this.audioSession.receiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.audioSession.receiver = null;
                }
                if (this.audioSession.engineRunning && (this.audioSession.playing || this.audioSession.recording)) {
                    this.audioSession.transport.stopRecording();
                }
                this.audioSession.stopPlayback(500L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.sessionController != null) {
                // Work tied to the UI stops before the save: the running progress task is
                // cancelled, the overlay paused, the task host's task marked cancelled and the
                // preview player stopped.
                if (this.sessionController.progressTask != null && this.sessionController.progressTask.isRunning()) {
                    this.sessionController.progressTask.cancel();
                }
                if (this.sessionController.overlay != null) {
                    this.sessionController.overlay.pause();
                }
                if (this.sessionController.taskHost != null && this.sessionController.taskHost.task != null) {
                    this.sessionController.taskHost.task.cancelled = true;
                }
                if (this.sessionController.previewPanel != null && this.sessionController.previewPanel.player != null) {
                    this.sessionController.previewPanel.player.stop();
                }
                if (this.sessionController.audioSession != null) {
                    // After editing is finished, a changed session or a modified controller stores
                    // the current view state; otherwise the project store saves the project data.
                    // onPause makes the same three-way choice.
                    this.sessionController.finishEditing();
                    if (this.sessionController.audioSession.sessionChanged) {
                        this.sessionController.storeViewState(this.sessionController.getViewState());
                    } else if (this.sessionController.modified) {
                        this.sessionController.storeViewState(this.sessionController.getViewState());
                    } else {
                        this.sessionController.projectStore.save(this.sessionController.audioSession.projectData);
                    }
                }
            }
            // forceSave becomes true when more than 1000 ms have passed since lastResumeTime (the
            // check also requires a clock value above 2000), or in EDIT or SETTINGS. Example: a
            // DEFAULT-state save 600 ms after onResume skips the session save but still saves the
            // ProjectData.
            boolean forceSave = false;
            if (System.currentTimeMillis() > 2000 && System.currentTimeMillis() > this.lastResumeTime + 1000) {
                forceSave = true;
            }
            if (this.appState == AppState.EDIT) {
                forceSave = true;
            }
            if (this.appState == AppState.SETTINGS) {
                forceSave = true;
            }
            ProjectData data = this.sessionStorage;
            AudioSession engine = this.audioSession;
            // Nothing is written for a project without a name. With a name, the session is saved
            // when forced, and the ProjectData is saved every time.
            if (data.sessionName != null && data.sessionName.length() != 0) {
                if (forceSave) {
                    engine.saveSession(true, true, false, true);
                }
                data.save(this);
            }
            // In EDIT, the per-track edit buffers and the selected track are released after the
            // save.
            if (this.appState == AppState.EDIT && this.sessionController != null) {
                AudioSession eng = this.sessionController.audioSession;
                for (int i = 0; i < eng.tracks.length; i++) {
                    eng.tracks[i].editBuffer = null;
                }
                eng.selectedTrack = null;
            }
            // The control's callback and buffers are cleared before AudioEngine.delete, and the
            // reference is nulled, so a later save finds no control and skips this step.
            if (this.audioSession.engineControl != null) {
                AudioEngineControl control = this.audioSession.engineControl;
                control.callback = null;
                control.playByteBuffer = null;
                control.playShortBuffer = null;
                control.recByteBuffer = null;
                control.recShortBuffer = null;
                AudioEngine.delete();
                this.audioSession.engineControl = null;
            }
        }
        // Runs even without an audio session, because saveLastPosition does its own check. The
        // four flags then go to the same preferences object that storeSettings received.
        saveLastPosition();
        SharedPreferences.Editor preferencesEditor = settings.prefs.edit();
        preferencesEditor.putBoolean("mShowWelcome", this.showWelcome);
        preferencesEditor.putBoolean("mShowInfo", this.showInfo);
        preferencesEditor.putBoolean("mustLoadSession", this.mustLoadSession);
        preferencesEditor.putBoolean("mShowAccumulatedChanges", this.showAccumulatedChanges);
        preferencesEditor.apply();
        // saveFinished is set last, so waitForSave treats the save as done only after every step
        // above has run.
        this.saveFinished = true;
        this.saveInProgress = false;
    }

    /**
     * Without record permission it sets AUDIOPERMISSION_SYNC before the request, so a refusal
     * becomes AUDIOPERMISSION_SYNC_FAILED. Otherwise it builds the sync window into the layout's
     * overlay container, at most once per 2500 ms.
     */
    public void showSyncSetup() {
        ViewGroup sync_alignselector;
        if (!this.sessionController.hasRecordPermission) {
            this.appState = AppState.AUDIOPERMISSION_SYNC;
            requestRecordPermission();
        } else if (System.currentTimeMillis() >= this.lastSyncTime + 2500) {
            this.lastSyncTime = System.currentTimeMillis();
            ProjectRepository repo = this.sessionController;
            if (repo != null) {
                MainLayout repoLayout = repo.mainLayout;
                // Playback is stopped, and the mixer and track menu are closed, before the window
                // is built; an existing overlay stops the whole setup.
                if (repo.audioSession != null) {
                    repo.audioSession.stopPlayback(500L);
                }
                if (repo.isMixerOpen()) {
                    DialogHelper.closeMixer(repo, repoLayout);
                }
                if (repo.isTrackMenuOpen()) {
                    DialogHelper.closeTrackMenu(repo, repoLayout);
                }
                if (repo.overlay == null) {
                    if (!repo.isMainScreenShown()) {
                        repo.showMainScreen();
                    }
                    // The overlay is set to the new window before canOpen is checked. Each failing
                    // path below sets it back to null, and the path without a container also
                    // closes the window and turns touch handling back on.
                    SyncWindow dialog = new SyncWindow(repo.audioSession, repo);
                    repo.overlay = dialog;
                    if (dialog.canOpen) {
                        if (repoLayout != null) {
                            // Touch on the layout and the controller's touch handler are turned
                            // off while the window is up; scrolling, the transport and the toolbar
                            // are hidden only once a container exists.
                            repoLayout.touchEnabled = false;
                            repo.touchHandler.enabled = false;
                            sync_alignselector = repoLayout.getOverlayContainer();
                            if (sync_alignselector != null) {
                                repo.trackView.scrollEnabled = false;
                                repo.showTransport(false);
                                repo.showToolbar(false);
                                repoLayout.overlayShown = true;
                                RelativeLayout fixsync2layoutview = (RelativeLayout) View.inflate(dialog.context, R.layout.fixsync2, (ViewGroup) null);
                                ScreenConfig configuration = dialog.repository.mainLayout.screenConfig;
                                // Sizes are dp times density. At density 2.0 the window is 640 px
                                // wide and 120 + 120 + 560 = 800 px tall. A small screen keeps
                                // that height at full screen width, and a large screen or
                                // landscape takes the full width and height.
                                float density = configuration.density;
                                int syncLayoutWidth = (int) (320.0f * density);
                                int topBottomMargins = (int) (60.0f * density);
                                int syncLayoutHeight = topBottomMargins + topBottomMargins + ((int) (280.0f * density));
                                if (configuration.smallScreen) {
                                    syncLayoutWidth = configuration.width;
                                }
                                if (configuration.largeScreen || configuration.landscape) {
                                    syncLayoutWidth = configuration.width;
                                    syncLayoutHeight = configuration.height;
                                }
                                // The container's existing layout params are resized in place; new
                                // RelativeLayout params are created only when it has none.
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sync_alignselector.getLayoutParams();
                                if (params == null) {
                                    params = new RelativeLayout.LayoutParams(syncLayoutWidth, syncLayoutHeight);
                                    sync_alignselector.setLayoutParams(params);
                                }
                                params.width = syncLayoutWidth;
                                params.height = syncLayoutHeight;
                                // 13 is RelativeLayout.CENTER_IN_PARENT on large screens;
                                // otherwise 14, CENTER_HORIZONTAL, with a top margin that puts the
                                // window's bottom at the top of the first track row. Example: a
                                // row top of 900 px and a height of 800 px give a margin of 100
                                // px.
                                if (configuration.largeScreen) {
                                    params.addRule(13);
                                } else {
                                    params.addRule(14);
                                    params.topMargin = dialog.repository.mainLayout.getTrackRow(0).getTopPosition() - syncLayoutHeight;
                                }
                                // The inflated layout fills the container (-1 is MATCH_PARENT),
                                // and the container becomes the root for every findViewById below.
                                sync_alignselector.addView(fixsync2layoutview, new LinearLayout.LayoutParams(-1, -1));
                                dialog.container = sync_alignselector;
                                // 2.5 dp truncated to whole pixels; at density 1.5 the product
                                // 3.75 becomes 3.
                                int tap_margin = (int) (2.5f * dialog.audioSession.screen.density);
                                ((TextView) sync_alignselector.findViewById(R.id.title)).setText(R.string.mainmenu_button_sync);
                                dialog.mainWindow = (RelativeLayout) dialog.container.findViewById(R.id.mainesyncwindow);
                                dialog.displayContainer = (FrameLayout) dialog.container.findViewById(R.id.sampledisplaylayoutcontainer);
                                dialog.upButton = (Button) dialog.container.findViewById(R.id.buttonup);
                                dialog.downButton = (Button) dialog.container.findViewById(R.id.buttondown);
                                dialog.playButton = (Button) dialog.container.findViewById(R.id.playbutton);
                                // The sample display comes from its own layout and is added to the
                                // display container after its height is set.
                                LinearLayout sd_layout = (LinearLayout) View.inflate(dialog.context, R.layout.syncfix_sampledisplay_layout, (ViewGroup) null);
                                ScreenConfig configuration2 = dialog.repository.mainLayout.screenConfig;
                                dialog.alignButtonsBack = (FrameLayout) dialog.container.findViewById(R.id.alignbuttonsback);
                                SyncSetupAlignView displayview = (SyncSetupAlignView) sd_layout.findViewById(R.id.recordsampledisplayview);
                                LinearLayout.LayoutParams displayParams = (LinearLayout.LayoutParams) displayview.getLayoutParams();
                                // On small screens the alignment buttons get tighter margins: 5
                                // and 10 dp for down, 10 dp on both sides of play, and 10 and 5 dp
                                // for up.
                                if (configuration2.smallScreen) {
                                    LinearLayout.LayoutParams downParams = (LinearLayout.LayoutParams) dialog.downButton.getLayoutParams();
                                    downParams.leftMargin = (int) (5.0f * configuration2.density);
                                    downParams.rightMargin = (int) (10.0f * configuration2.density);
                                    LinearLayout.LayoutParams playParams = (LinearLayout.LayoutParams) dialog.playButton.getLayoutParams();
                                    playParams.rightMargin = playParams.leftMargin = (int) (10.0f * configuration2.density);
                                    LinearLayout.LayoutParams upParams = (LinearLayout.LayoutParams) dialog.upButton.getLayoutParams();
                                    upParams.leftMargin = (int) (10.0f * configuration2.density);
                                    upParams.rightMargin = (int) (5.0f * configuration2.density);
                                }
                                // The first matching case sets the display height: 30 dp in
                                // landscape, 40 dp on a large screen, otherwise 60 dp. This height
                                // uses the density from the resources' display metrics, not the
                                // ScreenConfig density used elsewhere.
                                if (configuration2.landscape) {
                                    displayParams.height = (int) (30.0f * dialog.context.getResources().getDisplayMetrics().density);
                                } else if (configuration2.largeScreen) {
                                    displayParams.height = (int) (40.0f * dialog.context.getResources().getDisplayMetrics().density);
                                } else {
                                    displayParams.height = (int) (60.0f * dialog.context.getResources().getDisplayMetrics().density);
                                }
                                dialog.displayContainer.addView(sd_layout);
                                // The controller and the align view are linked both ways. The up
                                // and down buttons start invisible (4 is View.INVISIBLE), and all
                                // their click and long-click listeners go to this one controller.
                                dialog.controller = new SyncController(dialog, dialog.audioSession);
                                Button upButton = dialog.upButton;
                                Button downButton = dialog.downButton;
                                dialog.controller.alignView = displayview;
                                dialog.controller.enabled = true;
                                displayview.setController(dialog.controller);
                                upButton.setVisibility(4);
                                downButton.setVisibility(4);
                                dialog.controller.upButton = upButton;
                                dialog.controller.downButton = downButton;
                                upButton.setOnClickListener(new UpClick(dialog.controller));
                                dialog.controller.upButton.setOnLongClickListener(new UpLongClick(dialog.controller));
                                dialog.controller.downButton.setOnClickListener(new DownClick(dialog.controller));
                                dialog.controller.downButton.setOnLongClickListener(new DownLongClick(dialog.controller));
                                // The tap margin and density are set on the controller before its
                                // first refresh.
                                dialog.controller.tapMargin = tap_margin;
                                dialog.controller.density = dialog.controller.audioSession.screen.density;
                                dialog.controller.refresh();
                                dialog.recordingText = (TextView) dialog.container.findViewById(R.id.recordingtext);
                                dialog.instructionsText = (TextView) dialog.container.findViewById(R.id.instructions);
                                // The play, record, done, help and reset listeners each hold the
                                // SyncWindow itself, not the controller.
                                dialog.playButton.setOnClickListener(new PlayClick(dialog));
                                dialog.recButton = (Button) dialog.container.findViewById(R.id.recbutton);
                                dialog.recButton.setText(dialog.context.getString(R.string.start_button));
                                dialog.recButton.setOnClickListener(new RecordClick(dialog));
                                dialog.okButton = (Button) dialog.container.findViewById(R.id.okbutton);
                                dialog.okButton.setText(R.string.dialog_fixsync_done);
                                dialog.okButton.setOnClickListener(new DoneClick(dialog));
                                dialog.helpButton = (Button) dialog.container.findViewById(R.id.helpbutton);
                                dialog.helpButton.setText(R.string.helpbutton);
                                dialog.helpButton.setOnClickListener(new HelpClick(dialog));
                                dialog.resetButton = (Button) dialog.container.findViewById(R.id.cancelbutton);
                                dialog.resetButton.setText(R.string.dialog_fixsync_reset);
                                dialog.resetButton.setOnClickListener(new ResetClick(dialog));
                                ScreenConfig configuration3 = dialog.repository.mainLayout.screenConfig;
                                // On small screens the help button is 40 dp wide and reset and
                                // done are 60 dp, each with a matching minimum width.
                                if (configuration3.smallScreen) {
                                    dialog.helpButton.getLayoutParams().width = (int) (40.0f * configuration3.density);
                                    dialog.helpButton.setMinWidth((int) (40.0f * configuration3.density));
                                    dialog.resetButton.getLayoutParams().width = (int) (60.0f * configuration3.density);
                                    dialog.resetButton.setMinWidth((int) (60.0f * configuration3.density));
                                    dialog.okButton.getLayoutParams().width = (int) (60.0f * configuration3.density);
                                    dialog.okButton.setMinWidth((int) (60.0f * configuration3.density));
                                }
                                // The window opens in the state that matches the session's
                                // syncFixed flag.
                                if (dialog.audioSession.syncFixed) {
                                    dialog.updateState(true);
                                } else {
                                    dialog.updateState(false);
                                }
                                // A DelayedViewRunnable for the container is posted 50 ms later,
                                // and the method returns on this success path.
                                sync_alignselector.postDelayed(new DelayedViewRunnable(sync_alignselector), 50);
                                return;
                            }
                            dialog.close();
                            repo.overlay = null;
                            repo.touchHandler.enabled = true;
                        }
                    } else {
                        repo.overlay = null;
                    }
                }
            }
        }
    }

    /**
     * Builds an ACTION_OPEN_DOCUMENT intent for any MIME type, limited to openable, local-only
     * documents, with read access granted on the returned URI. shared also sets the SHOW_ADVANCED
     * extra. The annotation marks API 19 as the target.
     */
    @TargetApi(19)
    public final Intent createOpenDocumentIntent(boolean shared) {
        Intent openDocumentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openDocumentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openDocumentIntent.addCategory("android.intent.category.OPENABLE");
        openDocumentIntent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        if (shared) {
            openDocumentIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        }
        openDocumentIntent.setType("*/*");
        return openDocumentIntent;
    }

    /**
     * Keeps only RESULT_OK (-1) results. Codes 12, 26 and 32 store just the intent. Codes 27, 23,
     * 30 and 31 also set the appState that onResume hands to DialogHelper.handleAppState when no
     * load is pending. Other codes and cancelled results leave the field null, and the superclass
     * is called for every code.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        this.activityResultIntent = null;
        if (reqCode == 12) {
            if (resultCode == -1) {
                this.activityResultIntent = data;
            }
        } else if (reqCode == 26) {
            if (resultCode == -1) {
                this.activityResultIntent = data;
            }
        } else if (reqCode == 32) {
            if (resultCode == -1) {
                this.activityResultIntent = data;
            }
        } else if (reqCode == 27) {
            if (resultCode == -1) {
                this.appState = AppState.CREATE_EXPORT_FOLDER_SAF;
                this.activityResultIntent = data;
            }
        } else if (reqCode == 23) {
            if (resultCode == -1) {
                this.appState = AppState.CHANGE_J4T_FOLDER_SAF;
                this.activityResultIntent = data;
            }
        } else if (reqCode == 30) {
            if (resultCode == -1) {
                this.appState = AppState.BROWSE_FOR_BACKUP_FOLDER_SAF;
                this.activityResultIntent = data;
            }
        } else if (reqCode == 31) {
            if (resultCode == -1) {
                this.appState = AppState.BROWSE_FOR_IMPORTSESSIONS_FOLDER;
                this.activityResultIntent = data;
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Works in three stages. A busy overlay, a running progress task or an open popup takes the
     * press first. On the main screen, a press stops playback or recording, or else exits. On any
     * other screen the main layout handles the press.
     */
    @Override
    public void onBackPressed() {
        if (this.sessionController != null) {
            // an overlay, a running task or an open popup takes the back press first
            boolean show_prompt = false;
            if (this.sessionController.overlay != null && this.sessionController.overlay.isBusy()) {
                show_prompt = true;
            }
            if (!show_prompt && this.sessionController.progressTask != null && this.sessionController.progressTask.isRunning()) {
                show_prompt = true;
            }
            if (!show_prompt && this.sessionController.popupPanel != null && this.sessionController.popupPanel.isOpen()) {
                show_prompt = true;
            }
            if (show_prompt) {
                // With no menu open, the overlay is closed if there is one. Otherwise the task is
                // cancelled, and editing is finished when there is no task, or when the task has
                // stopped while a popup is still open. In every other case the press ends here.
                if (!this.sessionController.isMenuOpen() && !this.sessionController.isTrackMenuOpen()) {
                    if (this.sessionController.overlay != null) {
                        this.sessionController.overlay.close();
                    } else {
                        if (this.sessionController.progressTask != null) {
                            this.sessionController.progressTask.cancel();
                        }
                        if (this.sessionController.progressTask != null) {
                            if (!this.sessionController.progressTask.isRunning()) {
                                if (!(this.sessionController.popupPanel != null && this.sessionController.popupPanel.isOpen())) {
                                    return;
                                }
                            } else {
                                return;
                            }
                        }
                        this.sessionController.finishEditing();
                    }
                } else {
                    // With a menu or track menu open, the overlay is closed, and the press goes to
                    // the controller's activity when the main screen shows or the main layout can
                    // go back.
                    if (this.sessionController.overlay != null) {
                        this.sessionController.overlay.close();
                    }
                    if (this.sessionController.isMainScreenShown()) {
                        this.sessionController.activity.onBackPressed();
                        return;
                    } else if (!(this.sessionController.mainLayout != null && this.sessionController.mainLayout.canGoBack())) {
                        return;
                    } else {
                        this.sessionController.activity.onBackPressed();
                        return;
                    }
                }
                return;
            }
        }
        // The exit path sets exitRequested before AppExitHelper.exit so that onStop can reset
        // appState. Without a controller, the press always exits.
        if (this.sessionController != null && this.sessionController.isMainScreenShown()) {
            if (this.audioSession != null && this.audioSession.engineRunning
                    && (this.audioSession.playing || this.audioSession.recording)) {
                this.audioSession.transport.stopRecording();
                return;
            }
            this.exitRequested = true;
            AppExitHelper.exit();
        } else if (this.sessionController != null) {
            if (this.sessionController.mainLayout != null) {
                this.sessionController.mainLayout.handleBack();
            }
        } else {
            this.exitRequested = true;
            AppExitHelper.exit();
        }
    }

    /**
     * Refreshes the multi-window flag. While the stored orientation setting is 999, it replaces
     * that setting with the current orientation, stored as a string: 2,
     * Configuration.ORIENTATION_LANDSCAPE, picks the landscape value, and any other orientation
     * picks the portrait value.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        AppConfig.multiWindow = ScreenModeChecker.isInMultiWindow(this);
        AppPreferences settings = AppPreferences.getInstance(this);
        if (settings.getOrientationSetting() == 999) {
            if (getResources().getConfiguration().orientation == 2) {
                settings.setOrientationSetting("" + OrientationActivity.landscapeOrientation);
            } else {
                settings.setOrientationSetting("" + OrientationActivity.portraitOrientation);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate so that it applies to the views created
        // afterwards.
        setTheme(R.style.MyThemeSelector);
        super.onCreate(bundle);
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust the media stream.
        setVolumeControlStream(3);
        AppConfig.multiWindow = ScreenModeChecker.isInMultiWindow(this);
        this.mustLoadSession = true;
        String path = null;
        try {
            // An exception leaves path null, and that null is what containsSessions receives; its
            // result later decides whether a first run may show the welcome dialog.
            path = Environment.getExternalStorageDirectory().getPath() + "/" + StorageConfig.folderName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean deviceHasActiveStorage = FileUtils.containsSessions(path);
        AppPreferences prefs = AppPreferences.getInstance(this);
        // Runs once, guarded by userPrefsInitialized in devicePrefs, which is written only after
        // every other edit has been applied. Note the editor names: publicEditor writes to
        // devicePrefs, and deviceEditor writes to prefs.
        if (!prefs.devicePrefs.getBoolean("userPrefsInitialized", false)) {
            // one-time migration of settings written by older versions
            int last = -1;
            Editor publicEditor = prefs.devicePrefs.edit();
            Editor deviceEditor = prefs.prefs.edit();
            // Scans the 26 codes from newest to oldest and keeps the first whose versionCode key
            // exists, so keys for 47902 and 4680 give 47902; no match gives -1. The loop bound
            // must stay equal to the array length.
            int[] versions = new int[]{48007, 48006, 48005, 48004, 48003, 48002, 48001, 48000, 47902, 47901, 47805, 47802, 47702, 47701, 47605, 47592, 47591, 47581, 4755, 4753, 4752, 4703, 4701, 4680, 4673, 4661};
            int i = 0;
            while (true) {
                if (i >= 26) {
                    break;
                }
                if (prefs.prefs.contains("versionCode" + versions[i])) {
                    last = versions[i];
                    break;
                }
                i++;
            }
            deviceEditor.putInt("lastInstalledVersion", last);
            // A second pass removes each versionCode key it finds; an exception prints its trace
            // and ends the pass.
            int[] versions2 = new int[]{48007, 48006, 48005, 48004, 48003, 48002, 48001, 48000, 47902, 47901, 47805, 47802, 47702, 47701, 47605, 47592, 47591, 47581, 4755, 4753, 4752, 4703, 4701, 4680, 4673, 4661};
            i = 0;
            while (true) {
                if (i >= 26) {
                    break;
                }
                try {
                    String key = "versionCode" + versions2[i];
                    if (prefs.prefs.contains(key)) {
                        deviceEditor.remove(key);
                    }
                    i++;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Values move from old keys in prefs to new keys in devicePrefs, with defaults when
            // they are absent, and the old keys are removed; firstInstall defaults to the current
            // time.
            publicEditor.putLong("start_usage", prefs.prefs.getLong("granada", 0));
            publicEditor.putBoolean("checked_usage", prefs.prefs.getBoolean("googoogjoob", false));
            deviceEditor.remove("googoogjoob");
            deviceEditor.remove("granada");
            publicEditor.putBoolean("swipeCompleted", prefs.prefs.getBoolean("userSwipedToMenu", false));
            deviceEditor.remove("userSwipedToMenu");
            deviceEditor.remove("firstTimeTrackAlign");
            publicEditor.putBoolean("paste_done", prefs.prefs.getBoolean("first_time_paste", false));
            deviceEditor.remove("first_time_paste");
            publicEditor.putLong("firstInstall", prefs.prefs.getLong("firstInstall", System.currentTimeMillis()));
            // Renames editingClosedByUser to editingClosed within prefs, defaulting to true.
            boolean e_editor = prefs.prefs.getBoolean("editingClosedByUser", true);
            deviceEditor.remove("editingClosedByUser");
            deviceEditor.putBoolean("editingClosed", e_editor);
            // Both editors are applied before a fresh prefs editor removes the listed keys; the
            // initialized flag is written last.
            publicEditor.apply();
            deviceEditor.apply();
            deviceEditor = prefs.prefs.edit();
            deviceEditor.remove("folder");
            deviceEditor.remove("oldBar");
            deviceEditor.remove("oldOrientation");
            deviceEditor.remove("mHasNewSyncSetup");
            deviceEditor.remove("mOptimizedMixerActive");
            deviceEditor.remove("mUsingRecSelect");
            deviceEditor.remove("minRec");
            deviceEditor.remove("sampleRate");
            deviceEditor.remove("format");
            deviceEditor.remove("exportingSession");
            deviceEditor.remove("savedExportName");
            deviceEditor.remove("syncsetupStarted");
            deviceEditor.remove("trackmenuDisplayed");
            deviceEditor.remove("fileExported");
            deviceEditor.remove("metronomePanning");
            deviceEditor.remove("metronomeVolume");
            deviceEditor.remove("MultiTrackerActivityformat");
            deviceEditor.remove("MultiTrackerActivitysampleRate");
            deviceEditor.remove("com.renvonix.multitracker.audio.player.AudioPlayersampleRate");
            deviceEditor.remove("resetTheAudioSettingsv2");
            deviceEditor.apply();
            prefs.devicePrefs.edit().putBoolean("userPrefsInitialized", true).apply();
        }
        // Sets the static storage and render settings before the session objects below are
        // created.
        loadPreferences();
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, so the screen stays on while this
        // window is shown.
        getWindow().addFlags(128);
        setContentView(R.layout.mainview_empty);
        this.licenseManager = new LicenseManager(this, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        LicenseManager licensemanager = this.licenseManager;
        boolean startupCheck = false;
        // A license check is scheduled here but not run. If start_usage is set in the private
        // "device" preferences and checked_usage is false, the check becomes pending once more
        // than 86400000 ms, one day, have passed. The first launch only records the start time,
        // and onWindowFocusChanged starts the pending check.
        SharedPreferences prefs2 = licensemanager.activity.getSharedPreferences("device", 0);
        Editor editor = prefs2.edit();
        long usagestart = prefs2.getLong("start_usage", 0);
        licensemanager.usageStart = usagestart;
        if (usagestart > 0) {
            // the license is checked once, at least a day after first use
            if (!prefs2.getBoolean("checked_usage", false) && System.currentTimeMillis() > licensemanager.usageStart + 86400000) {
                startupCheck = true;
            }
        } else {
            editor.putLong("start_usage", System.currentTimeMillis());
            editor.apply();
        }
        if (startupCheck) {
            licensemanager.callback = licensemanager.new LicenseCallback();
            String packageName = LicenseManager.class.getName();
            licensemanager.extras = new HashMap<>();
            // The extras map the LicenseManager class name to that same name with 01 appended.
            licensemanager.extras.put(packageName, packageName + "01");
            licensemanager.checker = new c.a.b.a.d_2(licensemanager.activity, new c.a.b.a.n(licensemanager.activity, new c.a.b.a.a_2(LicenseManager.salt, licensemanager.activity.getPackageName(), Settings.Secure.getString(licensemanager.activity.getContentResolver(), "android_id"))), "LICENSE_PUBLIC_KEY_PLACEHOLDER");
            licensemanager.checkPending = true;
        }
        prefs.prefs.getString("currentSAFUri", null);
        this.showInfo = false;
        this.showWelcome = false;
        this.showAccumulatedChanges = false;
        this.currentVersionCode = 48008;
        int lastVersion = prefs.prefs.getInt("lastInstalledVersion", 0);
        // Equal codes mean a normal start, and a stored code above 48008 calls applyVersionState
        // with true. A lower code shows the info dialog, adding accumulated changes below 48007.
        // Example: 47902 sets showInfo and showAccumulatedChanges, but not welcome, because it is
        // not below 1.
        if (lastVersion == this.currentVersionCode) {
            prefs.applyVersionState(false, this);
        } else if (lastVersion >= this.currentVersionCode) {
            prefs.applyVersionState(true, this);
        } else {
            this.showInfo = true;
            if (lastVersion < 48007) {
                this.showAccumulatedChanges = true;
            }
            // Welcome needs all three conditions: a stored code below 1 (0 when the key is
            // missing, -1 when the scan found none), no sessions at the storage path, and
            // firstInstall less than 5000 ms ago; a missing firstInstall counts as now.
            boolean firstRun = false;
            if (lastVersion < 1) {
                firstRun = true;
            }
            if (firstRun) {
                firstRun = !deviceHasActiveStorage;
            }
            if (firstRun && System.currentTimeMillis() - prefs.devicePrefs.getLong("firstInstall", System.currentTimeMillis()) < 5000) {
                firstRun = true;
            } else {
                firstRun = false;
            }
            this.showWelcome = firstRun;
            prefs.applyVersionState(false, this);
        }
        System.currentTimeMillis();
        // The new AudioSession is also published as AudioSession.instance; the project data field
        // and the controller refer to this same session.
        AudioSession new_AS = new AudioSession(this);
        AudioSession.instance = new_AS;
        this.audioSession = new_AS;
        this.sessionStorage = new_AS.projectData;
        System.currentTimeMillis();
        System.currentTimeMillis();
        this.sessionController = new ProjectRepository(this, this.audioSession);
        System.currentTimeMillis();
        System.currentTimeMillis();
        this.sessionController.attach(this.audioSession);
        System.currentTimeMillis();
        boolean recordGranted;
        // A result of 0 marks the permission as held on the controller; onRequestPermissionsResult
        // later sets these flags to true when a request is granted.
        if (b.e.e.a_2.a(this, "android.permission.RECORD_AUDIO") == 0) {
            recordGranted = true;
        } else {
            recordGranted = false;
        }
        this.sessionController.hasRecordPermission = recordGranted;
        this.sessionController.hasStoragePermission = b.e.e.a_2.a(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        // Restores the state saved by onDestroy and at once resets the stored value to DEFAULT, so
        // it applies to this start only. An unknown name makes valueOf throw, which is caught, and
        // appState keeps DEFAULT.
        try {
            AppPreferences statePrefs = AppPreferences.getInstance(this);
            this.appState = AppState.valueOf(statePrefs.prefs.getString("appstate", "DEFAULT"));
            statePrefs.prefs.edit().putString("appstate", AppState.DEFAULT.name()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the loader cancelled, saves through waitForSave, calls into the license checker and
     * drops the session references. Only EDIT, BROWSE_FOR_EXPORT_FOLDER_SAF, SAFHANDLER and
     * IMPORT_USING_SAF are stored by name for the next onCreate to restore.
     */
    @Override
    public void onDestroy() {
        if (this.sessionLoader != null) {
            try {
                this.sessionLoader.cancelled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        waitForSave();
        if (this.licenseManager != null && this.licenseManager.checker != null) {
            this.licenseManager.checker.b();
        }
        this.audioSession = null;
        this.sessionStorage = null;
        if (this.appState == AppState.EDIT || this.appState == AppState.BROWSE_FOR_EXPORT_FOLDER_SAF || this.appState == AppState.SAFHANDLER || this.appState == AppState.IMPORT_USING_SAF) {
            AppPreferences.getInstance(this).prefs.edit().putString("appstate", this.appState.toString()).apply();
        }
        super.onDestroy();
    }

    /**
     * Runs relayout only when the multi-window state differs from the stored flag, which onCreate
     * and onConfigurationChanged also refresh.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (this.sessionController != null) {
            boolean mMultiWindow = ScreenModeChecker.isInMultiWindow(this.sessionController.activity);
            if (mMultiWindow != AppConfig.multiWindow) {
                AppConfig.multiWindow = mMultiWindow;
                this.sessionController.mainLayout.relayout();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Unregisters the media receiver and nulls it so that onResume registers a fresh one. It then
     * stops playback, pauses the overlay and stores view state or project data with the same
     * choice saveState makes. A full saveState runs only in the editing, settings and
     * storage-access states listed.
     */
    @Override
    public void onPause() {
        if (this.mediaReceiver != null) {
            unregisterReceiver(this.mediaReceiver);
            this.mediaReceiver = null;
        }
        System.currentTimeMillis();
        if (this.audioSession != null) {
            this.audioSession.stopPlayback(500L);
        }
        if (this.sessionController != null) {
            if (this.sessionController.overlay != null) {
                this.sessionController.overlay.pause();
            }
            if (this.sessionController.audioSession != null) {
                if (this.sessionController.audioSession.sessionChanged) {
                    this.sessionController.storeViewState(this.sessionController.getViewState());
                } else if (this.sessionController.modified) {
                    this.sessionController.storeViewState(this.sessionController.getViewState());
                } else {
                    this.sessionController.projectStore.save(this.sessionController.audioSession.projectData);
                }
            }
        }
        if (this.appState == AppState.EDIT || this.appState == AppState.SETTINGS || this.appState == AppState.SAFHANDLER || this.appState == AppState.IMPORT_USING_SAF || this.appState == AppState.BROWSE_FOR_EXPORT_FOLDER_SAF || this.appState == AppState.CREATE_EXPORT_FOLDER_SAF || this.appState == AppState.BROWSE_FOR_BACKUP_FOLDER_SAF || this.appState == AppState.BROWSE_FOR_IMPORTSESSIONS_FOLDER) {
            saveState();
        }
        super.onPause();
    }

    /**
     * Code 1 handles record audio and code 2 handles storage. A grant, meaning a first result of
     * 0, sets the controller flag. A refusal, including an empty result array, leads to a *_FAILED
     * state and a PermissionDialog with the same code, but only when the call with that permission
     * returns true. The sync variant is used when showSyncSetup made the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    if (b.e.d.a_2.a(this, "android.permission.RECORD_AUDIO")) {
                        if (this.appState == AppState.AUDIOPERMISSION_SYNC) {
                            this.appState = AppState.AUDIOPERMISSION_SYNC_FAILED;
                        } else {
                            this.appState = AppState.AUDIOPERMISSION_FAILED;
                        }
                        this.permissionDialog = new PermissionDialog(this, this, 1);
                        this.permissionDialog.show();
                        return;
                    }
                    return;
                } else if (this.sessionController != null) {
                    this.sessionController.hasRecordPermission = true;
                    return;
                } else {
                    return;
                }
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    if (b.e.d.a_2.a(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        this.appState = AppState.FILEPERMISSION_FAILED;
                        this.permissionDialog = new PermissionDialog(this, this, 2);
                        this.permissionDialog.show();
                        return;
                    }
                    return;
                } else if (this.sessionController != null) {
                    this.sessionController.hasStoragePermission = true;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for MEDIA_MOUNTED and MEDIA_REMOVED only when no receiver is held, and checks
        // the storage state at that moment.
        if (this.mediaReceiver == null) {
            this.mediaReceiver = new MediaMountReceiver(this);
            IntentFilter mediaFilter = new IntentFilter();
            mediaFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            mediaFilter.addAction("android.intent.action.MEDIA_REMOVED");
            registerReceiver(this.mediaReceiver, mediaFilter);
            checkStorageState();
        }
        // Clearing both flags lets the next waitForSave run a save again.
        this.saveFinished = false;
        this.saveInProgress = false;
        AppState loaderAppState = this.appState;
        // An EDIT state whose project store is neither open nor loading forces a reload.
        if (!this.mustLoadSession && loaderAppState == AppState.EDIT && !this.sessionController.projectStore.isOpen() && !this.sessionController.projectStore.isLoading()) {
            this.mustLoadSession = true;
        }
        // Failed permission states fall back to DEFAULT. EDIT reloads when no saved session
        // exists, or once when folderChangedWhileInEdit is set, clearing that flag as it does so.
        switch (loaderAppState) {
            case AUDIOPERMISSION_SYNC_FAILED:
            case FILEPERMISSION_FAILED:
            case AUDIOPERMISSION_FAILED:
                loaderAppState = AppState.DEFAULT;
                break;
            case EDIT:
                AppPreferences saveStateSettings = AppPreferences.getInstance(this);
                if (!saveStateSettings.hasSavedSession()) {
                    this.mustLoadSession = true;
                    break;
                } else {
                    boolean newState = saveStateSettings.prefs.getBoolean("folderChangedWhileInEdit", false);
                    if (newState) {
                        saveStateSettings.prefs.edit().putBoolean("folderChangedWhileInEdit", false).apply();
                        this.mustLoadSession = true;
                    }
                }
                break;
            default:
                break;
        }
        this.appState = loaderAppState;
        // With no load pending, DialogHelper turns the state into the next state. If it sets
        // reloadRequested, the flag is consumed and the loader dropped, so the block below runs.
        if (!this.mustLoadSession) {
            this.appState = DialogHelper.handleAppState(this, this.sessionController, loaderAppState);
            if (DialogHelper.reloadRequested) {
                DialogHelper.reloadRequested = false;
                this.mustLoadSession = true;
                this.sessionLoader = null;
            }
        }
        // Nothing below runs while a loader is held; otherwise the stored dialog is dismissed and
        // the show flags are read back from preferences.
        if (this.sessionLoader == null) {
            try {
                if (this.dialog != null) {
                    this.dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppPreferences preferences = AppPreferences.getInstance(this);
            this.showWelcome = preferences.prefs.getBoolean("mShowWelcome", false);
            this.showInfo = preferences.prefs.getBoolean("mShowInfo", false);
            this.showAccumulatedChanges = preferences.prefs.getBoolean("mShowAccumulatedChanges", false);
            // While no permission dialog is up, the order is: info dialog, session load,
            // start-session screen, exit dialog. The info type is 0 with welcome, otherwise 7, or
            // 9 with accumulated changes; for example, showWelcome false and
            // showAccumulatedChanges true give 9.
            if (this.permissionDialog == null) {
                if (this.showInfo) {
                    if (this.showInfo) {
                        try {
                            int type = 0;
                            if (!this.showWelcome) {
                                type = 7;
                                if (this.showAccumulatedChanges) {
                                    type = 9;
                                }
                            }
                            DialogHelper.showInfoDialog(this, type);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Written after the attempt to show the dialog, even if showing it failed, so
                    // the next onCreate sees equal codes and treats the start as normal.
                    AppPreferences.getInstance(this).prefs.edit().putInt("lastInstalledVersion", this.currentVersionCode).apply();
                } else if (this.mustLoadSession) {
                    loadSession();
                } else if (this.showStartSession) {
                    if (this.sessionController != null) {
                        this.sessionController.showStartSession();
                    }
                } else if (this.pendingExitDialog) {
                    showExitDialog();
                }
            }
        }
        // saveState compares this time against the current time to decide whether to force a
        // session save.
        this.lastResumeTime = System.currentTimeMillis();
    }

    /**
     * Clears both save flags before the activity becomes visible, so a waitForSave later in this
     * visible period can save again.
     */
    @Override
    public void onStart() {
        this.saveFinished = false;
        this.saveInProgress = false;
        super.onStart();
    }

    /**
     * Calls into the license checker and drops the manager, dismisses and clears the three
     * dialogs, cancels and drops the loader, then saves through waitForSave. On an exit request it
     * also resets appState to DEFAULT and drops the session references.
     */
    @Override
    public void onStop() {
        System.currentTimeMillis();
        if (this.licenseManager != null && this.licenseManager.checker != null) {
            this.licenseManager.checker.b();
        }
        this.licenseManager = null;
        if (this.storageDialog != null) {
            this.storageDialog.dismiss();
        }
        this.storageDialog = null;
        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
        }
        this.errorDialog = null;
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = null;
        if (this.sessionLoader != null) {
            try {
                this.sessionLoader.cancelled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.sessionLoader = null;
        waitForSave();
        if (this.exitRequested) {
            this.appState = AppState.DEFAULT;
            if (!(this.licenseManager == null || this.licenseManager.checker == null)) {
                this.licenseManager.checker.b();
            }
            this.audioSession = null;
            this.sessionStorage = null;
            this.exitRequested = false;
        }
        super.onStop();
    }

    /**
     * Starts the check that onCreate scheduled on the first focus change after it; clearing
     * checkPending first keeps later focus changes from starting another thread.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.licenseManager != null && this.licenseManager.checkPending) {
            this.licenseManager.checkPending = false;
            new LicenseCheckThread(this.licenseManager).start();
        }
    }

    /**
     * Clears the pending flag, stops playback only in debug mode, and switches to the main screen
     * before the ExitDialog opens.
     */
    public void showExitDialog() {
        this.pendingExitDialog = false;
        if (debugMode) {
            this.audioSession.stopPlayback(500L);
        }
        this.sessionController.showMainScreen();
        new ExitDialog(this, this.sessionController).show();
    }

    /**
     * Acts only when SAF is not used for sessions and the state is not "mounted". A read-only
     * mount goes through showError, and any other state, such as "removed", shows the same message
     * through showErrorText.
     */
    public void checkStorageState() {
        String externalStorageState = Environment.getExternalStorageState();
        ProjectRepository repository = this.sessionController;
        if (repository != null) {
            if (!StorageConfig.usingSafForSessions && !"mounted".equals(externalStorageState)) {
                if ("mounted_ro".equals(externalStorageState)) {
                    repository.showError(R.string.storage_inaccessible);
                    return;
                }
                repository.showErrorText(repository.getContext().getString(R.string.storage_inaccessible));
            }
        }
    }

    public void loadPreferences() {
        AppPreferences prefs = AppPreferences.getInstance(this);
        // The frame rate is stored as a string, default "2"; a value that is not a number makes
        // parseInt throw NumberFormatException out of this method.
        AppConfig.frameRate = Integer.parseInt(prefs.prefs.getString("screenFrameRate", "2"));
        RenderConfig.frameRate = AppConfig.frameRate;
        AppConfig.displayMode = prefs.getDisplayMode();
        try {
            StorageConfig.filesDir = getFilesDir().getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StorageConfig.usingPrivateStorage = prefs.prefs.getBoolean("usingPrivateStorage", false);
        StorageConfig.usingPublicStorage = prefs.prefs.getBoolean("usingPublicStorage", false);
        StorageConfig.usingSafForSessions = prefs.prefs.getBoolean("usingSAFForSessions", false);
        // When all three stored flags are false, public storage is chosen and saved.
        if (!StorageConfig.usingPublicStorage && !StorageConfig.usingPrivateStorage && !StorageConfig.usingSafForSessions) {
            StorageConfig.usingPublicStorage = true;
            prefs.setUsingPublicStorage(true);
        }
        prefs.prefs.getString("publicFolderName", "J4TMultiTracker");
        prefs.prefs.getString("publicFolderParentPath", null);
        // storage location is currently always the public folder
        StorageConfig.usingPrivateStorage = false;
        StorageConfig.usingSafForSessions = false;
        StorageConfig.usingPublicStorage = true;
        String uriString = prefs.prefs.getString("currentSAFTreeUri", null);
        // Each stored SAF URI is parsed into DialogHelper's static fields only when its key is
        // present; a missing key leaves that field as it was.
        if (uriString != null) {
            DialogHelper.safTreeUri = Uri.parse(uriString);
        }
        String safUriString = prefs.prefs.getString("currentSAFUri", null);
        if (safUriString != null) {
            DialogHelper.safUri = Uri.parse(safUriString);
        }
        String sessionsUriString = prefs.prefs.getString("currentSAFUriSessionsFolder", null);
        if (sessionsUriString != null) {
            DialogHelper.safSessionsUri = Uri.parse(sessionsUriString);
        }
        // basePath and folderName drive every app path; in the public case basePath is the
        // external storage directory's path.
        if (StorageConfig.usingPublicStorage) {
            StorageConfig.folderName = "J4TMultiTracker";
            StorageConfig.basePath = Environment.getExternalStorageDirectory().getPath();
        } else if (StorageConfig.usingPrivateStorage) {
            StorageConfig.folderName = "J4TMultiTracker";
            StorageConfig.basePath = StorageConfig.filesDir;
        } else if (StorageConfig.usingSafForSessions) {
            StorageConfig.basePath = StorageConfig.filesDir + "/" + "SAF_DIR";
        }
        String appFolderPath = StorageConfig.basePath + "/" + StorageConfig.folderName;
        // SESSIONS is made only if the app folder succeeds, and the work folder only if both do;
        // checkFolder runs on the app folder either way.
        if (FileUtils.makeFolder(appFolderPath) && FileUtils.makeFolder(appFolderPath + "/SESSIONS")) {
            FileUtils.makeFolder(appFolderPath + "/" + StorageConfig.getWorkFolderName());
        }
        FileUtils.checkFolder(appFolderPath);
        // SAF export stays on only when a media URI is stored; without one, the flag is turned off
        // for this run.
        AppConfig.exportToSaf = prefs.prefs.getBoolean("mSelectedExportFolderSaf", false);
        if (AppConfig.exportToSaf) {
            String mediaUriString = prefs.prefs.getString("currentSAFUriMedia", null);
            if (mediaUriString != null) {
                DialogHelper.safMediaUri = Uri.parse(mediaUriString);
                DialogHelper.safMediaName = prefs.prefs.getString("currentSAFUriMediaName", null);
            } else {
                AppConfig.exportToSaf = false;
            }
        }
        // Each NDK flag is true when its stored string is exactly "1", the default; decoding and
        // converting both read the convertUsingNDK key.
        AppConfig.transcodeUsingNdk = prefs.prefs.getString("transcodeUsingNdk", "1").equals("1");
        AppConfig.decodeUsingNdk = prefs.prefs.getString("convertUsingNDK", "1").equals("1");
        AppConfig.convertUsingNdk = prefs.prefs.getString("convertUsingNDK", "1").equals("1");
    }

    /**
     * Either argument may be null: preferences then come from b.m.j.a(this), and the editor is
     * created from them. Unlike saveState, this also writes mShowStartSession.
     */
    public final void saveSettings(SharedPreferences sharedPreferences, Editor editor) {
        SharedPreferences prefs = sharedPreferences;
        if (prefs == null) {
            prefs = b.m.j.a(this);
        }
        Editor ed = editor;
        if (ed == null) {
            ed = prefs.edit();
        }
        ed.putBoolean("mShowWelcome", this.showWelcome);
        ed.putBoolean("mShowInfo", this.showInfo);
        ed.putBoolean("mustLoadSession", this.mustLoadSession);
        ed.putBoolean("mShowAccumulatedChanges", this.showAccumulatedChanges);
        ed.putBoolean("mShowStartSession", this.showStartSession);
        ed.apply();
    }

    /**
     * Names the flow the activity is in. It is stored by name under the appstate key, so renaming
     * a constant makes a saved name fail valueOf in onCreate, which then keeps DEFAULT.
     */
    public enum AppState {
        DEFAULT,
        SETTINGS,
        IMPORT_USING_SAF,
        EDIT,
        CONFIGCHANGE,
        AUDIOPERMISSION_FROM_RECBUTTON,
        AUDIOPERMISSION_SYNC,
        AUDIOPERMISSION_INPUTLEVEL,
        FILEPERMISSION,
        SAFHANDLER,
        AUDIOPERMISSION_SYNC_FAILED,
        FILEPERMISSION_FAILED,
        AUDIOPERMISSION_FAILED,
        HANDLED,
        UI_CHANGED,
        BROWSE_FOR_EXPORT_FOLDER_SAF,
        BROWSE_FOR_EXPORT_FOLDER_SAF_FROM_EXPORTFOLDER,
        BROWSE_FOR_EXPORT_FOLDER_SAF_FROM_IMPORTDIALOG,
        CREATE_EXPORT_FOLDER_SAF,
        CHANGE_J4T_FOLDER_SAF,
        BROWSE_FOR_BACKUP_FOLDER_SAF,
        BROWSE_FOR_IMPORTSESSIONS_FOLDER
    }
}
