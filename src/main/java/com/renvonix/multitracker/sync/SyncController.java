/*
 * Drives the track alignment screen. It takes the AudioEngine instance, builds the layout,
 * transport controls, a 30-second waveform view and one alignment panel per track, and registers
 * itself as the engine's progress listener and message handler. lastPosition is the reference
 * sample position. When stopPlayback or removeTrack moves it, the panels' waveforms are rebuilt in
 * the background, and selectTrack shifts the drawn handle by the distance from it. Engine messages
 * arrive through SyncHandler and are applied by handleAction on the handler's thread.
 */
package com.renvonix.multitracker.sync;

import android.os.Handler;
import android.os.Message;

import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.ui.AlignScreenLayout;
import com.renvonix.multitracker.ui.RecordTrackDisplay;
import com.renvonix.multitracker.ui.ScreenMetrics;
import com.renvonix.multitracker.ui.TransportControls;
import com.renvonix.multitracker.ui.views.AlignSampleDisplay;
import com.renvonix.multitracker.undo.TrackEditorCallback;

import java.lang.ref.WeakReference;

public final class SyncController implements AudioEngine.ProgressListener, TrackEditorCallback {
    private final SyncHandler handler;

    AlignActivity activity;
    protected TransportControls recordControl;
    public AudioEngine engine;
    protected AlignSampleDisplayGroup alignDisplays;
    protected AlignScreenLayout layouts;
    private RecordTrackDisplay waveformView;
    /**
     * Most recent selected position minus lastPosition, in samples.
     */
    long delta;
    /**
     * Reference playback position in samples that the alignment panels are built from; saveProject
     * seeks the engine back to it.
     */
    private long lastPosition;

    public SyncController(final AlignActivity activity) {
        this.handler = new SyncHandler(this);
        this.activity = activity;
        final ScreenMetrics metrics = new ScreenMetrics();
        metrics.load(this.activity);
        this.layouts = new AlignScreenLayout(metrics, this.activity, this.activity);
        this.setUp();
    }

    private void setUp() {
        this.engine = AudioEngine.getInstance(this.activity.getApplicationContext());
        this.engine.restartAudioTrack();
        this.engine.progressListener = this;
        this.engine.setTrackCounters(2);
        // The reference starts at the engine's current position, and the seekTo below re-applies
        // it once the views exist.
        this.lastPosition = this.engine.playbackPosition;
        // Each display covers eight seconds. For example, a sampleRate of 44100 gives 352800 samples.
        final int sampleCount = this.engine.settings.sampleRate * 8;
        this.waveformView = new RecordTrackDisplay(this.layouts, this);
        this.recordControl = new TransportControls(this.layouts, this);
        // The overview waveform spans 30 seconds, e.g. 1323000 samples at 44100 Hz.
        this.waveformView.setTrack(this.engine, this.engine.settings.sampleRate * 30);
        this.engine.setTrackDisplay(this.waveformView);
        this.alignDisplays = new AlignSampleDisplayGroup(this.layouts, this, this.waveformView, sampleCount);
        this.engine.seekTo((int) this.lastPosition, true);
        // Engine messages reach this controller's handler only from here on, after the waveform
        // view and transport controls that handleAction touches exist.
        this.engine.handler = this.handler;
        // Clears the frozen flag on the first frozen track only; the break leaves any later frozen
        // tracks as they are.
        for (int i = 0; i < this.engine.trackArray.length; i++) {
            if (this.engine.trackArray[i].frozen) {
                this.engine.trackArray[i].setFrozen(false);
                break;
            }
        }
        this.waveformView.resetCounter();
        this.waveformView.setCursorValue(this.engine.playbackPosition);
        this.waveformView.setUpdateInterval();
    }

    @Override
    public final AudioEngine currentTrackState() {
        return this.engine;
    }

    @Override
    public final void updateDisplay() {
        this.waveformView.redrawSegments();
        final AlignSampleDisplayGroup displays = this.alignDisplays;
        if (displays.displays != null) {
            for (int i = 0; i < displays.displays.length; ++i) {
                if (displays.displays[i] != null) {
                    final AlignSampleDisplay display = displays.displays[i];
                    // A render task starts only when a panel's running flag disagrees with its
                    // track's active state, e.g. after a track is muted or unmuted.
                    if (display.engine != null && display.running != display.engine.isActive()) {
                        display.new WaveformRenderTask().execute();
                    }
                }
            }
        }
        if (displays.displays != null) {
            for (int j = 0; j < displays.displays.length; ++j) {
                // postInvalidate lets this redraw request come from any thread.
                displays.displays[j].postInvalidate();
            }
        }
    }

