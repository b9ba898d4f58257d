/*
 * Draws and edits a yellow region read from editWindow.track. update takes its start from
 * getLoopStart and its width from getBufferOffset, each scaled by samplesPerPixel. Dragging moves
 * only the start, clamped at zero, and reports it with dragTo and flushPending. snapToGrid,
 * snapStart and snapEnd round the position to time-code steps or the beat grid, each ending with
 * dragTo(snapIndex). draw derives screenX from position minus view.scrollOffset, and onTouch
 * refreshes the view's slop before reusing the inherited hit tests.
 */
package com.renvonix.multitracker.edit.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class RegionMarker extends LoopRegion {
    private Paint paint2;
    private int selectedColor;
    private int normalColor;

    public RegionMarker(EditView editView, EditWindow editWindow) {
        super(editView, editWindow);
        // Kind 2 marks this band apart from the loop band's kind 1.
        this.kind = 2;
        this.paint2 = new Paint();
        this.paint2.setAntiAlias(true);
        this.selectedColor = Color.argb(100, 20, 254, 10);
        this.normalColor = Color.argb(100, 254, 254, 0);
        // The last two assignments take effect: both colors are yellow, with 100 alpha while
        // dragging and 150 otherwise.
        this.selectedColor = Color.argb(100, 254, 254, 0);
        this.normalColor = Color.argb(150, 254, 254, 0);
    }

    @Override
    public final void update() {
        // Negative loop starts are clamped to zero pixels.
        position = this.editWindow.track.getLoopStart() * this.view.samplesPerPixel;
        if (position < 0.0F)
            position = 0.0F;
        width = this.editWindow.track.getBufferOffset() * this.view.samplesPerPixel;
    }

    @Override
    public final void onDrag(float x, float slop) {
        // lastTouchX only advances on an accepted move, so movements below the slop
        // threshold add up until they cross it.
        float dx = x - this.lastTouchX;
        // Edge scrolling uses the touch x within half a left-marker width of either border. It
        // skips the move until a drag larger than slop clears edgeScrolling.
        if ((!this.edgeScrolling) && (x > this.view.getWidth() - this.view.leftMarker.width / 2.0F)) {
            this.edgeScrolling = true;
            startEdgeScroll(1);
        } else {
            if ((!this.edgeScrolling) && (x < this.view.leftMarker.width / 2.0F)) {
                this.edgeScrolling = true;
                startEdgeScroll(-1);
                return;
            }
            if (Math.abs(dx) <= slop)
                return;
            this.edgeScrolling = false;
            this.lastTouchX = x;
            scrollBy(dx);
            // The move is pushed with flushPending instead of commitEdit.
            this.editWindow.flushPending();
        }
    }

    @Override
    public final float scrollBy(float dx) {
        float oldPos = this.position;
        // Only the lower bound is enforced; there is no upper clamp here.
        if (this.position + dx < 0.0F) {
            this.position = 0.0F;
        } else {
            this.position = (dx + this.position);
        }
        float sampleIndex = this.position / this.view.samplesPerPixel;
        // Positions closer than two milliseconds to the start snap to zero
        if (sampleIndex < this.editWindow.sampleRateKhz * 2)
            sampleIndex = 0.0F;
        this.editWindow.dragTo(sampleIndex);
        // The result is negative when the region moved right.
        return oldPos - this.position;
    }

    @Override
    public final void draw(Canvas canvas) {
        // screenX is only refreshed while drawing, so onTouch tests against the last drawn frame.
        this.screenX = this.position;
        this.screenX -= this.view.scrollOffset;
        float leftX = this.screenX;
        float rightX = this.screenX + this.width;
        // Clips the filled rect to the view, as in the loop band.
        if ((leftX <= 0.0F) && (rightX > 0.0F)) {
            leftX = 0.0F;
        }
        if ((rightX > this.view.getWidth()) && (leftX < this.view.getWidth())) {
            rightX = this.view.getWidth();
        }
        if (dragging) {
            this.paint2.setColor(this.selectedColor);
        } else {
            this.paint2.setColor(this.normalColor);
        }
        canvas.drawRect(leftX, 0.0F, rightX, this.height, this.paint2);
    }

    @Override
    public final void onTouch(float x, float y) {
        if ((this.screenX < 0.0F) && (this.screenX + this.width > this.view.viewWidth))
            return;
        // The slop in pixels is refreshed on each touch; for example, slopDp 8 at density 2.5
        // gives 20.
        this.view.slopPx = ((int) (this.view.slopDp * this.view.density));
        if (this.width < 40.0F * this.view.density) {
            if (hitTestWithWidth(x, y, 30.0F * this.view.density, 50.0F * this.view.density)) {
                this.longPressPending = true;
                this.view.wasHandleScrolling = true;
            }
            return;
        }
        if (hitTest(x, y)) {
            this.longPressPending = true;
            this.view.wasHandleScrolling = true;
        }
    }

    @Override
    public final void snapToGrid(boolean snapToInterval, float startPosition) {
        this.snappedPos = 0.0F;
        this.snapIndex = 0;
        if (this.editWindow.getEditMode() == 0) {
            int timeCodeInterval = this.view.getTimeCodeSmallestStep();
            if (this.position < 0.0F)
                this.position = 0.0F;
            // With no forced snap (snapToInterval) and no smallest time step, the position is kept
            // and only converted to a sample index.
            if ((snapToInterval) || (timeCodeInterval > 0)) {
                if (snapToInterval) {
                    timeCodeInterval = this.view.getTimeCodeIntervalInMs();
                }
            } else {
                this.snappedPos = this.position;
                this.snapIndex = ((int) (this.snappedPos / this.view.samplesPerPixel));
                this.position = this.snappedPos;
                this.editWindow.dragTo(this.snapIndex);
                return;
            }
            // A zero interval becomes 1 before snapping.
            if (timeCodeInterval == 0)
                timeCodeInterval = 1;
            snapToGrid(timeCodeInterval);
        } else {
            // Same grid subdivision rule as the other markers, without the end-of-track case or
            // any stepping.
            float gridSize = this.view.getGridBarDisplayLenInSamples();
            if (this.editWindow.snapEnabled) {
                if ((snapToInterval) || (this.editWindow.zoom >= this.editWindow.scrollStep)) {
                    if (!snapToInterval) {
                        gridSize /= 8.0F;
                    }
                } else {
                    gridSize /= 32.0F;
                }
            } else if (this.editWindow.zoom < this.editWindow.scrollStep) {
                gridSize /= 32.0F;
            }
            snapToBeatGrid(gridSize);
        }
        this.position = this.snappedPos;
        this.editWindow.dragTo(this.snapIndex);
    }

    /**
     * Rounds the region's position down to a whole time step, converts it to a sample index and
     * nudges that index until it shows the wanted milliseconds. In grid mode it snaps to the beat
     * subdivision instead.
     */
    public final void snapStart(boolean snapToInterval) {
        this.snappedPos = 0.0F;
        int tries = 0;
        this.snapIndex = 0;
        if (this.editWindow.getEditMode() == 0) {
            int timeCodeInterval = this.view.getTimeCodeSmallestStep();
            if (this.position < 0.0F)
                this.position = 0.0F;
            if ((snapToInterval) || (timeCodeInterval > 0)) {
                if (snapToInterval) {
                    timeCodeInterval = this.view.getTimeCodeIntervalInMs();
                }
                if (timeCodeInterval == 0)
                    timeCodeInterval = 1;
                if (timeCodeInterval == 0)
                    timeCodeInterval = 1;
                // position divided by nudgeStep is in milliseconds, which toMillis results are
                // compared against.
                this.snapPeriod = (timeCodeInterval * this.view.nudgeStep);
                // Round down to a whole multiple of the time step
                this.snapTicks = ((int) (this.position / this.view.nudgeStep)) / timeCodeInterval;
                this.snapTicks *= timeCodeInterval;
                // The milliseconds are rounded to the nearest sample. For example, position 1234,
                // nudgeStep 1 and step 100 give 1200 ms, and 1200 × 44.1 + 0.5 truncates to 52920
                // at 44100 Hz.
                this.snapIndex = ((int) (0.5F + this.snapTicks * (this.editWindow.transport.settings.sampleRate / 1000.0F)));
                int millis = TextViewTime.toMillis(this.snapIndex, this.editWindow.transport.settings.sampleRate);
                // Nudge the sample index by at most a few samples until it shows the wanted time
                if (millis < this.snapTicks) {
                    // One sample at a time, at most six steps, until toMillis reaches the target;
                    // the same happens downward in the other branch.
                    do {
                        if (millis >= this.snapTicks)
                            break;
                        this.snapIndex += 1;
                        millis = TextViewTime.toMillis(this.snapIndex, this.editWindow.transport.settings.sampleRate);
                        tries++;
                    }
                    while (tries <= 5);
                } else if (millis > this.snapTicks)
                    do {
                        if (millis <= this.snapTicks)
                            break;
                        this.snapIndex -= 1;
                        millis = TextViewTime.toMillis(this.snapIndex, this.editWindow.transport.settings.sampleRate);
                        tries++;
                    }
                    while (tries <= 5);
                this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
            } else {
                this.snappedPos = this.position;
                this.snapIndex = ((int) (this.snappedPos / this.view.samplesPerPixel));
            }
        } else {
            float gridSize = this.view.getGridBarDisplayLenInSamples();
            if (this.editWindow.snapEnabled) {
                if ((snapToInterval) || (this.editWindow.zoom >= this.editWindow.scrollStep)) {
                    if (!snapToInterval) {
                        gridSize /= 8.0F;
                    }
                } else {
                    gridSize /= 32.0F;
                }
            } else if (this.editWindow.zoom < this.editWindow.scrollStep) {
                gridSize /= 32.0F;
            }
            snapToBeatGrid(gridSize);
        }
        this.position = this.snappedPos;
        this.editWindow.dragTo(this.snapIndex);
    }

    /**
     * Like snapStart, but it rounds toward the nearer step end, so a region end is not pulled back
     * by more than a third of a step.
     */
    public final void snapEnd(boolean snapToInterval) {
        this.snappedPos = 0.0F;
        int tries = 0;
        this.snapIndex = 0;
        if (this.editWindow.getEditMode() == 0) {
            int timeCodeInterval = this.view.getTimeCodeSmallestStep();
            if (this.position < 0.0F)
                this.position = 0.0F;
            if ((snapToInterval) || (timeCodeInterval > 0)) {
                if (snapToInterval) {
                    timeCodeInterval = this.view.getTimeCodeIntervalInMs();
                }
                if (timeCodeInterval == 0)
                    timeCodeInterval = 1;
                if (timeCodeInterval == 0)
                    timeCodeInterval = 1;
                this.snapPeriod = (timeCodeInterval * this.view.nudgeStep);
                // Adding 10 ms before dividing lets values just under a step land on it. For
                // example, 1195 with step 100 gives 12, which is 1200.
                this.snapTicks = ((10 + (int) (this.position / this.view.nudgeStep)) / timeCodeInterval);
                this.snapTicks *= timeCodeInterval;
                // Round up once past a third of the step
                if (this.position - this.snapTicks * this.view.nudgeStep > this.snapPeriod / 3.0D)
                    this.snapTicks += timeCodeInterval;
                // Milliseconds to nearest sample, then the same six-step nudge as snapStart.
                this.snapIndex = ((int) (0.5F + this.snapTicks * (this.editWindow.transport.settings.sampleRate / 1000.0F)));
                int millis = TextViewTime.toMillis(this.snapIndex, this.editWindow.transport.settings.sampleRate);
                if (millis < this.snapTicks) {
                    do {
                        if (millis >= this.snapTicks)
                            break;
                        this.snapIndex = (1 + this.snapIndex);
                        millis = TextViewTime.toMillis(this.snapIndex, this.editWindow.transport.settings.sampleRate);
                        tries++;
                    }
                    while (tries <= 5);
                } else if (millis > this.snapTicks) {
                    do {
                        if (millis <= this.snapTicks)
                            break;
                        this.snapIndex -= 1;
                        millis = TextViewTime.toMillis(this.snapIndex, this.editWindow.transport.settings.sampleRate);
                        tries++;
                    }
                    while (tries <= 5);
                }
                this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
            } else {
                this.snappedPos = this.position;
                this.snapIndex = ((int) (this.snappedPos / this.view.samplesPerPixel));
            }
        } else {
            // Grid mode uses the same subdivision rule and rounding helper as snapStart.
            float gridSize = this.view.getGridBarDisplayLenInSamples();
            if (this.editWindow.snapEnabled) {
                if ((snapToInterval) || (this.editWindow.zoom >= this.editWindow.scrollStep)) {
                    if (!snapToInterval) {
                        gridSize /= 8.0F;
                    }
                } else {
                    gridSize /= 32.0F;
                }
            } else if (this.editWindow.zoom < this.editWindow.scrollStep) {
                gridSize /= 32.0F;
            }
            snapToBeatGrid(gridSize);
        }
        this.position = this.snappedPos;
        this.editWindow.dragTo(this.snapIndex);
    }
}
