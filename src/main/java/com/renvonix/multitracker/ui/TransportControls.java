package com.renvonix.multitracker.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.edit.EditCallbackAdapter;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.metronome.Metronome;
import com.renvonix.multitracker.playback.ActionHandler;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.ResumeThread;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.playback.ValueQuintet;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.secondscreen.PlaybackResetListener;
import com.renvonix.multitracker.effects2.BaseEffect;
import com.renvonix.multitracker.sync.SyncController;

import java.util.ArrayList;

/**
 * Transport control buttons for the multitracker screen.
 *
 * <p>Three construction modes are supported:</p>
 * <ul>
 *   <li>{@link #TransportControls(MainScreenLayout, LiveMixController)} – rewind and
 *       play/stop buttons driven by the live mixing controller.</li>
 *   <li>{@link #TransportControls(MainScreenLayout, EditController)} – rewind, play and
 *       fast-forward buttons plus the solo / fx-in / loop / snap toggles, driven by the
 *       edit controller.</li>
 *   <li>{@link #TransportControls(MainScreenLayout, SyncController)} – a single play button
 *       driven by the sync controller.</li>
 * </ul>
 */
public final class TransportControls implements CompoundButton.OnCheckedChangeListener {

    MainScreenLayout panel;
    LiveMixController playbackController;
    EditController editor;
    ImageView background;
    /** Rewind-to-start button. */
    public Button rewindButton;
    /** Primary play / stop button. */
    public Button playButton;
    /** Fast-forward button (edit mode only). */
    public Button fastForwardButton;

    public Context context;

    protected ToggleButton fxButton;
    private View toggleRow;
    protected ToggleButton soloButton;
    protected ToggleButton loopButton;
    protected ToggleButton snapButton;

    private SyncController syncController;

