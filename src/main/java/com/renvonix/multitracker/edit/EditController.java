/*
 * Builds the track editor's views over an EditSession and its AudioEngine, then routes user
 * actions and engine events between them. The constructor picks a screen layout from the edit mode
 * and orientation. initViews then creates the wave display, transport controls, button panel and
 * timeline, and registers them with the engine as its track display, progress listener and message
 * handler. Engine messages come back through uiHandler into handleActionMessage, and EditHandler
 * messages are queued through messageHandler. One progressDialog field is shared by every progress
 * method: each one dismisses the old dialog before it opens a new one. showEditButtons and
 * hideEditButtons switch the panel into and out of paste mode.
 */
package com.renvonix.multitracker.edit;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.edit.task.ReloadAudioTask;
import com.renvonix.multitracker.edit.task.WaveformTask;
import com.renvonix.multitracker.edit.ui.EditControlsPanel;
import com.renvonix.multitracker.edit.ui.EditWindow;
import com.renvonix.multitracker.edit.ui.TextViewTime;
import com.renvonix.multitracker.effects2.EffectsPanel;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.ui.EditScreen;
import com.renvonix.multitracker.ui.EditTrackDisplay;
import com.renvonix.multitracker.ui.HalfEditScreen;
import com.renvonix.multitracker.ui.ScreenMetrics;
import com.renvonix.multitracker.ui.SingleEditScreen;
import com.renvonix.multitracker.ui.TransportControls;
import com.renvonix.multitracker.undo.TrackEditorCallback;
import com.renvonix.multitracker.undo.ViewUpdater;

import java.lang.ref.WeakReference;

// Main editor controller
public class EditController implements TrackEditorCallback, ViewUpdater {

    // Main screens
    protected EditScreen uiLayout;
    protected EditTrackDisplay waveView;
    protected EditWindow timelineView;
    protected TransportControls transportControls;
    protected EditControlsPanel buttonPanel;

    /**
     * The constructor points session.view back at this controller, and pasteClip later reads the
     * controller through that link.
     */
    public EditSession session;
    /**
     * The same engine object as session.audioEngine; initViews hands it the wave view, timeline
     * and uiHandler.
     */
    public AudioEngine project;
    /**
     * True when the activity's editMode is 1; the constructor uses it to choose the layout class.
     */
    protected boolean dualMode;

    /**
     * Copied from session.track in initViews. toggleTrackEnabled and pasteClip read session.track
     * directly instead.
     */
    public Track2 track;
    /**
     * Created in initViews. It is sent the empty message codes 1, 4 and 15 from methods in this
     * class.
     */
    public com.renvonix.multitracker.edit.ui.EditHandler messageHandler;

    /**
     * Taken once from waveView.position in initViews and cut down to an int; nothing in this class
     * updates it afterwards.
     */
    public int position;
    public EffectsPanel exporter;

    /**
     * Holds at most one live dialog. showProgress and showProgressWithCancel dismiss the old one
     * before replacing it, and showErrorToast dismisses it.
     */
    public ProgressDialog progressDialog;
    /**
     * startBackup resets this to false and its dialog's cancel listener sets it to true. The
     * backup polling thread stops waiting once it is set.
     */
    boolean cancelled;
    /**
     * Text used by the next showProgress. showProgressWithCancel overwrites it with the
     * edit_processing string after its own dialog is shown.
     */
    public String progressMessage = "Processing ...";

    protected EditActivity activity;

    /**
     * Given to the engine as project.handler in initViews, so engine messages reach
     * handleActionMessage on this controller.
     */
    public final Handler uiHandler = new UiHandler(this);


    /**
     * Holds the controller through a WeakReference, so a queued message does not keep the
     * controller reachable. Messages that arrive after the controller is collected are dropped.
     */
    static final class UiHandler extends Handler {
        private final WeakReference<EditController> controller;

        UiHandler(EditController editor) {
            this.controller = new WeakReference<>(editor);
        }

        @Override
        public final void handleMessage(Message message) {
            EditController editor = this.controller.get();
            if (editor != null) {
                editor.handleActionMessage(message);
            }
        }
    }

