/*
 * Connects the audio engine to the mixer screen, which has four track strips. The constructor
 * builds the layout and the per-strip controllers. attachMixer then links the engine's tracks,
 * audio sources and mono tracks to those controllers in both directions, and detachMixer undoes
 * the links and drops the engine. The engine reports events as messages to the handler, keyed by
 * an "action" code, and these update the transport, record and name buttons or open the live
 * export dialog. The selected track is the one whose armed2 flag is set: getSelectedTrack finds
 * it, and bindTracks keeps it the only armed track and updates the strip highlights.
 */
package com.renvonix.multitracker.secondscreen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.LiveExportDialog;
import com.renvonix.multitracker.edit.LoopActivityLandscape;
import com.renvonix.multitracker.edit.LoopActivityPortrait;
import com.renvonix.multitracker.export.SaveMixDialog;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.AudioSource;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.playback.ValueQuintet;
import com.renvonix.multitracker.effects2.EffectsPanel;
import com.renvonix.multitracker.ui.FaderController;
import com.renvonix.multitracker.ui.MainScreenLayout;
import com.renvonix.multitracker.ui.MetronomeDisplayController;
import com.renvonix.multitracker.ui.MixerScreen;
import com.renvonix.multitracker.ui.MuteSoloController2;
import com.renvonix.multitracker.ui.PannerController;
import com.renvonix.multitracker.ui.RecordButtonController;
import com.renvonix.multitracker.ui.ScreenMetrics;
import com.renvonix.multitracker.ui.TrackBackgroundView;
import com.renvonix.multitracker.ui.TrackButtonController;
import com.renvonix.multitracker.ui.TrackDisplay;
import com.renvonix.multitracker.ui.TrackDisplayRefresh;
import com.renvonix.multitracker.ui.TransportControls;
import com.renvonix.multitracker.ui.views.FaderBitmaps;
import com.renvonix.multitracker.undo.TrackEditorCallback;
import com.renvonix.multitracker.undo.ViewUpdater;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class LiveMixController implements TrackEditorCallback, ViewUpdater {

    /**
     * The engine reaches this controller through this handler. attachMixer installs it as
     * engine.handler and detachMixer clears it.
     */
    public final Handler handler = new ActionHandler(this);
    public MultiTrackerActivity activity;
    /**
     * detachMixer sets this to null. Most methods read it directly, so call them only while an
     * engine is attached, or after setMixer.
     */
    public AudioEngine engine; 
    public MainScreenLayout display; 
    public SecondScreenView recorder; 
    /**
     * Each per-strip array below has exactly four entries, built in the constructor and indexed by
     * strip position 0 to 3.
     */
    public FaderController[] trackViews; 
    public MuteSoloController2[] recordButtons; 
    TransportControls titleView;
    public TrackDisplay mainView; 
    MetronomeDisplayController metronome; 
    RecordButtonController[] trackSlots; 
    TrackButtonController[] armButtons; 
    TrackBackgroundView[] gradients; 
    private PannerController[] trackSettings; 
    EffectsPanel exporter;
    public boolean playing;
    /**
     * Set when message 0 reports that recording stopped, and cleared by onRecordingFinished. While
     * it is true, detachMixer refuses and shows the buffering dialog instead.
     */
    boolean finishing;
    public long lastSyncTime;
    public long lastActivityTime;
    /**
     * The last type given to setLiveMix: 0 resets the action lists for a fresh capture, 1 replays
     * saved actions.
     */
    public int action;
    /**
     * blinkNext cycles this through 2 to 5, picking the name button of strips 0 to 3. Any other
     * value blinks nothing.
     */
    public int blinkStep;
    public boolean stopBlinking;
    public boolean active = true;
    Button blinkButton;
    ProgressDialog progressDialog;
    /**
     * Index of the highlighted strip, or -1 when none is selected. selectTrack does not update it
     * in engine mode 2.
     */
    private int selectedTrack;
    int lastTrack = -1;

    /**
     * Reads the engine but does not wire it; attachMixer does that. After building the views, the
     * constructor opens the track menu for the first hidden track, if there is one, and starts the
     * display refresh.
     */
    public LiveMixController(MultiTrackerActivity mididrums) {
        engine = mididrums.audioEngine;
        activity = mididrums;
        ScreenMetrics screenMetrics = new ScreenMetrics();
        screenMetrics.load(mididrums);

        // Landscape uses the MixerScreen layout and portrait the base MainScreenLayout. Both
        // receive the activity twice.
        if(screenMetrics.landscape)
        {this.display = new MixerScreen(screenMetrics, this, mididrums, mididrums);}
        else
        {this.display = new MainScreenLayout(screenMetrics, this, mididrums, mididrums);}

        mainView = new TrackDisplay(display, this); 
        titleView = new TransportControls(display, this); 
        this.metronome = new MetronomeDisplayController(display, this); 
        trackViews = new FaderController[4]; 
        trackSettings = new PannerController[4]; 
        recordButtons = new MuteSoloController2[4]; 
        trackSlots = new RecordButtonController[4]; 
        armButtons = new TrackButtonController[4]; 
        gradients = new TrackBackgroundView[4]; 
        // One bitmap set is shared by all four faders.
        final FaderBitmaps bitmaps = new FaderBitmaps(); 
        for (int track = 0; track < 4; track++) {
            trackViews[track] = new FaderController(display, this, track, bitmaps);
            trackSettings[track] = new PannerController(display, track);
            recordButtons[track] = new MuteSoloController2(display, track);
            trackSlots[track] = new RecordButtonController(display, this, track);
            armButtons[track] = new TrackButtonController(display, this, track);
            gradients[track] = new TrackBackgroundView(display, track);
        }

        recorder = new SecondScreenView(mididrums, display.getMetrics(), display.getMenuScreen());
        exporter = new EffectsPanel(mididrums, engine, display.getMetrics(), display.getFxRackScreen());

        display.showTrackMenu();
        MetronomeDisplayController metronomeController = this.metronome;
        // Puts the shared metronome/FX button in metronome mode. setEnabledState(true) later
        // switches it to the FX-rack look.
        metronomeController.showTrackName = false;
        metronomeController.controller = this;
        metronomeController.metronome = engine.metronome;
        metronomeController.refreshDisplay();
        mainView.setProjectName(engine.recorder.folderName);
        final Track2[] tracks = engine.trackArray; 
        // Only the first hidden track gets the menu. setActiveTrack calls releaseTracks, which
        // clears hidden on every track, so none stays hidden afterwards.
        for (int i = 0; i < tracks.length; i++) { 
            if (tracks[i].hidden){
                selectedTrack = i; 
                setActiveTrack(i);
                break; 
            }
        }

        // The first display refresh is posted 100 ms after construction.
        mainView.timeView.postDelayed(new TrackDisplayRefresh(mainView), 100L);
        if (display != null)
            display.refreshFromScroll();
        // The second argument is thirty seconds of samples, e.g. 44100 Hz gives 1323000.
        mainView.setTrack(engine,engine.settings.sampleRate*30);
    }
    /**
     * type 0 starts a new live-mix capture, type 1 replays recorded actions, and any other type
     * only sets the two engine flags. Everything depends on whether the engine can open its export
     * file.
     */
    public final void setLiveMix(int type){
        action=type;    
        AudioEngine engine = this.engine;
        // If the file fails to open, liveMixEnabled and exporting are both set false before the
        // toast, so a failed call disarms an earlier one.
        boolean initialized = engine.openExportFile();
        if (initialized) {
            // The engine's action handler is created once, on first use, and reused by later
            // calls.
            if (engine.actionHandler == null) {
                engine.actionHandler = new com.renvonix.multitracker.playback.ActionHandler(engine);
            }
            // Type 0 discards every per-track list and read index. It then seeds initialTrack1 to
            // initialTrack4 from buildActions on engine tracks 0 to 3, so the new capture starts
            // from the mix as it is now. This requires at least four engine tracks.
            if (type == 0) {
                com.renvonix.multitracker.playback.ActionHandler actions = engine.actionHandler;
                actions.changed = false;
                actions.track4Index = 0;
                actions.track3Index = 0;
                actions.track2Index = 0;
                actions.track1Index = 0;
                actions.initialTrack1 = new ArrayList<>();
                actions.initialTrack2 = new ArrayList<>();
                actions.initialTrack3 = new ArrayList<>();
                actions.initialTrack4 = new ArrayList<>();
                actions.savedTrack1 = new ArrayList<>();
                actions.savedTrack2 = new ArrayList<>();
                actions.savedTrack3 = new ArrayList<>();
                actions.savedTrack4 = new ArrayList<>();
                actions.track1SavedActions = new ArrayList<>();
                actions.track2SavedActions = new ArrayList<>();
                actions.track3SavedActions = new ArrayList<>();
                actions.track4SavedActions = new ArrayList<>();
                actions.playbackTrack1 = new ArrayList<>();
                actions.playbackTrack2 = new ArrayList<>();
                actions.playbackTrack3 = new ArrayList<>();
                actions.playbackTrack4 = new ArrayList<>();
                actions.initialTrack1 = com.renvonix.multitracker.playback.ActionHandler.buildActions(actions.engine.trackArray[0]);
                actions.initialTrack2 = com.renvonix.multitracker.playback.ActionHandler.buildActions(actions.engine.trackArray[1]);
                actions.initialTrack3 = com.renvonix.multitracker.playback.ActionHandler.buildActions(actions.engine.trackArray[2]);
                actions.initialTrack4 = com.renvonix.multitracker.playback.ActionHandler.buildActions(actions.engine.trackArray[3]);
                // Pending next actions are cleared along with the lists.
                actions.nextActionTrack4 = null;
                actions.nextActionTrack3 = null;
                actions.nextActionTrack2 = null;
                actions.nextActionTrack1 = null;
                Log.d("J4T", "UIACTIONHANDEL initlivemix");
                // Only track 2's initial actions are written to the debug log.
                Iterator<ValueQuintet> iterator = actions.initialTrack2.iterator();
                while (iterator.hasNext()) {
                    Log.d("J4T", "UIACTIONHANDEL track2StartSettingActions, action:" + iterator.next());
                }
            } else if (type == 1) {
                com.renvonix.multitracker.playback.ActionHandler actions = engine.actionHandler;
                // && binds tighter than ||, so this is false when track1SavedActions is null or when
                // all four lists are empty. Once track1SavedActions is non-null, the other three are
                // dereferenced without a null check.
                boolean hasRecordedActions = !(actions.track1SavedActions == null
                        || actions.track1SavedActions.isEmpty() && actions.track2SavedActions.isEmpty()
                        && actions.track3SavedActions.isEmpty() && actions.track4SavedActions.isEmpty());
                if (!hasRecordedActions) {
                    // The path is sessionDir/LIVE_MIX_FOLDER/MIX_NAME. If the file is not
                    // found, replay starts with whatever the handler already holds.
                    String folder = engine.recorder.getSessionDir() + "/" + SaveMixDialog.LIVE_MIX_FOLDER;
                    File file = FileUtils.existingFile(folder + "/" + SaveMixDialog.MIX_NAME);
                    if (file != null) {
                        FileUtils.loadLiveExport(file, engine.actionHandler);
                    }
                }
                // Replay starts at the engine's current playback position, not at zero.
                engine.actionHandler.start(engine.playbackPosition);
            }
        }
        // liveMixEnabled mirrors whether the export file opened.
        engine.liveMixEnabled = initialized;
        // Armed: the next play tap runs the export (TransportControls, ResumeThread).
        engine.exporting = initialized;
        if (!initialized) {
            Toast.makeText(getContext(), "Could not initialize live mix", Toast.LENGTH_SHORT).show();
            return;
        }
    }
    // -- Mixer & view navigation ---------------------

    @Override
    public final void refresh() {
        if (display != null) {
            display.goToMainPage();
        }
    }

    @Override
    public final void addView(int track, ViewGroup mainView) {
        // Builds a TrackMenu for the track inside the given container, using the layout's metrics.
        // The new menu is not stored here.
        new TrackMenu(activity, track, mainView, this, display.getMetrics());
    }

    /**
     * Returns the layout's scrolling state, or false with no layout.
     */
    public final boolean isPlayingBack() {
        return display != null && display.isScrolling();
    }

    /**
     * Returns whether the layout is at its end, or false with no layout.
     */
    public final boolean isRunning() {
        return display != null && display.isAtEnd();
    }

    public final void resume() {
        if (display != null) {
            display.toggleMenuPage();
        }
    }

    public final Context getContext() {
        return display != null ? display.context : null;
    }

    /**
     * Uses postInvalidate, so it may be called from any thread.
     */
    public final void invalidateTracks() {
        for (int i = 0; i < trackViews.length; i++) {
            trackViews[i].fader.postInvalidate();
        }
    }

    /**
     * Without a layout, this instead switches the shared button back to metronome mode.
     */
    public final void refresh2() {
        if (display != null) {
            display.refreshFromScroll();
        } else {
            setEnabledState(false);
        }
    }

    /**
     * Replaces the engine and rewires it at once. The new engine may have at most four tracks,
     * because attachMixer indexes the four-entry arrays by track.
     */
    public final void setMixer(AudioEngine engine) {
        this.engine = engine;
        attachMixer();
    }

    /**
     * Points the engine and each track's engine objects at this controller's views, and the views
     * back at them. It then copies the current fader, pan and mute/solo states into the views.
     */
    public final void attachMixer() {
        engine.progressListener = null;
        engine.setInputs(trackViews);
        engine.sessionController = this; 
        engine.handler = handler;
        engine.setTrackDisplay(mainView);

        mainView.invalidateTime();
        long playbackPos = engine.playbackPosition;
        // The playback position is narrowed to int for the cursor.
        mainView.setCursorValue((int) playbackPos);

        engine.sessionController = this;
        for (int trackIndex = 0; trackIndex < engine.trackArray.length; trackIndex++) {
            Track2 track = engine.trackArray[trackIndex];

            track.setView(mainView);
            track.muteButton = recordButtons[trackIndex].muteButton;
            track.soloButton = recordButtons[trackIndex].soloButton;
            track.setListener(trackViews[trackIndex]);
            track.frameListener = trackViews[trackIndex]; 
            FaderController faderController = trackViews[trackIndex];
            // The object that getTrackAt(9, trackIndex) returns for this track is cast to
            // AudioSource and becomes the fader's value source. The fader registers as both its
            // fader and change listener.
            faderController.audioSource = (AudioSource) engine.getTrackAt(9, trackIndex);
            faderController.audioSource.faderListener = faderController;
            faderController.audioSource.changeListener = faderController;
            faderController.fader.setFader(faderController);
            // The fader's range is set to 100 before the source's value 0 is applied as its
            // position.
            faderController.fader.max = 100;
            faderController.fader.setProgress(faderController.audioSource.getValue(0));
            trackViews[trackIndex].controller = this;
            trackViews[trackIndex].track = track;

            TrackButtonController buttonController = armButtons[trackIndex];
            // Name buttons are optional, and a strip without one is skipped.
            if (buttonController.nameButton != null) {
                buttonController.nameButton.setTrack(track);
            }

            PannerController settings = trackSettings[trackIndex];
            // settings.track and monoTrack are the same object.
            Track monoTrack = settings.track = engine.monoTracks[trackIndex];
            // The panner controller acts as both listener and filter for the engine's mono track
            // of the same index.
            settings.track.listener = settings;
            settings.track.filter = settings;
            int panValue = monoTrack.getValue(0);
            // Turns the pan knob to the mono track's stored value 0.
            settings.panner.setTurnbuttonRotationFromDevice(panValue);

            recordButtons[trackIndex].attach(track, engine, this);
            MuteSoloController2 buttons = recordButtons[trackIndex];
            buttons.muteButton.refreshState();
            buttons.soloButton.refreshState();
        }
        // The FX panel gets getSelectedTrack(), which is null when no track is armed.
        if (exporter != null) {
            exporter.loadTrack(getSelectedTrack());
        }
    }

    /**
     * Returns false without detaching if the engine or this controller is still finishing a
     * recording, after raising the buffering dialog that waits for the finish. Returns true once
     * detached, or at once when no engine is attached.
     */
    public final boolean detachMixer() {
        if (engine == null) {
            return true;
        }

        if(engine.finishing)
        {
            showBufferingDialog(getSelectedTrack());
            return false;
        }

        if(finishing)
        {           
            showBufferingDialog(getSelectedTrack());
            return false;
        }
        // Unhooks the engine from this controller first, then each track's links to the views.
        engine.handler = null;
        engine.setTrackDisplay(null);
        engine.sessionController = null;
        engine.setInputs(null);
        engine.sessionController = null;

        for (int i = 0; i < engine.trackArray.length; i++) {
            Track2 track = engine.trackArray[i];
            track.setView(null);
            track.muteButton = null;
            track.setListener(null);
            // While recording (mode 2) the mic thread calls frameListener for each chunk.
            if (engine.mode != 2)
                track.frameListener = null;
            if (trackViews != null) {
                FaderController view = trackViews[i];
                if (view.fader != null) {
                    view.fader.fader = null;
                }
                if (view.audioSource != null) {
                    view.audioSource.faderListener = null;
                    view.audioSource.changeListener = null;
                }
                view.track = null;
                view.audioSource = null;
            }
            if (armButtons != null) {
                TrackButtonController controller = armButtons[i];
                if (controller.nameButton != null) {
                    controller.nameButton.track = null;
                }
            }
            if (trackSettings != null) {
                PannerController s = trackSettings[i];
                if (s.track != null) {
                    s.track.listener = null;
                }
                s.track = null;
            }
            if (recordButtons != null) {
                MuteSoloController2 mixerController = recordButtons[i];
                mixerController.detach();
            }
        }
        // Once the engine is null, most methods need setMixer before they can be used again.
        engine = null;
        return true;
    }



    public final void stopPlayback2() {         
    }

    /**
     * Sets the main display's cursor to -1 and redraws its segments.
     */
    public final void stopPlayback(){
        TrackDisplay view = mainView;
        view.cursor = -1;
        view.redrawSegments();
    }

    /**
     * Shows the text in the main display's project-name slot. The second screen's title is
     * refreshed by posting a TitleUpdater to its root view, when that view exists.
     */
    public final void showMessage(String str) {
        if(mainView != null)
        {mainView.setProjectName(str);}
        if(recorder != null)
        {
            SecondScreenView view = recorder;
            if (view.rootView != null) {
                view.rootView.post(new TitleUpdater(view));
            }
        }
    }

    @Override
    public final void saveProject() {
    }

    @Override
    public final void removeTrack(int idx) {
    }

    @Override
    public final void setTrackVolume(int idx) {
    }

    @Override
    public final void setTrackMute(int idx) {
    }

    @Override
    public final void selectTrack(int idx) {
    }

    /**
     * A background thread polls engine.finishing every 40 ms. Once it is false, the thread closes
     * the buffering dialog on the UI thread and restores the controls. If the flag is already
     * false, this happens straight away.
     */
    final void waitForStop() {
        new Thread() {
            @Override
            public void run() {
                while (engine.finishing)
                {ViewUtils.sleepQuietly(40L);} //waiting for finished

                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        onRecordingFinished();
                    }
                });
            }
        }.start();
    }

    /**
     * Called from waitForStop's UI-thread runnable and from message 0. It re-enables the record
     * and name buttons on every strip and the metronome button, then clears finishing so
     * detachMixer can proceed.
     */
    final void onRecordingFinished() {

        mainView.updatePosition(false);
        for (int track = 0; track < engine.trackArray.length; track++) {
            trackSlots[track].setRecordEnabled(true);
            armButtons[track].setButtonEnabled(true);
        }
        metronome.setDisplayEnabled(true);
        mainView.redrawSegments();
        finishing = false;
    }

    /**
     * Returns early while the dialog is showing, so repeated calls from detachMixer start only one
     * waiting thread. The neutral button (-3) calls waitForOpen on the given track. waitForStop
     * then closes the dialog when the engine finishes.
     */
    public final void showBufferingDialog(final Track2 track) {

        if (progressDialog != null && progressDialog.isShowing())
        {return;}

        progressDialog = new ProgressDialog(display.context);
        String messageBuffering = display.context.getString(R.string.mustfinishbufferingmsg);
        String forceStopButton = display.context.getString(R.string.forcestopbutton);
        progressDialog.setMessage(messageBuffering);

        progressDialog.setButton(-3, forceStopButton,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    track.waitForOpen();
                }
        });

        progressDialog.show();
        waitForStop();
    }

    @Override
    public final AudioEngine currentTrackState() {
        return engine;
    }

    /**
     * Records the time of the last user activity. If the engine's idle stop is enabled, it turns
     * recording off, then clears the pending idle stop. With multi-input and the master input
     * active, the master track stops; otherwise the current track stops, if there is one.
     */
    public final void markActivity() {
        lastActivityTime = System.currentTimeMillis();
        if (engine.idleStopEnabled) {
            if (engine.multiInput && engine.masterInputActive) {
                engine.masterTrack.setRecording(false);
            } else if (engine.currentTrack != null) {
                engine.currentTrack.setRecording(false);
            }
            engine.idleStopPending = false;
        }
    }

    /**
     * A null track sets the index to -1 without touching backgrounds. Otherwise every strip gets
     * the plain gradient, then the strip at selectedTrack gets its own numbered drawable. For
     * example, selectedTrack 2 gives strip 2 trackgradient_track3selected. In mode 2 the index is
     * not updated, so the highlight stays on the previously selected strip.
     */
    public final void selectTrack(Track2 track) {

        if (track == null) {
            selectedTrack = -1;
            return;
        }

        if (engine.mode != 2) {
            selectedTrack = track.getLevel();
        }

        // Indexed by strip, so this supports at most four tracks.
        int[] activeBackgrounds = { R.drawable.trackgradient_track1selected, R.drawable.trackgradient_track2selected,
        R.drawable.trackgradient_track3selected, R.drawable.trackgradient_track4selected };

        for (int i = 0; i < engine.trackArray.length; i++) {
            gradients[i].setBackgroundResourceId(R.drawable.trackgradient);
            if (i == selectedTrack) {
                gradients[i].setBackgroundResourceId(activeBackgrounds[i]);
            }
        }
    }

    /**
     * Arms the track at idx and loads it into the FX panel, then disarms the other tracks and
     * moves the highlight. idx must be a valid track index.
     */
    public final void selectTrackIndex(int idx) {
        selectedTrack = idx;
        Track2 t = engine.trackArray[selectedTrack];
        t.armed2 = true;
        onTrackStarted(t);
        bindTracks(t);
    }

    @Override
    public final void bindTracks(Track2 selectedTrack) {
        for (int i = 0; i < engine.trackArray.length; i++) {
            Track2 t = engine.trackArray[i];
            if (t != selectedTrack) {
                t.armed2 = false;
            }
        }
        selectTrack(selectedTrack);
        notifyTrackChanged(selectedTrack);
    }

    @Override
    public final void attachTracks(Track2 track) {
        // Acts only in engine modes 0 and 1. In any other mode, such as 2, the selection stays as
        // it is.
        if (engine.mode != 1) {
            if (engine.mode != 0) {
                return;
            }
        }
        track.armed2 = true;
        invalidateTracks();
        onTrackStarted(track);
        bindTracks(track);
    }

    /**
     * Clears hidden on every track and hides the track menu. Returns the layout's result, or true
     * with no layout.
     */
    public final boolean releaseTracks() {
        for (int i = 0; i < engine.trackArray.length; i++) {
            engine.trackArray[i].hidden = false;
        }
        return display != null ? display.hideTrackMenu() : true;
    }

    /**
     * Leaves no track hidden, then opens the track menu for trackIndex.
     */
    public final void setActiveTrack(int trackIndex) {
        releaseTracks();
        for (int i = 0; i < engine.trackArray.length; i++) {
            if (i != trackIndex) {
                engine.trackArray[i].hidden = false;
            }
        }
        if (display != null) {
            display.showTrackMenuFor(trackIndex);
        }
    }

    public final void deselectTrack(Track2 track) {
        track.hidden = false;
        releaseTracks();
    }

    @Override
    public final boolean isRecording() {
        // Reports whether the track menu is visible. A layout must exist.
        return display.isTrackMenuVisible();
    }

    @Override
    public final void resumePlayback() {
        if (engine != null) {
            if (engine.mode == 0 && !engine.exporting) {
              if (activity.songLoader == null || activity.songLoader.isFinished()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = prefs.edit();
                activity.savePreferences(editor);
                editor.commit();
                int mode = Integer.parseInt(prefs.getString("fixedOrientation", "999"));
                int orientation = activity.getResources().getConfiguration().orientation;
                Intent intent;
                if (mode == 1) {
                    intent = new Intent(activity, LoopActivityLandscape.class);
                } else {
                    intent = new Intent(activity, LoopActivityPortrait.class);
                }
                intent.setFlags(65536);
                intent.putExtra("selectedTrack", 4);
                activity.startActivity(intent);
              }
            }
        }
    }

    /**
     * Scans the tracks in order and returns the first with armed2 set, or null if none is armed.
     */
    public final Track2 getSelectedTrack() {
        int i = 0;
        Track2 track;
        while (true) {
            if (i >= engine.trackArray.length) {
                track = null;
                break;
            }
            Track2 t = engine.trackArray[i];
            if (t.armed2) {
                track = t;
                break;
            }
            i++;
        }
        return track;
    }

    public final void notifyTrackChanged(Track2 track) {
        // Passes the track to the main display's setTakeIndex.
        mainView.setTakeIndex(track);
    }

    @Override
    public final void updateDisplay() {
        mainView.redrawSegments();
    }

    public final void refreshFaders() {
        for (int i = 0; i < trackViews.length; i++) {
            trackViews[i].flush();
        }
    }

    /**
     * In modes 0 and 1, arms and selects the track the same way attachTracks does, then switches
     * the shared button to FX-rack mode. Other modes do nothing.
     */
    public final void selectAndRecord(int idx) {
        switch (engine.mode) {
            case 1:
            case 0:
                Track2 track = engine.trackArray[idx];
                track.armed2 = true;
                invalidateTracks();
                onTrackStarted(track);
                bindTracks(track);
                setEnabledState(true);
                break;
        }
    }

    /**
     * Only reloads the FX panel for the track; exporter must be non-null.
     */
    public final void saveTrack(Track2 track) {
        exporter.loadTrack(track);
    }

    /**
     * Opens the FX rack dialog for the track (TrackMenu's FX button), posted so the track menu
     * closes first.
     */
    public final void showFxRack(Track2 track) {
        handler.post(new ShowExportDialogTask(this, track));
    }

    /** True while the engine runs no playback, recording or export thread. */
    public final boolean isIdle() {
        return engine.idle;
    }

    @Override
    public final void reset() {
        if (mainView != null) {
            mainView.display.postInvalidate();
        }
    }

    /**
     * Skips the reload when there is no FX panel.
     */
    public final void onTrackStarted(Track2 track) {
        if (exporter != null) {
            exporter.loadTrack(track);
        }
    }

    public final void updateTrackSizes() {
        for (int i = 0; i < trackViews.length; i++) {
            FaderController c = trackViews[i];
            // The refresh interval is 40 ms, plus 150 ms for screenFrameRate 0 (190) or 75 ms for
            // screenFrameRate 1 (115).
            c.updateIntervalMs = 40;
            if (MultiTrackerActivity.screenFrameRate == 0)
            { c.updateIntervalMs += 150;}
            else if (MultiTrackerActivity.screenFrameRate == 1)
            { c.updateIntervalMs += 75;}
        }
        // After the faders are updated, the main display recomputes its own refresh interval.
        mainView.setUpdateInterval();
    }

    @Override
    public final void setEnabledState(boolean enabled) {
        if (this.metronome != null) {
            MetronomeDisplayController controller = this.metronome;
            controller.showTrackName = enabled;
            if (!controller.showTrackName) {
                if (controller.clickEnabled)
                { controller.display.setBackgroundResource(R.drawable.metromenubutton_in);}
                else
                { controller.display.setBackgroundResource(R.drawable.metromenu_button);}
            } else {
            controller.display.setBackgroundResource(R.drawable.btn_fxrack_track);
            }
            controller.showTrackName();
            MetronomeDisplayController view = this.metronome;
            if (view.display != null) {
                view.display.invalidate();
            }
        }
    }

    /**
     * Each call presses the current step's name button, releases it 300 ms later and advances the
     * step, wrapping from 5 back to 2. It then calls itself again unless stopBlinking is set. For
     * example, step 5 blinks strip 3's button and the next step is 2. With blinkStep outside 2 to
     * 5, nothing blinks and the chain ends.
     */
    public final void blinkNext() {
        this.blinkButton = null;
        if (blinkStep == 2)
        {blinkButton = armButtons[0].nameButton;}
        if (blinkStep == 3)
        {blinkButton = armButtons[1].nameButton;}
        if (blinkStep == 4)
        {blinkButton = armButtons[2].nameButton;}
        if (blinkStep == 5)
        {blinkButton = armButtons[3].nameButton;}

        if (blinkButton != null) {
            this.blinkButton.post(new Runnable() {
                @Override
                public final void run() {
                    LiveMixController.this.blinkButton.setPressed(true);
                }
            });
            blinkButton.postDelayed(new Runnable() {
                @Override
                public final void run() {                    
                    LiveMixController.this.blinkButton.setPressed(false);
                    blinkStep++;
                    if (blinkStep == 6)
                    { blinkStep = 2;}

                    if (!stopBlinking)
                    {blinkNext();}
                }
            }, 300L);
        }
    }

    public final void refreshMetronome() {
        if (metronome != null) {
            metronome.refreshDisplay();
            metronome.invalidateDisplay();
        }
    }

    /**
     * Holds the controller through a weak reference, so queued messages do not keep it alive.
     * Messages that arrive after it is collected are dropped.
     */
    static final class ActionHandler extends Handler {
        private final WeakReference<LiveMixController> owner;

        ActionHandler(LiveMixController controller) {
            owner = new WeakReference<LiveMixController>(controller);
        }

        @Override
        public final void handleMessage(Message msg) {
            LiveMixController obj = owner.get();
            if (obj != null) {
                try {
                    // The code is the int stored under "action" in the message's data bundle. Each
                    // matching code runs its block, and unknown codes do nothing.
                    int msgType = msg.getData().getInt("action");
                    // Code 3 only shows the play button as active.
                    if(msgType == 3)
                    {
                        obj.titleView.setPlayActive();
                    }
                    // Code 2 means playback stopped: the play button goes inactive and the
                    // position display is updated.
                    if(msgType == 2)
                    {
                        obj.titleView.setPlayInactive();
                        obj.mainView.updatePosition(false);
                    }
                    // Code 1 means recording started on the armed track. Its record button and
                    // fader go active, the other strips' record buttons and all name buttons are
                    // disabled, and the metronome button is turned off. It needs an armed track.
                    if(msgType == 1)
                    {
                        Track2 t = obj.engine.getSelectedTrack();

                        Button recordButton = obj.trackSlots[t.getLevel()].recordButton;
                        recordButton.setBackgroundResource(R.drawable.btn_record_active);
                        FaderController fc = obj.trackViews[t.getLevel()];
                        fc.active = true;

                        for (int i = 0; i < obj.trackSlots.length; i++) 
                        {
                            if(obj.trackSlots[i] != obj.trackSlots[t.getLevel()])
                            {obj.trackSlots[i].setRecordEnabled(false);}
                            obj.armButtons[i].setButtonEnabled(false);
                        }

                        obj.titleView.setPlayActive();
                        obj.metronome.setDisplayEnabled(false);
                    }
                    // Code 0 means recording stopped. It restores the record button and fader,
                    // warns if the track reports paused, and sets finishing. If the engine is
                    // still finishing, it waits in the background unless the buffering dialog
                    // already shows; otherwise it finishes at once.
                    if(msgType == 0)
                    {  
                        Track2 t = obj.engine.getSelectedTrack();

                        Button recordButton = obj.trackSlots[t.getLevel()].recordButton;
                        recordButton.setBackgroundResource(R.drawable.btn_record);
                        FaderController fc = obj.trackViews[obj.engine.getSelectedTrack().getLevel()];
                        fc.active = false;

                        obj.titleView.setPlayInactive();
                        if (t.isPaused()) {
                            Toast.makeText(obj.display.context, R.string.toast_errorwritingtofilewhilerecording,Toast.LENGTH_SHORT).show();}
                        obj.finishing = true;
                        if (obj.engine.finishing) {
                            if (obj.progressDialog == null || !obj.progressDialog.isShowing())
                            {obj.waitForStop();}
                        } else {
                            obj.onRecordingFinished();
                        }
                    }
                    if(msgType == 6)
                    {
                        //showing toast tells us when tracks skipped
                        Toast.makeText(obj.display.context, R.string.toast_recordingskipped, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Code 7 means the export ended. It resets the transport display and, when the
                    // layout is not scrolling, reloads the FX panel and selection. It then opens
                    // the live export dialog.
                    if(msgType == 7)
                    {
                        obj.titleView.setPlayInactive();
                        obj.mainView.updatePosition(false);

                        if(!obj.isPlayingBack())
                        {
                            obj.saveTrack(obj.engine.getSelectedTrack());
                            obj.bindTracks(obj.engine.getSelectedTrack());
                            obj.mainView.redrawSegments();
                        }
                        new LiveExportDialog(obj.display.context, obj).show();
                        return;
                    }
                    // Code 8 resets the transport display, then calls the engine's cancelExport.
                    if(msgType == 8)
                    {
                        obj.titleView.setPlayInactive();
                        obj.mainView.updatePosition(false);
                        obj.engine.cancelExport();
                    }

                    return;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Set once the track menu has been opened (stored as the "trackmenuDisplayed" preference). */
    public boolean trackMenuDisplayed;

    /** Told by the engine just before playback starts from idle: the track strips are redrawn. */
    public final void onPlaybackStarting() {
        invalidateTracks();
    }
}
