/*
 * Edit screen with one full-width slot. It replaces EditScreen.setup so the scroller is
 * initialised with one slot and holds only the centre panel, with no FX rack. The track length
 * display is still assigned, so the inherited invalidateAll and postInvalidateAll work after
 * setup.
 */
package com.renvonix.multitracker.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.ui.views.MyHorizontalScrollView;
import com.renvonix.multitracker.ui.views.TrackLengthDisplayView;

/**
 * Edit screen with a single slot of the screen width.
 *
 */
public final class SingleEditScreen extends EditScreen {
	public SingleEditScreen(ScreenMetrics metrics, 
			EditController controller, Context context, Activity activity) {
		super(metrics, controller, context, activity);
	}
	@Override
	public final int[] getSlotWidths() {
		// A single entry, matching the slot count of 1 that setup passes to init.
		return new int[] {screenMetrics.screenWidth};
	}
	
	@Override
	public final void setup(ScreenMetrics metrics, Context context) {
		this.context = context;
		this.screenMetrics = metrics;
		
		View outermost = activity.findViewById(R.id.outermost_container);
		outermost.setKeepScreenOn(true);

		// Init the horizontal scroller with a single slot
		scrollView = (MyHorizontalScrollView) activity.findViewById(R.id.scrollview);
		scrollView.init(controller, 1, screenMetrics.screenWidth, getSlotWidths());	

		trackContainer = (LinearLayout)View.inflate(context, R.layout.edit_centerpanel, null);
		scrollView.addFirstView(trackContainer);
	
		// The inherited invalidateAll and postInvalidateAll dereference this field, so setup must
		// run before either is called.
		trackLengthDisplay = (TrackLengthDisplayView) activity.findViewById(R.id.tracklengthdisplay_view);

	}
}