    /**
     * session.view is set before the layout and views exist, so a callback made through the
     * session at that point would find waveView still null. initViews must run last because every
     * view is built on uiLayout.
     */
    public EditController(EditActivity activity, EditSession session) {
        this.activity = activity;
        this.project = session.audioEngine;
        this.session = session;
        this.dualMode = activity.editMode == 1;
        session.view = this;
        ScreenMetrics metrics = new ScreenMetrics();
        metrics.load(activity);
        // Both dual-mode branches build a SingleEditScreen, so orientation only changes the layout
        // outside dual mode: HalfEditScreen in landscape, EditScreen in portrait.
        if (this.dualMode) {
            if (metrics.landscape) {
                this.uiLayout = new SingleEditScreen(metrics, this, activity, activity);
            } else {
                this.uiLayout = new SingleEditScreen(metrics, this, activity, activity);
            }
        } else if (metrics.landscape) {
            this.uiLayout = new HalfEditScreen(metrics, this, activity, activity);
        } else {
            this.uiLayout = new EditScreen(metrics, this, activity, activity);
        }
        initViews();
    }

    /**
     * Order matters here. track must be set before attachTransport and setTakeIndex use it, and
     * every view must exist before the engine is given references to them. The exporter is built
     * last, from uiLayout's metrics and FX rack screen.
     */
    protected void initViews() {
        this.track = this.session.track;
        this.waveView = new EditTrackDisplay(this.uiLayout, this);
        this.transportControls = new TransportControls(this.uiLayout, this);
        this.buttonPanel = new EditControlsPanel(this.uiLayout, this);
        this.timelineView = new EditWindow(this.uiLayout, this);
        // The timeline is attached to the engine and track before bindEditView runs.
        this.timelineView.attachTransport(this.project, this.track);
        this.timelineView.bindEditView();
        // Both readouts start in the format stored in session.offset, the same value setMode later
        // changes.
        this.buttonPanel.setTimeFormat(this.session.offset);
        this.waveView.setCursorFormat(this.session.offset);
        // The display's scale starts at 30 s of samples (sampleRate * 30), the block that
        // TrackDisplay.updatePosition works in.
        this.waveView.setTrack(this.project, this.project.settings.sampleRate * 30);
        this.waveView.setTakeIndex(this.track);
        // From here on the engine reports progress to the timeline and posts messages to
        // uiHandler.
        this.project.setTrackDisplay(this.waveView);
        this.project.progressListener = this.timelineView;
        this.project.handler = this.uiHandler;
        this.messageHandler = new com.renvonix.multitracker.edit.ui.EditHandler(this);
        // Every engine track, not only the one being edited, draws into this wave view.
        for (Track2 track2 : this.project.trackArray) {
            track2.setView(this.waveView);
        }
        // The snap button starts out mirroring whether the metronome is enabled.
        this.transportControls.setSnapEnabled(this.project.metronome.isEnabled());
        refreshControls();
        // The wave view is told the engine's playback position before position is copied from it.
        this.waveView.notifyLevel(this.project.playbackPosition);
        this.position = (int) this.waveView.position;
        refreshViews();
        this.exporter = new EffectsPanel(this.activity, this.project, this.uiLayout.getMetrics(), this.uiLayout.getFxRackScreen());
    }

    /**
     * The loop button shows track.isLooping(), so call this again after anything changes the
     * track's looping flag.
     */
    public void refreshControls() {
        this.transportControls.setLoopEnabled(this.track.isLooping());
    }

    public final void setZoom(int value) {
        this.waveView.setPosition(value);
    }

    /**
     * Despite the callback's name, this seeks the timeline to value and redraws it; no volume is
     * read or written here.
     */
    @Override
    public final void setTrackVolume(int value) {
        this.timelineView.seekAndRedraw(value);
    }

    /**
     * Only moves the timeline position and redraws; nothing here changes mute state.
     */
    @Override
    public final void setTrackMute(int value) {
        this.timelineView.setPositionAndRedraw(value);
    }

    public final boolean isDualMode() {
        return this.dualMode;
    }