    /**
     * True when there is no panel group or every panel's offset times 100 is zero; the first
     * nonzero offset ends the scan with false.
     */
    public final boolean isAligned() {
        if (this.alignDisplays != null) {
            final AlignSampleDisplayGroup displays = this.alignDisplays;
            boolean aligned = true;
            for (int i = 0; i < displays.displays.length; ++i) {
                if (displays.displays[i].offset * 100 != 0) {
                    aligned = false;
                    break;
                }
            }
            if (aligned) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isRecording() {
        return false;
    }

    @Override
    public final void bindTracks(final Track2 track) {
    }

    @Override
    public final void attachTracks(final Track2 track) {
    }

    @Override
    public final void setTrackVolume(final int position) {
    }

    @Override
    public final void onProgress(final int value) {
        // The values -1 and -2 reset every panel's handle to the left edge; other progress values
        // are ignored here.
        if (value == -2 || value == -1) {
            final AlignSampleDisplayGroup displays = this.alignDisplays;
            for (int i = 0; i < displays.displays.length; ++i) {
                displays.displays[i].setHandleX(0.0f);
                displays.displays[i].postInvalidate();
            }
        }
    }

    @Override
    public final void setTrackMute(final int position) {
    }

    @Override
    public final void selectTrack(final int position) {
        // The handle shift is the sample distance from the reference position, scaled by the first
        // display's pixel density and applied to all displays. For example, position = 1500,
        // lastPosition = 1000 and 0.1 px/sample give 50 px.
        this.delta = position - this.lastPosition;
        final AlignSampleDisplayGroup displays = this.alignDisplays;
        final float handleX = this.delta * displays.displays[0].getPxPerSample();
        for (int i = 0; i < displays.displays.length; ++i) {
            displays.displays[i].setHandleX(handleX);
            displays.displays[i].postInvalidate();
        }
    }

    @Override
    public final void stopPlayback() {
        // If playback stopped away from the reference, that position becomes the new reference and
        // the panels are rebuilt in the background.
        if (this.engine.playbackPosition != this.lastPosition) {
            this.lastPosition = this.engine.playbackPosition;
            this.alignDisplays.startAlignments();
        }
    }

    @Override
    public final void removeTrack(final int position) {
        // Once alignment has started or the project is saved, selections no longer move the
        // reference.
        if (this.activity.alignStarted || this.activity.saved) {
            return;
        }
        final long lastPosition = this.lastPosition;
        // position becomes the new reference position. Alignments are rebuilt only if it
        // actually changed.
        this.lastPosition = position;
        if (lastPosition != this.lastPosition) {
            this.alignDisplays.startAlignments();
        }
    }

    @Override
    public final void saveProject() {
        // Returns the engine playhead to the reference position.
        this.engine.seekTo((int) this.lastPosition, true);
    }

    @Override
    public final void resumePlayback() {
    }


    protected final void handleAction(final Message msg) {
        try {
            // The action code comes from the message's Bundle: 5 moves the waveform view by
            // nrOfSamples and refreshes its time label, 3 and 2 switch the transport's play state
            // on and off, and other codes are ignored.
            final int action = msg.getData().getInt("action");
            if (action == 5) {
                this.waveformView.updateFromPlayhead(msg.getData().getInt("nrOfSamples"));
                this.waveformView.updateTimeDisplay();
            } else {
                if (action == 3) {
                    this.recordControl.setPlayActive();
                }
                if (action == 2) {
                    this.recordControl.setPlayInactive();
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    private static final class SyncHandler extends Handler {
        /**
         * Weak, so pending engine messages do not keep the controller alive; messages arriving
         * after it is collected are dropped.
         */
        private final WeakReference<SyncController> owner;

        public SyncHandler(final SyncController referent) {
            this.owner = new WeakReference<SyncController>(referent);
        }

        @Override
        public final void handleMessage(final Message msg) {
            final SyncController controller = this.owner.get();
            if (controller != null) {
                controller.handleAction(msg);
            }
        }
    }
}
