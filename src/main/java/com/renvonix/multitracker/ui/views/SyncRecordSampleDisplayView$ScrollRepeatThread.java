package com.renvonix.multitracker.ui.views;

import android.widget.Button;

/**
 * Steps the offset about every 10 ms while the button is pressed, polling without sleeping. After
 * release track 1 is committed once, or in mode 1 only flagged as modified.
 */
final class SyncRecordSampleDisplayView$ScrollRepeatThread extends Thread {

    final SyncRecordSampleDisplayView view;
    final Button button;
    final int step;

    SyncRecordSampleDisplayView$ScrollRepeatThread(SyncRecordSampleDisplayView view1, Button button1, int step1) {
        view = view1;
        button = button1;
        step = step1;
    }

    @Override
    public final void run() {
        long nextScroll = 0L;
        for (; button.isPressed(); ) {
            long now = System.currentTimeMillis();
            // nextScroll starts at 0, so the first step happens at once.
            if (now > nextScroll + 10L) {
                nextScroll = System.currentTimeMillis();
                view.scrollBy(step);
            }
        }
        if (view.session.mode != 1)
            view.applyOffset();
        else
            view.modified = true;
    }
}
