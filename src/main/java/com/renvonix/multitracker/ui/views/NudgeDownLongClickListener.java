/*
 * A long press on the decrease button starts a thread that keeps nudging down while the button
 * stays pressed. Returning false leaves the press unconsumed, so the click listener still runs on
 * release.
 */
package com.renvonix.multitracker.ui.views;

import android.view.View;

public final class NudgeDownLongClickListener implements View.OnLongClickListener {
    final AlignSampleDisplay display;

    public NudgeDownLongClickListener(AlignSampleDisplay display) {
        this.display = display;
    }

    @Override
    public final boolean onLongClick(View view) {
        if (display.engine.isRunning() == true) {
            return true;
        }

        if (display.session.mode != 1) {
            new NudgeRepeatThread(display, display.decreaseButton, -1).start();
        } else {
            new FastNudgeRepeatThread(display, display.decreaseButton, -1).start();
        }
        return false;
    }
}
