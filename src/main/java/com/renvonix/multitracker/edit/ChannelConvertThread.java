/*
 * Converts the edit clip between mono and stereo off the UI thread. It records the resulting
 * channel count as the clip's gain, notifies the controller, and then saves the track from this
 * same thread.
 */
package com.renvonix.multitracker.edit;

import java.io.File;

final class ChannelConvertThread extends Thread {
    final EditSession session;
    final boolean toMono;

    ChannelConvertThread(EditSession session2, boolean mono) {
        this.session = session2;
        this.toMono = mono;
    }

    @Override
    public final void run() {
        ClipEditor session = this.session.worker;
        boolean convertToMono = this.toMono;
        // The clip's file is copied aside as "convert". The clip then points at a fresh File for
        // its clip path, so the conversion writes back into that path.
        AudioClip clip = session.undoStore;
        File convert = clip.copyFileTo("convert");
        clip.file = null;
        clip.file = new File(clip.clipPath);
        // The gain only changes when the conversion succeeds. The message and the save below run
        // in either case.
        if (AudioClip.convertFile(convert, clip.file, convertToMono)) {
            if (convertToMono) {
                clip.gain = 1;
            } else {
                clip.gain = 2;
            }
        }
        this.session.view.sendMessageWhat(11);
        // writeTrack runs on this worker thread, not the UI thread.
        this.session.writeTrack();
    }
}
