package com.renvonix.multitracker.edit.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A band whose start comes from the track's loop start and whose width comes from its buffer
 * offset. It reuses the loop-region hit testing, but dragging moves only its own start through
 * dragTo.
 */
public final class RegionMarker extends LoopRegion {
    private Paint paint2;
    private int selectedColor;
    private int normalColor;

    public RegionMarker(EditView paramEditView, EditWindow paramEditWindow) {
        super(paramEditView, paramEditWindow);
        this.kind = 2;
        this.paint2 = new Paint();
        this.paint2.setAntiAlias(true);
        this.selectedColor = Color.argb(100, 20, 254, 10);
        this.normalColor = Color.argb(100, 254, 254, 0);
        this.selectedColor = Color.argb(100, 254, 254, 0);
        this.normalColor = Color.argb(150, 254, 254, 0);
    }

    @Override
    public final void update() {
        // A sample index times samplesPerPixel gives a position. scrollBy and the snap methods
        // divide by the same factor to get back a sample index.
        position = this.editWindow.track.getLoopStart() * this.view.samplesPerPixel;
        if (position < 0.0F)
            position = 0.0F;
        // Width is not clamped, so a zero buffer offset gives a zero-width band, which onTouch
        // treats as narrow.
        width = this.editWindow.track.getBufferOffset() * this.view.samplesPerPixel;
    }

    @Override
    public final void onDrag(float paramFloat1, float paramFloat2) {
        // lastTouchX only advances on an accepted move, so movements below the paramFloat2
        // threshold add up until they cross it.
        float f = paramFloat1 - this.lastTouchX;
        // A touch within half a marker width of either view edge starts edge scrolling once. It
        // does not restart until an ordinary move clears edgeScrolling.
        if ((!this.edgeScrolling) && (paramFloat1 > this.view.getWidth() - this.view.leftMarker.width / 2.0F)) {
            this.edgeScrolling = true;
            startEdgeScroll(1);
        } else {
            if ((!this.edgeScrolling) && (paramFloat1 < this.view.leftMarker.width / 2.0F)) {
                this.edgeScrolling = true;
                startEdgeScroll(-1);
                return;
            }
            if (Math.abs(f) <= paramFloat2)
                return;
            this.edgeScrolling = false;
            this.lastTouchX = paramFloat1;
            scrollBy(f);
            this.editWindow.flushPending();
        }
    }

    @Override
    public final float scrollBy(float paramFloat) {
        // Returns the old position minus the new one. A move to the right gives a negative value,
        // and a move clamped at zero returns only the distance actually moved.
        float f1 = this.position;
        if (this.position + paramFloat < 0.0F) {
            this.position = 0.0F;
        } else {
            this.position = (paramFloat + this.position);
        }
        // With a sampleRateKhz of 48, any sample index below 96 is sent to dragTo as 0.
        float f2 = this.position / this.view.samplesPerPixel;
        // Positions closer than two milliseconds to the start snap to zero
        if (f2 < this.editWindow.sampleRateKhz * 2)
            f2 = 0.0F;
        this.editWindow.dragTo(f2);
        return f1 - this.position;
    }

    @Override
    public final void draw(Canvas paramCanvas) {
        // Only a band that crosses a view edge is cut to that edge; a band wholly off screen is
        // passed to drawRect unchanged.
        this.screenX = this.position;
        this.screenX -= this.view.scrollOffset;
        float f1 = this.screenX;
        float f2 = this.screenX + this.width;
        if ((f1 <= 0.0F) && (f2 > 0.0F)) {
            f1 = 0.0F;
        }
        if ((f2 > this.view.getWidth()) && (f1 < this.view.getWidth())) {
            f2 = this.view.getWidth();
        }
        if (dragging) {
            this.paint2.setColor(this.selectedColor);
        } else {
            this.paint2.setColor(this.normalColor);
        }
        paramCanvas.drawRect(f1, 0.0F, f2, this.height, this.paint2);
    }

