/*
 * Prepares track index's name button taken from the screen: it sets its background, id, two-line
 * label, text size, colour and padding, and attaches a click handler. The handler reads the mixer
 * and index fields. A click does nothing while the track menu is visible; otherwise it selects the
 * track. Unless the engine mode is 1 or 2, it also releases tracks, makes this track active and
 * hides it. The first time that path runs, it records in the default SharedPreferences that the
 * track menu was shown.
 */
package com.renvonix.multitracker.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.ui.views.TrackNameTextButton;

public final class TrackButtonController {
	LiveMixController mixer;
	public int index;
	public TrackNameTextButton nameButton;
	
	/**
	 * Init the track's button object.
	 */
	public TrackButtonController(MainScreenLayout screen, final LiveMixController mixer, final int index) {
		super();
		this.mixer = mixer;
		this.index = index;
		nameButton = screen.getTrackNameButton(index);
	    nameButton.setBackgroundResource(R.drawable.btn_options);
	    nameButton.setId(R.id.trackbuttonid);
	    // The label is "track", a line break, then the localised options string.
	    String trackText = new String("track" + "\n" + screen.context.getString(R.string.optionsbutton));
	    nameButton.setText(trackText);
	    
	    float textSizePixels = screen.context.getResources().getDimension(R.dimen.font_menudisplay);
	    // getDimension returns pixels, while setTextSize(float) takes scaled pixels, so the value
	    // is divided by density; 30 px at density 2.0 gives 15.
	    float textSizeDips = textSizePixels / screen.getMetrics().density;
	    nameButton.setTextSize(textSizeDips);
	    
	    nameButton.setTextColor(ContextCompat.getColor(screen.context, R.color.white));
	    // 5 dp in pixels, for example 15 at density 3.0; it is applied to the left and right sides
	    // after the listener is set.
	    int btnPadding = (int) (5 * screen.getMetrics().density);
	    nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	LiveMixController controller = TrackButtonController.this.mixer;
            	if (!controller.display.isTrackMenuVisible()) {
            		int trackIndex = TrackButtonController.this.index;
            		Track2 track = controller.engine.trackArray[trackIndex];
            		// Selection happens even when the mode check below blocks the rest.
            		controller.selectTrackIndex(trackIndex);
            		// The track menu is not opened while the engine is in state 1 or 2
            		if (controller.engine.mode != 1 && controller.engine.mode != 2) {
            			controller.releaseTracks();
            			// The track's menu is built when it is shown (controller.addView).
            			controller.setActiveTrack(trackIndex);
            			track.hidden = true;
            			// The in-memory flag means the preference is written only once; after that
            			// the flag is already true. commit() writes synchronously on the UI
            			// thread.
            			if (!controller.trackMenuDisplayed) {
            				SharedPreferences.Editor editor = PreferenceManager
            						.getDefaultSharedPreferences(controller.display.context).edit();
            				editor.putBoolean("trackmenuDisplayed", true);
            				editor.commit();
            				controller.trackMenuDisplayed = true;
            			}
            		}
            	}
          	}
        });            
	    nameButton.setPadding(btnPadding, 0, btnPadding, 0);
	    nameButton.setMaxLines(1);
	    
	}

	public final void setButtonEnabled(boolean enabled) {
		nameButton.setEnabled(enabled);
	}
}
