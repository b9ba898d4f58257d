/*
 * Calls nudgeOffset about every 10 ms while the button stays pressed, checking isPressed in a
 * loop, then saves once through commitOffset on release. Both calls repaint through
 * postInvalidate, so they work from this thread.
 */
package com.renvonix.multitracker.ui.views;

import android.widget.Button;

final class NudgeRepeatThread extends Thread {
    final AlignSampleDisplay display;
    final Button button;
    final int delta;

    NudgeRepeatThread(AlignSampleDisplay display, Button button, int delta) {
        super();
        this.display = display;
        this.button = button;
        this.delta = delta;
    }

    @Override
    public final void run() {
        long now = 0;
        long time = 0;
        while (button.isPressed()) {
            time = System.currentTimeMillis();
            if (time > now + 10) {
                now = System.currentTimeMillis();
                display.nudgeOffset(delta);
            }
        }
        display.commitOffset();
    }
}
