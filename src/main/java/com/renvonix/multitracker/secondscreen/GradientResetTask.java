/*
 * Resets the background of each engine track strip except the selected one to the plain gradient.
 * It does nothing while no engine is attached.
 */
package com.renvonix.multitracker.secondscreen;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.Track2;

public final class GradientResetTask implements Runnable {
    final LiveMixController controller;
    public GradientResetTask(LiveMixController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        if (controller.engine == null) {
            return;
        }
        Track2 selected = controller.engine.getSelectedTrack();
        // With no selected track the index is -1, which matches no strip, so every strip is reset.
        int selectedIndex = selected != null ? selected.getLevel() : -1;
        for (int i = 0; i < controller.engine.trackArray.length; i++) {
            if (i != selectedIndex) {
                controller.gradients[i].setBackgroundResourceId(R.drawable.trackgradient);
            }
        }
    }
}
