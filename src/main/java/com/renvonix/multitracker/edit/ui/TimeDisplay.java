/*
 * Holds the cursor, left, right and total time strings, each starting as "00:00:000", and a paint
 * whose text size and colour come from the view's resources.
 */
package com.renvonix.multitracker.edit.ui;

import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.renvonix.multitracker.R;

public final class TimeDisplay {
    String cursorTime = "00:00:000";
    String leftTime = "00:00:000";
    String rightTime = "00:00:000";
    String totalTime = "00:00:000";
    private Paint textPaint;
    private EditView view;

    /**
     * The view's resources and context are read here, so they must be available when the view is
     * passed in.
     */
    public TimeDisplay(EditView view) {
        this.view = view;
        textPaint = new Paint();
        textPaint.setTextSize(view.getResources().getDimension(R.dimen.font_menudisplay));
        textPaint.setAntiAlias(true);
        textPaint.setColor(ContextCompat.getColor(view.getContext(), R.color.trackdisplaytextcolor));
    }
}
