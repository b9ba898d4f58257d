/*
 * Runnable posted by showFxRack. It switches the controller's shared button to FX-rack mode, then
 * opens the FX rack dialog for the track with the controller's activity and effects panel.
 */
package com.renvonix.multitracker.secondscreen;

import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.playback.Track2;

public final class ShowExportDialogTask implements Runnable {

    final LiveMixController controller;
    final Track2 track;

    public ShowExportDialogTask(LiveMixController controller, Track2 track) {
        this.controller = controller;
        this.track = track;
    }

    @Override
    public void run() {
        controller.setEnabledState(true);
        Dialogs.showFxRackDialog(controller.activity, track, controller.exporter);
    }
}
