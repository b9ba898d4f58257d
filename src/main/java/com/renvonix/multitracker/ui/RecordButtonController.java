/*
 * Sets up one track row's record button with its accessibility text, a shared view id, the record
 * background and a click handler that acts through the LiveMixController. A click is ignored when
 * it comes within 400 ms of the mixer's lastActivityTime, while the engine is finishing, or while
 * the track menu is showing; otherwise it either records at once or selects the track and opens a
 * RecordStartDialog, depending on engine mode.
 */
package com.renvonix.multitracker.ui;

import android.view.View;
import android.widget.Button;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.RecordStartDialog;
import com.renvonix.multitracker.secondscreen.LiveMixController;

public final class RecordButtonController {
    public int index;
    public Button recordButton;
    LiveMixController track;

    public RecordButtonController(MainScreenLayout screen, LiveMixController mixer, final int index) {
        this.track = mixer;
        this.index = index;
        this.recordButton = screen.getRecordButton(index);
        this.recordButton.setContentDescription(screen.context.getString(R.string.record));
        // Every record button gets the same id recbuttonid.
        this.recordButton.setId(R.id.recbuttonid);
        this.recordButton.setBackgroundResource(R.drawable.btn_record);
        this.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                LiveMixController m = RecordButtonController.this.track;
                RecordButtonController rec = RecordButtonController.this;
                // lastActivityTime belongs to the mixer, so activity logged there also blocks
                // clicks; with activity at 800 ms, a click at 1000 ms is 200 ms later and is
                // dropped.
                if (System.currentTimeMillis() - m.lastActivityTime >= 400 && !m.engine.finishing) {
                    m.lastActivityTime = System.currentTimeMillis();
                    if (!m.display.isTrackMenuVisible()) {
                        int trackSlot = rec.index;
                        // In mode 0 the track is selected and a confirmation dialog is shown. With
                        // newSync set, the track is also armed at once (recording waits for the dialog's start).
                        if (m.engine.mode == 0) {
                            m.selectTrackIndex(trackSlot);
                            String message = m.display.context.getString(R.string.record_on) + " " + m.engine.trackArray[trackSlot].trackName;
                            new RecordStartDialog(m.display.context, message, m, trackSlot).show();
                            if (m.engine.newSync) {
                                m.engine.record(trackSlot);
                                return;
                            }
                            return;
                        } else if (!(m.engine.mode == 1 && m.engine.punchRecording)) {
                            m.engine.record(trackSlot);
                            return;
                        }
                        m.selectTrackIndex(trackSlot);
                        String message2 = m.display.context.getString(R.string.record_on) + " " + m.engine.trackArray[trackSlot].trackName;
                        new RecordStartDialog(m.display.context, message2, m, trackSlot).show();
                    }
                }
            }
        });
    }

    public final void setRecordEnabled(boolean z) {
        this.recordButton.setEnabled(z);
    }
}
