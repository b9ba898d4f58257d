package com.renvonix.multitracker.ui;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.metronome.Metronome;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.ui.views.MetronomeDisplayView;

/** Metronome display controller.
*
* <p>Acts as the {@link Metronome.Listener} for the {@link Metronome} and updates the
* labels of the {@link MetronomeDisplayView} on changes. Can also show the name of the
* selected track instead.</p>
*
* @see MetronomeDisplayView
* @see com.renvonix.multitracker.metronome.Metronome
*/
public final class MetronomeDisplayController implements Metronome.Listener {
    public Metronome metronome;
    public MetronomeDisplayView display;
    public LiveMixController controller;
    public boolean clickEnabled;
    public String trackName = "";
    public boolean showTrackName;
    public int beatsPerBar;
    public boolean metronomeOn;

    public MetronomeDisplayController(MainScreenLayout mainScreenLayout, LiveMixController livePlayback2) {
        this.controller = livePlayback2;
        this.display = new MetronomeDisplayView(mainScreenLayout.context);
        this.display = mainScreenLayout.getMetronomeView();
        this.display.setMetroDisplay(this);
    }

    /**
     * Pushes the current metronome state to the display view's labels
     * (beat indicator, {@code "<beatsPerBar>/4"}, value), picks the beat indicator
     * from the beat index and playing state, and copies the running flag.
     */
    public final void refreshDisplay() {
        // Default label, kept only while playing with a beat index other than 1 or 2.
        this.display.firstLabel = "o";
        this.display.secondLabel = this.metronome.beatsPerBar + "/4";
        this.display.thirdLabel = "" + this.metronome.getValue(0);
        this.metronomeOn = this.metronome.playing;
        if (this.metronome.beatIndex == 1) {
        	this.display.firstLabel = this.display.plusOneLabel;
    	}
    	if (this.metronome.beatIndex == 2) {
    		this.display.firstLabel = this.display.plusTwoLabel;
    	}
        // Checked last so the stopped label overrides any beat label.
        if(!metronomeOn) {
        	this.display.firstLabel = this.display.minusLabel;
        }
        // The click is on unless the metronome is selected (switched off), as the engine reads it.
        this.clickEnabled = !this.metronome.selected;
    }

    /**
     * Called by the {@link Metronome} via the {@link Metronome.Listener} interface.
     * Updates the labels and the position of the first label, then redraws.
     *
     * @param m the notifying {@link Metronome} instance
     */
    @Override
    public final void onChanged(Metronome m) {
        // Unlike refreshDisplay(), this does not reset firstLabel to "o", so beat indices other
        // than 1 and 2 keep the previous label.
        this.display.secondLabel = m.beatsPerBar + "/4";
        this.display.thirdLabel = "" + m.getValue(0);
        this.metronomeOn = m.playing;
    	if (m.beatIndex == 1) this.display.firstLabel = this.display.plusOneLabel;
    	if (m.beatIndex == 2) this.display.firstLabel = this.display.plusTwoLabel;
        if(!metronomeOn) this.display.firstLabel = this.display.minusLabel;
        if (this.display.labelBounds != null) {
            // The first label is centred on one sixth of the width. With a width of 300 the label
            // is placed at 50 minus half its text width.
            this.display.firstLabelX = ((float) (this.display.labelBounds.width() / 6)) - (this.display.textPaint.measureText(this.display.firstLabel) / 2.0f);
            this.display.textPaint.setTextSize(this.display.fontSize);
        }
        invalidateDisplay();
    }

    /** Forces a redraw of the metronome display view. */
    public final void invalidateDisplay() {
        if (this.display != null) {
        	this.display.postInvalidate();
        }
    }

    /**
     * Enables or disables the metronome display view.
     *
     * @param isEnabled {@code true} to enable the display
     */
    public final void setDisplayEnabled(boolean isEnabled) {
        if (this.display != null) {
        	this.display.setEnabled(isEnabled);
        }
    }

    /**
     * When {@code showTrackName} is true, shows the selected track's name (cut to
     * 7 characters) and switches the background between {@code btn_fxrack_track_solo}
     * and {@code btn_fxrack_track} depending on the track's {@code frozen} flag.
     */
    public final void showTrackName() {
    	// trackName starts as "" and is only reassigned below. Once it is null, every later call
    	// returns at once.
    	if(this.trackName == null) return;
    	
    	if(this.showTrackName) {
    		try {
    			this.trackName = this.controller.getSelectedTrack().trackName;
    			// Names longer than 7 characters are cut, e.g. "Drumkit1" becomes "Drumkit".
    			if(this.trackName.length() > 7) this.trackName = this.trackName.substring(0 , 7);
    			this.display.setValueText(this.trackName);
    			if(this.controller.getSelectedTrack().frozen) {
        			this.display.setBackgroundResource(R.drawable.btn_fxrack_track_solo);
    			} else {
        			this.display.setBackgroundResource(R.drawable.btn_fxrack_track);
    			}
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
}