    @Override
    public final void onTouch(float paramFloat1, float paramFloat2) {
        // A region that covers the whole view width ignores touches.
        if ((this.screenX < 0.0F) && (this.screenX + this.width > this.view.viewWidth))
            return;
        // The slop in pixels is recomputed from slopDp on every touch.
        this.view.slopPx = ((int) (this.view.slopDp * this.view.density));
        // Bands narrower than 40 dp get a wider target: 30 dp more on the left, and 20 dp more on
        // the right because the width grows by 50 dp.
        if (this.width < 40.0F * this.view.density) {
            if (hitTestWithWidth(paramFloat1, paramFloat2, 30.0F * this.view.density, 50.0F * this.view.density)) {
                this.longPressPending = true;
                this.view.wasHandleScrolling = true;
            }
            return;
        }
        if (hitTest(paramFloat1, paramFloat2)) {
            this.longPressPending = true;
            this.view.wasHandleScrolling = true;
        }
    }

    @Override
    public final void snapToGrid(boolean paramBoolean, float paramFloat) {
        this.snappedPos = 0.0F;
        this.snapIndex = 0;
        if (this.editWindow.getEditMode() == 0) {
            int i = this.view.getTimeCodeSmallestStep();
            if (this.position < 0.0F)
                this.position = 0.0F;
            // With no forced snap (paramBoolean) and no smallest time step, the position is kept
            // and only converted to a sample index.
            if ((paramBoolean) || (i > 0)) {
                if (paramBoolean) {
                    i = this.view.getTimeCodeIntervalInMs();
                }
            } else {
                this.snappedPos = this.position;
                this.snapIndex = ((int) (this.snappedPos / this.view.samplesPerPixel));
                this.position = this.snappedPos;
                this.editWindow.dragTo(this.snapIndex);
                return;
            }
            if (i == 0)
                i = 1;
            snapToGrid(i);
        } else {
            // With snap enabled the step is the full bar when forced; otherwise it is an eighth of
            // a bar if zoom is at least scrollStep, else a thirty-second. With snap off it is a
            // thirty-second below scrollStep, else the full bar, forced or not.
            float f = this.view.getGridBarDisplayLenInSamples();
            if (this.editWindow.snapEnabled) {
                if ((paramBoolean) || (this.editWindow.zoom >= this.editWindow.scrollStep)) {
                    if (!paramBoolean) {
                        f /= 8.0F;
                    }
                } else {
                    f /= 32.0F;
                }
            } else if (this.editWindow.zoom < this.editWindow.scrollStep) {
                f /= 32.0F;
            }
            snapToBeatGrid(f);
        }
        this.position = this.snappedPos;
        this.editWindow.dragTo(this.snapIndex);
    }

    /**
     * Snaps the region start down to a time step in mode 0, or to the grid as in snapToGrid.
     * snapEnd rounds up instead.
     */
    public final void snapStart(boolean paramBoolean) {
        this.snappedPos = 0.0F;
        int tries = 0;
        this.snapIndex = 0;
        if (this.editWindow.getEditMode() == 0) {
            int i = this.view.getTimeCodeSmallestStep();
            if (this.position < 0.0F)
                this.position = 0.0F;
            if ((paramBoolean) || (i > 0)) {
                if (paramBoolean) {
                    i = this.view.getTimeCodeIntervalInMs();
                }
                if (i == 0)
                    i = 1;
                if (i == 0)
                    i = 1;
                // position / nudgeStep is treated as milliseconds, since it is compared with
                // toMillis results. snapPeriod is the same step in position units.
                this.snapPeriod = (i * this.view.nudgeStep);
                // Round down to a whole multiple of the time step
                this.snapTicks = ((int) (this.position / this.view.nudgeStep)) / i;
                this.snapTicks *= i;
                // Converts milliseconds to a rounded sample index: 250 ms at 48000 Hz gives sample
                // 12000.
                this.snapIndex = ((int) (0.5F + this.snapTicks * (this.editWindow.transport.settings.sampleRate / 1000.0F)));
                int j = TextViewTime.toMillis(this.snapIndex, this.editWindow.transport.settings.sampleRate);
                int k;
                // Nudge the sample index by at most a few samples until it shows the wanted time
                if (j < this.snapTicks) {
                    // The tries counter stops this after at most six samples. If the target time
                    // is still not reached, the last index is kept.
                    do {
                        if (j >= this.snapTicks)
                            break;
                        this.snapIndex += 1;
                        j = TextViewTime.toMillis(this.snapIndex, this.editWindow.transport.settings.sampleRate);
                        k = tries + 1;
                        tries = k;
                    }
                    while (k <= 5);
                } else if (j > this.snapTicks)
                    do {
                        if (j <= this.snapTicks)
                            break;
                        this.snapIndex -= 1;
                        j = TextViewTime.toMillis(this.snapIndex, this.editWindow.transport.settings.sampleRate);
                        k = tries + 1;
                        tries = k;
                    }
                    while (k <= 5);
                // snappedPos comes from the corrected index, so the position agrees with the index
                // passed to dragTo.
                this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
            } else {
                this.snappedPos = this.position;
                this.snapIndex = ((int) (this.snappedPos / this.view.samplesPerPixel));
            }
        } else {
            float f = this.view.getGridBarDisplayLenInSamples();
            if (this.editWindow.snapEnabled) {
                if ((paramBoolean) || (this.editWindow.zoom >= this.editWindow.scrollStep)) {
                    if (!paramBoolean) {
                        f /= 8.0F;
                    }
                } else {
                    f /= 32.0F;
                }
            } else if (this.editWindow.zoom < this.editWindow.scrollStep) {
                f /= 32.0F;
            }
            snapToBeatGrid(f);
        }
        this.position = this.snappedPos;
        this.editWindow.dragTo(this.snapIndex);
    }

