/*
 * Keeps a draggable end handle in step with the edit window and lets the user move it. update
 * places the handle from editWindow.getCurrentBeat() scaled by view.samplesPerPixel, capped at
 * maxPosition. A touch goes through hitTest, then onDrag, which either starts edge scrolling near
 * a view border or calls scrollBy and commitEdit. scrollBy clamps the handle between its partner
 * marker plus minGap and maxPosition, then writes the matching sample index back with
 * setTrackPosition. On release, snapToGrid rounds the position to a time-code step or a beat
 * subdivision and moves the playhead to the snapped sample index.
 */
package com.renvonix.multitracker.edit.ui;

import android.graphics.drawable.Drawable;

import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.Track2;

public final class DragHandle extends EditMarker
{
    public DragHandle(Drawable drawable, EditView editView, EditWindow editWindow)
    {
        super(drawable, editView, editWindow);
    }

    @Override
    public final void update()
    {
        // Pixel position is the beat value times samplesPerPixel; for example 44100 at 0.01 gives
        // 441.
        position = this.editWindow.getCurrentBeat() * this.view.samplesPerPixel;
        if (position > this.editWindow.maxPosition)
            position = this.editWindow.maxPosition;
        // With a positive scale and an active selection, a handle at or left of zero also resets
        // the track position to sample 0.
        if ((position <= 0.0F) && (this.view.samplesPerPixel > 0.0F) && (this.editWindow.isSelectionActive()))
            this.editWindow.setTrackPosition(0);
    }

    @Override
    final boolean hitTest(float x, float y)
    {
        // The target is twice the drawable size: one drawable width either side of screenX plus
        // trailingOffset, starting half an drawable above top.
        if (ViewUtils.isPointInRect(x, y, this.screenX + this.view.trailingOffset - width, -(height / 2.0F) + this.top, 2.0F * width, 2.0F * height))
        {
            this.dragging = true;
            this.lastTouchX = x;
        }
        // A miss does not clear dragging, so an earlier hit still reports true.
        return this.dragging;
    }

    @Override
    public final void onDrag(float x, float slop)
    {
        float dx = x - this.lastTouchX;
        // Edge scrolling starts from the handle's screenX, not the touch x. The method returns
        // without moving, and edgeScrolling stays true, so later calls skip both edge checks until
        // a move larger than slop clears it.
        if ((!this.edgeScrolling) && (this.screenX > this.view.getWidth() - width))
        {
            this.edgeScrolling = true;
            startEdgeScroll(1);
            return;
        }
        // The left edge only scrolls when the partner marker is also off-screen to the left.
        if ((!this.edgeScrolling) && (this.screenX < width) && (!this.edgeScrolling) && (this.partner.screenX < 0.0F))
        {
            this.edgeScrolling = true;
            startEdgeScroll(-1);
            return;
        }
        // lastTouchX advances only on an accepted move, so small movements add up until they pass
        // slop.
        if (Math.abs(dx) > slop)
        {
            this.edgeScrolling = false;
            this.lastTouchX = x;
            scrollBy(dx);
            this.editWindow.commitEdit();
        }
    }

    @Override
    public final float snapScroll(float dx)
    {
        return scrollBy(dx);
    }

    @Override
    public final float scrollBy(float dx)
    {
        float oldPos = this.position;
        // The handle may not pass the other marker plus the minimum gap
        float minPos = this.partner.position + this.minGap;
        // The upper limit is tested first, so if minPos ever exceeds maxPosition the handle ends
        // at maxPosition.
        if (this.position + dx >= this.editWindow.maxPosition)
            this.position = this.editWindow.maxPosition;
        else if (this.position + dx <= minPos)
            this.position = minPos;
        else
            this.position = (dx + this.position);
        // The sample index is truncated; for example 441.9 / 0.01 gives 44190.
        float trackPos = (int) (this.position / this.view.samplesPerPixel);
        // At the very end, the index is replaced by the full length so truncation cannot leave the
        // end short. That length is the longest track while a selection is active, otherwise the
        // window's length.
        if (this.editWindow.isSelectionActive())
        {
            if (this.position == this.editWindow.maxPosition)
                trackPos = Track2.getLongestLength();
        }
        else if (this.position == this.editWindow.maxPosition)
        {
            trackPos = this.editWindow.getLength();
        }
        this.editWindow.setTrackPosition((int) trackPos);
        // delta is negative when the handle moved right and positive when it moved left.
        float delta = oldPos - this.position;
        // A rightward move of under one pixel reports 0. For example, a clamped move of 0.4 gives
        // delta -0.4, which returns 0.
        if (dx > 0.0F)
        {
            if (delta > -1.0F)
                return 0.0F;
            return delta;
        }
        // For leftward moves, the result is limited so the view's scrollPosition does not pass
        // below fixedEnd. With scrollPosition 120, fixedEnd 100 and delta 30, 90 is not above 100,
        // so the method returns 20.
        if (this.view.scrollPosition - delta > this.editWindow.fixedEnd)
            return delta;
        if (this.view.scrollPosition > this.editWindow.fixedEnd)
            return this.view.scrollPosition - this.editWindow.fixedEnd;
        return delta;
    }

    @Override
    final void layout(float margin)
    {
        // The intrinsic drawable size sets the hit area in hitTest and the edge-scroll margins in
        // onDrag.
        this.width = this.drawable.getIntrinsicWidth();
        this.height = this.drawable.getIntrinsicHeight();
        // Centres the drawable on a line margin above the view bottom, lowered by one dp.
        this.top = this.view.getResources().getDisplayMetrics().density * 1.0F + this.view.getHeight() - (this.height / 2.0F + margin);
    }

