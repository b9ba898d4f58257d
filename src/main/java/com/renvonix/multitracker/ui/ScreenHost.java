package com.renvonix.multitracker.ui;

import android.content.Context;
import android.widget.RelativeLayout;

import com.renvonix.multitracker.ui.views.TrackLengthDisplayView;

/**
 * Host of the screen views: gives access to the context, the track length
 * display and the time layout, and handles redraw requests.
 */
public interface ScreenHost {
    Context getContext();

    /** Forces a redraw of everything the host manages. */
    void invalidateAll();

    /** Asynchronously requests a redraw of everything the host manages. */
    void postInvalidateAll();

    /**
     * The track length view. Both invalidate methods in these layouts repaint it.
     */
    TrackLengthDisplayView getTrackLengthDisplay();

    RelativeLayout getTimeLayout();
}
