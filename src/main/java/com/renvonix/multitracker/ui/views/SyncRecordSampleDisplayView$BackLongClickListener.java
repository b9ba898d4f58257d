package com.renvonix.multitracker.ui.views;

import android.view.View;

public final class SyncRecordSampleDisplayView$BackLongClickListener implements View.OnLongClickListener {

    final SyncRecordSampleDisplayView view;

    public boolean onLongClick(View v) {
        // Repeats backward steps on another thread while the button stays pressed. Returning false
        // leaves the long press unconsumed, so the click listener also fires once on release.
        SyncRecordSampleDisplayView$ScrollRepeatThread tmp = new SyncRecordSampleDisplayView$ScrollRepeatThread(view, view.backButton, -1);
        tmp.start();
        return false;
    }

    public SyncRecordSampleDisplayView$BackLongClickListener(SyncRecordSampleDisplayView view1) {
        view = view1;
    }
}
