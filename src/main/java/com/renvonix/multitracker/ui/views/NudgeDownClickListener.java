/*
 * Handles a single tap on the decrease button: ignored while the engine runs; outside mode 1 it
 * moves the offset one step down and saves it; in either mode it refreshes the time label.
 */
package com.renvonix.multitracker.ui.views;

import android.view.View;

public final class NudgeDownClickListener implements View.OnClickListener {
    final AlignSampleDisplay display;

    public NudgeDownClickListener(AlignSampleDisplay display) {
        this.display = display;
    }

    @Override
    public final void onClick(View view) {
        if (display.engine.isRunning() == true) {
            return;
        }
        if (display.session.mode != 1) {
            display.nudgeOffset(-1);
            display.commitOffset();
        }

        display.updateTimeLabel();
        if (display.timeView != null) {
            display.timeView.setText(display.timeLabel);
        }
    }
}
