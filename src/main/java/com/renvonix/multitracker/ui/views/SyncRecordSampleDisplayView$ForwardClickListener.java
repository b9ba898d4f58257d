package com.renvonix.multitracker.ui.views;

import android.view.View;

public final class SyncRecordSampleDisplayView$ForwardClickListener implements View.OnClickListener {

    final SyncRecordSampleDisplayView view;

    public SyncRecordSampleDisplayView$ForwardClickListener(SyncRecordSampleDisplayView view1) {
        view = view1;
    }

    @Override
    public final void onClick(View v) {
        // In mode 1 the step matches scrollBy(1) but only sets modified instead of moving track 1;
        // other modes commit through applyOffset. The label is pushed afterwards because scrollBy
        // only builds the string.
        if (view.session.mode == 1) {
            int sampleRate = view.timeline.sampleRate;
            view.offset += (1 * 0.005f) * sampleRate;
            if (view.offset > sampleRate) {
                view.offset = sampleRate;
            } else if (view.offset < -sampleRate) {
                view.offset = -sampleRate;
            }
            view.scrollPx = view.offset * view.pixelsPerSample;
            view.updateOffsetText();
            view.postInvalidate();
            view.modified = true;
        } else {
            view.scrollBy(1);
            view.applyOffset();
        }
        view.updateOffsetText();
        if (view.offsetText != null)
            view.offsetText.setText(view.offsetLabel);
    }
}