    /**
     * Same as snapStart, but the end is rounded up to a time step.
     */
    public final void snapEnd(boolean paramBoolean) {
        this.snappedPos = 0.0F;
        int tries = 0;
        this.snapIndex = 0;
        if (this.editWindow.getEditMode() == 0) {
            int i = this.view.getTimeCodeSmallestStep();
            if (this.position < 0.0F)
                this.position = 0.0F;
            if ((paramBoolean) || (i > 0)) {
                if (paramBoolean) {
                    i = this.view.getTimeCodeIntervalInMs();
                }
                if (i == 0)
                    i = 1;
                if (i == 0)
                    i = 1;
                this.snapPeriod = (i * this.view.nudgeStep);
                // Adding 10 ms before rounding down lets a position just under a step land on it.
                // With a 100 ms step, 220 ms gives 200, and 250 ms gives 300 through the
                // third-of-step rule below.
                this.snapTicks = ((10 + (int) (this.position / this.view.nudgeStep)) / i);
                this.snapTicks *= i;
                // Round up once past a third of the step
                if (this.position - this.snapTicks * this.view.nudgeStep > this.snapPeriod / 3.0D)
                    this.snapTicks += i;
                this.snapIndex = ((int) (0.5F + this.snapTicks * (this.editWindow.transport.settings.sampleRate / 1000.0F)));
                int j = TextViewTime.toMillis(this.snapIndex, this.editWindow.transport.settings.sampleRate);
                int k;
                // The same correction as in snapStart, at most six samples either way.
                if (j < this.snapTicks) {
                    do {
                        if (j >= this.snapTicks)
                            break;
                        this.snapIndex = (1 + this.snapIndex);
                        j = TextViewTime.toMillis(this.snapIndex, this.editWindow.transport.settings.sampleRate);
                        k = tries + 1;
                        tries = k;
                    }
                    while (k <= 5);
                } else if (j > this.snapTicks) {
                    do {
                        if (j <= this.snapTicks)
                            break;
                        this.snapIndex -= 1;
                        j = TextViewTime.toMillis(this.snapIndex, this.editWindow.transport.settings.sampleRate);
                        k = tries + 1;
                        tries = k;
                    }
                    while (k <= 5);
                }
                this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
            } else {
                this.snappedPos = this.position;
                this.snapIndex = ((int) (this.snappedPos / this.view.samplesPerPixel));
            }
        } else {
            float f = this.view.getGridBarDisplayLenInSamples();
            if (this.editWindow.snapEnabled) {
                if ((paramBoolean) || (this.editWindow.zoom >= this.editWindow.scrollStep)) {
                    if (!paramBoolean) {
                        f /= 8.0F;
                    }
                } else {
                    f /= 32.0F;
                }
            } else if (this.editWindow.zoom < this.editWindow.scrollStep) {
                f /= 32.0F;
            }
            snapToBeatGrid(f);
        }
        this.position = this.snappedPos;
        this.editWindow.dragTo(this.snapIndex);
    }
}
