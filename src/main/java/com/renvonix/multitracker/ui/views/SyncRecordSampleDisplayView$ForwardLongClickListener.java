package com.renvonix.multitracker.ui.views;

import android.view.View;

public final class SyncRecordSampleDisplayView$ForwardLongClickListener implements View.OnLongClickListener {

    final SyncRecordSampleDisplayView view;

    public SyncRecordSampleDisplayView$ForwardLongClickListener(SyncRecordSampleDisplayView view1) {
        view = view1;
    }

    @Override
    public final boolean onLongClick(View v) {
        // Repeats forward steps on another thread while the button stays pressed. Returning false
        // leaves the long press unconsumed, so the click listener also fires once on release.
        new SyncRecordSampleDisplayView$ScrollRepeatThread(view, view.forwardButton, 1).start();
        return false;
    }
}
