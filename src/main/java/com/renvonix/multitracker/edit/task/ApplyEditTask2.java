/*
 * Runs a stored edit segment again as a background task: doInBackground calls doWork, which passes
 * the segment, the controller's activity and its current session to ClipEditor.applyEdit and then
 * returns 0.
 */
package com.renvonix.multitracker.edit.task;

import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.EditSegment;

/**
 * Reapplies an edit segment to the current session
 */
public final class ApplyEditTask2 extends WaveformTask {

    private EditSegment segment;

    public ApplyEditTask2(ClipEditor controller, EditController pro, EditSegment shift) {
        super(controller, pro);
        segment = shift;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return doWork();
    }

    @Override
    protected final Integer doWork() {
        ClipEditor.applyEdit(controller, this, segment, controller.activity, controller.session);
        return 0;
    }
}