    public final void refreshViews() {
        this.waveView.refreshLoop();
        this.timelineView.setRedrawInterval();
    }

    /**
     * The null check covers calls made before initViews has assigned waveView. postInvalidate may
     * be called from any thread.
     */
    @Override
    public final void reset() {
        if (this.waveView != null) {
            this.waveView.display.postInvalidate();
        }
    }

    /**
     * Answers from the layout's isAtEnd state, not from the track.
     */
    public final boolean hasTrack() {
        return this.uiLayout.isAtEnd();
    }

    public final void refreshLayout() {
        this.uiLayout.toggleMenuPage();
    }

    /**
     * Stores the text and then immediately replaces any open dialog with a new one showing it.
     */
    public final void setProgressMessage(String message) {
        this.progressMessage = message;
        showProgress();
    }

    public final void updateView() {
        this.timelineView.startEditing();
    }

    @Override
    public final void selectTrack(int position) {
        this.timelineView.updateWhilePlaying(position);
    }

    /**
     * Opens a progress dialog with the localized rendering text.
     */
    public final void showRenderingProgress() {
        this.progressMessage = this.uiLayout.context.getResources().getString(R.string.progress_rendering);
        showProgress();
    }

    @Override
    public final void refresh() {
    }

    /**
     * Style 1 is ProgressDialog's horizontal bar, starting at 0. The cancel listener is attached
     * after show and cancels the session's tasks; startBackup later replaces it with its own
     * listener.
     */
    public final void showProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = new ProgressDialog(this.uiLayout.context);
        this.progressDialog.setMessage(this.progressMessage);
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setProgress(0);
        this.progressDialog.show();
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                EditController.this.session.cancelTasks();
            }
        });
    }

    /**
     * Despite the name, this only sets the loop button's state.
     */
    public void setPlayingState(boolean state) {
        this.transportControls.setLoopEnabled(state);
    }

    @Override
    public final void bindTracks(Track2 track) {
    }

    /**
     * Same dialog setup as showProgress, but the WaveformTask itself handles cancellation instead
     * of session.cancelTasks.
     */
    public final void showProgressWithCancel(String message, WaveformTask listener) {
        this.progressMessage = message;
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = new ProgressDialog(this.uiLayout.context);
        this.progressDialog.setMessage(this.progressMessage);
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setProgress(0);
        this.progressDialog.show();
        this.progressDialog.setOnCancelListener(listener);
        // The text is reset after the dialog is shown, so this dialog keeps message while the next
        // showProgress shows edit_processing.
        this.progressMessage = this.uiLayout.context.getResources().getString(R.string.edit_processing);
    }

    public final void attachTrack(Track2 track) {
        this.timelineView.onTrackChanged(track);
    }

    public final void stopPlayback3() {
        this.timelineView.clampPlayhead();
    }

    public final int getPlayPosition() {
        return this.timelineView.getPlayheadPosition();
    }

    public final void refreshTimeline() {
        this.timelineView.syncMarkerEnd();
    }

    @Override
    public final void saveProject() {
    }

    @Override
    public final void stopPlayback() {
    }

    /**
     * The editor never reports recording through this callback.
     */
    @Override
    public final boolean isRecording() {
        return false;
    }

    @Override
    public final void resumePlayback() {
    }

    @Override
    public final void attachTracks(Track2 track) {
    }

    @Override
    public final void removeTrack(int position) {
    }

    @Override
    public final void addView(int position, ViewGroup view) {
    }

    @Override
    public final void setEnabledState(boolean state) {
    }

    /**
     * Returns the engine object rather than any per-track state.
     */
    @Override
    public final AudioEngine currentTrackState() {
        return this.project;
    }

    @Override
    public final void updateDisplay() {
        this.waveView.notifyRedraw();
    }

    /**
     * seekToMarker and playFromStart share the stop-if-idle step and differ only in the zoom
     * applied after it.
     */
    public final void seekToMarker() {
        this.timelineView.requestStopIfIdle();
        this.timelineView.zoomOut();
    }

    public final void playFromStart() {
        this.timelineView.requestStopIfIdle();
        this.timelineView.zoomToBeatFit();
    }

    /**
     * Code 11 goes to the timeline, then the paste-position readout is refreshed straight away
     * rather than through messageHandler.
     */
    public final void nextStep() {
        this.timelineView.notifyPosition(11);
        updateEndMarker();
    }

    /**
     * Same as nextStep, but with code 10.
     */
    public final void previousStep() {
        this.timelineView.notifyPosition(10);
        updateEndMarker();
    }

    public final void sendRefreshMessage() {
        this.messageHandler.sendEmptyMessage(1);
    }

    /**
     * When the session track is frozen, it is unfrozen, every track is enabled, and then each
     * track not marked bypassed is disabled. When it is not frozen, it is frozen and all tracks
     * are enabled. In both cases the session track is disabled at the end and the wave view
     * redrawn.
     */
    public final void toggleTrackEnabled() {
        EditSession session = this.session;
        if (session.track.frozen) {
            session.track.setFrozen(false);
            session.audioEngine.enableAllTracks();
            for (int i = 0; i < session.audioEngine.trackArray.length; i++) {
                if (!session.audioEngine.trackArray[i].bypassed) {
                    session.audioEngine.trackArray[i].disable();
                }
            }
            session.track.disable();
        } else {
            session.track.setFrozen(true);
            session.audioEngine.enableAllTracks();
        }
        session.track.disable();
        this.waveView.notifyRedraw();
    }

    /**
     * Reads the snap button's state.
     */
    public final boolean isPlaying() {
        return this.transportControls.isSnapEnabled();
    }

    /**
     * True when the panel has no remembered pressed button, or when that button is no longer
     * pressed.
     */
    public final boolean isNotPressed() {
        EditControlsPanel panel = this.buttonPanel;
        return panel.pressedButton == null || !panel.pressedButton.isPressed();
    }

    /**
     * Reads the loop button's state.
     */
    public final boolean isRecording2() {
        return this.transportControls.isLoopEnabled();
    }

    /**
     * zoomIn and zoomOut do the same thing: both only post a timeline redraw.
     */
    public final void zoomIn() {
        this.timelineView.postRedraw();
    }

    public final void zoomOut() {
        this.timelineView.postRedraw();
    }

    /**
     * Pauses the engine. Both listener callbacks post the same work through uiLayout.postToOuter,
     * so the result is the same whether the engine reports paused or stopped. The work sets the
     * track's looping flag to start, repositions the timeline, syncs the loop button, redraws and
     * resets the engine's track counter.
     */
    public void applyPlaybackState(final boolean start) {
        this.project.pause(new AudioEngine.PauseListener() {
            @Override
            public final void onPaused() {
                EditController.this.uiLayout.postToOuter(new Runnable() {
                    public final void run() {
                        EditController.this.track.setLooping(start, 1);
                        if (start) {
                            // The playhead is sent back to the start when it is outside [start
                            // position, end position). Example: with start 1000 and end 5000, a
                            // position of 5000 or 999 resets, while 3000 only adjusts the scroll
                            // offset.
                            if (EditController.this.project.playbackPosition >= EditController.this.track.getEndPosition()) {
                                EditController.this.timelineView.resetToStart();
                            } else if (EditController.this.project.playbackPosition < EditController.this.track.getStartPosition()) {
                                EditController.this.timelineView.resetToStart();
                            } else {
                                EditController.this.timelineView.adjustScrollOffset();
                            }
                        } else {
                            EditController.this.timelineView.safeUpdatePlayhead();
                        }
                        // The button follows track.isLooping() after setLooping, not start itself,
                        // so whatever the track accepted is what the button shows.
                        if (EditController.this.track.isLooping()) {
                            EditController.this.transportControls.setLoopEnabled(true);
                        } else {
                            EditController.this.transportControls.setLoopEnabled(false);
                        }
                        EditController.this.zoomOut();
                        EditController.this.project.resetTrackCounter();
                    }
                });
            }

            // Identical to onPaused above; change both together.
            @Override
            public final void onStopped() {
                EditController.this.uiLayout.postToOuter(new Runnable() {
                    public final void run() {
                        EditController.this.track.setLooping(start, 1);
                        if (start) {
                            if (EditController.this.project.playbackPosition >= EditController.this.track.getEndPosition()) {
                                EditController.this.timelineView.resetToStart();
                            } else if (EditController.this.project.playbackPosition < EditController.this.track.getStartPosition()) {
                                EditController.this.timelineView.resetToStart();
                            } else {
                                EditController.this.timelineView.adjustScrollOffset();
                            }
                        } else {
                            EditController.this.timelineView.safeUpdatePlayhead();
                        }
                        if (EditController.this.track.isLooping()) {
                            EditController.this.transportControls.setLoopEnabled(true);
                        } else {
                            EditController.this.transportControls.setLoopEnabled(false);
                        }
                        EditController.this.zoomOut();
                        EditController.this.project.resetTrackCounter();
                    }
                });
            }
        });
    }

    /**
     * Writes the loop start and end readouts from the track's start offset and end index at the
     * panel's sample rate. The length readout is filled in bars and beats when its format is 2,
     * and as a plain sample difference otherwise.
     */
    public void updateSelectionMarkers() {
        EditControlsPanel panel = this.buttonPanel;
        Track2 track = this.track;
        EditWindow timeline = this.timelineView;
        int rate = panel.editor.project.sampleRate;
        panel.loopStartTime.setValue(track.getStartOffset(), rate, timeline);
        panel.loopEndTime.setValue(track.getEndIndex(), rate, timeline);
        TextViewTime timeView = panel.loopLengthTime;
        int startOffset = track.getStartOffset();
        int endIndex = track.getEndIndex();
        if (timeView.format == 2) {
            int startBar = TextViewTime.toBarCount(startOffset, timeline);
            int endBar = TextViewTime.toBarCount(endIndex, timeline);
            int startBeat = TextViewTime.toBeatCount(startOffset, timeline);
            int endBeat = TextViewTime.toBeatCount(endIndex, timeline);
            // Bar and beat differences are taken separately. A negative beat difference borrows
            // timeline.getStartPosition() beats from one bar, and the bar count is clamped at 0.
            int warpedBarLen = endBar - startBar;
            int q = endBeat - startBeat;
            int remainder = 0;
            if (q < 0) {
                q += timeline.getStartPosition();
                if (--warpedBarLen < 0) {
                    warpedBarLen = 0;
                }
            }
            // Either BarPosition may be null. Each combination of null and non-null is handled by
            // its own branch below.
            TextViewTime.BarPosition start = timeView.getBarPosition(startOffset, timeline);
            TextViewTime.BarPosition end = timeView.getBarPosition(endIndex, timeline);
            // With neither fraction present, only the whole bars and beats are shown.
            if (start == null && end == null) {
                timeView.setSimpleTime(warpedBarLen, q);
                return;
            }
            // With only the start fraction present, it is changed to 8 minus its quarters. One
            // beat is then taken from q, and if none is left a bar is taken instead, clamped at 0.
            if (end == null) {
                start.quarters = 8 - start.quarters;
                int subdivisionNum2 = q - 1;
                if (subdivisionNum2 <= 0) {
                    warpedBarLen--;
                    if (warpedBarLen < 0) {
                        warpedBarLen = 0;
                    }
                } else {
                    remainder = subdivisionNum2;
                }
                timeView.formatBarPosition(warpedBarLen, remainder, start);
                return;
            }
            // With only the end fraction present, it is shown with the bars and beats as they are.
            if (start == null) {
                timeView.formatBarPosition(warpedBarLen, q, end);
                return;
            }
            // With both fractions present, the length fraction is end quarters minus start
            // quarters at subdivision 32. Example: end 2 and start 5 gives -3, which borrows 8 to
            // make 5, and q = 3 becomes a remainder of 2.
            TextViewTime.BarPosition length = timeView.new BarPosition();
            length.quarters = end.quarters - start.quarters;
            length.subdivision = 32;
            if (length.quarters < 0) {
                length.quarters += 8;
                int subdivisionNum2 = q - 1;
                if (subdivisionNum2 <= 0) {
                    warpedBarLen--;
                    if (warpedBarLen < 0) {
                        warpedBarLen = 0;
                    }
                } else {
                    remainder = subdivisionNum2;
                }
            } else {
                remainder = q;
            }
            timeView.formatBarPosition(warpedBarLen, remainder, length);
            return;
        }
        // Outside format 2, the length is simply endIndex minus startOffset in samples at the same
        // rate.
        timeView.setTime(endIndex - startOffset, rate);
    }

    /**
     * positionTime is null until something binds it, such as showEditButtons. nextStep and
     * previousStep call this outside paste mode too, so the check is needed.
     */
    public final void updateEndMarker() {
        EditControlsPanel panel = this.buttonPanel;
        Track2 track = this.track;
        EditWindow timeline = this.timelineView;
        if (panel.positionTime != null) {
            panel.positionTime.setValue(track.getLoopStart(), panel.editor.project.sampleRate, timeline);
        }
    }

    public final void stopTimeline() {
        this.timelineView.clampPlayhead();
    }

    public final void pauseTimeline() {
        this.timelineView.updateScale();
    }

    /**
     * Closes any progress dialog before the short (duration 0) error toast is shown.
     */
    public final void showErrorToast() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        Toast.makeText(this.uiLayout.context, R.string.toast_error_occurred, 0).show();
    }

    public final void redrawLater() {
        this.timelineView.scheduleRedraw();
    }

    public final void scrollToStart() {
        this.timelineView.scrollToPlayhead();
    }

    /**
     * The loop range is clamped first, so the redraw shows the corrected range.
     */
    public final void resetSelection() {
        EditWindow timelineView = this.timelineView;
        timelineView.clampLoopRange();
        timelineView.postRedraw();
    }

    public final void sendMessageWhat(int i) {
        this.messageHandler.sendEmptyMessage(i);
    }

    public final void selectAll() {
        EditWindow timelineView = this.timelineView;
        timelineView.reloadLayout();
        timelineView.syncMarkerStart();
    }

    /**
     * Reads the loop length after the layout is reloaded, then seeks to 0 and places the playhead
     * at that length.
     */
    public final void selectToEnd() {
        EditWindow timelineView = this.timelineView;
        timelineView.reloadLayout();
        int loopLength = timelineView.getLoopLength();
        timelineView.seekToPosition(0.0F, false);
        timelineView.setPlayheadFloat((float) loopLength);
    }

    public final void updateWave() {
        // Puts back the playhead that pasteClip saved with savePlayhead before its task started.
        this.timelineView.restoreSavedPlayhead();
    }

    /**
     * Bundle.getInt returns 0 when the "action" key is missing, so such messages change nothing.
     * Only code 3 (play active) and code 2 (play inactive) are acted on.
     */
    public final void handleActionMessage(Message message) {
        int action = message.getData().getInt("action");
        if (action == 3) {
            this.transportControls.setPlayActive();
        }
        if (action == 2) {
            this.transportControls.setPlayInactive();
        }
    }

    /**
     * saveAndExit is only reached while the timeline says playback has not settled.
     */
    public final void onTimelineTap() {
        if (!this.timelineView.isPlaybackSettled()) {
            saveAndExit();
        }
    }

    public final void onPositionChanged() {
        this.timelineView.resetPlayhead();
    }

    public final void onScrollEnd() {
        this.timelineView.restartPlayback();
    }

    /**
     * Starts play(1) when the engine's mode is 1 or the timeline is past its threshold; otherwise
     * nothing happens.
     */
    public void saveAndExit() {
        if (this.project.mode == 1 || this.timelineView.isPastThreshold()) {
            this.project.play(1);
        }
    }

    public final void showEditButtons() {
        EditControlsPanel panel = this.buttonPanel;
        // The normal controls are hidden (INVISIBLE) and the paste controls are bound from the
        // host and shown. updateEndMarker must come after timeDisplay is assigned, or it skips
        // the readout.
        panel.setControlsVisibility(View.INVISIBLE);
        // From here the panel's loop, rewind, skip and forward fields hold the cancel, OK,
        // paste-left and paste-right buttons, and the panel's shared click handler receives their
        // clicks. This lasts until hideEditButtons runs.
        panel.loopButton = panel.controlsHost.getCancelPasteButton();
        panel.loopButton.setOnClickListener(panel);
        panel.loopButton.setText(R.string.cancelbutton);
        panel.rewindButton = panel.controlsHost.getOkPasteButton();
        panel.rewindButton.setOnClickListener(panel);
        panel.rewindButton.setText(R.string.okbutton);
        panel.skipButton = panel.controlsHost.getPasteLeftButton();
        panel.skipButton.setOnClickListener(panel);
        // The paste-left and paste-right buttons also take long clicks, handled by the same panel.
        panel.skipButton.setOnLongClickListener(panel);
        panel.forwardButton = panel.controlsHost.getPasteRightButton();
        panel.forwardButton.setOnClickListener(panel);
        panel.forwardButton.setOnLongClickListener(panel);
        panel.positionTime = panel.controlsHost.getPasteTimeView();
        // The paste time readout uses the panel's current time format.
        panel.positionTime.setFormat(panel.timeFormat);
        panel.titleLabel = panel.controlsHost.getPasteTimeTitle();
        panel.loopButton.setVisibility(View.VISIBLE);
        panel.rewindButton.setVisibility(View.VISIBLE);
        panel.forwardButton.setVisibility(View.VISIBLE);
        panel.skipButton.setVisibility(View.VISIBLE);
        panel.positionTime.setVisibility(View.VISIBLE);
        panel.titleLabel.setVisibility(View.VISIBLE);
        updateEndMarker();
        // The timeline is put into pasting state only after every paste control is bound and
        // visible.
        this.timelineView.setPastingState(true);
    }

    public final void hideEditButtons() {
        // Each paste control may still be null if showEditButtons never ran; present ones are
        // removed from layout (GONE) before the normal controls return.
        EditControlsPanel panel = this.buttonPanel;
        if (panel.loopButton != null) {
            panel.loopButton.setVisibility(View.GONE);
        }
        if (panel.rewindButton != null) {
            panel.rewindButton.setVisibility(View.GONE);
        }
        if (panel.forwardButton != null) {
            panel.forwardButton.setVisibility(View.GONE);
        }
        if (panel.skipButton != null) {
            panel.skipButton.setVisibility(View.GONE);
        }
        if (panel.positionTime != null) {
            panel.positionTime.setVisibility(View.GONE);
        }
        if (panel.titleLabel != null) {
            panel.titleLabel.setVisibility(View.GONE);
        }
        // The paste fields stay assigned after being hidden; a later showEditButtons binds them
        // again from the host.
        panel.setControlsVisibility(View.VISIBLE);
        this.timelineView.setPastingState(false);
    }

    public final void showHelp() {
        Dialogs.showEditTipOnce(this.activity, 2);
    }

    /**
     * Binds the session's ClipEditor to the current track and to session.view, the controller the
     * constructor registered. It then shows the pasting dialog and saves the playhead so
     * updateWave can restore it, and starts a new ReloadAudioTask for this call.
     */
    public final void pasteClip() {
        EditSession session = this.session;
        ClipEditor clipEditor = session.worker;
        Track2 track = session.track;
        EditController editor = session.view;
        clipEditor.session = track;
        clipEditor.screen = editor;
        clipEditor.screen.setProgressMessage(clipEditor.activity.getString(R.string.progress_pasting));
        clipEditor.screen.timelineView.savePlayhead();
        clipEditor.task = new ReloadAudioTask(clipEditor, editor);
        clipEditor.task.execute(new Integer[0]);
    }

    /**
     * While the session track is busy, a background thread checks every 100 ms until it is free or
     * the dialog is cancelled, then sends message 15. Otherwise confirmExit runs straight away.
     */
    public final void startBackup() {
        if (this.session.trackBusy) {
            this.progressDialog = new ProgressDialog(this.activity);
            // setProgressMessage runs showProgress, which dismisses the dialog just created and
            // opens a new one. The cancel listener below then replaces showProgress's
            // task-cancelling listener on that new dialog.
            setProgressMessage(this.activity.getString(R.string.progress_creatingbackupfortrack));
            this.cancelled = false;
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    EditController.this.cancelled = true;
                }
            });
            new Thread() {
                public final void run() {
                    while (EditController.this.session.trackBusy && !EditController.this.cancelled) {
                        ViewUtils.sleepQuietly(100L);
                    }
                    // A cancelled wait sends nothing, leaving the user in the editor.
                    if (!EditController.this.cancelled) {
                        EditController.this.messageHandler.sendEmptyMessage(15);
                    }
                }
            }.start();
            return;
        }
        confirmExit();
    }

    /**
     * Moves the selection relative to the track position, keeping its length. A delta of 0 moves
     * the start marker to position; any other value moves the end marker there.
     */
    public void seekBy(int delta) {
        int trackLength = this.track.getEndIndex() - this.track.getStartOffset();
        int position = this.track.getPosition();
        if (delta == 0) {
            // If position is at or past the end, the end moves forward by the selection length,
            // capped at engine length minus the playhead beat. Example: start 1000, end 3000,
            // position 3500 gives a target of 5500, or 5000 under a cap of 5000.
            if (this.track.getEndIndex() <= position) {
                long target = trackLength + position;
                if (target > this.track.engine3.getLength() - this.timelineView.getPlayheadBeat()) {
                    target = this.track.engine3.getLength() - this.timelineView.getPlayheadBeat();
                }
                // If the cap leaves no room past position, nothing is changed.
                if (target <= position) {
                    return;
                }
                this.timelineView.setPlayheadFloat(target);
                this.timelineView.setEndMarker((int) target);
            }
            this.track.setEffectEnabled(position, false);
            this.timelineView.setStartMarker(position);
            return;
        }
        // If position is at or before the start, the start moves back by the selection length,
        // floored at the playhead beat. Example: start 1000, end 3000, position 500, beat 0 gives
        // -1500, raised to 0.
        if (this.track.getStartOffset() >= position) {
            long target = position - trackLength;
            if (target < this.timelineView.getPlayheadBeat()) {
                target = this.timelineView.getPlayheadBeat();
            }
            // If the floor leaves no room before position, nothing is changed.
            if (target >= position) {
                return;
            }
            this.timelineView.seekToPosition(target, false);
            this.timelineView.setStartMarker((int) target);
        }
        this.track.setEndIndex(position);
        this.timelineView.setEndMarker(position);
    }

    /**
     * Type 0 rewinds; every other value goes forward.
     */
    public final void setPlaybackAction(int type) {
        if (type == 0) {
            this.timelineView.rewind();
        } else {
            this.timelineView.forward();
        }
    }

    public final void showControls() {
        this.timelineView.redrawView();
    }

    public final void hideControls() {
        this.timelineView.resetViewport();
    }

    /**
     * session.mode becomes 2 only when tmode is 2, and 0 for any other tmode. The wave view's
     * cursor format and time display and the timeline are then rebuilt for the new format.
     */
    public final void setMode(int tmode) {
        this.session.offset = tmode;
        this.session.mode = this.session.offset != 2 ? 0 : 2;
        this.waveView.setCursorFormat(tmode);
        this.waveView.updateTimeDisplay();
        this.timelineView.rebuildView();
    }

    public final int getSelectionStart() {
        return this.timelineView.getViewStartBeat();
    }

    public final int getSelectionEnd() {
        return this.timelineView.getViewStartBar();
    }

    public final void closeEditor() {
        this.activity.showHelpDialog();
    }

    /**
     * 10 and 11 are the codes previousStep and nextStep pass to the timeline; for them message 4
     * is not queued.
     */
    public final void sendAction(int action) {
        this.timelineView.notifyPosition(action);
        if (!(action == 11 || action == 10)) {
            this.messageHandler.sendEmptyMessage(4);
        }
    }

    /**
     * When the engine is in mode 1 this plays with play(1) instead of asking. Otherwise an
     * EditDialog is opened over the engine's recorder and the session.
     */
    public final void confirmExit() {
        if (this.project.mode == 1) {
            this.project.play(1);
        } else {
            new EditDialog(this.activity, this.project.recorder, this.session).show();
        }
    }
}
