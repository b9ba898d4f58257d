/*
 * Repeats a nudge while a button is held; the long-click listeners use it in mode 1. About every
 * 10 ms it adds delta times 1% of scrollRange.sampleRate to the display's offset and clamps it.
 * For unclamped steps only, it passes that step in samples to setEngineVolume. It writes offset
 * and scrollX directly, never calls commitOffset, and repaints through postInvalidate because it
 * runs off the UI thread.
 */
package com.renvonix.multitracker.ui.views;

import android.widget.Button;

final class FastNudgeRepeatThread extends Thread {
    final AlignSampleDisplay display;
    final Button button;
    final int delta;

    FastNudgeRepeatThread(AlignSampleDisplay display, Button button, int delta) {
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
                int offsetRange = display.scrollRange.sampleRate;
                float destOffset = display.offset += delta * .01F * offsetRange;
                if (destOffset > offsetRange) {
                    destOffset = display.offset = offsetRange;
                } else if (destOffset < -offsetRange) {
                    destOffset = display.offset = -offsetRange;
                } else {
                    display.engine.setEngineVolume(delta * .01F * offsetRange);
                }

                display.scrollX = display.offset * display.pxPerSample;
                display.postInvalidate();
            }
        }
    }

}
