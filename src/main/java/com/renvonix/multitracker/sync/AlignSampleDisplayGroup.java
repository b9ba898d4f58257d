/*
 * Binds each of the audio engine's tracks to one alignment panel on the align screen. For each
 * track index, the constructor looks up the panel's waveform view, nudge buttons, mute button,
 * offset label and name label. It then hands the view the engine, its track, the settings and the
 * sample window, and attaches the nudge listeners. SyncController keeps the group, reads its
 * displays directly, and calls startAlignments when its reference playback position changes, which
 * recomputes every panel's waveform off the UI thread.
 */
package com.renvonix.multitracker.sync;

import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.ui.AlignScreenLayout;
import com.renvonix.multitracker.ui.MuteSoloController;
import com.renvonix.multitracker.ui.TrackDisplay;
import com.renvonix.multitracker.ui.views.AlignSampleDisplay;
import com.renvonix.multitracker.ui.views.MuteButton;
import com.renvonix.multitracker.ui.views.NudgeDownClickListener;
import com.renvonix.multitracker.ui.views.NudgeDownLongClickListener;
import com.renvonix.multitracker.ui.views.NudgeUpClickListener;
import com.renvonix.multitracker.ui.views.NudgeUpLongClickListener;

public final class AlignSampleDisplayGroup {
    /**
     * One view per engine track, in track order; SyncController indexes this array by track number
     * when moving handles and redrawing.
     */
    AlignSampleDisplay[] displays;

    public AlignSampleDisplayGroup(AlignScreenLayout layout, SyncController controller, TrackDisplay trackDisplay, int sampleCount) {
        // Sized by the engine's track count, while panels A to D and the four name strings below
        // cover indexes 0 to 3, so every index needs a matching panel.
        this.displays = new AlignSampleDisplay[(controller.engine.trackArray.length)];
        int[] arrayTrackNames = {R.string.track1, R.string.track2, R.string.track3, R.string.track4};
        for (int i = 0; i < this.displays.length; i++) {
            RelativeLayout sampleDisplayLayout = null;
            if (i == 0) {
                sampleDisplayLayout = layout.sampleDisplayA;
            } else if (i == 1) {
                sampleDisplayLayout = layout.sampleDisplayB;
            } else if (i == 2) {
                sampleDisplayLayout = layout.sampleDisplayC;
            } else if (i == 3) {
                sampleDisplayLayout = layout.sampleDisplayD;
            }
            this.displays[i] = (AlignSampleDisplay) sampleDisplayLayout.findViewById(R.id.recordsampledisplayview);
            Button buttonUp = (Button) sampleDisplayLayout.findViewById(R.id.buttonup);
            Button buttonDown = (Button) sampleDisplayLayout.findViewById(R.id.buttondown);
            // Each track gets its own mute/solo controller bound to the same engine and
            // controller; its mute button is also stored on the track a few lines below.
            MuteSoloController muteSoloController = new MuteSoloController(layout, i, (MuteButton) sampleDisplayLayout.findViewById(R.id.mutebutton));
            muteSoloController.bindTrack(controller.engine.trackArray[i], controller.engine, controller);
            TextView offsetText = (TextView) sampleDisplayLayout.findViewById(R.id.alignoffset);
            AlignSampleDisplay display = this.displays[i];
            // This chained assignment gives both the display's session and the local engine
            // the controller's engine.
            AudioEngine engine = display.session = controller.engine;
            display.scrollRange = display.session.settings;
            display.engine = engine.trackArray[i];
            // Every track is pointed at the single waveform view the controller passed in.
            display.engine.setView(trackDisplay);
            display.engine.muteButton = muteSoloController.muteButton;
            display.timeView = offsetText;
            // The label is filled only when the layout provides one; offsets start at zero.
            if (display.timeView != null) {
                display.timeView.setText("0.00s");
            }
            display.increaseButton = buttonUp;
            display.decreaseButton = buttonDown;
            display.increaseButton.setOnClickListener(new NudgeUpClickListener(display));
            display.increaseButton.setOnLongClickListener(new NudgeUpLongClickListener(display));
            display.decreaseButton.setOnClickListener(new NudgeDownClickListener(display));
            display.decreaseButton.setOnLongClickListener(new NudgeDownLongClickListener(display));
            // Window length in samples, the same for all panels.
            display.sampleCount = sampleCount;
            // Active tracks draw in the highlight colour and inactive ones in the disabled colour;
            // updateDisplay rerenders a panel whose running flag no longer matches its track's
            // active state.
            display.paintColor = display.engine.isActive() ? display.highlightColor : display.disabledColor;
            display.handleColor = ContextCompat.getColor(display.getContext(), R.color.orange);
            TextView trackNameText = (TextView) sampleDisplayLayout.findViewById(R.id.tracktext);
            trackNameText.setText(arrayTrackNames[i]);
        }
    }

    /**
     * Rebuilds every panel's waveform one after another on a new background thread and returns at
     * once. Because the try wraps the whole loop, an exception is printed and the remaining panels
     * are skipped; each call starts its own thread, so overlapping calls run side by side.
     */
    public final void startAlignments() {
        new Thread() {
            @Override
            public final void run() {
                try {
                    for (int i = 0; i < AlignSampleDisplayGroup.this.displays.length; i++) {
                        AlignSampleDisplayGroup.this.displays[i].rebuildWaveform();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