    /**
     * Live-mixing constructor – binds rewind and play/stop buttons to the
     * {@link LiveMixController}.
     */
    public TransportControls(MainScreenLayout mainScreenLayout, LiveMixController livePlayback2) {
        this.panel = mainScreenLayout;
        this.playbackController = livePlayback2;
        this.context = this.panel.context;
        this.background = new ImageView(context);
        this.background.setBackgroundColor(ContextCompat.getColor(context, R.color.background));

        rewindButton = this.panel.getRewButton();
        rewindButton.setContentDescription(context.getString(R.string.rewind));
        styleRewindButton();
        rewindButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Handles rewind button taps, ignoring taps within 300 ms of the last one.
             * <p>Stops a running export first, then acts on the mixer mode: mode 2 toggles
             * playback, mode 1 hands a {@link PlaybackResetListener} to the mixer at most once a second,
             * any other mode resets to position 0.</p>
             */
            @Override
            public final void onClick(View view) {
                // Debounce threshold: ignore taps within this many ms of the last tap.
                final long MIN_TAP_INTERVAL_MS = 300;
                // hideTrackMenu() is checked before the debounce here, so a tap rejected by
                // it returns without refreshing lastActivityTime.
                LiveMixController livePlayback = TransportControls.this.playbackController;
                if (livePlayback.display.hideTrackMenu() ||
                        System.currentTimeMillis() - livePlayback.lastActivityTime < MIN_TAP_INTERVAL_MS) {
                    return;
                }
                // lastActivityTime is shared with the play button, so a rewind tap also blocks
                // play taps for the next 400 ms. It is stored before the finished check, so a tap
                // that only shows the buffering dialog still starts a new window.
                livePlayback.lastActivityTime = System.currentTimeMillis();
                if(livePlayback.engine.finishing) {
                    livePlayback.showBufferingDialog(livePlayback.getSelectedTrack());
                    return;
                }
            	// A running mix is stopped (its export cancelled) before the mode is read. A mix or
            	// replay that is armed and not yet playing stays armed.
            	if (livePlayback.engine.exporting && livePlayback.engine.running) {
            		livePlayback.engine.abortExport();
            	}
                if (livePlayback.engine.mode != 2) {
                    if (livePlayback.engine.mode != 1) {
                    	livePlayback.engine.rewindTo(0);
                    } else if (System.currentTimeMillis() - livePlayback.lastSyncTime > 1000) {
                    	livePlayback.lastSyncTime = System.currentTimeMillis();
                    	livePlayback.engine.pause(new PlaybackResetListener(livePlayback));
                    } else {
                        return;
                    }
                } else {
                	livePlayback.engine.togglePlayback();
                }
            }
        });
        playButton = this.panel.getPlayButton();
        playButton.setContentDescription(context.getString(R.string.play));
        setPlayInactive();
        playButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Handles play/stop button taps, ignoring taps within 400 ms of the last one.
             * <p>While exporting, commits the mix settings of the tracks (action 0) or
             * re-applies the recorded actions of the current slot; the mix goes on in its one
             * {@link ResumeThread}. Otherwise warns when the selected track will not be
             * heard and toggles playback.</p>
             */
            @Override
            public final void onClick(View view) {
                // Debounce threshold: ignore taps within this many ms of the last tap.
                final long MIN_TAP_INTERVAL_MS = 400;
                LiveMixController livePlayback = TransportControls.this.playbackController;
                // Shares lastActivityTime with the rewind button. A play tap blocks rewind for 300
                // ms, and a rewind tap blocks play for 400 ms.
                if (System.currentTimeMillis() - livePlayback.lastActivityTime < MIN_TAP_INTERVAL_MS) {
                    return;
                }
                livePlayback.lastActivityTime = System.currentTimeMillis();
                // Unlike rewind, the timestamp is already refreshed at this point, so a tap
                // rejected here still restarts the 400 ms window.
                if (livePlayback.display.hideTrackMenu()) {
                    return;
                }
                if(livePlayback.engine.finishing) {
                	livePlayback.showBufferingDialog(livePlayback.getSelectedTrack());
                    return;
                }
                if (livePlayback.engine.exporting) {
                	AudioEngine audioMixer = livePlayback.engine;
                	int actionMode = livePlayback.action;
                	// Cleared for the slot work. Both actionMode branches fall through to the
                	// start below: a running export loop gets it back and goes on, a new one sets it.
                	audioMixer.exporting = false;
                	if(actionMode == 0) {
                		// Slot 0 stores the start settings of each track; other slots record where they changed
                		ActionHandler tracksView = audioMixer.actionHandler;
                		// Tracks are matched to savedTrack1..4 by getLevel() 0 to 3. A track with
                		// any other level builds no baseline at slot 0. At later slots it scans an
                		// empty list, so no playback list is replaced for it.
                		int actionSlot = audioMixer.playbackPosition;
                		for (int i = 0; i < tracksView.engine.trackArray.length; i++) {
	                    	Track2 track = tracksView.engine.trackArray[i];
	                    	if(actionSlot == 0) {
		                    	// one saved list per track level
		                    	if(track.getLevel() == 0) tracksView.savedTrack1 = ActionHandler.buildActions(track);
		                    	if(track.getLevel() == 1) tracksView.savedTrack2 = ActionHandler.buildActions(track);
		                    	if(track.getLevel() == 2) tracksView.savedTrack3 = ActionHandler.buildActions(track);
		                    	if(track.getLevel() == 3) tracksView.savedTrack4 = ActionHandler.buildActions(track);
	                    	} else {
			                    // Each new action copies third and fourth from the saved entry. It
			                    // sets first to the slot, second to the level and fifth to the
			                    // current value.
			                    ArrayList<ValueQuintet> recordedData = new ArrayList<ValueQuintet>();
			                    ArrayList<ValueQuintet> playbackData = new ArrayList<ValueQuintet>();
			                    ArrayList<ValueQuintet> savedData = new ArrayList<ValueQuintet>();
			                    if(track.getLevel() == 0) savedData = tracksView.savedTrack1;
			                    if(track.getLevel() == 1) savedData = tracksView.savedTrack2;
			                    if(track.getLevel() == 2) savedData = tracksView.savedTrack3;
			                    if(track.getLevel() == 3) savedData = tracksView.savedTrack4;
			                    // add actions where the saved values differ from the current ones
			                    for(int j=0; j < savedData.size(); j++) {
			                    	ValueQuintet action2 = savedData.get(j);
				                    // bypass / mute value
			                    	if(action2.third == 17) {
				                    	int temp= (track.bypassed ? 1 : 0); 
				                    	if(action2.fifth != temp) {
				                    		ValueQuintet action = new ValueQuintet();
				                    		action.first = actionSlot;
				                    		action.second = track.getLevel();
				                    		action.third = action2.third;
				                    		action.fourth = action2.fourth;
				                    		action.fifth = (track.bypassed ? 1 : 0);
				                    		recordedData.add(action);
				                    	}
			                    	} else
				                    if(action2.third == 18) {
				                    	// solo value
				                    	int temp= (track.frozen ? 1 : 0); 
				                    	if(action2.fifth != temp) {
				                    		ValueQuintet action = new ValueQuintet();
				                    		action.first = actionSlot;
				                    		action.second = track.getLevel();
				                    		action.third = action2.third;
				                    		action.fourth = action2.fourth;
				                    		action.fifth = (track.frozen ? 1 : 0);
				                    		recordedData.add(action);
				                    	}
			                    	} else
				                    if(action2.third == 9) {
				                    	// volume
				                    	Log.d("J4T", "CHecking settings, action:"+action2+" device val:"+track.getLevelControl().getValue(action2.fourth));
				                    	if(action2.fifth != track.getLevelControl().getValue(action2.fourth)) {
				                    		ValueQuintet action = new ValueQuintet();
				                    		action.first = actionSlot;
				                    		action.second = track.getLevel();
				                    		action.third = action2.third;
				                    		action.fourth = action2.fourth;
				                    		action.fifth = track.getLevelControl().getValue(action2.fourth);
				                    		recordedData.add(action);
				                    	}
			                    	} else
				                    if(action2.third == 16) {
				                    	// pan
				                    	if(action2.fifth != track.getFader().getValue(action2.fourth)) {
				                    		ValueQuintet action = new ValueQuintet();
				                    		action.first = actionSlot;
				                    		action.second = track.getLevel();
				                    		action.third = action2.third;
				                    		action.fourth = action2.fourth;
				                    		action.fifth = track.getFader().getValue(action2.fourth);
				                    		recordedData.add(action);
				                    	}
			                    	} else {
			                    		// Effects data
			                    		Log.d("J4T", "CHeking startsettings, action:"+action2);
						            	Log.d("J4T", "CHeking startsettings, deviceId:"+action2.third);
				                        // From here on the saved entries are changed in place, and
				                        // savedData is stored back below. The index stepping
				                        // assumes each effect group is laid out as an on/off
				                        // entry, one more entry, then faderCount knob entries.
				                        // With faderCount 2 and a group starting at j = 4, entries
				                        // 4 to 7 are consumed and the outer loop resumes at 8.
				                        if(action2.fourth == BaseEffect.BUTTON_UNUSED) {
				                        	// event is a 'turned on / off' event
					                    	if(action2.fifth != track.getInsertByType(action2.third).getControlValue(action2.fourth)) {
					                    		// The baseline said off but the effect differs. Both
					                    		// on/off entries are rewritten, and an "on" action
					                    		// is recorded only if the effect reads 1 now.
					                    		if(action2.fifth == 0) {
					                    			action2.fifth = 1;
					                    			j++;
					                    			action2 = savedData.get(j);
					                    			action2.fifth = 0;
					                    			// If the effect is turned on at this point, add to the list of edited events
					                    			if(track.getInsertByType(action2.third).getControlValue(action2.fourth) == 1) {
					                    				ValueQuintet action = new ValueQuintet();
					                    				action.first = actionSlot;
					                    				action.second = track.getLevel();
					                    				action.third = action2.third;
					                    				action.fourth = action2.fourth;
					                    				action.fifth = 1;
					                    				recordedData.add(action);
					                    			}
					                    		} else {
					                    			action2.fifth = 0;
					                    			j++;
					                    			action2 = savedData.get(j);
					                    			action2.fifth = 0;
					                    			recordedData.add(new ValueQuintet(actionSlot, track.getLevel(), action2.third, action2.fourth, 0));
					                    		}
					                    	} else {
					                    		// The values match, so the second on/off entry is
					                    		// skipped untouched to keep the group alignment.
					                    		j++;
					                    	}
					                    	// Now get the knob controls for the effect
					                    	Track someEffect = track.getInsertByType(action2.third);
					                    	// Store the current knob control values in the saved entries
					                        for (int l = 0; l < someEffect.faderCount; l++) {
					                        	// Each knob entry takes the effect's current control
					                        	// value, so the next slot diffs against these
					                        	// values.
					                        	j++;
					                        	action2 = savedData.get(j);
					                        	int value = someEffect.getControlValue(action2.fourth);
					                        	if(action2.fifth != value) {
					                        		recordedData.add(new ValueQuintet(actionSlot, track.getLevel(), action2.third, action2.fourth, value));
					                        	}
					                        	action2.fifth = value;
					                        }
				                        }
			                    	}
			                    }
	                    		// recordedData holds only the changes found for this slot and
	                    		// is added to this level's playback list.
	                    		if(track.getLevel() == 0) {
	                    			tracksView.playbackTrack1.addAll(recordedData);
	                    			tracksView.savedTrack1 = savedData;
	                    		}
	                    		if(track.getLevel() == 1) {
	                    			tracksView.playbackTrack2.addAll(recordedData);
	                    			tracksView.savedTrack2 = savedData;
	                    		}
	                    		if(track.getLevel() == 2) {
	                    			tracksView.playbackTrack3.addAll(recordedData);
	                    			tracksView.savedTrack3 = savedData;
	                    		}
	                    		if(track.getLevel() == 3) {
	                    			tracksView.playbackTrack4.addAll(recordedData);
	                    			tracksView.savedTrack4 = savedData;
	                    		}
	                    	}
	                    }
                	} else {
	                	// Now reapply the recorded mixing actions to the tracks playback
						audioMixer.actionHandler.syncTracks(audioMixer.playbackPosition);
	                    audioMixer.actionHandler.start(audioMixer.playbackPosition);
						audioMixer.actionHandler.applyActions(audioMixer.playbackPosition);
                	}
                    if (audioMixer.sessionController != null) {
                        audioMixer.sessionController.updateTrackSizes();
                    }
                    audioMixer.prepareMetronome();
                    audioMixer.running = true;
                    // A mix that runs already goes on in its own loop, from where it was tapped.
                    if (audioMixer.playbackThread != null && audioMixer.playbackThread.isAlive()) {
                        audioMixer.exporting = true;
                        return;
                    }
                    audioMixer.playbackThread = new ResumeThread(audioMixer);
                    audioMixer.playbackThread.start();
                    audioMixer.sendAction(3);
                    // With mode 1 set, the next rewind tap takes the PlaybackResetListener path instead of
                    // resetting to 0.
                    audioMixer.mode = 1;
                	return;
                }
                // The toasts only inform, and playback still toggles afterwards. A null selection
                // is the one case that returns before togglePlayback.
                if (livePlayback.engine.mode == 0 && livePlayback.isPlayingBack()) {
	                Track2 currentTrack = livePlayback.getSelectedTrack();
	                if(currentTrack == null) {
	                	return; // No track selected, do nothing
	                }
	                if(currentTrack.bypassed){
						String message = currentTrack.trackName + " " + livePlayback.display.context.getString(R.string.toast_notsoundingismuted);
	                    Toast.makeText(livePlayback.display.context, message, Toast.LENGTH_SHORT).show();
	                } else if(livePlayback.engine.soloActive) {
	                	// frozen is the solo flag (MuteSoloController.isSoloed reads it). While
	                	// any track is soloed, a track that is not soloed is warned about.
	                	if(!currentTrack.frozen) {
							String message = currentTrack.trackName + " " + livePlayback.display.context.getString(R.string.toast_notsoundingsolo);
		                    Toast.makeText(livePlayback.display.context, message, Toast.LENGTH_SHORT).show();
	                	}
				    }
                }
                livePlayback.engine.togglePlayback();
            }
        });
    }

    /**
     * Edit-mode constructor – delegates to the {@link EditController} and wires the
     * solo / fx-in / loop / snap toggle row.
     */
    public TransportControls(MainScreenLayout mainScreenLayout, EditController jayAudioEditor2) {
        this.panel = mainScreenLayout;
        this.editor = jayAudioEditor2;
        this.context = this.panel.context;
        this.background = new ImageView(context);
        this.background.setBackgroundColor(ContextCompat.getColor(context, R.color.background));

        rewindButton = this.panel.getRewButton();
        rewindButton.setContentDescription(context.getString(R.string.rewind));
        styleRewindButton();
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EditController jayAudioEditor = TransportControls.this.editor;
                jayAudioEditor.project.pause(new EditCallbackAdapter(jayAudioEditor));
            }
        });

        playButton = this.panel.getPlayButton();
        playButton.setContentDescription(context.getString(R.string.play));
        setPlayInactive();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            	TransportControls.this.editor.onTimelineTap();
            }
        });

        fastForwardButton = this.panel.getFfButton();
        fastForwardButton.setBackgroundResource(R.drawable.multitracks_btn_ff);
        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            	TransportControls.this.editor.onScrollEnd();
            }
        });

        this.toggleRow = this.panel.getToggleContainer();
        this.soloButton = (ToggleButton) this.toggleRow.findViewById(R.id.solobutton);
        this.fxButton = (ToggleButton) this.toggleRow.findViewById(R.id.fxinoffbutton);
        this.fxButton.setOnCheckedChangeListener(this);
        this.loopButton = (ToggleButton) this.toggleRow.findViewById(R.id.loopbutton);
        this.snapButton = (ToggleButton) this.toggleRow.findViewById(R.id.snapbutton);
        // The solo listener is attached only after the initial setChecked(true), so construction
        // does not call toggleTrackEnabled().
        this.soloButton.setChecked(true);
        this.soloButton.setOnCheckedChangeListener(this);
        this.snapButton.setOnCheckedChangeListener(this);
        this.loopButton.setOnCheckedChangeListener(this);
        // GONE frees the fx button's space, while INVISIBLE keeps the solo button's slot in the
        // row.
        if(editor.isDualMode()) {
        	// no solo or fx in this mode
        	this.fxButton.setVisibility(View.GONE);
        	this.soloButton.setVisibility(View.INVISIBLE);
        }
    }

    /** Sync constructor – binds only the play button to the {@link SyncController}. */
    public TransportControls(MainScreenLayout mainScreenLayout, SyncController syncController) {
        this.panel = mainScreenLayout;
        this.syncController = syncController;
        this.context = this.panel.context;
        this.background = new ImageView(context);

        // Only the play button is bound in sync mode, so rewindButton and the toggles stay null.
        playButton = this.panel.getPlayButton();
        playButton.setContentDescription(context.getString(R.string.play));
        setPlayInactive();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            	TransportControls.this.syncController.engine.play(2);
            }
        });
    }

    /** Returns {@code true} when the loop-mode toggle is checked. */
    public final boolean isLoopEnabled() {
        // Only the edit-mode constructor assigns the toggles. In the other modes this and the
        // three methods below throw NullPointerException.
        return this.loopButton.isChecked();
    }

    /** Returns {@code true} when the snap toggle is checked. */
    public final boolean isSnapEnabled() {
        return this.snapButton.isChecked();
    }

    /** Programmatically sets the state of the loop toggle, firing its listener. */
    public final void setLoopEnabled(boolean enabled) {
        // CompoundButton calls the listener only when the state actually changes, so passing the
        // current state does nothing.
        loopButton.setChecked(enabled);
    }

    /** Programmatically sets the state of the snap toggle, firing its listener. */
    public final void setSnapEnabled(boolean enabled) {
        snapButton.setChecked(enabled);
    }

    /**
     * Routes toggle state changes to the edit controller.
     * <ul>
     *   <li>Solo toggle → {@code toggleTrackEnabled()}.</li>
     *   <li>FX-in toggle → resets the track's effects when switched off, then re-attaches
     *       the track to the exporter.</li>
     *   <li>Loop toggle → {@code applyPlaybackState(isChecked)}.</li>
     *   <li>Snap toggle → updates the metronome's snap settings.</li>
     * </ul>
     */
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Buttons are matched by identity, and the first match handles the event.
        if (compoundButton == this.soloButton) {
        	this.editor.toggleTrackEnabled();
            return;
        }
    	if (compoundButton == this.fxButton) {
	    	EditController jayAudioEditor = this.editor;
	    	// Effects are reset only when switching off, but the track is re-attached to the
	    	// exporter in both directions.
	    	if(!isChecked) {
	    		jayAudioEditor.track.resetEffects();
	    	}
        	jayAudioEditor.exporter.loadTrack(jayAudioEditor.track);
        	return;
    	}
        if (compoundButton == this.loopButton) {
            this.editor.applyPlaybackState(isChecked);
            return;
        }
        if (compoundButton == this.snapButton) {
        	EditController jayAudioEditor = this.editor;
            jayAudioEditor.project.metronome.snapToInterval = isChecked;
            // Every snap change, on or off, also resets the accent to the default.
            jayAudioEditor.project.metronome.timeSignatureIndex = Metronome.defaultAccent;
        }
    }

    /** Sets the play button to the active visual state. */
    public final void setPlayActive() {
    	if (playButton != null) playButton.setBackgroundResource(R.drawable.btn_play_active);
    }

    /** Sets the play button to the inactive (stopped) visual state. */
    public final void setPlayInactive() {
        // Every constructor calls this right after assigning playButton, which is why that call
        // cannot see null.
        this.playButton.setBackgroundResource(R.drawable.btn_play);
    }

    /** Applies the rewind button background drawable. */
    private void styleRewindButton() {
        this.rewindButton.setBackgroundResource(R.drawable.multitracks_btn_rew);
    }
}
