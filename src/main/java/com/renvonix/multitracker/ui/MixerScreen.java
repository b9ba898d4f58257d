/*
 * Builds the live mixer layout: it keeps the screen awake, initialises the horizontal scroller,
 * adds an empty menu slot, the mixer view and the FX rack, then inflates four track strips. It
 * caches each strip's fader, panner, mute, solo, record, name button and background in parallel
 * arrays that share index i. Entry i of every array therefore comes from the same inflated strip.
 * Metrics must be stored before getSlotWidths is read during scroller initialisation.
 */
package com.renvonix.multitracker.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.ui.views.FaderView;
import com.renvonix.multitracker.ui.views.MuteButton;
import com.renvonix.multitracker.ui.views.MyHorizontalScrollView;
import com.renvonix.multitracker.ui.views.PannerButton;
import com.renvonix.multitracker.ui.views.SoloButton;
import com.renvonix.multitracker.ui.views.TrackLengthDisplayView;
import com.renvonix.multitracker.ui.views.TrackNameTextButton;

public final class MixerScreen extends MainScreenLayout {
	public MixerScreen(ScreenMetrics metrics, 
			LiveMixController controller, Context context, Activity activity) {
		super(metrics, controller, context, activity);
	}

	@Override
	public final void setup(ScreenMetrics metrics, Context context) {
		// Stored before the init call because getSlotWidths reads screenMetrics.
		this.context = context;
		this.screenMetrics = metrics;
		
		View outermost = activity.findViewById(R.id.outermost_container);
		outermost.setKeepScreenOn(true);
	
		// Init the horizontal scroller with two slots
		scrollView = (MyHorizontalScrollView) activity.findViewById(R.id.scrollview);
		scrollView.init(controller, 2, screenMetrics.screenWidth, getSlotWidths());	
	
		// The menu slot is a blank RelativeLayout built in code rather than inflated from a
		// layout.
		menuScreen = new RelativeLayout(context);
		scrollView.addSecondView(menuScreen);

		trackContainer = (LinearLayout)View.inflate(context, R.layout.mixer_view, null);
		scrollView.addFirstView(trackContainer);	
	
		fxRackScreen = (RelativeLayout)View.inflate(context, R.layout.fxrack_screen, null);
		// Looked up on the activity, not inside the FX rack view just inflated.
		trackLengthDisplay = (TrackLengthDisplayView) activity.findViewById(R.id.tracklengthdisplay_view);
		scrollView.addThirdView(fxRackScreen);
		// The length 4 sets the track count, and every other array is sized from trackViews.length
		// so all of them stay the same length.
		trackViews = new View[4];
		faders = new FaderView[trackViews.length];
		panners = new PannerButton[trackViews.length];
		mutes = new MuteButton[trackViews.length];
		solos = new SoloButton[trackViews.length];
		recordButtons = new Button[trackViews.length];
		trackNameButtons = new TrackNameTextButton[trackViews.length];
		trackBackgrounds = new ImageView[trackViews.length];
		
		// One LayoutParams object serves all four addView calls, and weight 1 on each strip splits
		// the container evenly among them.
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lparams.weight = 1;
		LinearLayout trackPanelContainer = (LinearLayout)activity.findViewById(R.id.track_panel_container);
		for(int i=0;i<trackViews.length;i++) {
			// Each strip is inflated on its own and searched through trackViews[i], because the
			// control ids repeat in every strip; a lookup on the activity would return only one of
			// them.
			trackViews[i] = View.inflate(context, R.layout.tracklayout, null);
			trackPanelContainer.addView(trackViews[i], lparams);
			
			panners[i] = (PannerButton)trackViews[i].findViewById(R.id.pannerbutton);
			mutes[i] = (MuteButton)trackViews[i].findViewById(R.id.mutebutton);
			solos[i] = (SoloButton)trackViews[i].findViewById(R.id.solobutton);
			faders[i] = (FaderView)trackViews[i].findViewById(R.id.fader);
			recordButtons[i] = (Button)trackViews[i].findViewById(R.id.recordbutton);
			trackNameButtons[i] = (TrackNameTextButton)trackViews[i].findViewById(R.id.trackbutton);
			trackBackgrounds[i] = (ImageView)trackViews[i].findViewById(R.id.trackbackground);
		}
	}

	/**
	 * Widths are half, full and half the screen, so a 1080-pixel screen gives {540, 1080, 540}.
	 */
	@Override
	public final int[] getSlotWidths() {
		return new int[] { screenMetrics.screenWidth / 2,  
							screenMetrics.screenWidth,
							screenMetrics.screenWidth / 2 };
	}
}
