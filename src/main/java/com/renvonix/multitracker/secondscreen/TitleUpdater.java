/*
 * Runnable that rewrites the second screen's title as the project-title string, " : " and the
 * recorder's folder name, and does nothing when the activity or its audio engine is missing or no
 * title view exists.
 */
package com.renvonix.multitracker.secondscreen;

import com.renvonix.multitracker.R;

final class TitleUpdater implements Runnable {
    final SecondScreenView screen;

    TitleUpdater(SecondScreenView screen2) {
        this.screen = screen2;
    }

    @Override
    public final void run() {
        if (this.screen.activity != null && this.screen.activity.audioEngine != null) {
            SecondScreenView.ScreenLayout layout = this.screen.builder;
            String title = new StringBuilder().append(this.screen.activity.getResources().getString(R.string.projecttitle)).append(" : ").append(this.screen.activity.audioEngine.recorder.folderName).toString();
            if (layout.titleView != null) {
                layout.titleView.setText(title);
            }
        }
    }
}
