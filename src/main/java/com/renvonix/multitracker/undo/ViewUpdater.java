package com.renvonix.multitracker.undo;

import android.view.ViewGroup;

/**
 * Updates of a track's on-screen UI.
 *
 */
public interface ViewUpdater {

    void refresh();

    void addView(int next, ViewGroup track);

    void setEnabledState(boolean notInOverlay);

    void reset();
}
