package com.renvonix.multitracker.ui;

import com.renvonix.multitracker.ui.views.MuteButton;

/**
 * Callback for the multitracker's mute buttons.
 */
public interface MuteSoloCallback {

    /**
     * Receives the clicked button so it can be refreshed.
     */
    void onMuteClicked(MuteButton muteButton);

    boolean isMuted();

    boolean isSoloed();
}
