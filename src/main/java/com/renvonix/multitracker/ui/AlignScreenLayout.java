/*
 * Builds the align screen inside the activity's existing layout: it keeps the screen on, picks up
 * the track length display and stacks four panels inflated from the same sample display layout in
 * the container layout. The constructor stores its arguments through the base three-argument
 * constructor, which does not run setup, and then runs this class's setup, so the base class's
 * track rows, scroll view and per-track arrays are not built for this screen.
 */
package com.renvonix.multitracker.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ui.views.TrackLengthDisplayView;

/**
 * The align screen: holds four sample display panels.
 */
public final class AlignScreenLayout extends MainScreenLayout {
    public RelativeLayout sampleDisplayA;
    public RelativeLayout sampleDisplayB;
    public RelativeLayout sampleDisplayC;
    public RelativeLayout sampleDisplayD;

    public AlignScreenLayout(ScreenMetrics values, Context context, Activity activity) {
        super(values, context, activity);
        setup(values, context);
    }

    /** Inflates the four sample display panels and adds them to the container layout. */
    @Override
    public final void setup(ScreenMetrics values2, Context context) {
        this.context = context;
        this.screenMetrics = values2;
        this.activity.findViewById(R.id.outermost_container).setKeepScreenOn(true);
        this.trackLengthDisplay = (TrackLengthDisplayView) this.activity.findViewById(R.id.tracklengthdisplay_view);
        this.sampleDisplayA = (RelativeLayout) View.inflate(this.context, R.layout.align_sampledisplay_layout, null);
        this.sampleDisplayB = (RelativeLayout) View.inflate(this.context, R.layout.align_sampledisplay_layout, null);
        this.sampleDisplayC = (RelativeLayout) View.inflate(this.context, R.layout.align_sampledisplay_layout, null);
        this.sampleDisplayD = (RelativeLayout) View.inflate(this.context, R.layout.align_sampledisplay_layout, null);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; this one params object, with
        // its top margin from aligndisplaymargintop, is shared by all four panels.
        LinearLayout.LayoutParams samplePanelLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        samplePanelLayoutParams.topMargin = (int) this.context.getResources().getDimension(R.dimen.aligndisplaymargintop);
        LinearLayout container = (LinearLayout) this.activity.findViewById(R.id.containerlayout);
        container.addView(this.sampleDisplayA, samplePanelLayoutParams);
        container.addView(this.sampleDisplayB, samplePanelLayoutParams);
        container.addView(this.sampleDisplayC, samplePanelLayoutParams);
        container.addView(this.sampleDisplayD, samplePanelLayoutParams);
    }

    // The align screen has no faders to repaint.
    @Override
    public final void invalidateAll() {
        this.trackLengthDisplay.invalidate();
    }

    /**
     * Posts the redraw on every call, without the base class's 60 ms check.
     */
    @Override
    public final void postInvalidateAll() {
        this.trackLengthDisplay.postInvalidate();
    }
}
