/*
 * Draws a played waveform and a recorded waveform from a SyncSetupController, and lets a
 * horizontal drag shift the recorded one to set a sync offset. The shift is kept in pixels in
 * trackerPosition. Dividing it by pixelsPerUnit gives the integer offset passed to applyOffset on
 * drag moves, on release and at the end of animateTrackerTo. On release it is also saved through
 * the host recorder, and animateTrackerTo commits and shows a message. In mode 1 a red handle line
 * is drawn and release only sets handleReleased; in mode 2 the recorded wave is hidden.
 * pixelsPerUnit, waveScale, maxOffset and touchSlop are read here but never assigned.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import b.e.e.a_2;

import core.base.app.sync.SyncSetupController;

import com.renvonix.multitracker.R;

public class SyncSetupAlignView extends View {
    /**
     * The recorded wave's shift in pixels, kept within ±maxOffset by clampTrackerPosition after
     * drags and animations.
     */
    public float trackerPosition;
    /**
     * The fixed start of the played wave; setTimeTrackersAt also resets trackerPosition to this
     * value.
     */
    public float trackerOrigin;
    public Paint paint;
    public float pixelsPerUnit;
    public float viewWidth;
    public float viewHeight;
    public SyncSetupController controller;
    public boolean dragging;
    public double waveScale;
    public int maxOffset;
    public float density;
    public float handleX;
    /**
     * The x of the last applied move, so each drag delta is measured from the previous applied
     * step.
     */
    public float dragStartX;
    public int touchSlop;
    public int recordedColor;
    public int selectedColor;

    public SyncSetupAlignView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        paint = new Paint();
        selectedColor = a_2.a(context,R.color.waveform_selected);
        recordedColor = a_2.a(context,R.color.waveform_recorded);
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * For example, maxOffset 100 turns 130 into 100 and -130 into -100.
     */
    public final void clampTrackerPosition() {
        if (trackerPosition < -maxOffset) {
            trackerPosition = (float) -maxOffset;
        }
        if (trackerPosition > (float) maxOffset) {
            trackerPosition = (float) maxOffset;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (controller != null) {
           // Draws a grey, antialiased 1 dp centre line that reaches 30 dp past the view width.
           this. paint.setColor(-7829368);
            this.paint.setStrokeWidth(1.0f * getResources().getDisplayMetrics().density);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setAntiAlias(true);
            canvas.save();
            float centerY = viewHeight / 2.0f;
            float width = viewWidth;

            canvas.drawLine(0.0f, centerY, width + (30.0f * getResources().getDisplayMetrics().density), centerY, this.paint);
            paint.setColor(this.selectedColor);
            // Integer division, so maxOffset 101 gives 50.
            float halfMaxOffset = (float) (this.maxOffset / 2);
            float playedStartX = this.trackerOrigin + halfMaxOffset;
            canvas.save();
            SyncSetupController recordController = this.controller;
            if (recordController == null) {
                throw null;
            } else if (recordController.playedSamples != null) {
                for (int i = 0; i < recordController.playedSamples.length; i++) {
                    // One sample per pixel column; the played wave starts at trackerOrigin +
                    // halfMaxOffset and does not move while dragging.
                    float x = ((float) i) + playedStartX;

                    // Each sample becomes a vertical line centred on the middle with half-length
                    // sample × waveScale; for example, sample 200 and waveScale 0.1 span 20 px
                    // above and below.
                    canvas.drawLine(x, (float) (((double) (viewHeight/2)) - ((double) recordController.playedSamples[i]) * waveScale), x, (float) (((double) (viewHeight/2)) + ((double) recordController.playedSamples[i]) * waveScale), paint);
                }
            }
            SyncSetupController recordController2 = this.controller;
            // Mode 2 shows only the played wave.
            if (recordController2.setup.mode != 2) {
                paint.setColor(recordedColor);
                // The alpha is set after setColor because setColor replaces it, which leaves the
                // recorded wave partly transparent over the played one.
                this.paint.setAlpha(180);
                // This start moves with trackerPosition, so dragging shifts only the recorded
                // wave.
                float recordedStartX = halfMaxOffset + this.trackerPosition;
                short[] recordedSamples = this.controller.recordedSamples;
                // This save lets the restore after the loop drop the clip, so the handle line is
                // not clipped.
                canvas.save();
                // Recorded samples left of 1.28 × halfMaxOffset are hidden, e.g. halfMaxOffset = 50
                // hides everything before x = 64.
                canvas.clipRect(halfMaxOffset * 1.28f, 0.0f, this.viewWidth, this.viewHeight);
                if (recordedSamples != null) {
                    for (int i = 0; i < recordedSamples.length; i++) {
                        float x = ((float) i) + recordedStartX;
                        double d = (double) (((float) ((double) (viewHeight/ 2.0f))) - ((double) recordedSamples[i]) * this.waveScale);
                        canvas.drawLine(x, (float) d, x, (float) (((double) (viewHeight / 2.0f)) + ((double) recordedSamples[i]) * this.waveScale), this.paint);
                    }
                }
                canvas.restore();
            }
            if (controller.setup.mode == 1) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density); // HANDLE LINE SIZE
                // An opaque red handle, drawn only in mode 1.
                paint.setColor(-65536);
                paint.setAlpha(255);
                // Handle x is handleX plus halfMaxOffset minus 10 dp, truncated toward zero.
                float handleLineX = handleX + ((float) ((int) (-10.0f * density + halfMaxOffset)));
                canvas.drawLine(handleLineX, 1.0f * density, handleLineX, viewHeight - (1.0f * density), paint);
            }
            // These two restores match the saves made before the centre line and before the played
            // wave.
            canvas.restore();
            canvas.restore();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = (float) w;
        viewHeight = (float) h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        // Action 0 is ACTION_DOWN; any touch on the view starts a drag at its x.
        if (motionEvent.getAction() == 0) {
            dragging = true;
            dragStartX = x;
        } else if (motionEvent.getAction() == 2) {
            if (dragging) {
                // The delta is truncated to whole pixels and applied only when it exceeds
                // touchSlop; for example, touchSlop 8 ignores moves up to 8.99 px. Smaller moves
                // add up because dragStartX stays put until a move is applied.
                float delta = (float) ((int) (x - dragStartX));

                if (Math.abs(delta) > ((float) this.touchSlop)) {
                    dragStartX = x;
                    trackerPosition = trackerPosition + delta;
                    // The offset is derived before clamping, from the position including this
                    // delta.
                    int offset = (int) (trackerPosition / pixelsPerUnit);
                    SyncSetupController recordController = this.controller;
                    if (recordController != null) {
                        recordController.applyOffset(offset);
                    }
                    clampTrackerPosition();
                    invalidate();
                }
            }
        } else if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
            if (dragging) {
                SyncSetupController recordController = this.controller;
                // Outside mode 1, the offset is applied and saved only when the controller is
                // active and the recorder has data. In mode 1, a release only marks
                // handleReleased.
                if (recordController != null && recordController.setup.mode != 1) {
                    int offset =  (int) (trackerPosition / pixelsPerUnit);
                    if (recordController != null && recordController.active && recordController.host.recorder.getLength() > 0) {
                        recordController.host.offsetChanged = true;
                        recordController.applyOffset(offset);
                        // Saves the controller's offset field as it stands after applyOffset.
                        recordController.host.recorder.offsetSetting.save(recordController.offset);

                    }
                } else if (recordController != null) {
                    recordController.handleReleased = true;
                }
            }
            // Every up or cancel redraws and ends the drag, even without a prior down.
            invalidate();
            dragging = false;
        }
        // All touch events are consumed.
        return true;
    }

    public void setController(SyncSetupController recordController) {
        controller = recordController;
    }

    public void setHandlePosition(int position) {
        handleX = (float) position;
    }

    public void setTimeTrackersAt(int position) {
        trackerOrigin = (float) position;
        trackerPosition = trackerOrigin;
    }

    // Moves the tracker towards the target in steps of 5 pixels, then applies the resulting offset.
    public void animateTrackerTo(int target, int delayMs) {
        // The animation starts only with an active controller; an exception while checking is
        // printed and nothing is scheduled.
        boolean goAhead = false;
        try {
            if ((controller != null) && controller.active) {
                goAhead = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (goAhead) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Within 4 px the tracker snaps to the target. For example, from 0 toward 12
                    // it steps to 5 and 10, then snaps to 12. The first step waits delayMs and
                    // later ones wait 40 ms.
                    if (trackerPosition < target - 4) {
                        trackerPosition = trackerPosition + 5.0f;
                        invalidate();
                        animateTrackerTo(target, 40);
                    } else if (trackerPosition > target + 4) {
                        trackerPosition = trackerPosition - 5.0f;
                        invalidate();
                        animateTrackerTo(target, 40);
                    } else {
                        // Snapping and then clamping means a target beyond ±maxOffset ends at the
                        // bound.
                        trackerPosition = (float) target;
                        clampTrackerPosition();
                        invalidate();
                        // After 200 ms the final position is applied and committed, and the
                        // message is shown only if the controller is still active at that point.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                controller.applyOffset((int) (trackerPosition/pixelsPerUnit));
                                controller.commit();
                                if (controller.active) {
                                    controller.host.showMessage(R.string.dialog_fixsync_recdone_text3new);
                                }
                            }
                        }, 200);
                    }
                }
            }, (long) delayMs);
        }
    }
}
