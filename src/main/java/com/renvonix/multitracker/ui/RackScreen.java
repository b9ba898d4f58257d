/*
 * Holds the FX rack's scroller, rack list and button column, all found under a caller-supplied
 * root view rather than the activity. The constructor looks them up once and widens the scroller
 * to the panel width on two portrait screen types. Callers then add or remove rack views and
 * button views, and can post a scroll back to the top. No controller is passed to the base class.
 */
package com.renvonix.multitracker.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.renvonix.multitracker.R;

/**
 * Manages the FX rack views and the rack's button layout.
 *
 */
public final class RackScreen extends MainScreenLayout {
	protected View rootView;
	protected ScrollView rackScroller;
	protected LinearLayout rackLayout;
	protected LinearLayout rackButtonLayout;
	public RackScreen(ScreenMetrics metrics, Context context, Activity activity, View rootView) {
		super(metrics, context, activity);
		
		this.rootView = rootView;
		
		rackScroller = (ScrollView)this.rootView.findViewById(R.id.rackscroller);
		rackLayout = (LinearLayout)this.rootView.findViewById(R.id.rack);
		// Only the sw720 and sw600 portrait types change the width; every other type keeps the
		// width set in the layout.
		if(screenMetrics.screenType==screenMetrics.screenSw720Port 
				|| screenMetrics.screenType==screenMetrics.screenSw600Port) {
			((RelativeLayout.LayoutParams)rackScroller.getLayoutParams()).width = screenMetrics.panelWidth;
		}
		rackButtonLayout = (LinearLayout)this.rootView.findViewById(R.id.rackbuttonlayout);
	}

	public final void removeFromButtonLayout(View view) {
		rackButtonLayout.removeView(view);			
	}

	/**
	 * Clear the rack's button layout
	 */
	public final void clearButtonLayout() {
		rackButtonLayout.removeAllViews();
	}

	public final void addToButtonLayout(View view) {
		// Null views and views that already have a parent are skipped, because addView throws
		// IllegalStateException for a view that is attached elsewhere.
		if(view!=null && view.getParent()==null) {
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Converts 5 dp to pixels, so a density of 2.0 gives a 10-pixel top margin.
			lparams.topMargin = (int)(5 * screenMetrics.density);
			rackButtonLayout.addView(view, lparams);
		}
	}

	public final void removeFromRack(View view) {
		rackLayout.removeView(view);			
	}

	/**
	 * Add a view to the effects rack in the Rack screen.
	 */
	public final void addToRack(View view) {
		rackLayout.addView(view);		
	}

	public final void scrollRackToTop() {
		// Posting defers the scroll until after the UI thread's current work, such as a layout
		// pass for views just added to the rack.
		rootView.post(new Runnable()  {
			@Override
			public final void run() {
				rackScroller.scrollTo(0, 0);
			}
		});		
	}
}