    /**
     * Resets snappedPos and snapIndex, then picks one rounding path by edit mode, forced snapping
     * and whether the handle sits at the end. It finishes by storing the snapped position and
     * moving the playhead to snapIndex.
     */
    public final void snapToGrid(boolean snapToInterval)
    {
        this.snappedPos = 0.0F;
        this.snapIndex = 0;
        // totalSamples is the last allowed index: the longest track with a selection, otherwise
        // the window length.
        int totalSamples = (int) (this.editWindow.isSelectionActive() ? Track2.getLongestLength() : this.editWindow.getLength());
        float minPos = this.partner.position + this.minGap;
        // Edit mode 0 rounds in time-code steps; any other mode rounds on the beat grid.
        if (this.editWindow.getEditMode() == 0)
        {
            int timeCodeInterval = this.view.getTimeCodeSmallestStep();
            // With no step and no forced snap, the position is kept, only clamped to minPos and
            // then maxPosition, so maxPosition wins if the two cross.
            if ((!snapToInterval) && (timeCodeInterval <= 0))
            {
                this.snappedPos = this.position;
                if (this.snappedPos < minPos)
                    this.snappedPos = minPos;
                if (this.snappedPos > this.editWindow.maxPosition)
                    this.snappedPos = this.editWindow.maxPosition;
                this.snapIndex = ((int) (this.snappedPos / this.view.samplesPerPixel));
            }
            else if ((!snapToInterval) && (this.position >= this.editWindow.maxPosition))
            {
                this.snapIndex = totalSamples;
                this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
            }
            else
            {
                // A forced snap uses getTimeCodeIntervalInMs instead of the smallest step. The
                // three helpers then run in this order, with minPos and totalSamples passed as
                // limits.
                if (snapToInterval)
                    timeCodeInterval = this.view.getTimeCodeIntervalInMs();
                snapToGrid(timeCodeInterval);
                stepForward(minPos, totalSamples, timeCodeInterval);
                stepBackwardBySamples(totalSamples, timeCodeInterval);
            }
        }
        else
        {
            float gridSize = this.view.getGridBarDisplayLenInSamples();
            // samplesPerPixel * gridSize is the on-screen size of a bar. Below a quarter of the view
            // width, a handle at the end goes to an eighth-beat mark.
            if ((!snapToInterval) && (this.position >= this.editWindow.maxPosition) && (this.view.samplesPerPixel * gridSize < this.view.viewWidth / 4.0F))
            {
                // Bars are too small on screen: snap the end to an eighth of a beat
                float eighthBeat = this.editWindow.beatWidth / 8.0F;
                // beatIndex is the number of whole eighth-beats in totalSamples, and snapIndex
                // truncates that many eighth-beats to a sample.
                this.beatIndex = ((int) (totalSamples / eighthBeat));
                this.snapIndex = ((int) (this.beatIndex * eighthBeat));
                // Truncation can drop the index below its eighth-beat. For example, with
                // eighthBeat 333.3 and beatIndex 3, 999.9 truncates to 999, and 999/333.3 gives 2,
                // so the index is raised to 1000.
                if ((int) (this.snapIndex / eighthBeat) < this.beatIndex)
                    this.snapIndex = (1 + this.snapIndex);
                this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
                // If the snapped end lies more than 10 past maxPosition, it goes back one
                // eighth-beat.
                if (this.snappedPos > this.editWindow.maxPosition + 10)
                {
                    this.beatIndex = (-1 + this.beatIndex);
                    this.snapIndex = ((int) (this.beatIndex * eighthBeat));
                    if ((int) (this.snapIndex / eighthBeat) < this.beatIndex)
                        this.snapIndex = (1 + this.snapIndex);
                    this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
                }
            }
            else
            {
                // With snapping on, a forced snap keeps the whole bar; otherwise the bar is split
                // into eighths, or into 32nds when zoom is below scrollStep. With snapping off,
                // the bar is split into 32nds only when zoom is below scrollStep, else it stays
                // whole.
                if (this.editWindow.snapEnabled)
                {
                    if ((snapToInterval) || (this.editWindow.zoom >= this.editWindow.scrollStep))
                    {
                        if (!snapToInterval)
                            gridSize /= 8.0F;
                    }
                    else
                    {
                        gridSize /= 32.0F;
                    }
                }
                else if (this.editWindow.zoom < this.editWindow.scrollStep)
                {
                    gridSize /= 32.0F;
                }
                // A forced snap, or a handle short of the end, goes to the grid; a handle at the
                // end without forced snap goes straight to totalSamples.
                if ((snapToInterval) || (!(this.position >= this.editWindow.maxPosition)))
                {
                    snapToBeatGrid(gridSize);
                    stepToBeatForward(minPos, totalSamples, gridSize);
                    // Step back whole grid units until the index fits the length
                    do
                    {
                        if (this.snapIndex <= totalSamples)
                            break;
                        this.beatIndex -= 1;
                        // beatIndex is floored at zero, and the loop also stops there.
                        if (this.beatIndex <= 0)
                            this.beatIndex = 0;
                        this.snapIndex = ((int) (this.beatIndex * gridSize));
                        if ((int) (this.snapIndex / gridSize) < this.beatIndex)
                            this.snapIndex = (1 + this.snapIndex);
                        this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
                        // If one step back still overshoots, the index is clamped to totalSamples.
                        if (this.snapIndex > totalSamples)
                        {
                            this.snapIndex = totalSamples;
                            this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
                            break;
                        }
                    }
                    while (this.beatIndex != 0);
                }
                else
                {
                    this.snapIndex = totalSamples;
                    this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
                }
            }
        }
        this.position = this.snappedPos;
        this.editWindow.setPlayheadFloat((float) this.snapIndex);
    }
}
